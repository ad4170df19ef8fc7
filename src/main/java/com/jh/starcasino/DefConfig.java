/*
 * Holds app-wide settings as static fields: message texts, server endpoints, H5 game paths, and
 * identity values that other code sets at runtime, such as ANDROID_ID, Tag and BaseH5Version.
 * Helpers turn a URL into a local folder path, read the installed version name and format a byte
 * count for display. SendPoint puts those identity values and a type code into a GET request and
 * sends it on a new thread. The application context from FacebookSdk is read during class
 * initialization, so it must be available before DefConfig is first used.
 */
package com.jh.starcasino;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class DefConfig {

    public static String PGName = "com.jh.starcasino";
    /**
     * 错误提示信息
     */
    public static String ErrMsg = "Android err";
    public static String NetErr = "aringan\u00a0terputus,\u00a0silakan\u00a0sambungkan\u00a0kembali\u00a0saat\u00a0jaringan\u00a0normal5";
    public static String NoApp = "This app is not installed!";
    public static String DownLoadErr = "Beberapa\u00a0sumber\u00a0file\u00a0hilang,\u00a0silakan\u00a0perbarui\u00a0lagi";

    public static String KFUrlPath = "http://api.game-server.example/staticres/customer/index.html";

    public static int Update = 0;

    public static final String LocalgameUrl = "http://egret/game/index.html";
    public static final String LocalDesUrl = "http/egret/game/des.json";
    public static String H5DownLoadPath = "";
    public static String H5DownLoadName = "";
    // 使用本地资源
    public static Boolean USELocalResourcePlay = false;

    public static int H5HotBol = 1;
    public static final String demo = "0";
    public static final String release = "3";
    public static String Tag = "1";
    public static String Devplatform = "Android";
    public static  String ANDROID_ID = "";
    public static  String BaseH5Version = "1.0.0";
    public static  String BaseH5VersionStr = "";
    public static final String PointURL ="http://api.game-server.example/game/hall/buriedpoint.php";
    public static final String ErrorURL = "http://api.game-server.example/game/hall/downloaderror.php";


    //获取版本更新
    public static final String versionURL = "http://api.game-server.example/game/hall/checkVersion.php";
    /**
     * 获取资源下载地址
     */
    public static String cdnURL = "";
    /**
     * Computed once when the class initializes, giving
     * <filesDir>/com.jh.starcasino/publish/DownLoadZIP with no trailing slash.
     */
    public static final String preloadDownLoadZIPPath = preloadPath() + "DownLoadZIP";



    private static String TAG = "★★CONFIG★★";



    /**
     * Rebuilt on each call from the app's internal files directory and PGName, ending in a slash
     * so a name can be appended directly.
     */
    public static String preloadPath() {
        return FacebookSdk.getApplicationContext().getFilesDir() + "/" + PGName + "/publish/";
    }


    /**
     * 通过url本地化文件夹
     */
    public static String getFileDirByUrl(String url) {
        // Keeps everything up to and including the last slash, dropping the file name; with no
        // slash, lastIndexOf gives -1 and the result is empty.
        url = url.substring(0, url.lastIndexOf('/') + 1);
        url = url.replaceFirst("://", "/").replace(":", "#0A");
        return url;
    }

    /**
     * 获取版本名称
     */
    public static String getVersionName(Context context) {
        // Stays empty when the package lookup throws, so callers get an empty string instead of an
        // exception.
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Picks the largest unit the size strictly exceeds and formats it with two decimals; 1536
     * gives 1.50KB, while exactly 1024 stays 1024B. Negative input is clamped to 0.
     */
    public static String getShowInfoType(long mTotalSize) {
        if (mTotalSize < 0) mTotalSize = 0;
        String typeStr = mTotalSize + "B";
        DecimalFormat df = new DecimalFormat(".00");
        float size = mTotalSize;
        if (size > 1024.0f * 1024.0f * 1024.0f) {
            //GB
            typeStr = df.format(size / (1024.0f * 1024.0f * 1024.0f)) + "GB";
        } else if (size > 1024.0f * 1024.0f) {
            //MB
            typeStr = df.format(size / (1024.0f * 1024.0f)) + "MB";
        } else if (size > 1024.0f) {
            //KB
            typeStr = df.format(size / 1024.0f) + "KB";
        }
        return typeStr;
    }

    /**
     * Returns at once after starting the thread; the caller gets no result, and failures are only
     * logged.
     */
    public static void SendPoint (final int type) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {

                    URL url ;
                    BufferedReader br;


                    // The req parameter is a JSON object built by hand from a fixed sid, the
                    // channel string resource, the app version, BaseH5Version, Tag, ANDROID_ID and
                    // the numeric type.
                    String urlstr = PointURL +"?req={\"sid\":\""+ "104"+"\"" + ",\"channel\":\"" + FacebookSdk.getApplicationContext().getString(R.string.channel)
                            + "\",\"version\":\"" + DefConfig.getVersionName(FacebookSdk.getApplicationContext())
                            + "\",\"h5_version\":\"" + BaseH5Version
                            +"\",\"tag\":\"" + Tag
                            +"\",\"imei\":\"" + ANDROID_ID
                            + "\",\"mid\":\"\",\"type\":"+type+"}&demo="+demo+"&isb="+99;
                    Log.d("★★★★★","SendPoint: "+urlstr);

                    url = new URL(urlstr);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(false);// 打开输出流会把GET变成POST
                    connection.setRequestMethod("GET");
                    // Content-Type设置内容类型
                    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");

                    // Opening the input stream is what sends the request; the response body is
                    // closed without being read.
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
                    br.close();
                } catch (Exception e) {
                    Log.e("★★★★★","SendError: "+e.toString());
                    e.printStackTrace();
                } finally {
                    // Runs on success and on failure, so the connection is released either way.
                    if (connection != null) connection.disconnect();
                }
            }
        };
        new Thread(runnable).start();

    }
}
