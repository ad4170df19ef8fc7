package com.jh.starcasino.DownLoad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.jh.starcasino.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Downloads bean.siteURL to filePath/fileName on its own thread, in bean.splitter ranges fetched
 * one after another. While it runs, the file length and each range's position are kept in
 * fileName + ".sizeinfo", so a stopped or failed download goes on from there. The .sizeinfo is
 * dropped when the file is complete, and without it a download starts from 0.
 * The progress handler gets "done", "lsize" (bytes so far) and "msize" (whole length), the error
 * handler "Err". After siteStop() returns, the fetch neither writes the file nor sends anything.
 */
public class SiteFileFetch extends Thread {

    private static final String TAG = "★★DownLoad★★";
    private final SiteInfoBean bean;
    private final Handler progressHandler;
    private final Handler errorHandler;
    private final Object lock = new Object();
    private boolean stop = false;
    private HttpURLConnection conn;

    public SiteFileFetch(SiteInfoBean bean, Handler progressHandler, Handler errorHandler) {
        this.bean = bean;
        this.progressHandler = progressHandler;
        this.errorHandler = errorHandler;
    }

    @Override
    public void run() {
        File file = new File(bean.filePath + File.separator + bean.fileName);
        File info = new File(file.getPath() + ".sizeinfo");
        long length = -1;
        long[] start = null, pos = null, end = null;
        // Resuming needs both files. If either is gone, the ranges are rebuilt and the file is
        // rewritten from 0.
        if (info.exists() && file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(info))) {
                length = in.readLong();
                int n = in.readInt();
                start = new long[n];
                pos = new long[n];
                end = new long[n];
                for (int i = 0; i < n; i++) {
                    // Range starts are not saved. They are rebuilt with the same split as a fresh
                    // download, so they match while the count read back is unchanged.
                    start[i] = length * i / n;
                    pos[i] = in.readLong();
                    end[i] = in.readLong();
                }
            } catch (IOException e) {
                // A short or unreadable .sizeinfo counts as none: a null pos makes this a fresh
                // download.
                pos = null;
            }
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            boolean fresh = pos == null;
            if (fresh) {
                HttpURLConnection head = open("HEAD");
                int code = head.getResponseCode();
                if (code != 200) throw new IOException("HTTP " + code);
                length = head.getContentLengthLong();
                head.disconnect();
                if (length < 0) throw new IOException("no length");
                // A splitter of 0 or less still gives one range.
                int n = Math.max(1, bean.splitter);
                start = new long[n];
                pos = new long[n];
                end = new long[n];
                for (int i = 0; i < n; i++) {
                    // Length 1000 with 3 ranges gives 0-332, 333-665 and 666-999. A zero-length
                    // file gives one range from 0 to -1, which the loop skips.
                    start[i] = pos[i] = length * i / n;
                    end[i] = length * (i + 1) / n - 1;
                }
            }
            // Truncation and the first save happen under the lock, so a siteStop() before this
            // point leaves the file as it was.
            synchronized (lock) {
                if (stop) return;
                if (fresh) out.setLength(0);
                saveInfo(info, length, pos, end);
            }
            // Starting at 0 makes the first chunk report at once; after that there is at most one
            // report per 100 ms.
            long sent = 0;
            byte[] buf = new byte[8192];
            for (int i = 0; i < pos.length; i++) {
                // This range finished before a resume.
                if (pos[i] > end[i]) continue;
                HttpURLConnection c = open("GET");
                c.setRequestProperty("Range", "bytes=" + pos[i] + "-" + end[i]);
                int code = c.getResponseCode();
                // 206 is a served range. A plain 200 is accepted only for a range starting at 0,
                // where the whole body begins at the same byte.
                if (code != 206 && (code != 200 || pos[i] != 0)) throw new IOException("HTTP " + code);
                InputStream is = c.getInputStream();
                while (pos[i] <= end[i]) {
                    // Never reads past the range end, so a 200 body longer than the range stops at
                    // end.
                    int len = is.read(buf, 0, (int) Math.min(buf.length, end[i] - pos[i] + 1));
                    if (len == -1) throw new IOException("connection lost");
                    // the positions are saved with each progress report, not with every chunk
                    boolean report = System.currentTimeMillis() - sent >= 100;
                    synchronized (lock) {
                        // Checked under the lock together with the write, so nothing is written
                        // once siteStop() has returned.
                        if (stop) return;
                        out.seek(pos[i]);
                        out.write(buf, 0, len);
                        pos[i] += len;
                        if (report) saveInfo(info, length, pos, end);
                    }
                    if (report) {
                        sent = System.currentTimeMillis();
                        sendProgress(false, got(start, pos), length);
                    }
                }
                c.disconnect();
            }
            // Removed before the final reports, so a finished file is never resumed.
            info.delete();
            sendProgress(false, length, length);
            sendProgress(true, length, length);
        } catch (IOException e) {
            Log.e(TAG, "download failed: " + bean.siteURL + " " + e);
            Bundle b = new Bundle();
            b.putString("Err", FacebookSdk.getApplicationContext().getString(R.string.language1002));
            send(errorHandler, b);
        } finally {
            // conn is the last connection opened, so a range that failed mid-read is also closed
            // here.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Stops the transfer: the fetch ends at its next read (a stalled read ends at the read
     * timeout) without writing or sending more, and its messages not yet handled are removed.
     * The connection is not closed from here, as that waits for a read in progress.
     */
    public void siteStop() {
        synchronized (lock) {
            stop = true;
            // Only this fetch's messages go, because send() gives each one this as its object.
            progressHandler.removeCallbacksAndMessages(this);
            errorHandler.removeCallbacksAndMessages(this);
        }
    }

    private HttpURLConnection open(String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(bean.siteURL).openConnection();
        c.setConnectTimeout(10 * 1000);
        c.setReadTimeout(10 * 1000);
        c.setRequestMethod(method);
        conn = c;
        return c;
    }

    /**
     * Bytes done over all ranges: starts 0 and 500 with positions 200 and 600 give 300.
     */
    private static long got(long[] start, long[] pos) {
        long sum = 0;
        for (int i = 0; i < pos.length; i++) sum += pos[i] - start[i];
        return sum;
    }

    private static void saveInfo(File info, long length, long[] pos, long[] end) throws IOException {
        // The layout is 8 bytes of length, 4 bytes of count, then 16 per range (position, end), as
        // run() reads it back; 3 ranges take 60 bytes.
        ByteBuffer bb = ByteBuffer.allocate(12 + 16 * pos.length).putLong(length).putInt(pos.length);
        for (int i = 0; i < pos.length; i++) bb.putLong(pos[i]).putLong(end[i]);
        try (RandomAccessFile raf = new RandomAccessFile(info, "rw")) {
            raf.write(bb.array());
        }
    }

    private void sendProgress(boolean done, long lsize, long msize) {
        Bundle b = new Bundle();
        b.putBoolean("done", done);
        b.putLong("lsize", lsize);
        b.putLong("msize", msize);
        send(progressHandler, b);
    }

    private void send(Handler handler, Bundle b) {
        synchronized (lock) {
            if (stop) return;
            // The object is this, which siteStop() uses to remove pending messages.
            Message msg = handler.obtainMessage(0, this);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
}
