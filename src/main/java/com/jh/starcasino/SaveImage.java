/*
 * Converts bitmaps to and from base64 PNG, and writes them as PNG files either to the shared
 * Pictures folder, which the media scanner is then told about, or under the local game's resource
 * folder. A null bitmap raises IOException rather than being written.
 */
package com.jh.starcasino;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveImage {

    public static String bitmapToBase64(Bitmap bitmap) throws IOException {
        if (bitmap == null)
            throw new IOException("no image to encode");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. NO_WRAP keeps the result on one
        // line with no line breaks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // null when the data is no image
    public static Bitmap decoderBase64File(String base64) {
        // Input that is not valid base64 makes Base64.decode throw IllegalArgumentException before
        // any image decoding.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void saveImageToGallery(Context context, Bitmap bmp) throws IOException {
        if (bmp == null)
            throw new IOException("no image to save");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Named by the current time in milliseconds, so two saves in the same millisecond get the
        // same name and the later one overwrites the earlier.
        File file = new File(dir, System.currentTimeMillis() + ".png");
        writePng(file, bmp);
        // The scan makes the new file visible to gallery apps; the null callback means no one is
        // told when it finishes.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
    }

    // Saved into the local game's own resource folder, so the game finds it as "resource/<id>.png".
    public static void saveImageToStatic_assets(int id, Bitmap bmp) throws IOException {
        if (bmp == null)
            throw new IOException("no image to save");
        File file = WebViewActivity.getFile(id + ".png", DefConfig.getFileDirByUrl(DefConfig.LocalgameUrl) + "resource/");
        writePng(file, bmp);
    }

    private static void writePng(File file, Bitmap bmp) throws IOException {
        // The stream is closed in finally, whether compress fails or throws; compress returning
        // false becomes an IOException.
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new IOException("cannot write " + file);
        } finally {
            out.close();
        }
    }
}
