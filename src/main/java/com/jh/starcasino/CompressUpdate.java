/*
 * Checks at launch whether the locally cached web game is current and updates it when it is not.
 * StartZIPChickVersion reads the local version.json and splits it and the configured server
 * version on dots. CheckVersion compares the two and then does one of three things: it enters the
 * game, it replaces the whole game from a zip, or it runs a file-by-file hot update driven by
 * local and server des.json manifests. All state is static and shared, including the launch
 * activity, byte counters, the running SiteFileFetch and three CountDownTimers that detect stalls
 * and refresh the progress bar. Fetch progress arrives through Handlers, and errors are sent to
 * the activity's HANDLER_error.
 */
package com.jh.starcasino;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.jh.starcasino.DownLoad.SiteFileFetch;
import com.jh.starcasino.DownLoad.SiteInfoBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one set of counters, timers and manifest lists is shared by whichever
 * check or download is running.
 */
@SuppressWarnings("deprecation")
public class CompressUpdate {

    /**
     * Supplies the UI, error handler, unzip, Run and joinGame; assigned in StartZIPChickVersion,
     * which must run before any callback here touches it.
     */
    private static LaunchActivity launch;
    /**
     * CheckVersion compares nothing until both flags are true; this one is set only after the
     * local version.json parsed, so a missing or bad file goes to the full download instead.
     */
    private static boolean LocalVersionGet = false;
    private static boolean ServerVersionGet = false;
    /**
     * Dot-split version parts, for example "1.2.10" becomes ["1","2","10"]; empty until parsed.
     */
    private static String[] LocalVersionList = new String[0];
    private static String[] ServerVersionList = new String[0];

    private static String TAG = "★★ZIP★★";

    // 1.开始版本检查
    public static void StartZIPChickVersion(LaunchActivity context) {
        // Starts a 6-second deadline before anything else; only a progress message or StopDownLoad
        // cancels it, otherwise onFinish reports a network error.
        mZIPCountDownTimer.start();
        launch = context;
        // Reset so a repeated start never compares against a previous run's result.
        LocalVersionGet = false;
        ServerVersionGet = false;
        // The local side goes first, so its CheckVersion call returns early (server flag still
        // false) and the real comparison happens on the server call below.
        GetLocalVersionInfo(GetLocalVersion());
        // The server version comes from configuration rather than the network, so this completes
        // synchronously.
        GetServerVersionInfo(DefConfig.BaseH5Version);
    }

    // 2.获取游戏的本地版本号
    public static String GetLocalVersion() {
        String versionPath = DefConfig.preloadPath() + "http/egret/game/version.json";
        File fname = new File(versionPath); // 为文件URL构造一个File类对象
        // Reads the file one char at a time through a UTF-8 reader; a missing or unreadable file
        // yields "", which the caller treats as no local version.
        try (InputStreamReader isr = new InputStreamReader(new FileInputStream(fname), "utf-8")) { // 建立一个输入流对象reader,并以文件URL对象为参数
            StringBuffer buffer = new StringBuffer();
            while (true) {
                int a = isr.read();
                if (a == -1) {
                    break;
                }
                char ch = (char) a;
                buffer.append(ch);
            }

            String content = buffer.toString();
            Log.d(TAG, "本地版本号：" + content);
            return content;

        } catch (IOException e) {
            return "";
        }
    }

    // 3.拆分本地版本号
    private static void GetLocalVersionInfo(String ver) {
        // Empty means version.json was missing or unreadable, so a full zip download starts at
        // once.
        if (!ver.equals("")) {
            JSONObject versionObj;
            try {
                // Expects an object such as {"version":"1.2.3"}; bad JSON or a missing "version"
                // key throws and falls back to the full download.
                versionObj = new JSONObject(ver);
                String localver = versionObj.getString("version");
                LocalVersionList = localver.split("\\.");

            } catch (JSONException e) {
                Log.d(TAG, "本地版本无法读取直接下载.");
                downloadGameRes();
                return;
            }
            LocalVersionGet = true;
            CheckVersion();
        } else {
            Log.d(TAG, "没有本地版本直接下载.");
            downloadGameRes();
        }
    }

    // 4.拆分服务器版本号
    public static void GetServerVersionInfo(String ver) {
        // For example "2.0.1" gives ["2","0","1"]; the flag is set right after so CheckVersion can
        // proceed if the local side is ready.
        ServerVersionList = ver.split("\\.");
        ServerVersionGet = true;
        CheckVersion();
    }

    // 4.校验拆分后的版本号
    private static void CheckVersion() {
        if (LocalVersionGet && ServerVersionGet) {
            // No local parts means nothing to compare against, so the full game is fetched; no
            // server parts means the activity's Run path is taken instead.
            if (LocalVersionList.length <= 0) {
                Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: 1111111111111111111111111111111111111111111111111111111");
                downloadGameRes();
                return;
            }
            if (ServerVersionList.length <= 0) {
                launch.Run();
                return;
            }

            boolean autoCheckUpdate = false;
            // Only the parts both versions have are compared, numerically left to right, and the
            // first difference decides; a part that is not an integer makes parseInt throw out of
            // this method.
            int minLen = Math.min(LocalVersionList.length, ServerVersionList.length);

            int diffRet = 0;

            // 比较版本号的时候，只比较两者都有的部分
            for (int i = 0; i < minLen; i++) {
                // Example: server 1.3.0 against local 1.2.9 is equal at index 0, then 3 > 2 at
                // index 1 gives diffRet 1; numeric parsing makes 10 rank above 9.
                if (Integer.parseInt(ServerVersionList[i]) > Integer.parseInt(LocalVersionList[i])) {
                    diffRet = 1;
                    break;
                } else if (Integer.parseInt(ServerVersionList[i]) < Integer.parseInt(LocalVersionList[i])) {
                    diffRet = -1;
                    break;
                }
            }
            // 如果只有主版本号和子版本号的时候，单独处理（服务器版本号大于本地，合法）
            if (diffRet == 0) {
                // With an equal common prefix, a longer server list counts as newer, so server
                // 1.2.1 against local 1.2 gives 1; a longer local list leaves 0.
                if (LocalVersionList.length != ServerVersionList.length) {
                    if (ServerVersionList.length > LocalVersionList.length) {
                        diffRet = 1;
                    } else if (ServerVersionList.length > LocalVersionList.length) {
                        diffRet = 0;
                    }
                }
            }
            // Only a strictly newer server version triggers an update; equal or older counts as up
            // to date.
            if (diffRet == 0) {// 如果两个版本号相等
                autoCheckUpdate = false;
            } else if (diffRet > 0) {// 如果服务器版本号大
                autoCheckUpdate = true;
            } else {// 如果服务器版本号小
                autoCheckUpdate = false;
            }
            if (autoCheckUpdate == true) {
                // Hot update is used only when H5HotBol is 1; any other value replaces the whole
                // game from the zip.
                if (DefConfig.H5HotBol == 1) {
                    // Hot update needs a local des.json that parses, after which files it does not
                    // list are deleted (scanFileToPath), and every file it lists must be on disk
                    // (checkJsonDesHasFile); any failure falls back to the full zip.
                    if (checkDesJsonExist()) {
                        if (!scanFileToPath()) {
                            Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: 22222222222222222222222222222222222222222222222");
                            downloadGameRes();
                            return;
                        }
                        if (!checkJsonDesHasFile()) {
                            Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: 333333333333333333333333333333333333333333333333");
                            downloadGameRes();
                            return;
                        }
                        // Only after the local manifest is loaded into localDesJsonObj is the
                        // server manifest fetched, since its handler reads that field.
                        getServiceDesJson();
                    } else {
                        Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: 4444444444444444444444444444444444444444444444444444");
                        downloadGameRes();
                        return;
                    }
                } else {
                    Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: 55555555555555555555555555555555555555555555555555");
                    downloadGameRes();
                    return;
                }
            } else {
                Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: 66666666666666666666666666666666666666666666666666666");
                // Up to date: the pending deadline is cancelled so it cannot raise a network error
                // once the game has started.
                mZIPCountDownTimer.cancel();
                launch.joinGame();
            }
            return;
        }
    }

    // 超时计时器
    private static CountDownTimer mZIPCountDownTimer = new CountDownTimer(6000, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // On timeout the stall counter is cleared, any fetch and every timer is stopped, and
            // NetErr is sent to the activity's error handler.
            LowNetworkType = 0;
            if (mDownLoadSpead != null) {
                mDownLoadSpead.cancel();
            }
            StopDownLoad();
            Message msg = new Message();
            Bundle b = new Bundle();// 存放数据
            b.putString("Err", DefConfig.NetErr);
            msg.setData(b);
            launch.HANDLER_error.sendMessage(msg);
        }
    };

    // =========================== DownLoad zip ===========================
    private static boolean sptimeing = true;
    /**
     * Bytes received since the last speed tick; the tick snapshots it into spead and resets it to
     * 0.
     */
    private static long lspead = 0;
    private static long spead = 0;
    /**
     * Cumulative size from the previous progress message, reset to 0 before each download so the
     * first delta counts from zero.
     */
    private static long lastsize = 0;
    /**
     * Latest cumulative byte count reported by the fetcher.
     */
    private static long csize = 0;
    /**
     * Total size last reported as non-zero; used for the percentage and for checking the finished
     * zip.
     */
    private static long Maxsize = 0;
    /**
     * Receives SiteFileFetch progress for the full zip through the Bundle keys "done", "lsize" and
     * "msize".
     */
    public static Handler HANDLER_DownLoad_ZIP = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any progress message proves the connection is alive, so the 6-second deadline is
            // dropped.
            if (mZIPCountDownTimer != null)
                mZIPCountDownTimer.cancel();
            Bundle bundle = msg.getData();
            boolean done = bundle.getBoolean("done");
            launch.Bar_Percentage.setVisibility(View.VISIBLE);
            launch.Updatetext.setVisibility(View.VISIBLE);
            launch.Updatetext2.setVisibility(View.VISIBLE);
            csize = bundle.getLong("lsize");
            long _Maxsize = bundle.getLong("msize");
            if (!done) {
                // Adds the growth since the last message, for example 52000 after 40000 adds 12000
                // to the per-tick byte count.
                lspead = lspead + (csize - lastsize);
                lastsize = csize;
                // Only non-zero totals replace Maxsize, so early messages without a size cannot
                // clear it.
                if (csize != 0 && _Maxsize != 0) {
                    Maxsize = _Maxsize;
                }
            } else {
                // When the download is done, the file length must equal the last reported total; a
                // match marks downOK and unzips into the game directory, a mismatch sends
                // DownLoadErr plus "2", and a missing file does nothing.
                StopDownLoad();
                File file = new File(DefConfig.preloadDownLoadZIPPath + "/" + DefConfig.H5DownLoadName);
                if (file.exists()) {
                    if (file.length() == Maxsize) {
                        downOK = true;
                        launch.Bar_Percentage.setProgress(100);
                        launch.unzip(file, DefConfig.preloadPath() + DefConfig.getFileDirByUrl("http://egret/game/index.html"));
                    } else {
                        Message msg2 = new Message();
                        Bundle b = new Bundle();// 存放数据
                        b.putString("Err", DefConfig.DownLoadErr + "2");
                        msg2.setData(b);
                        launch.HANDLER_error.sendMessage(msg2);
                    }
                }
            }
        }
    };

    /**
     * Counts consecutive slow ticks; shared by both speed timers and reset whenever a tick sees
     * enough bytes.
     */
    private static int LowNetworkType = 0;
    /**
     * Set once the zip is verified; downloadGameRes then reuses the existing file, and the zip
     * speed timer stops restarting itself.
     */
    public static boolean downOK = false;

    /**
     * Stops the running fetch and all three timers; each new download calls it first so only one
     * fetcher updates the shared counters.
     */
    public static void StopDownLoad() {// 停止下载and定时器
        if (DownloadFetch != null) {
            DownloadFetch.siteStop();
            DownloadFetch = null;
        }
        if (mZIPCountDownTimer != null)
            mZIPCountDownTimer.cancel();
        if (mDownLoadSpead != null)
            mDownLoadSpead.cancel();
        if (smDownLoadSpead != null)
            smDownLoadSpead.cancel();
    }

    /**
     * Speed monitor for hot-update files: 500 ms ticks over 10 seconds, restarted while files
     * remain.
     */
    private static CountDownTimer smDownLoadSpead = new CountDownTimer(10000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Any tick with no bytes counts as slow; more than 12 in a row, about six and a half
            // seconds with nothing received, stops everything and reports NetErr plus "2s".
            spead = lspead;
            if (spead < 1) {
                LowNetworkType++;
            } else {
                LowNetworkType = 0;
            }

            if (LowNetworkType > 12) {
                StopDownLoad();
                Message msg = new Message();
                Bundle b = new Bundle();// 存放数据
                b.putString("Err", DefConfig.NetErr + "2s");
                msg.setData(b);
                launch.HANDLER_error.sendMessage(msg);
                LowNetworkType = 0;
                smDownLoadSpead.cancel();
            }

            if (csize != 0 && Maxsize != 0) {

                // Integer percentage, for example 52000 * 100 / 130000 gives 40.
                long _Percentage = (csize * 100 / Maxsize);
                launch.Updatetext.setText(_Percentage + "%");
                // spead covers half a second, so it is doubled for a per-second rate: 3000 bytes
                // per tick shows 6000/s; the pair shows files left out of files queued.
                launch.Updatetext2.setText(DefConfig.getShowInfoType(spead * 2) + "/s    " + DefConfig.getShowInfoType(csize) + "/" + DefConfig.getShowInfoType(Maxsize) + "    (" + resHaveCount + "/" + resMaxCount + ")");
                launch.Bar_Percentage.setProgress((int) _Percentage);// 设置进度
            }
            lspead = 0;
        }

        @Override
        public void onFinish() {
            // resHaveCount is zeroed when the queue empties, which ends the restarts.
            if (resHaveCount != 0)
                smDownLoadSpead.start();
        }
    };

    // 下载速度用
    private static CountDownTimer mDownLoadSpead = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            spead = lspead;
            if (spead < 10) {
                LowNetworkType++;
            } else {
                LowNetworkType = 0;
            }

            if (LowNetworkType > 6) {
                StopDownLoad();
                Message msg = new Message();
                Bundle b = new Bundle();// 存放数据
                b.putString("Err", DefConfig.NetErr);
                msg.setData(b);
                launch.HANDLER_error.sendMessage(msg);
                LowNetworkType = 0;
                mDownLoadSpead.cancel();
            }

            if (csize != 0 && Maxsize != 0) {

                long _Percentage = (csize * 100 / Maxsize);
                launch.Updatetext.setText(_Percentage + "%");
                launch.Updatetext2.setText(DefConfig.getShowInfoType(spead) + "/s    " + DefConfig.getShowInfoType(csize) + "/" + DefConfig.getShowInfoType(Maxsize));
                launch.Bar_Percentage.setProgress((int) _Percentage);// 设置进度
            }
            lspead = 0;
        }

        @Override
        public void onFinish() {
            // Keeps monitoring in 10-second rounds until the zip has been verified.
            if (!downOK)
                mDownLoadSpead.start();
        }
    };

    // =================================================================

    static String tag = "1";
    static SiteFileFetch DownloadFetch = null;

    private static void downloadGameRes() {

        // The clipboard is split on "=>"; when there are at least two parts and the first is an
        // integer above 10000, tag becomes "0"; parse errors are ignored and tag stays as it was.
        String clipboardText = launch.getSysClipboardText();
        String[] clipboardParts = clipboardText.split("=>");
        try {
            if (clipboardParts.length > 1 && Integer.parseInt(clipboardParts[0]) > 10000) {
                tag = "0";
            }
        } catch (Exception e) {

        }

        // Clears any earlier fetch and timers before a new download starts.
        StopDownLoad();
        if (!downOK) {
            mZIPCountDownTimer.start();
            mDownLoadSpead.start();
            // The game directory is emptied and recreated, so the unzipped archive replaces all
            // prior content, including hot-updated files.
            String ziproot = DefConfig.preloadPath() + DefConfig.getFileDirByUrl("http://egret/game/index.html");
            File root = new File(ziproot);
            if (root.exists()) {
                LaunchActivity.deleteAllFilesOfDir(root);
            }
            if (!root.exists()) {
                root.mkdirs();
            }
            File rootZip = new File(DefConfig.preloadDownLoadZIPPath);
            if (!rootZip.exists()) {
                rootZip.mkdirs();
            }

            lastsize = 0;
            SiteInfoBean bean;
            try {
                // Exceptions here are only printed; the deadline and speed timers started above
                // still run and eventually report an error.
                bean = new SiteInfoBean(DefConfig.H5DownLoadPath, DefConfig.preloadDownLoadZIPPath, DefConfig.H5DownLoadName, 1);
                DownloadFetch = new SiteFileFetch(bean, HANDLER_DownLoad_ZIP, launch.HANDLER_error);
                DownloadFetch.start();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // The zip was already verified, so it is unzipped again instead of downloaded; if the
            // file has vanished, the flag is cleared and the activity's Run path is taken.
            try {
                File file = new File(DefConfig.preloadDownLoadZIPPath + "/" + DefConfig.H5DownLoadName);
                if (file.exists()) {
                    launch.unzip(file, DefConfig.preloadPath() + DefConfig.getFileDirByUrl("http://egret/game/index.html"));
                } else {
                    downOK = false;
                    launch.Run();
                }
                DownloadFetch = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*************************************
     * 热更新
     **************/

    private static JSONObject localDesJsonObj;

    // 检查本地是否有des.json文件
    public static boolean checkDesJsonExist() {
        String desPath = DefConfig.preloadPath() + "http/egret/game/des.json";
        File fname = new File(desPath);
        if (fname.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses the local manifest and deletes every file under resource and js that it does not
     * list; returns false when the manifest is empty or does not parse.
     */
    public static boolean scanFileToPath() {
        String desStr = GetLocalDes(DefConfig.preloadPath() + "http/egret/game/des.json");
        if (desStr != "") {
            try {
                localDesJsonObj = new JSONObject(desStr);
            } catch (JSONException e) {
                return false;
            }

            String rootPath = DefConfig.preloadPath() + "http/egret/game/resource";
            findFile(new File(rootPath), localDesJsonObj);

            String jsrootPath = DefConfig.preloadPath() + "http/egret/game/js";
            findFile(new File(jsrootPath), localDesJsonObj);

            return true;
        } else {
            Log.d(TAG, "没有本地版本直接下载.");
            return false;
        }
    }

    // 读取本地文件内容
    public static String GetLocalDes(String path) {
        File fname = new File(path); // 为文件URL构造一个File类对象
        // Same char-by-char UTF-8 read as GetLocalVersion; a missing file or read error gives "".
        try (InputStreamReader isr = new InputStreamReader(new FileInputStream(fname), "utf-8")) { // 建立一个输入流对象reader,并以文件URL对象为参数
            StringBuffer buffer = new StringBuffer();
            while (true) {
                int a = isr.read();
                if (a == -1) {
                    break;
                }
                char ch = (char) a;
                buffer.append(ch);
            }

            return buffer.toString();

        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Walks the tree depth-first; a directory that cannot be listed (missing or not a directory)
     * is skipped, and each unlisted file is deleted.
     */
    private static void findFile(File rootPath, JSONObject desJsonObj) {
        File[] allFiles = rootPath.listFiles();
        if (allFiles == null) {
            return;
        }
        for (File currentFile : allFiles) {
            if (currentFile.isDirectory()) {
                findFile(currentFile, desJsonObj);
            } else if (currentFile.isFile()) {
                if (!checkFileHasJsonDes(currentFile.getPath(), desJsonObj)) {
                    currentFile.delete();
                }
            }
        }
    }

    /**
     * Matches one file against the manifest by its path after "game/". A path containing
     * "resource" is checked against the "resource" array, otherwise "js". The expected name is
     * path + name + "." + name1 + "." + name2 for resources, e.g. "resource/a/" "bg" "x1" "png"
     * gives "resource/a/bg.x1.png", and uses "_" before name1 for js, e.g. "js/main_x1.js". A file
     * with "default.res" in its path is kept once the array has an entry. A missing array returns
     * false, so the file is deleted.
     */
    private static boolean checkFileHasJsonDes(String filePath, JSONObject desJsonObj) {
        String local_url_sub = filePath.split("game/")[1];
        int resIndex = filePath.indexOf("resource");
        JSONArray desArrayObj = null;
        try {
            if (resIndex != -1) {
                desArrayObj = desJsonObj.getJSONArray("resource");
            } else {
                desArrayObj = desJsonObj.getJSONArray("js");
            }

            for (int i = 0; i < desArrayObj.length(); i++) {
                String path = desArrayObj.getJSONObject(i).getString("path");
                String name = desArrayObj.getJSONObject(i).getString("name");
                String name1 = desArrayObj.getJSONObject(i).getString("name1");
                String name2 = desArrayObj.getJSONObject(i).getString("name2");
                String need_url_sub = "";
                if (resIndex != -1) {
                    need_url_sub = path + name + "." + name1 + "." + name2;
                } else {
                    need_url_sub = path + name + "_" + name1 + "." + name2;
                }
                if (local_url_sub.equals(need_url_sub)) {
                    return true;
                }
                if (local_url_sub.indexOf("default.res") != -1) {
                    return true;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the expected relative name for one manifest entry, choosing the resource or js form
     * by whether its path contains "resource". It then searches rootPath for a file whose path
     * after "game/" equals that name, checking direct children first and then walking
     * subdirectories through a queue. A missing root or a failed listing returns false.
     */
    private static boolean checkFile(File rootPath, JSONObject desJsonObj) {
        LinkedList<File> list = new LinkedList<File>();
        String local_url_sub = "";
        try {
            String path = desJsonObj.getString("path");
            int resIndex = path.indexOf("resource");
            String name = desJsonObj.getString("name");
            String name1 = desJsonObj.getString("name1");
            String name2 = desJsonObj.getString("name2");

            if (resIndex != -1) {
                local_url_sub = path + name + "." + name1 + "." + name2;
            } else {
                local_url_sub = path + name + "_" + name1 + "." + name2;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (rootPath.exists()) {
            // 获取文件直接添加
            File[] files = rootPath.listFiles();
            if (files == null) {
                return false;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    list.add(file);
                } else {
                    String url_sub = file.getPath().split("game/")[1];
                    if (url_sub.equals(local_url_sub)) {
                        return true;
                    }
                }
            }

            list.addAll(Arrays.asList(rootPath.listFiles()));
            // 判断是否是文件夹
            while (!list.isEmpty()) {
                File[] tmpFiles = list.removeFirst().listFiles();
                if (tmpFiles == null) {
                    continue;
                }
                for (File tmpFile : tmpFiles) {
                    if (tmpFile.isDirectory()) {
                        list.add(tmpFile);
                    } else {
                        String url_sub2 = tmpFile.getPath().split("game/")[1];
                        if (url_sub2.equals(local_url_sub)) {
                            return true;
                        }
                    }
                }
            }

        }

        return false;
    }

    /**
     * Every entry of "resource" must be found under resource/ and every entry of "js" under js/;
     * the first miss, or a missing array, returns false. Each entry rescans its tree.
     */
    private static boolean checkJsonDesHasFile() {
        String rootPath = DefConfig.preloadPath() + "http/egret/game/resource/";
        File resPath = new File(rootPath);
        String jsrootPath = DefConfig.preloadPath() + "http/egret/game/js/";
        File jsPath = new File(jsrootPath);

        JSONArray resJSONArray;
        JSONArray jsJSONArray;
        try {
            resJSONArray = localDesJsonObj.getJSONArray("resource");
            for (int i = 0; i < resJSONArray.length(); i++) {
                if (!checkFile(resPath, resJSONArray.getJSONObject(i))) {
                    return false;
                }
            }

            jsJSONArray = localDesJsonObj.getJSONArray("js");
            for (int i = 0; i < jsJSONArray.length(); i++) {
                if (!checkFile(jsPath, jsJSONArray.getJSONObject(i))) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The fetch runs on a new thread because Android forbids network calls on the main thread;
     * results and the failure fallback both go through HANDLER_ServerJson_Launch, so follow-up
     * work runs on the handler's thread.
     */
    private static void getServiceDesJson() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle b = new Bundle();
                try {
                    b.putString("value", GetServerDes());
                } catch (Exception e) {
                    Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: 77777777777777777777777777777777777777777777777");
                    HANDLER_ServerJson_Launch.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadGameRes();
                        }
                    });
                    return;
                }

                msg.setData(b);
                HANDLER_ServerJson_Launch.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }

    // 获取服务器des.json数据
    public static String GetServerDes() throws Exception {
        Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: 888888888888888888888888888888888888888888888888888888");
        HttpURLConnection conn = null;
        try {
            String fileDir = "game" + DefConfig.BaseH5VersionStr + "/des.json";
            String temPath = DefConfig.cdnURL + fileDir;
            URL desUrl = new URL(temPath);

            conn = (HttpURLConnection) desUrl.openConnection();
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestMethod("GET");
            InputStream inputStream = conn.getInputStream();

            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String s = "";

            while ((s = bReader.readLine()) != null) {
                stringBuilder.append(s + "\n");
            }
            bReader.close();
            return stringBuilder.toString();

        } catch (Exception e) {
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // 处理服务器des.json数据的Handler
    private static Handler HANDLER_ServerJson_Launch = new Handler() {
        public void handleMessage(Message msg) {

            Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: 99999999999999999999999999999999999999999999999999999999999");
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String cdnJsonStr = bundle.getString("value");

            // New lists each time, so entries from an earlier run cannot leak into this one.
            updateJsonData = new ArrayList<JSONObject>();
            delJsonData = new ArrayList<JSONObject>();

            JSONObject cdnJsonObj = null;
            JSONArray localResArr = null;
            JSONArray localJsArr = null;
            try {
                cdnJsonObj = new JSONObject(cdnJsonStr);
                JSONArray cdnResArr = cdnJsonObj.getJSONArray("resource");
                JSONArray cdnJsArr = cdnJsonObj.getJSONArray("js");
                JSONArray cdnJsonArr = cdnJsonObj.getJSONArray("json");

                localResArr = localDesJsonObj.getJSONArray("resource");
                localJsArr = localDesJsonObj.getJSONArray("js");

                for (int i = 0; i < cdnResArr.length(); i++) {
                    JSONObject cdnJsonObjItem = cdnResArr.getJSONObject(i);
                    if (!checkJsonData(cdnJsonObjItem, localResArr)) {
                        updateJsonData.add(cdnJsonObjItem);
                    }
                }

                for (int i = 0; i < cdnJsArr.length(); i++) {
                    JSONObject cdnJsonObjItem = cdnJsArr.getJSONObject(i);
                    if (!checkJsonData(cdnJsonObjItem, localJsArr)) {
                        updateJsonData.add(cdnJsonObjItem);
                    }
                }

                for (int i = 0; i < cdnJsonArr.length(); i++) {
                    JSONObject cdnJsonObjItem = cdnJsonArr.getJSONObject(i);
                    updateJsonData.add(cdnJsonObjItem);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                downloadGameRes();
                return;
            }

            // Total for the progress label; the queue is then processed one file at a time.
            resMaxCount = updateJsonData.size();
            downloadByJsonData();

        }
    };
    // =========================== DownLoad res ===========================
    private static String downResLocalSizeInfo = "";
    /**
     * Same byte accounting as the zip handler, but "done" immediately starts the next queued file
     * without a size check.
     */
    public static Handler HANDLER_DownLoad_RES = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mZIPCountDownTimer != null)
                mZIPCountDownTimer.cancel();
            Bundle bundle = msg.getData();
            boolean done = bundle.getBoolean("done");
            launch.Bar_Percentage.setVisibility(View.VISIBLE);
            launch.Updatetext.setVisibility(View.VISIBLE);
            launch.Updatetext2.setVisibility(View.VISIBLE);
            csize = bundle.getLong("lsize");
            long _Maxsize = bundle.getLong("msize");
            if (!done) {
                lspead = lspead + (csize - lastsize);
                lastsize = csize;
                if (csize != 0 && _Maxsize != 0) {
                    Maxsize = _Maxsize;
                }
            } else {
                downloadByJsonData();

            }
        }
    };
    private static int resMaxCount = 0;
    /**
     * Files left including the current one, set before each removal: with 5 queued the label runs
     * from (5/5) down to (1/5).
     */
    private static int resHaveCount = 0;

    /**
     * Takes the next server entry from the front of the queue. An empty queue means all files
     * arrived, so the method clears state, stops the timers and deletes stale files, which then
     * enters the game.
     */
    private static void downloadByJsonData() {
        if (updateJsonData.size() <= 0) {
            delFileByName(downResLocalSizeInfo);
            downResLocalSizeInfo = "";
            resHaveCount = 0;
            mZIPCountDownTimer.cancel();
            smDownLoadSpead.cancel();
            delByJsonData();
            return;
        }
        delFileByName(downResLocalSizeInfo);
        resHaveCount = updateJsonData.size();
        JSONObject cdnJonsObj = updateJsonData.remove(0);
        try {
            String path = cdnJonsObj.getString("path");
            String name = cdnJonsObj.getString("name");

            // Only entries with md5Code carry a name1/name2 suffix, for example "bg" with "x1" and
            // "png" under a resource path becomes "bg.x1.png"; entries without it keep the plain
            // name.
            if (cdnJonsObj.has("md5Code")) {
                String name1 = cdnJonsObj.getString("name1");
                String name2 = cdnJonsObj.getString("name2");
                if (path.indexOf("resource") != -1) {
                    name = name + "." + name1 + "." + name2;
                } else {
                    name = name + "_" + name1 + "." + name2;
                }
            }

            // 下载
            String resUrl = DefConfig.cdnURL + "game" + DefConfig.BaseH5VersionStr + "/" + path + name;
            Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaa: " + resUrl);
            String local_path = DefConfig.preloadPath() + "http/egret/game/" + path;
            // A target that resolves outside the game directory is not written; the whole game is
            // fetched from the zip instead.
            if (!isInGameDir(local_path + name)) {
                downloadGameRes();
                return;
            }
            downResLocalSizeInfo = local_path + name + ".sizeinfo";
            try {
                // Any failure while starting the fetch, or a JSON error in the entry, falls back
                // to the full zip.
                downloadRes(resUrl, local_path, name);
            } catch (Exception e) {
                downloadGameRes();
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            downloadGameRes();
            return;
        }

    }

    /**
     * Stops the previous fetch, restarts the deadline and the 500 ms monitor, creates the
     * directory and deletes any existing target so the file is fetched fresh. Progress then flows
     * to HANDLER_DownLoad_RES, and exceptions are rethrown for the caller's fallback.
     */
    public static void downloadRes(String url, String path, String name) throws IOException {

        try {
            StopDownLoad();
            mZIPCountDownTimer.start();
            smDownLoadSpead.start();

            File resourcePath = new File(path);
            if (!resourcePath.exists()) {
                resourcePath.mkdirs();
            }
            File localFile = new File(path + name);
            if (localFile.exists()) {
                localFile.delete();
            }

            lastsize = 0;
            SiteInfoBean bean;

            bean = new SiteInfoBean(url, path, name, 1);

            DownloadFetch = new SiteFileFetch(bean, HANDLER_DownLoad_RES, launch.HANDLER_error);

            DownloadFetch.start();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Queue of server manifest entries still to fetch, consumed from the front.
     */
    private static ArrayList<JSONObject> updateJsonData;
    /**
     * Local manifest entries whose files are outdated, deleted after all downloads finish.
     */
    private static ArrayList<JSONObject> delJsonData;

    // 检查本地des.json对比服务器des.json
    private static boolean checkJsonData(JSONObject cdnJonsObj, JSONArray localJsonArr) throws JSONException {

        String cdnPath = "";
        String cdnName = "";
        String cdnName1 = "";
        String cdnName2 = "";
        String cdnmd5 = "";
        try {
            cdnPath = cdnJonsObj.getString("path");
            cdnName = cdnJonsObj.getString("name");
            cdnName1 = cdnJonsObj.getString("name1");
            cdnName2 = cdnJonsObj.getString("name2");
            cdnmd5 = cdnJonsObj.getString("md5Code");
            for (int i = 0; i < localJsonArr.length(); i++) {
                JSONObject local_obj = localJsonArr.getJSONObject(i);
                String localPath = local_obj.getString("path");
                String localName = local_obj.getString("name");
                String localName2 = local_obj.getString("name2");
                if (cdnPath.equals(localPath) && cdnName.equals(localName) && cdnName2.equals(localName2)) {
                    String _localName1 = local_obj.getString("name1");
                    String localMD5 = local_obj.getString("md5Code");
                    if (cdnmd5.equals(localMD5)) {
                        if (cdnName1.equals(_localName1)) {
                            // 一样
                            return true;
                        } else {
                            throw new JSONException("Error");
                        }
                    } else {
                        // 不一样，删除
                        delJsonData.add(local_obj);
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            throw e;
        }

        return false;
    }

    /**
     * Rebuilds each stale file's name the same way as downloads and deletes it only if it lies
     * inside the game directory; a bad entry is skipped, and the game is entered afterwards.
     */
    private static void delByJsonData() {
        for (int i = 0; i < delJsonData.size(); i++) {
            JSONObject cdnJonsObj = delJsonData.get(i);
            try {
                String path = cdnJonsObj.getString("path");
                String name = cdnJonsObj.getString("name");
                String name1 = cdnJonsObj.getString("name1");
                String name2 = cdnJonsObj.getString("name2");


                if (path.indexOf("resource") != -1) {
                    name = name + "." + name1 + "." + name2;
                } else {
                    name = name + "_" + name1 + "." + name2;
                }

                // 直接删除
                String url = DefConfig.preloadPath() + "http/egret/game/" + path + name;

                if (isInGameDir(url)) {
                    delFileByName(url);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        launch.joinGame();
    }

    /**
     * Canonical paths resolve ".." and links, so ".../game/../other/x" is rejected; requiring base
     * plus a separator also rejects the base itself and a sibling such as "game2". An IOException
     * counts as outside.
     */
    private static boolean isInGameDir(String filePath) {
        try {
            String base = new File(DefConfig.preloadPath() + "http/egret/game").getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A missing file is ignored, and any exception from deletion is swallowed, so callers learn
     * nothing about the result.
     */
    public static void delFileByName(String name) {
        if (name != "") {
            try {
                File file = new File(name);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
    }

}
