/*
 * Runs the launch screen, which decides whether to update game resources first or start the game
 * straight away. On the first delayed resume it reads a tag from the clipboard, gets storage
 * permission where needed, and calls Run. Run checks connectivity and fetches the version JSON on
 * a background thread. The reply returns to the UI thread through HANDLER_ServerJson_Launch, and
 * GetServerVersionInfo then either hands off to CompressUpdate or calls joinGame, which opens
 * WebViewActivity and finishes. Failures are sent to HANDLER_error, which reports them and offers
 * a retry that calls Run again. Most results are shared through static DefConfig fields.
 */
package com.jh.starcasino;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.livechatinc.inappchat.ChatWindowConfiguration;
import com.livechatinc.inappchat.ChatWindowErrorType;
import com.livechatinc.inappchat.ChatWindowView;
import com.livechatinc.inappchat.models.NewMessageModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the chat window listener so startFullScreenChat can register this activity for
 * file-picker and message callbacks.
 */
public class LaunchActivity extends Activity implements ChatWindowView.ChatWindowEventsListener {

    /**
     * Public views; onCreate hides them and resets the bar to 0.
     */
    public ProgressBar Bar_Percentage;
    public TextView Updatetext,Updatetext2;
    /**
     * Static so the request thread started by Run can read it; Run sets it before starting that
     * thread.
     */
    private static String localapkversion="";
    /**
     * Time of the last back press in milliseconds; starting at 0 means the first press always
     * shows the toast.
     */
    private long mExitTime = 0;
    /**
     * Set on the first delayed resume and never reset here, so returning from the permission
     * dialog, which resumes the activity again, does not restart the check.
     */
    private boolean checkStarted = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    Handler hander = new Handler();
    /**
     * Created lazily by startFullScreenChat and reused afterwards.
     */
    private ChatWindowView fullScreenChatWindow;

    @Override
    protected void onPause(){
        super.onPause();
        // Static flag kept in step with onResume, readable from other classes.
        isForeground=false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // super.onKeyDown is skipped for back, so the default finish never happens and exit()
            // decides instead.
            exit();//退出
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void exit() {//退出
        // Double-press rule: a press at 10000 ms shows the toast and stores 10000; a second press
        // at 11200 ms differs by 1200, which is not over 1500, so the activity closes; a press at
        // 12000 ms would differ by 2000 and only show the toast again.
        if ((System.currentTimeMillis() - mExitTime) > 1500) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.language1012), Toast.LENGTH_SHORT).show();//再按一次退出程序
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            // Ends the whole process, not just this activity.
            System.exit(0);
        }
    }


    public static boolean isForeground = false;


    @Override
    protected void onResume() {
        super.onResume();
        // The 500 ms delay lets the window settle before reading the clipboard or prompting.
        hander.postDelayed(new Runnable(){
            public void run() {
                if (checkStarted) {//权限回调和返回本界面时不再重复检查
                    return;
                }
                checkStarted = true;
                // The tag is stored before any permission prompt or server call.
                DefConfig.Tag=GetCopyInfo();//剪贴板信息读取
                //check if the Android version is greater than 6.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//基于当前的sdk版本来请求权限
                    // We need permissions Manifest.permission.WRITE_EXTERNAL_STORAGE
                    if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(permissions, 1);
                    } else {
                        Run();
                    }
                }else{
                    // Below Android 6.0, permissions are granted at install, so the check starts
                    // directly.
                    Run();
                }
            }
        }, 500);

        // Set straight away, not after the delayed check.
        isForeground = true;
    }




    //region KF
    private View.OnClickListener onClickkf=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens the support URL in whichever app handles ACTION_VIEW; when no URL is set it
            // only logs.
            if(DefConfig.KFUrlPath!=""){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(DefConfig.KFUrlPath);
                intent.setData(content_url);
                startActivity(intent);
            }else{
                Log.d(TAG,"获取服务器客服信息失败");
            }
        }
    };

    private View.OnClickListener onClickqlhc=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing asks for confirmation first through Showqlhc.
            Showqlhc(getApplicationContext().getString(R.string.language1011));//是否清理缓存
        }
    };
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        App.APP_STATUS=1;
        setContentView(R.layout.activity_launch);
        closeAndroidPDialog();
        //region 进度条和版本
        Bar_Percentage = findViewById(R.id.Bar_Percentage);
        Bar_Percentage.setVisibility(View.INVISIBLE);
        Bar_Percentage.setProgress(0);
        Updatetext=findViewById(R.id.update);
        Updatetext2=findViewById(R.id.update2);
        Updatetext.setVisibility(View.INVISIBLE);
        Updatetext2.setVisibility(View.INVISIBLE);
        Button btn1=findViewById(R.id.button5);
        btn1.setOnClickListener(onClickkf);
        // The same variable is reused: button5 opens support and button4 clears the cache.
        btn1=findViewById(R.id.button4);
        btn1.setOnClickListener(onClickqlhc);
        //endregion

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // The token is only logged; a failure here does not affect the launch
                        // flow.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // Log
                        String msg = getString(R.string.msg_token_fmt, token);
                        Log.e(TAG,"唯一ID:" + msg);
                    }
                });

        DefConfig.PGName=getString(R.string.PackgeName);//获得包名



        // Set in onCreate; SendError prefixes every report with this value.
        DefConfig.ANDROID_ID  = Imei.getDeviceId(this);//获得IMEI

        hideBottomNav();//隐藏底部导航栏
        FirebaseInstanceId fid = FirebaseInstanceId.getInstance();
        // A second instance-ID request whose result is not used.
        fid.getInstanceId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){//清空VmPolicy限制
            // An empty builder installs a VM policy with no checks enabled, replacing any policy
            // set earlier.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }


    /**
     * Takes the first clipboard item; if it holds "=>", the part before it must parse as an
     * integer. For "12345=>abc", 12345 is at least 10000, so the whole text is reported through
     * SendError and the tag becomes "0". "42=>x", text without "=>", an empty clipboard or a
     * non-numeric prefix such as "ab=>c" all give the isgoogle string; exceptions land in the
     * catch.
     */
    private String GetCopyInfo(){
        String strtag="";
        try {
            ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            String data = cmb.getPrimaryClip().getItemAt(0).getText().toString();
            int indexSet=data.indexOf("=>");
            if(indexSet!=-1){
                String[] datasp=data.split("\\=>");
                int datalen=Integer.parseInt(datasp[0]);
                if (datalen >= 10000) {
                    strtag=data;
                    SendError("推广复制到的字符串:" + strtag);
                    strtag="0";
                }else{
                    strtag=getString(R.string.isgoogle);
                }
            }else{
                strtag=getString(R.string.isgoogle);
            }
        }catch(Exception e1){
            strtag=getString(R.string.isgoogle);
        }

        return strtag;
    }


    @Override
    public void onStartFilePickerActivity(Intent intent, int requestCode) {
        // Chat file-picker results come back through onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    public void startFullScreenChat() {
        String visitorName = "Visitor name";//名称
        String visitorEmail = "visitor@email.com";//邮箱
        String groupName = "group_id";//组ID

        String licenseNumber= "YOUR_LIVECHAT_LICENSE";

        ChatWindowConfiguration configuration = new ChatWindowConfiguration(licenseNumber, groupName, visitorName, visitorEmail, null);

        // The window is built and initialised once; later calls only show it again.
        if (fullScreenChatWindow == null) {
            fullScreenChatWindow = ChatWindowView.createAndAttachChatWindowInstance(this);//开启客服窗口
            fullScreenChatWindow.setUpWindow(configuration);
            fullScreenChatWindow.setUpListener(this);
            fullScreenChatWindow.initialize();
        }
        fullScreenChatWindow.showChatWindow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results reach the chat window, and only once it exists.
        if (resultCode == Activity.RESULT_OK && fullScreenChatWindow != null) {
            fullScreenChatWindow.onActivityResult(requestCode, resultCode, intent);//每个 startActivityForResult()都需要有一个相应的onActivityResult()方法。
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onNewMessage(NewMessageModel message, boolean windowVisible) {

    }

    @Override
    public boolean onError(ChatWindowErrorType errorType, int errorCode, String errorDescription) {

        return true;
    }

    @Override
    public boolean handleUri(Uri uri) {
        return false;
    }





    //region 弹出框
    private void Showqlhc(String message){//是否清理
        // Avoids building a dialog on an activity that is closing.
        if(isFinishing()){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext().getString(R.string.language1005));
        builder.setMessage(message);
        //确定按钮
        builder.setPositiveButton(getApplicationContext().getString(R.string.language1006), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Downloading is stopped before files are deleted, then the check runs again.
                CompressUpdate.StopDownLoad();//关闭进程
                onqlClick();//清除缓存
            }
        });
        //取消按钮
        builder.setNegativeButton(getApplicationContext().getString(R.string.language1007), new DialogInterface.OnClickListener() {//取消
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must choose.
        builder.setCancelable(false).create();
        builder.show();
    }

    /**
     * Deletes the whole preload directory, then reruns the check; version.json is gone, so
     * GetLocalVersion returns "" and the server is asked with an empty h5version.
     */
    public void onqlClick(){
        String preResPath = DefConfig.preloadPath();
        final File file = new File(preResPath);
        if (file.exists()){
            LaunchActivity.deleteAllFilesOfDir(file);
        }
        Run();
    }







    public void hideBottomNav() {
        View v = this.getWindow().getDecorView();
        // Resets to visible first, then applies the immersive-sticky flags, so swiped-in bars hide
        // again on their own.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        final int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        v.setSystemUiVisibility(flags);
    }

    // region Permissions
    private static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is examined; on denial ShowTips is called with humanChick
                // false, so OK finishes the activity instead of retrying.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Run();

                } else {
                    ShowTips(getApplicationContext().getString(R.string.language1004), false);
                }
        }
    }

    //适配android p
    private void closeAndroidPDialog(){
        // Only runs on API 28 and above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            return;
        }
        try {
            // This block only makes a hidden constructor accessible; any failure is printed and
            // the next block still runs.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread", new Class[0]);
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null, new Object[0]);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            // Marks the hidden-API warning as already shown on the current ActivityThread, so the
            // platform does not display it.
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private String TAG="★★★★★";



    /**
     * Runs on the UI thread. It expects a "data" object with version, appresUrl, zipname, cdn_url,
     * update and hot_update; any missing key or wrong type raises JSONException and goes to the
     * error path.
     */
    private void GetServerVersionInfo(String Json){
        try {
            JSONObject responseJson = new JSONObject(Json);
            DefConfig.BaseH5Version = responseJson.getJSONObject("data").getString("version");
            DefConfig.H5DownLoadPath= responseJson.getJSONObject("data").getString("appresUrl");
            DefConfig.H5DownLoadName= responseJson.getJSONObject("data").getString("zipname");
            DefConfig.cdnURL= responseJson.getJSONObject("data").getString("cdn_url");
            DefConfig.Update = responseJson.getJSONObject("data").getInt("update");
            // Dots are stripped, so "1.2.3" becomes "123".
            DefConfig.BaseH5VersionStr=DefConfig.BaseH5Version.replaceAll("\\.","");
            DefConfig.H5HotBol= responseJson.getJSONObject("data").getInt("hot_update");

            // Update 1 hands the work to CompressUpdate; any other value skips the cloud update
            // and starts the game with bundled resources.
            if(DefConfig.Update==1){
                CompressUpdate.StartZIPChickVersion(this);
            }else{
                DefConfig.USELocalResourcePlay=true;//使用自带资源，不使用云更新
                joinGame();//直接跳入
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("Err", getApplicationContext().getString(R.string.language1002));
            msg.setData(b);
            HANDLER_error.sendMessage(msg);
        }
    }



    public void Run() {
        // Offline: the error is queued at once and no thread is started.
        if(!isNetworkConnected(getBaseContext())){
            CompressUpdate.StopDownLoad();//关闭进程
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("Err", getApplicationContext().getString(R.string.language1002));
            msg.setData(b);
            HANDLER_error.sendMessage(msg);
            return;
        }

        localapkversion=DefConfig.getVersionName(this);
        // Network access runs off the main thread because Android rejects network calls on the UI
        // thread; results return through handlers created on the main thread. Each call, including
        // every retry, starts a new thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                Bundle b = new Bundle();
                try {
                    // Any failure of the request sends only the error message, and the success
                    // handler is not reached.
                    b.putString("value", GetServerVersion());
                }catch (Exception e1){
                    Message msgerr = new Message();
                    Bundle berr = new Bundle();
                    berr.putString("Err", getApplicationContext().getString(R.string.language1002));
                    msgerr.setData(berr);
                    HANDLER_error.sendMessage(msgerr);
                    return;
                }
                msg.setData(b);
                HANDLER_ServerJson_Launch.sendMessage(msg);
            }
        };
        Thread t1 = new Thread(r);
        t1.start();
    }

    // region 获取版本
    private static String GetLocalVersionInfo(String Json) {
        if(Json==""){
            return "";
        }
        try {
            JSONObject json = new JSONObject(Json);
            return json.getString("version");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Reads version.json as UTF-8 one char at a time; any IOException, including a missing file,
     * gives "".
     */
    public static String GetLocalVersion(){//读取生成到sd卡文件的版本信息
        String WriterPath=DefConfig.preloadPath()+"http/egret/game/version.json";
        File urlFile = new File(WriterPath);
        try (InputStreamReader isr = new InputStreamReader(new FileInputStream(urlFile), "utf-8")) {
            int ch = 0;
            StringBuffer sb = new StringBuffer();
            while((ch = isr.read()) != -1){
                sb.append((char) ch);
            }
            return sb.toString();//成功
        }catch (IOException e){
            return "";//失败
        }
    }
    // endregion

    // region 请求服务器
    public String GetServerVersion() throws Exception {
        String urlstr;
        HttpURLConnection connection = null;
        try {
            // Sends the app version and the local h5 version; after a cache clear the h5version is
            // empty.
            urlstr = "https://api.lobby.example/game/hall/checkVersion.php?req={\"sid\":\"104\",\"release\":\"3\",\"version\":\"" + localapkversion + "\",\"h5version\":\"" + GetLocalVersionInfo(GetLocalVersion()) + "\"}" + "&demo=0";
            Log.d(TAG,"版本信息请求:"+ urlstr );
            URL getUrl = new URL(urlstr);
            connection = (HttpURLConnection) getUrl.openConnection();
            connection.setDoOutput(false);// 不打开输出流，否则GET会变成POST
            connection.setRequestMethod("GET");// 设置请求方法
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));// 获取服务器返回数据
            String line = null;
            StringBuffer sb = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so the result always ends with one.
                sb.append(line + "\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e1) {
            // Rethrown so Run's catch turns it into the error message; finally still disconnects.
            throw e1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Bound to the main looper because it is created on the main thread, so GetServerVersionInfo
     * can start activities and dialogs.
     */
    private Handler HANDLER_ServerJson_Launch = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String strRet = msg.getData().getString("value");
            Log.d(TAG,"开发：服务器版本数据:"+strRet);

            GetServerVersionInfo(strRet);
        }
    };
    //endregion

    //region Error
    public static void SendError(final String error) throws Exception {//错误信息
        DefConfig.ErrMsg=DefConfig.ANDROID_ID+":"+error;
        final String content = DefConfig.ErrMsg;//每个线程发送自己的信息

        Runnable r = new Runnable() {

            @Override
            public void run() {
                URL getUrl;
                HttpURLConnection connection = null;
                try {
                    // The content is JSON-quoted, then the whole req value is URL-encoded.
                    getUrl = new URL("http://api.lobby.example/game/hall/downloaderror.php?req=" + URLEncoder.encode("{\"sid\":\"104\",\"channel\":\"1002\",\"content\":" + JSONObject.quote(content) + "}", "utf-8") + "&demo=0");
                    Log.d("★★★★★","SendError: " + getUrl);
                    connection = (HttpURLConnection) getUrl.openConnection();
                    connection.setDoOutput(false);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The response stream is opened to make the request happen, then closed
                    // unread.
                    new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8")).close();
                } catch (Exception e) {
                    Log.e("★★★★★","SendError: "+ e.toString());
                    e.printStackTrace();
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        };
        Thread t1 = new Thread(r);
        t1.start();
    }
    //endregion

    public void joinGame() {
        //先删除下载的压缩包目录
        File file = new File(DefConfig.preloadDownLoadZIPPath);
        if (file.exists()){
            deleteAllFilesOfDir(file);
        }

        //再走游戏
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("preloadPath", DefConfig.preloadPath());
        startActivity(intent);
        // No transition animation; finish() removes this screen so back does not return to it.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }




    /**
     * Downloading is stopped first. With humanChick true, OK retries Run; with false, OK finishes.
     * Cancel always finishes. HANDLER_error passes true and a permission denial passes false.
     */
    private void ShowTips(String message,boolean humanChick){
        if(isFinishing()){
            return;
        }
        CompressUpdate.StopDownLoad();//关闭进程

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext().getString(R.string.language1008));
        builder.setMessage(message);
        //确定按钮
        builder.setPositiveButton(getApplicationContext().getString(R.string.language1006), new DialogInterface.OnClickListener() {
            //确定
            public void onClick(DialogInterface dialog, int whichButton) {
                if(humanChick){
                    Run();
                }else{
                    finish();
                }
            }
        });
        //取消按钮
        builder.setNegativeButton(getApplicationContext().getString(R.string.language1007), new DialogInterface.OnClickListener() {//取消
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false).create();
        builder.show();
    }




    public void onChatWindowVisibilityChanged(boolean visible) {

    }

    /**
     * Recursive: a file is deleted with up to ten retries, calling System.gc between attempts. A
     * directory's children are deleted first, because a directory can only be deleted once it is
     * empty. For a file, listFiles is null and the final delete has nothing to remove.
     */
    public static void deleteAllFilesOfDir(File path) {
        if (null == path || !path.exists()) {
            return;
        }
        if (path.isFile()) {
            boolean result = path.delete();
            int tryCount = 0;
            while (!result && tryCount++ < 10) {
                System.gc(); // 回收资源
                result = path.delete();

            }
        }
        File[] files = path.listFiles();
        if (null != files) {
            for (int j = 0; j < files.length; j++) {
                deleteAllFilesOfDir(files[j]);
            }
        }
        path.delete();
    }

    public void unzip(File zipFile, String descDir) {
        try (InputStream is = new FileInputStream(zipFile.getAbsolutePath());
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            ZipEntry ze;
            byte[] b;
            // Canonical root with a trailing separator; entries that resolve outside it are
            // skipped.
            String destRoot = new File(descDir).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                b = new byte[4096];
                String name = ze.getName();
                // Built by string concatenation, so descDir must end with a separator.
                File f = new File(descDir + name);
                // 跳过解压到目标目录之外的条目
                if (!f.getCanonicalPath().startsWith(destRoot)) {
                    continue;
                }
                // Entries ending in "/" are directories: they are created and have no data.
                if (name.endsWith("/")) {
                    f.mkdirs();
                    continue;
                }
                File dir = new File(f.getParent());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(f);
                     BufferedOutputStream bufferOut = new BufferedOutputStream(fos, 4096)) {
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((len = zis.read(b, 0, 4096)) != -1) {
                        bufferOut.write(b, 0, len);
                    }
                    bufferOut.flush();
                }
            }
        } catch (Exception e) {
            // On failure the zip is kept, downOK is cleared and the retry dialog follows.
            CompressUpdate.downOK=false;
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("Err", getApplicationContext().getString(R.string.language1002));
            msg.setData(b);
            HANDLER_error.sendMessage(msg);
            return;
        }
        // 删除压缩包
        zipFile.delete();
        // Moves back to the UI thread before starting the game activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DefConfig.SendPoint(2);

                joinGame();//解压后跳入
            }
        });
    }


    /**
     * Bound to the main thread like the launch handler. Exceptions from SendError are swallowed so
     * the retry dialog always appears.
     */
    public Handler HANDLER_error = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String strRet = msg.getData().getString("Err");
            try {
                SendError(strRet);
            } catch (Exception e) {
            }
            ShowTips(strRet,true);
        }
    };


    //region 系统相关
    public String getSysClipboardText () {
        String text = "";
        try {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            // A null clip, or any exception such as a non-text item, gives "".
            if (clip == null) return text;
            text = clip.getItemAt(0).getText().toString();
        } catch (Exception e) {
            return "";
        }
        return text;
    }

    /**
     * Below Android 6.0, only Wi-Fi or mobile network types count. From 6.0 on, Wi-Fi, cellular or
     * Ethernet transports count. Other transports, such as Bluetooth, give false. Only the
     * transport is checked, not whether the internet is reachable.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (context != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {// api 23最低支持Android6.0,大于api23用另一套方法
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {// WIFI
                        result = true;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {// 手机网络
                        result = true;
                    }
                }
            }else {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities ncap = cm.getNetworkCapabilities(network);
                    Log.d("网络连接:","isNetworkConnected: " + ncap);
                    if(ncap != null){
                        if(ncap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){//WIFI
                            result=true;
                        } else if(ncap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){//蜂窝
                            result=true;
                        }else if(ncap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){//以太网
                            result=true;
                        }
                    }
                }
            }
        }
        return result;
    }
    //endregion
}
