/*
 * Runs an Egret native game as the activity's root view and connects it to Android features and
 * social SDKs through named string callbacks. onCreate sends the user back to LaunchActivity
 * unless App.APP_STATUS is 1. Otherwise it configures and initializes the runtime, registers every
 * callback name in setExternalInterfaces, and lays a launch overlay on top. It also starts a
 * 3-second timer that offers a restart unless the game sends callNativesCloseView first. Replies
 * go back through nativeAndroid.callExternalInterface under fixed names, and results from login,
 * sharing, the photo picker, chat and billing return through onActivityResult. A separate WebView
 * game overlay sets IsGameActivity, and that flag changes how back, pause, resume and background
 * music behave.
 */
package com.jh.starcasino;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.jh.starcasino.Googlepay.GooglePayAg;
import com.livechatinc.inappchat.ChatWindowConfiguration;
import com.livechatinc.inappchat.ChatWindowErrorType;
import com.livechatinc.inappchat.ChatWindowView;
import com.livechatinc.inappchat.models.NewMessageModel;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zing.zalo.zalosdk.oauth.LoginVia;
import com.zing.zalo.zalosdk.oauth.OAuthCompleteListener;
import com.zing.zalo.zalosdk.oauth.OauthResponse;
import com.zing.zalo.zalosdk.oauth.ZaloOpenAPICallback;
import com.zing.zalo.zalosdk.oauth.ZaloSDK;
import com.zing.zalo.zalosdk.oauth.ZaloSDKApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

/**
 * Implements the chat window listener so that the chat view built in startFullScreenChat reports
 * its visibility, errors and file-picker requests to this activity.
 */
public class WebViewActivity extends Activity implements ChatWindowView.ChatWindowEventsListener {

    /**
     * onActivityResult compares each result's request code with this value, and only matching
     * results reach _googlePayPlugin.DealActiveResult, and only once InitPay has created the
     * plugin.
     */
    public static final int REQUEST_CODE_GOOGLE_PAY = 7661688;

    /**
     * Static so that the static CallJSWXCode can reach the runtime. Each onCreate that passes the
     * status check replaces it, so static callers always reach the most recently created runtime.
     */
    private static EgretNativeAndroid nativeAndroid;

    /**
     * Root frame layout of the runtime, also used as the content view. The launch, loading, guide,
     * confirm and game WebView overlays are all added to it and removed from it. It stays null
     * when onCreate returns early.
     */
    private FrameLayout RootScene = null;

    private LayoutInflater Inflater;

    /**
     * Holds only the camera permission. choicePhoto checks element 0 and requests the whole array
     * with request code 3.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.CAMERA
    };

    /**
     * Launch overlay shown over the game while it loads. callNativesCloseView removes it and
     * cancels JoinGameTimeOut in the same step.
     */
    private RelativeLayout launch2 = null;

    private String TAG = "★★WEBVIEWACT★★";

    /**
     * Passed as the second argument to GooglePayAg.Init when InitPay creates the plugin.
     */
    private boolean _debugGooglePay = true;

    /**
     * Shared by Facebook login and Facebook sharing. onActivityResult forwards every result to it,
     * whatever the request code.
     */
    private CallbackManager callbackManager;
    /**
     * Rebuilt by FBshareCallback before every image or link share.
     */
    private ShareDialog shareDialog;
    /**
     * Created once by startFullScreenChat, then reused for every later chat request.
     */
    private ChatWindowView fullScreenChatWindow;
    /**
     * WeChat API handle. Every WeChat callback checks isWXAppInstalled before using it.
     */
    private IWXAPI api;
    /**
     * sup is hidden and shown by the guide, loading and game-view paths, and
     * onConfigurationChanged tells it to update.
     */
    private Suspension sup;
    /**
     * Activity-scoped preferences that hold both the FastGuide flag and the game's key-value pairs
     * from callNativesLocalStorageSave. A game key named FastGuide would therefore overwrite the
     * guide flag.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Null until googlepay_init runs InitPay. The product, consume and purchase callbacks
     * dereference it directly.
     */
    private GooglePayAg _googlePayPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the status check, so it happens even when this activity immediately
        // redirects to LaunchActivity.
        ZaloSDKApplication.wrap(this.getApplication()); /** Do include me **/

        // Any status other than 1 restarts the flow from LaunchActivity in a new, cleared task and
        // finishes this activity. Because of the early return, nativeAndroid and every field set
        // below stay unset in that case.
        if(App.APP_STATUS != 1)
        {
            Intent intent = new Intent(this, LaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            finish();
            return;
        }

        nativeAndroid = new EgretNativeAndroid(this);

        // When the GLES check fails, the method returns after the toast with no content view and
        // no callbacks registered, so the activity stays open and empty.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // This call replaces the whole mode set on the line above, so only ADJUST_PAN stays in
        // effect.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); //软键盘

        // Called before the content view is set. The flags go on the window's decor view, so they
        // also apply to the runtime layout added later.
        hideBottomNav();

        // The API is created and registered under one app id. The timeline share, chat share and
        // login callbacks all go through this instance.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
        api.registerApp("YOUR_WECHAT_APP_ID");

        sup = new Suspension(this,this);

        // The callback manager has to exist before the Facebook callbacks use it. All callback
        // names are then registered before initialize loads the game page.
        callbackManager = CallbackManager.Factory.create();
        setExternalInterfaces();

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        // Native rendering is turned off on every API level above KitKat (19) and stays on only
        // for KitKat and older.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
        {
            nativeAndroid.config.disableNativeRender = true;
        }
        else{
            nativeAndroid.config.disableNativeRender = false;
        }
        nativeAndroid.config.enableGLBatch = false;
        nativeAndroid.config.loadingTimeout = 0;

        // The preload path comes from the launching intent's preloadPath extra. When the extra is
        // missing, getStringExtra gives null.
        if(!DefConfig.USELocalResourcePlay)
            nativeAndroid.config.preloadPath = getIntent().getStringExtra("preloadPath");

        nativeAndroid.config.transparentGameView = false;
        nativeAndroid.config.renderLabelWithFreeType = false;
        nativeAndroid.config.immersiveMode = false;
        nativeAndroid.config.useCutout = false;

        // DefConfig.getFileDirByUrl is given this same URL in PlaySound and PlayMusic to find
        // sound files, so those calls must use the same string.
        if (!nativeAndroid.initialize("http://egret/game/index.html")) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        setContentView(nativeAndroid.getRootFrameLayout());
        RootScene = nativeAndroid.getRootFrameLayout();

        Inflater =getLayoutInflater();
        // Added after the runtime's own views, so it draws on top of the game. Its button5 opens
        // the customer-service URL through onClickkf.
        launch2 = (RelativeLayout) Inflater.inflate(R.layout.activity_launch2, null);
        RootScene.addView(launch2);
        // MODE_PRIVATE preferences from getPreferences are stored in a file tied to this activity
        // class. editor is shared by the guide click and the storage callback, and both commit
        // synchronously.
        preferences =getPreferences(Context.MODE_PRIVATE);
        editor = preferences.edit();

        //启动一个延迟3s的定时器，3秒后如果游戏还没加载完成，则提示用户是否重启游戏
        JoinGameTimeOut.start();
        // Without this listener the launch overlay's button does nothing.
        Button button = launch2.findViewById(R.id.button5);
        button.setOnClickListener(onClickkf);
    }

    //User logs in facebook callback
    private void FBLoginCallback()
    {
        // OpenFBLogin calls this before every logInWithReadPermissions. The login result reaches
        // this callback through callbackManager from onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "onSuccess: facebook login 登录返回！");
                        // The user id comes from the access token rather than from the Graph
                        // reply.
                        String userId = loginResult.getAccessToken().getUserId();
                        // Requests the user's own Graph object. executeAsync below sends it, and
                        // the reply arrives in onCompleted.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject data, GraphResponse response) {
                                        // When data is null, the game gets no message at all, not
                                        // even CloseLoaderUI.
                                        if (data != null) {
                                            try {
                                                // The name is read from the response's JSON object
                                                // rather than from the data parameter.
                                                JSONObject json = response.getJSONObject();
                                                Log.i(TAG,response.toString());

                                                String name = json.getString("name");
                                                String picurl = "";
                                                // The picture URL stays empty when there is no
                                                // current Profile.
                                                if (Profile.getCurrentProfile() != null)
                                                {
                                                    picurl = Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString();
                                                }

                                                picurl = picurl.split("\\?")[0];

                                                // The JSON is built by concatenation. Only the name
                                                // goes through JSONObject.quote, so a name like Anh
                                                // "Ba" is sent escaped as "Anh \"Ba\"". userId and
                                                // picurl are inserted as they are between quotes.
                                                String backmsg = "{ \"sig_sitemid\":\"" + userId + "\"" + "," +
                                                        "\"" + "name" + "\":" + JSONObject.quote(name) + "," +
                                                        "\"" + "micon" + "\":\"" + picurl + "\"" + " }";

                                                nativeAndroid.callExternalInterface("BackFBMessage", backmsg);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                nativeAndroid.callExternalInterface("CloseLoaderUI", "");
                                            }
                                        }
                                    }
                                });
                        request.executeAsync();
                    }
                    @Override
                    public void onCancel() {
                        // SendError declares Exception, so the call is wrapped, and a failure to
                        // report is ignored.
                        try
                        {
                            SendError("用户取消FB登录或登录失败");
                        }
                        catch (Exception e)
                        {
                        }
                        nativeAndroid.callExternalInterface("CloseLoaderUI", "");
                        // FBLogout sends CloseLoaderUI too, so a cancelled login sends it twice.
                        FBLogout();
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        // Only authorization errors log the user out. Every error closes the
                        // loader.
                        if(exception instanceof FacebookAuthorizationException){
                            FBLogout();
                        }
                        nativeAndroid.callExternalInterface("CloseLoaderUI", "");

                    }
                });
    }

    //User fb share callback
    private void FBshareCallback()
    {
        // A new dialog is created for each share, and its callbacks go through the shared
        // callbackManager. Success replies FeiFanFBFXCGBack, while cancel and error both reply
        // FeiFanFBFXSBBack.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                nativeAndroid.callExternalInterface("FeiFanFBFXCGBack","");
            }
            @Override
            public void onCancel() {
                nativeAndroid.callExternalInterface("FeiFanFBFXSBBack","");
            }
            @Override
            public void onError(FacebookException error) {
                nativeAndroid.callExternalInterface("FeiFanFBFXSBBack","");
            }
        });
    }

    /**
     * Handles the Zalo OAuth result. An authentication error is only logged, so the game receives
     * nothing for it.
     */
    OAuthCompleteListener Zalolistener = new OAuthCompleteListener() {

        @Override
        public void onAuthenError(int errorCode, String message) {
            Log.e(TAG, "zalo登录回调错误:"+message);
        }

        @Override
        public void onGetOAuthComplete(OauthResponse response) {
            String code = response.getOauthCode();
            Log.e(TAG, "zalo登录回调");

            // A null or empty code is only logged. Only a non-empty code goes on to fetch the
            // profile.
            if (TextUtils.isEmpty(code)) {
                Log.e(TAG, "zalo登录回调code错误"+" code为空");
            } else {
                Log.e(TAG, "zalo登录回调code为："+code);
                getZaloProfile();
            }
        }
    };

    private void ZaloLogin()
    {
        // Lets Zalo use its app or the web. ZaloSDK.Instance.onActivityResult in onActivityResult
        // passes the result on to Zalolistener.
        ZaloSDK.Instance.authenticate(this, LoginVia.APP_OR_WEB, Zalolistener);
    }

    private void getZaloProfile() {
        Log.d(TAG,"zalo登录回调获取账户信息");
        // Asks for the id, name and picture fields listed in the last argument, and the reply
        // comes back in onResult.
        ZaloSDK.Instance.getProfile(this, new ZaloOpenAPICallback() {
                    @Override
                    public void onResult(final JSONObject data) {

                        if (data != null) {
                            Log.e(TAG, "zalo登录回调信息JSON:" + data.toString());
                        }else {
                            Log.e(TAG, "zalo登录回调信息JSONdata为空:");
                            return;
                        }

                        // optString returns an empty string for a missing key, so a reply without
                        // an id still sends a message.
                        String id = data.optString("id");
                        String name =  data.optString("name");
                        // The picture URL sits at picture.data.url, and either level may be
                        // missing.
                        JSONObject picture = data.optJSONObject("picture");
                        JSONObject pictureData = null;
                        if(picture!=null)
                        {
                            pictureData = picture.optJSONObject("data");
                        }

                        // Only the name is escaped with JSONObject.quote. When pictureData is
                        // null, string concatenation writes the text null, so the field reads
                        // "micon":"null".
                        String backmsg = "{ \"" + "sig_sitemid" + "\"" + ":" + "\"" + id + "\"" +
                                "," +"\"" + "name" + "\"" + ":" + JSONObject.quote(name)
                                + "," +"\"" + "micon" + "\"" + ":" + "\"" + (pictureData!=null?pictureData.optString("url"):null) + "\"" + "}";


                        Log.d(TAG, "zalo登录回调信息:" + backmsg);

                        // The game receives the Zalo profile under its own name, separate from
                        // BackFBMessage.
                        nativeAndroid.callExternalInterface("BackZaloMessage", backmsg);
                    }

                }
                , new String[]{"id", "name", "picture"});
    }

    private  void ReLoad()
    {
        // Showing a dialog needs a live window, so nothing is shown once the activity is
        // finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext().getString(R.string.language1005));
        builder.setMessage(R.string.language1009);

        // The only button posts a Message with an "Err" string to ReStartHandler. The handler
        // ignores the bundle and calls ReStart.
        builder.setPositiveButton(getApplicationContext().getString(R.string.language1006), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Message m = new Message();
                Bundle b = new Bundle();
                b.putString("Err", getApplicationContext().getString(R.string.language1001));
                m.setData(b);
                ReStartHandler.sendMessage(m);
            }
        });
        // The dialog returned by create() is discarded. builder.show() creates and shows its own
        // non-cancelable dialog.
        builder.setCancelable(false).create();
        builder.show();
    }

    //Reconnection callback
    public Handler ReStartHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            ReStart();
        }
    };

    //Execute the master again
    public void ReStart()
    {
        // Deletes the whole preload directory, if it exists, so that LaunchActivity loads the
        // resources again. This activity itself is not finished here.
        String path = DefConfig.preloadPath();
        File file= new File(path);
        if (file.exists())
        {
            LaunchActivity.deleteAllFilesOfDir(file);
        }
        Intent i = new Intent(this, LaunchActivity.class);
        startActivity(i);
    }

    //User Join game timeout
    private CountDownTimer JoinGameTimeOut = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
            Log.d(TAG,"进入游戏加载界面之后始终没有完成");
            ReLoad();
        }
    };

    public void hideBottomNav()
    {
        View decorView = this.getWindow().getDecorView();

        // Resets the flags to 0 before applying the new set, so the visibility change is applied
        // in full even when the same flags are already set.
        decorView.setSystemUiVisibility(0);

        // With IMMERSIVE_STICKY, a swipe shows the bars only briefly, and they hide again without
        // more calls.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flags);
    }

    //Record error message
    public static void SendError(String str) throws Exception
    {
        // Prefixes the message with the device id and keeps it in DefConfig.ErrMsg. The local copy
        // below is what the background thread sends.
        DefConfig.ErrMsg = DefConfig.ANDROID_ID+":"+str;
        final String content = DefConfig.ErrMsg;//每个线程发送自己的信息

        // Each call starts its own thread for one GET request. Failures are only logged, and
        // nothing is returned to the caller.
        Runnable run=new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The content becomes JSON, URL-encoded into the req parameter. For example,
                    // content X:abc becomes req={"sid":"104","channel":"1002","content":"X:abc"}
                    // encoded, followed by &demo=0.
                    URL url = new URL("http://api.casino.example/game/hall/downloaderror.php?req=" + URLEncoder.encode("{\"sid\":\"104\",\"channel\":\"1002\",\"content\":" + JSONObject.quote(content) + "}", "utf-8") + "&demo=0");
                    Log.d("★★★★★", "SendError: " + url);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setDoOutput(false);
                    conn.setRequestMethod("GET");//2.设置请求方式、
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // getInputStream is what sends the request and waits for the reply. The reader
                    // is closed without reading the body.
                    new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8")).close();
                } catch (Exception e) {
                    Log.e("★★★★★", "SendError: "+e.toString() );
                    e.printStackTrace();
                } finally {
                    // Disconnects in every case, including when the request fails, once a
                    // connection has been opened.
                    if (conn != null) conn.disconnect();
                }
            }
        };
        Thread mThread=new Thread(run);
        mThread.start();
    }

    private void FBLogout()
    {
        // Closes the game's loader before logging out, so the game is unblocked even if logout
        // fails.
        nativeAndroid.callExternalInterface("CloseLoaderUI", "");
        LoginManager.getInstance().logOut();
    }

    private void ZaloLoginOut()
    {
        nativeAndroid.callExternalInterface("CloseLoaderUI", "");
        ZaloSDK.Instance.unauthenticate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"ZALO: 总回调中心");
        // Every result is offered to Zalo and to callbackManager, whatever its request code. The
        // photo cases in the switch handle only their own codes.
        ZaloSDK.Instance.onActivityResult(this, requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            // Chat file picks reach the chat view only with RESULT_OK and only after the window
            // exists, so cancelled picks are not forwarded.
            if (fullScreenChatWindow != null)
            {
                fullScreenChatWindow.onActivityResult(requestCode,resultCode,data);
            }
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_GOOGLE_PAY)
        {
            // Billing results need an initialized plugin. Before InitPay, they are dropped.
            if(_googlePayPlugin!=null)
                _googlePayPlugin.DealActiveResult(requestCode,resultCode,data);
        }

        switch (requestCode) {
            case 0: {
            }
            break;
            // Code 100 comes from toPicture and from the image-pick body of
            // callNativeWriteCopyAndOpenWX. On a cancelled pick, data is null, the
            // NullPointerException is caught, and the game gets FeiFanGetImagefaild.
            case 100: {
                try {
                    Uri originalUri = data.getData();
                    if (originalUri == null) {
                        nativeAndroid.callExternalInterface("FeiFanGetImagefaild", "Operation failed" );
                    } else {
                        // The stream closes after decoding, and SaveImage turns the bitmap into
                        // the base64 string sent as FeiFanGetImageSucces.
                        try (InputStream in = getContentResolver().openInputStream(originalUri)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            String BitmapStr = SaveImage.bitmapToBase64(bitmap);
                            nativeAndroid.callExternalInterface("FeiFanGetImageSucces", BitmapStr);
                        }
                    }
                }
                catch (Exception e)
                {
                    nativeAndroid.callExternalInterface("FeiFanGetImagefaild", "Operation failed" );
                }
            }
            break;
            // Code 101 comes from toCamera. The file path here must match the EXTRA_OUTPUT path
            // chosen there: the app's Pictures directory on Q and later, and the external storage
            // root before that.
            case 101: {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        tempFile = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "fileImg.jpg");
                    }else{
                        tempFile = new File(Environment.getExternalStorageDirectory(), "fileImg.jpg");
                    }
                    Uri imageUri = Uri.fromFile(tempFile);
                    // The result code is not checked. A missing file makes openInputStream throw
                    // FileNotFoundException, an IOException, which is reported as
                    // FeiFanGetImagefaild.
                    try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        String BitmapStr = SaveImage.bitmapToBase64(bitmap);
                        nativeAndroid.callExternalInterface("FeiFanGetImageSucces", BitmapStr);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    nativeAndroid.callExternalInterface("FeiFanGetImagefaild", "Operation failed" );
                }
            }
            break;
            case 64206:
            {
                // Results with this code also close the game's loader, after callbackManager has
                // already received them.
                nativeAndroid.callExternalInterface("CloseLoaderUI", "");
            }
            break;
        }
    }

    /**
     * Set only by the code-101 branch, to the camera output file it reads.
     */
    private File tempFile = null;

    @Override
    protected void onPause() {
        super.onPause();
        // The runtime pauses first. Background music is paused here only outside the WebView game,
        // because entering the game already paused it.
        nativeAndroid.pause();

        if(!IsGameActivity)
        {
            if(BackGroundMusic!=null&&BackGroundMusic.isPlaying())
                BackGroundMusic.pause();
        }

        //获取AudioManager实例
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        //定义OnAudioFocusChangeListener接口实例
        listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
        //请求audio获取焦点
        audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Outside the WebView game, start() resumes whatever track PlayMusic last prepared,
        // because the player is created with the activity.
        nativeAndroid.resume();
        if(!IsGameActivity)
        {
            if(BackGroundMusic!=null)
                BackGroundMusic.start();
        }
        // audioManager is set only by onPause, so this runs only after a pause and releases the
        // focus taken there.
        if(audioManager!=null)
        {
            audioManager.abandonAudioFocus(listener);
            audioManager = null;
        }
    }

    //Wechat login error message callback
    public static void WeChatLoginErr()
    {
        try
        {
            // Reports a cancelled or failed WeChat login to the error endpoint. Any exception from
            // SendError is ignored.
            SendError("用户取消微信登录或登录失败");
        }
        catch (Exception e)
        {

        }
    }

    //WeChat user authorization callback
    public static void CallJSWXCode(String str)
    {
        Log.d("微信登录CODE", "CallJSWXCode: "+str);
        // Passes the WeChat authorization code to the game as FeiFanWeChatCode through the static
        // runtime handle, so callers need no activity instance.
        nativeAndroid.callExternalInterface("FeiFanWeChatCode",str);
    }

    //listen the Physical button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super.onKeyDown, so exit() alone decides whether the key shows the
        // confirm view, shows a toast or closes the app.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes that the activity handles itself, and tells sup to
        // update for the new screen.
        sup.UpdateScreen();
    }

    /**
     * Starts at 0, so the first back press always shows the toast rather than exiting.
     */
    private long mExitTime = 0;
    private void exit() {
        // Inside the WebView game, back opens the confirm overlay. Outside it, two presses within
        // 1500 ms are needed. For example, presses at 10000 and 11200 ms are 1200 ms apart, so the
        // app exits. Presses at 10000 and 12000 ms show the toast again and store the new time.
        if(IsGameActivity==true)
        {
            OpenConfirmView();
        }
        else
        {
            if ((System.currentTimeMillis() - mExitTime) > 1500) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.language1012), Toast.LENGTH_SHORT).show();
                nativeAndroid.callExternalInterface("FeiFanExitGame",  "");
                mExitTime = System.currentTimeMillis();
            } else {
                // System.exit ends the process right after finish().
                finish();
                System.exit(0);
            }
        }
    }

    /**
     * True between OpenTheWebView and DistoryGameView. It changes what back, pause and resume do,
     * and it makes a second OpenTheWebView return without doing anything.
     */
    private boolean IsGameActivity = false;
    /**
     * Bound to button5 of the launch overlay. It opens DefConfig.KFUrlPath in whichever app
     * handles ACTION_VIEW. When the path test fails, it only logs.
     */
    private View.OnClickListener onClickkf = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(DefConfig.KFUrlPath!="")
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(DefConfig.KFUrlPath));
                startActivity(intent);
            }
            else
            {
                Log.d(TAG,"获取服务器客服信息失败");
            }

        }
    };

    //////////////////////////////////////////////////////////////
    ////////////////////  Loading View  //////////////////////////
    /////////////////////////////////////////////////////////////
    RelativeLayout LoadingView = null;
    /**
     * Container inflated by OpenTheWebView that holds the game WebView. DistoryGameView removes it
     * from RootScene.
     */
    RelativeLayout GameRootWebView = null;
    /**
     * Non-null exactly while the confirm overlay is open, which keeps OpenConfirmView from adding
     * a second one.
     */
    RelativeLayout ExitConfirmView = null;
    /**
     * Last value read from the FastGuide preference. It defaults to "true" until the guide is
     * tapped away.
     */
    String FastGuideStr = "true";
    /**
     * Non-null while the guide overlay is on screen. OpenGuideView uses it as its guard.
     */
    RelativeLayout GuideView = null;
    /**
     * A tap anywhere on the guide stores FastGuide as "false" with a synchronous commit, so the
     * guide does not appear again. It then unlocks the orientation to the sensor, removes the
     * overlay and shows sup.
     */
    private View.OnClickListener GuideClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try
            {
                editor.putString("FastGuide", "false");
                editor.commit();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                RootScene.removeView(GuideView);
                GuideView = null;
                sup.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    };

    /**
     * Handles the confirm overlay's button3. It closes the overlay, then tears down the game view
     * and tells the game backclosegameview through onClosrClick.
     */
    private  View.OnClickListener onClickBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {
                RootScene.removeView(ExitConfirmView);
                // Clearing the field lets OpenConfirmView open the overlay again on the next back
                // press.
                ExitConfirmView = null;
                onClosrClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles button2. It closes the confirm overlay and leaves the game running.
     */
    private  View.OnClickListener onClickqx = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            try {
                RootScene.removeView(ExitConfirmView);
                ExitConfirmView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void OpenConfirmView()
    {
        if(ExitConfirmView!=null)
            return;

        ExitConfirmView = (RelativeLayout) Inflater.inflate(R.layout.activity_confirm, null);
        RootScene.addView(ExitConfirmView);
        Button btn1 = ExitConfirmView.findViewById(R.id.button3);
        btn1.setOnClickListener(onClickBack);
        Button btn2 = ExitConfirmView.findViewById(R.id.button2);
        btn2.setOnClickListener(onClickqx);
    }

    /**
     * Returns PackageInfo for an installed package, or null when the package is not in the
     * installed list or the lookup fails. On Android 11 and later, the list includes only packages
     * visible to this app.
     */
    public  PackageInfo isAppInstalled(Context context, String packageName){
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){
                pName.add(pinfo.get(i).packageName);
            }
        }
        if(pName.contains(packageName)){
            try {
                return   packageManager.getPackageInfo(packageName,0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return  null;
    }

    /**
     * Makes RootScene clickable and adds the guide on top. GuideClick removes it.
     */
    public void OpenGuideView()
    {
        if(GuideView!=null)
            return;

        GuideView = (RelativeLayout) Inflater.inflate(R.layout.guide, null);
        RootScene.setClickable(true);
        RootScene.addView(GuideView);
        GuideView.setOnClickListener(GuideClick);
    }

    @Override
    public boolean handleUri(Uri uri)
    {
        // Returns false for every URI the chat window passes here.
        return false;
    }

    @Override
    public boolean onError(ChatWindowErrorType error, int errorCode, String errorDescription)
    {
        // Returns true for every chat error and does nothing else with it.
        return true;
    }

    @Override
    public void onNewMessage(NewMessageModel message, boolean windowVisible)
    {

    }

    @Override
    public void onChatWindowVisibilityChanged(boolean visible)
    {
        // Closing the chat forces landscape again, undoing the sensor-portrait orientation set by
        // startFullScreenChat.
        if (!visible)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onStartFilePickerActivity(Intent intent, int requestCode)
    {
        // Starts the chat's picker with the chat's own request code. Its result goes back to the
        // chat through onActivityResult, and only with RESULT_OK.
        startActivityForResult(intent, requestCode);
    }

    public void startFullScreenChat()
    {
        // The configuration is built on every call, but only the first call uses it to create the
        // window. Later calls just show the existing window.
        ChatWindowConfiguration configuration = new ChatWindowConfiguration("YOUR_LIVECHAT_LICENSE",  /* LICENSE NUMBER, REQUIRED */
                        "group_id",      /* VISITOR'S GROUP, OPTIONAL */
                        "Visitor name",  /* VISITOR'S NAME, OPTIONAL */
                        "visitor@email.com", /* VISITOR'S EMAIL, OPTIONAL */
                        null  /* OPTIONAL, FOR ADDITIONAL PARAMETERS */
        );
        if (fullScreenChatWindow == null)
        {
            fullScreenChatWindow = ChatWindowView.createAndAttachChatWindowInstance(this);
            fullScreenChatWindow.setUpWindow(configuration);
            fullScreenChatWindow.setUpListener(this);
            fullScreenChatWindow.initialize();
        }
        fullScreenChatWindow.showChatWindow();

        // Chat is shown in sensor portrait. onChatWindowVisibilityChanged restores landscape when
        // the chat hides.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void ShowLoadingView()
    {
        // The first call inflates the loading overlay and adds it on top. Later calls only make
        // the same view visible again, so its position among RootScene's children stays fixed.
        if(LoadingView==null)
        {
            LoadingView = (RelativeLayout) Inflater.inflate(R.layout.activity_load, null);
            LoadingView.setClickable(true);
            RootScene.addView(LoadingView);
        }
        else
        {
            LoadingView.setVisibility(View.VISIBLE);
        }

        ImageView loading = LoadingView.findViewById(R.id.imageView4);
        // Restarts the spinner animation on every call, because hiding the overlay does not stop
        // it.
        Animation rerotate  = AnimationUtils.loadAnimation(this,R.anim.rerotate_anim);
        if (rerotate != null) {
            loading.startAnimation(rerotate);
        } else {
            loading.setAnimation(rerotate);
            loading.startAnimation(rerotate);
        }

        // Reads the guide flag on every call. While the check against "true" passes, sup is hidden
        // and the guide opens over the loading view. Otherwise sup is shown.
        FastGuideStr = preferences.getString("FastGuide","true");
        if(FastGuideStr=="true")
        {
            sup.hide();
            OpenGuideView();
        }
        else
        {
            sup.show();
        }
    }

    /**
     * Returns 1 when the permission is granted and 0 otherwise, rather than a boolean.
     */
    public int verifyPermissions(Activity activity, String permission) {
        int hasReadPermission = ActivityCompat.checkSelfPermission(activity,
                permission);
        if (hasReadPermission == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "已经同意权限");
            return 1;
        } else {
            Log.e(TAG, "没有同意权限");
            return 0;
        }
    }

    public void choicePhoto() {

        AlertDialog alertDialog = new AlertDialog.Builder(this).
                setTitle(getApplicationContext().getString(R.string.language1015)).
                setPositiveButton(getApplicationContext().getString(R.string.language1016), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without the camera permission, this only requests it with code 3, and
                        // toCamera is not called on that path. The camera opens on a later tap
                        // once the permission is granted.
                        if(verifyPermissions(WebViewActivity.this,PERMISSIONS_STORAGE[0])==0)
                            ActivityCompat.requestPermissions(WebViewActivity.this, PERMISSIONS_STORAGE, 3);//请求摄像头权限
                        else
                            toCamera();
                    }
                }).
                setNegativeButton(getApplicationContext().getString(R.string.language1018), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button chooses the gallery, whose result comes back as code
                        // 100.
                        toPicture();
                    }
                }).create();
        alertDialog.show();

        // getButton returns the buttons only after show(), so the weights are changed after the
        // dialog is on screen.
        Button buttonOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button buttonCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        LinearLayout.LayoutParams layoutParamsOK = (LinearLayout.LayoutParams) buttonOK.getLayoutParams();
        // Weights 1 and 2 split the button row's spare width 1 to 2 between the camera and gallery
        // buttons.
        layoutParamsOK.weight = 1.0f;
        buttonOK.setLayoutParams(layoutParamsOK);

        LinearLayout.LayoutParams layoutParamsCancel = (LinearLayout.LayoutParams) buttonCancel.getLayoutParams();
        layoutParamsCancel.weight = 2.0f;
        buttonCancel.setLayoutParams(layoutParamsCancel);
    }

    /**
     * A non-cancelable two-button notice. Both buttons only dismiss it.
     */
    private void ShowTips(String title, String content)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton("Xác nh?n", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setNegativeButton(getApplicationContext().getString(R.string.language1007), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setCancelable(false).create();
        builder.show();
    }

    /**
     * Returns null when there is no preload path. The path is joined by plain concatenation, so
     * path must end with a separator.
     */
    public static File getFile(String myfileName, String path) {
        if(DefConfig.preloadPath()==null)
            return null;
        File file = new File(DefConfig.preloadPath()+path + myfileName);

        // mkdirs returns true only when it created the parent directories in this call. So an
        // existing file is deleted only in that case, and a file in a directory that already
        // exists is returned untouched.
        if (file.getParentFile().mkdirs()) {
            if (file.exists()) {
                file.delete();
            }
        }
        return file;
    }

    private void toCamera() {
        try {

            // The camera writes into the file passed as EXTRA_OUTPUT, and the code-101 branch
            // reads that same path. If no camera app is available, the exception is only logged.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "fileImg.jpg")));
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fileImg.jpg")));
            }
            startActivityForResult(intent, 101);
        } catch (Exception e) {
            Log.d(TAG,"toCamera: "+ e.toString());
        }
    }

    private void toPicture() {
        // Any image type is accepted, and the result comes back as code 100.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");//选择图片
        startActivityForResult(intent, 100);
    }

    private void HideLoadingView()
    {
        // INVISIBLE rather than GONE keeps the overlay in RootScene, so OpenTheWebView can still
        // use its index.
        if(LoadingView!=null)
        LoadingView.setVisibility(View.INVISIBLE);
    }

    //打开游戏
    private void OpenTheWebView(String path)
    {
        Log.d(TAG,"将要打开的第三方URL: "+path);
        // Passed to setCacheMode below, so the value uses the WebSettings cache constants. With
        // the default 1 (LOAD_CACHE_ELSE_NETWORK), cached content is used first, and
        // cache_switch=2 gives LOAD_NO_CACHE.
        int cache_switch =1;

        try
        {
            // cache_switch is read from the URL's parameters. Any parse failure or a missing key
            // is ignored, and the default stays.
            UrlUtil.UrlEntity url = UrlUtil.parse(path);
            JSONObject jsonObject = new JSONObject(url.params);
            cache_switch =jsonObject.getInt("cache_switch");
        }
        catch (Exception e)
        {

        }

        // A game view that is already open makes every later request return, and the new URL is
        // dropped.
        if(IsGameActivity)
        {
            return;
        }
        IsGameActivity = true;
        // Background music pauses while the WebView game runs, and ExitGameRestonMusic starts it
        // again on teardown.
        JoinGameCloseMusic();
        FastGuideStr = preferences.getString("FastGuide","true");
        // Until the guide has been dismissed, sup stays hidden and the orientation is not
        // unlocked.
        if(FastGuideStr=="true")
        {
            sup.hide();
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            sup.show();
        }
        GameRootWebView =(RelativeLayout) Inflater.inflate(R.layout.activity_webview, null);

        // The game view is inserted at the loading overlay's index, which pushes the overlay one
        // place up, so it covers the game until onPageFinished hides it. If there is no loading
        // overlay, the index is -1 and addView appends at the end.
        int idx = RootScene.indexOfChild(LoadingView);
        RootScene.addView(GameRootWebView,idx);
        Gameview = GameRootWebView.findViewById(R.id.gameview);
        Gameview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Calls the default handler, which cancels a load that has an SSL error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Gameview and view are the same WebView here.
                super.onPageFinished(Gameview, url);
                // Runs after every finished page, including later navigations, and hides the
                // loading overlay each time.
                HideLoadingView();
            }
        });
        // Hardware layers are used above API 11, and software layers only on 11 and below.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        {
            Gameview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            Gameview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        Gameview.setWebChromeClient(new WebChromeClient());
        Gameview.getSettings().setJavaScriptEnabled(true);//加载js

        Gameview.getSettings().setCacheMode(cache_switch);
        Gameview.getSettings().setUseWideViewPort(true);//将图片调整到适合webview的大小
        Gameview.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        Gameview.getSettings().setDomStorageEnabled(true);
        Gameview.getSettings().setPluginState(WebSettings.PluginState.ON);
        Gameview.getSettings().setAllowFileAccess(true);//设置webview支持文件存取

        Gameview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//支持js弹窗
        // Images load automatically from KitKat onward and are held back on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Gameview.getSettings().setLoadsImagesAutomatically(true);
        } else {
            Gameview.getSettings().setLoadsImagesAutomatically(false);
        }
        Gameview.getSettings().setDefaultTextEncodingName("utf-8");
        Gameview.setBackgroundColor(Color.BLACK);
        //加载需要显示的网页
        Gameview.loadUrl(path);
    }


    //Destroy game interface
    private void DistoryGameView()
    {
        // Teardown order: hide the overlays, clear and destroy the WebView, remove its container,
        // then reset the flag, resume music and force landscape. callNativeAccountBlocked and
        // onClosrClick both use it.
        sup.hide();
        HideLoadingView();
        if(Gameview!=null)
        {
            Gameview.clearCache(true);
            Gameview.destroy();
        }
        try {
            // A missing root or removal failure is only logged, so the flag and music are still
            // reset.
            if (RootScene != null)
                RootScene.removeView(GameRootWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IsGameActivity = false;
        ExitGameRestonMusic();
        // Orientation returns to landscape, which OpenTheWebView or GuideClick may have set to
        // sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    //Click to close the game
    private void onClosrClick()
    {
        // Unlike callNativeAccountBlocked, this path also notifies the game with backclosegameview
        // after the teardown.
        DistoryGameView();
        nativeAndroid.callExternalInterface("backclosegameview",  "");
    }

    /**
     * The WebView inside GameRootWebView. It is found again on every OpenTheWebView.
     */
    private WebView Gameview;

    /**
     * Non-null only between onPause and the next onResume, which marks that audio focus is held.
     */
    AudioManager audioManager;

    /**
     * Focus listener that ignores every change. It is kept so that onResume can abandon the focus
     * with the same object.
     */
    AudioManager.OnAudioFocusChangeListener listener;

    //Playing binary files at the local resource
    private ArrayList<MediaPlayer> SoundList = new ArrayList<MediaPlayer>();
    /**
     * Each effect gets its own player, prepared synchronously from preloadPath + the game
     * directory + resource/ + name, so effects can overlap. Finished players stay in SoundList
     * until the next call or onDestroy.
     */
    private void PlaySound(String mFileName , float Volume)
    {
        try
        {
            MediaPlayer mPlayer = new MediaPlayer();
            mPlayer.setDataSource(DefConfig.preloadPath()+DefConfig.getFileDirByUrl("http://egret/game/index.html")+"resource/"+mFileName);
            mPlayer.prepare();
            mPlayer.setVolume(Volume, Volume);
            mPlayer.start();
            SoundList.add(mPlayer);
            // Walks backwards so that removing an item does not shift indexes not yet visited. For
            // example, [A finished, B playing, C new] releases only A and leaves [B, C]. The
            // player just started is always kept.
            for(int i = SoundList.size()-1;i>=0;i--)
            {
                if(SoundList.get(i).isPlaying() == false)
                {
                    SoundList.get(i).stop();
                    SoundList.get(i).release();
                    SoundList.remove(SoundList.get(i));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //背景音乐播放器
    private MediaPlayer BackGroundMusic = new MediaPlayer();

    /**
     * Name of the loaded track. It starts empty, so the first PlayMusic call always loads.
     */
    private String LastPath = "";

    private void PlayMusic(String mFileName , float Volume)
    {
        try
        {
            // A new name reloads the player and registers a completion listener that sends
            // FeiFanSoundOver. The same name only calls start(), which resumes a paused track or
            // restarts a finished one from the beginning.
            if(LastPath.equals(mFileName) == false)
            {
                LastPath = mFileName;
                // 切换曲目前需回到空闲状态才能重新设置数据源
                BackGroundMusic.reset();
                BackGroundMusic.setDataSource(DefConfig.preloadPath()+DefConfig.getFileDirByUrl("http://egret/game/index.html")+"resource/"+mFileName);
                BackGroundMusic.prepare();
                BackGroundMusic.setVolume(Volume, Volume);
                BackGroundMusic.start();
                BackGroundMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        nativeAndroid.callExternalInterface("FeiFanSoundOver",  "");
                    }
                });
            }
            else
            {
                BackGroundMusic.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void SetBackGroundMusicVelume(float VelumeValue)
    {
        // Has no effect while the music is paused, so a volume sent then is not kept.
        if(BackGroundMusic!=null&&BackGroundMusic.isPlaying())
        {
            BackGroundMusic.setVolume(VelumeValue, VelumeValue);
        }
    }

    private void JoinGameCloseMusic()
    {
        // Pauses only when the music is playing, so a track that was already paused stays as it
        // is.
        if(BackGroundMusic!=null&&BackGroundMusic.isPlaying())
        {
            BackGroundMusic.pause();
        }
    }

    private void ExitGameRestonMusic()
    {
        // Calls start() whether or not the music was playing before the game opened.
        if(BackGroundMusic!=null)
        {
            BackGroundMusic.start();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    ////////////////////////Mutual call interface to egret////////////////////
    ////////////////////////////////////////////////////////////////////////
    private void setExternalInterfaces() {

        //Enable egret loading animation
        nativeAndroid.setExternalInterface("call_external_Loading",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Shows or reuses the loading overlay, and opens the guide on first use.
                        ShowLoadingView();
                    }
                });

        //Close egret loading animation     call_external_CloseLoading
        nativeAndroid.setExternalInterface("call_external_CloseLoading",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Hides both the loading overlay and sup, and leaves the WebView game in
                        // place.
                        HideLoadingView();
                        sup.hide();
                    }
                });

        //Open web page call_external_game_page
        nativeAndroid.setExternalInterface("call_external_game_page",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // The message is the URL of the game page to open in the WebView overlay.
                        OpenTheWebView(message);
                    }
                });

        //callNativeAccountBlocked
        nativeAndroid.setExternalInterface("callNativeAccountBlocked",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Tears down the game view without sending backclosegameview.
                        DistoryGameView();
                    }
                });

        //Open photo album call_external_open_xc
        nativeAndroid.setExternalInterface("call_external_open_xc",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        choicePhoto();
                    }
                });

        nativeAndroid.setExternalInterface("callNativeQLHC",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Deletes the preload cache and starts LaunchActivity again.
                        ReStart();
                    }
                });

        //Login with FB get uid
        nativeAndroid.setExternalInterface("OpenFBLogin",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // The callback is registered before login so that the result coming
                        // through callbackManager finds it. Only public_profile is requested.
                        FBLoginCallback();
                        LoginManager.getInstance().logInWithReadPermissions(
                                WebViewActivity.this,
                                Arrays.asList("public_profile"));
                    }
                });

        //FB logout
        nativeAndroid.setExternalInterface("OpenFBLoginOut",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        FBLogout();
                    }
                });

        //Open Zalo login
        nativeAndroid.setExternalInterface("OpenZaloLogin",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        ZaloLogin();
                    }
                });

        //Zalo logout
        nativeAndroid.setExternalInterface("OpenZaloLoginOut",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        ZaloLoginOut();
                    }
                });


        //Open live chat
        nativeAndroid.setExternalInterface("OpenLiveChat",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        startFullScreenChat();
                    }
                });

        //Initiate Wechat moment sharing
        nativeAndroid.setExternalInterface("callNativeShareWXPYQ",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Stops with a toast when WeChat is missing. The message is a base64
                        // image, which SaveImage decodes and which is posted to the timeline
                        // scene.
                        if (!api.isWXAppInstalled()) {
                            Toast.makeText(getApplicationContext(), "WeChat is Not Install", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Bitmap bmp = SaveImage.decoderBase64File(message);
                        WXImageObject wxImageObject = new WXImageObject(bmp);
                        // 构造一个WXMediaMessage对象
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = wxImageObject;
                        // 构造一个Req
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.message = msg;
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        // 调用api接口，发送数据到微信
                        api.sendReq(req);
                    }
                });

        //Call telegram share     callNativeTelegramShare
        nativeAndroid.setExternalInterface("callNativeTelegramShare",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {

                        // isApplicationAvilible returns its own string literals, so == against the
                        // same literal matches. The tip dialog does not stop the method: the send
                        // intent is still tried, and without a matching activity the catch only
                        // logs.
                        if(isApplicationAvilible("org.telegram.messenger")=="false")
                        {
                            ShowTips("",getApplicationContext().getString(R.string.language1019));
                        }
                        try {
                            Log.d(TAG, "callback: "+message);
                            // The text share is limited to one package by setPackage, so no
                            // chooser appears.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setPackage("org.telegram.messenger");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,message);
                            startActivity(shareIntent);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG,"telegramShare分享分享:"+e );
                        }
                    }
                });

        //FB sharing     FBShare
        nativeAndroid.setExternalInterface("FBShare",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // The message is a base64 image shared as a photo. When the photo dialog
                        // cannot be shown, a login is started and nothing is shared.
                        FBshareCallback();
                        Bitmap image = SaveImage.decoderBase64File(message);
                        SharePhoto photo;
                        photo = new SharePhoto.Builder()
                                .setBitmap(image)
                                .build();
                        final SharePhotoContent photoContent =
                                new SharePhotoContent.Builder()
                                        .addPhoto(photo)
                                        .build();
                        if (ShareDialog.canShow(SharePhotoContent.class)) {
                            shareDialog.show(photoContent);
                        } else {
                            LoginManager.getInstance().logInWithReadPermissions(
                                    WebViewActivity.this,
                                    Arrays.asList("public_profile"));
                        }
                    }
                });

        //Zalo sharing     ZaloShare
        nativeAndroid.setExternalInterface("callNativeZaloShare",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try {
                            // The message is a package name. When that package is installed, its
                            // launcher activity opens, and no content is passed to it.
                            if(isApplicationAvilible(message)=="true")
                            {
                                Intent intent = getPackageManager().getLaunchIntentForPackage(message);
                                startActivity(intent);
                            }
                            else
                            {
                                Log.d(TAG, "callback: 没安装这个东西");
                                Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.language1019),Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("", "callback: ",e );
                        }
                    }
                });

        //FB link sharing     FBShareURL
        nativeAndroid.setExternalInterface("FBShareURL",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // The message is used as the link to share. If the link dialog cannot be
                        // shown, this falls back to login the same way as FBShare.
                        FBshareCallback();
                        String url = message;
                        Log.d(TAG, "callback: 分享到fb的url"+url);
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .build();
                        if (ShareDialog.canShow(ShareLinkContent.class)) {
                            shareDialog.show(linkContent);
                        } else {
                            LoginManager.getInstance().logInWithReadPermissions(
                                    WebViewActivity.this,
                                    Arrays.asList("public_profile"));
                        }
                    }
                });


        //Initiate a conversation sharing     callNativeShareWXLT
        nativeAndroid.setExternalInterface("callNativeShareWXLT",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Same steps as the timeline share, except the image goes to the chat
                        // scene.
                        if (!api.isWXAppInstalled()) {
                            Toast.makeText(getApplicationContext(), "WeChat is Not Install", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Bitmap bmp = SaveImage.decoderBase64File(message);
                        WXImageObject wxImageObject = new WXImageObject(bmp);
                        // 构造一个WXMediaMessage对象
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = wxImageObject;
                        // 构造一个Req
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.message = msg;
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        // 调用api接口，发送数据到微信
                        api.sendReq(req);
                    }
                });

        //Local save call
        //callNativeSaveImage
        nativeAndroid.setExternalInterface("callNativeSaveImage",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try
                        {
                            // Decodes the base64 image and saves it to the gallery. The game gets
                            // "true" on success and "false" on any exception.
                            SaveImage.saveImageToGallery(getBaseContext(),SaveImage.decoderBase64File(message));
                            nativeAndroid.callExternalInterface("FeiFanSaveImageComplete",  "true");
                        }
                        catch (Exception e)
                        {
                            nativeAndroid.callExternalInterface("FeiFanSaveImageComplete",  "false");
                        }
                    }
                });

        //call device notch
        //callDeviceNoth
        nativeAndroid.setExternalInterface("callDeviceNoth",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // The answer comes back later as backDeviceNoth from getNotchParams.
                        getNotchParams();
                    }
                });

        //call native Version
        //callNativebanben
        nativeAndroid.setExternalInterface("callNativebanben",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // The values are placed raw between quotes, so none of them may contain a
                        // double quote. phoneversion is the SDK level as text, for example "29".
                        String banben = "{ \"platform\":\""+DefConfig.Devplatform+"\",\"version\":\""+ DefConfig.getVersionName(getApplicationContext()) +"\",\"h5version\":\""+DefConfig.BaseH5Version+"\",\"phoneversion\":\""+Build.VERSION.SDK_INT+"\",\"imei\":\""+DefConfig.ANDROID_ID+"\",\"google\":\""+DefConfig.Tag+"\",\"appid\":\""+getString(R.string.apppchannel)+"\"}";
                        Log.d(TAG, "H5获取的信息: "+DefConfig.Tag);
                        nativeAndroid.callExternalInterface("FeiFanbanben",banben);
                    }
                });

        //call Android Language
        //callNativeAndroidLanguage
        nativeAndroid.setExternalInterface("callNativeAndroidLanguage",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Uses the display name of the configured locale's language in the default
                        // locale, for example English for en_US.
                        String language=  getResources().getConfiguration().locale.getDisplayLanguage();
                        nativeAndroid.callExternalInterface("FeiFanLanguageBack",language);
                    }
                });

        //playSound
        //callNativePlaySound
        nativeAndroid.setExternalInterface("callNativePlaySound",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // The message has the form name|volume. For example, click.mp3|0.5 plays
                        // click.mp3 at 0.5. There is no try here, so a message without | or with a
                        // non-numeric volume throws out of the callback.
                        String[] parts = message.split("\\|");
                        PlaySound(parts[0],Float.parseFloat(parts[1]));
                    }
                });

        // playBackgroundMusic
        //callNativePlayBackgroundMusic
        nativeAndroid.setExternalInterface("callNativePlayBackgroundMusic",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        String[] parts = message.split("\\|");
                        // Same name|volume format and the same parsing rules as
                        // callNativePlaySound, but it drives the single background player.
                        PlayMusic(parts[0],Float.parseFloat(parts[1]));
                    }
                });

        // setPlayBackgroundMusicVolume
        //callNativeSetPlayBackgroundMusicVolume
        nativeAndroid.setExternalInterface("callNativeSetPlayBackgroundMusicVolume",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                       // The whole message is parsed as one float. MediaPlayer expects volumes
                       // from 0.0 to 1.0.
                       SetBackGroundMusicVelume(Float.parseFloat(message));
                    }
                });

        //google PAY
        //googlePayInit
        nativeAndroid.setExternalInterface("googlepay_init",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        Log.d(TAG, "callback: googlepay初始化");
                        // The message is used as the billing key. Only the first call creates the
                        // plugin.
                        InitPay(message);
                    }
                });

        //load google productList
        nativeAndroid.setExternalInterface("googlepay_getproductlist",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        Log.d(TAG, "callback: googlepay获取商品列表：");
                        // googlepay_init must have run first, because this uses _googlePayPlugin
                        // directly.
                        LoadProductList();
                    }
                });

        //after processing CheckoutPurchase
        //googlepay_CheckoutPurchase
        nativeAndroid.setExternalInterface("googlepay_CheckoutPurchase",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Also needs an initialized plugin. The message goes to ConsumePurchase as
                        // it is.
                        ConsumeCheckoutPurchase(message);
                    }
                });

        //googlepay_PayCheckout
        nativeAndroid.setExternalInterface("googlepay_PayCheckout",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try {
                            Log.d(TAG, "callback: 开始发送信息往google购买商品"+message);
                            // The message must be JSON with siteMid, mid, price, payConfid and
                            // order_id. A missing field throws JSONException, which is logged, and
                            // no purchase starts.
                            JSONObject jsonObject = new JSONObject(message);

                            String siteMid = jsonObject.getString("siteMid");
                            String mid = jsonObject.getString("mid");
                            int price = jsonObject.getInt("price");
                            String payConfId = jsonObject.getString("payConfid");
                            String OrderId = jsonObject.getString("order_id");
                            PayCheckout(siteMid, mid, price, payConfId, OrderId);

                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "callback: 开始发送信息往google购买商品出错：",e);
                        }
                    }
                });

        //getSysLanguage callNativeAndroidLanguage
        nativeAndroid.setExternalInterface("callNativeAndroidLanguage",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        String language=  getResources().getConfiguration().locale.getDisplayLanguage();
                        nativeAndroid.callExternalInterface("FeiFanLanguageBack",language);
                    }
                });

        //WeChat login    callNativesWeChatCode
        nativeAndroid.setExternalInterface("callNativesWeChatCode",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        if (!api.isWXAppInstalled()) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.language1019), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Asks WeChat for user-info authorization and sends the same fixed state
                        // string with every request.
                        final SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "abcfefghi";
                        api.sendReq(req);
                    }
                });

        //writeCopy
        //callNativeWriteCopy
        nativeAndroid.setExternalInterface("callNativeWriteCopy",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Copies the message as plain text and confirms with a toast. On failure,
                        // the language1014 text is shown instead.
                        try {
                            String url = message;
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData mClipData = ClipData.newPlainText("newPlainTextLabel", url);
                            cm.setPrimaryClip(mClipData);
                            Toast.makeText(getApplicationContext(), "Sao chép thành c?ng", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.language1014),Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        //writeCopyandOpenWX callNativeWriteCopyAndOpenWX
        nativeAndroid.setExternalInterface("callNativeWriteCopyAndOpenWX",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // This body opens an ACTION_PICK image chooser with code 100, so its
                        // result takes the code-100 path in onActivityResult.
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setType("image/*");//选择图片
                        startActivityForResult(intent, 100);
                    }
                });

        //writeCopyandOpenWX callNativeWriteCopyAndOpenWX
        nativeAndroid.setExternalInterface("callNativeWriteCopyAndOpenWX",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        ClipboardManager myClipboard;
                        ClipData myClip;
                        String url = message;
                        myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        myClip = ClipData.newPlainText("newPlainTextLabel", url);
                        myClipboard.setPrimaryClip(myClip);
                        try {
                            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
                            startActivity(mIntent);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), DefConfig.NoApp, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        //open Whatsapp chat callNativeWriteCopyAndOpenWhatsapp
        nativeAndroid.setExternalInterface("callNativeWriteCopyAndOpenWhatsapp",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try
                        {
                            String Phone_no = message;
                            Intent intent = new Intent();
                            // The message is appended unencoded as the phone parameter of the
                            // WhatsApp send link.
                            intent.setData(Uri.parse("https://api.whatsapp.com/send?phone="+Phone_no));
                            intent.setAction(Intent.ACTION_VIEW);
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            Toast.makeText(getApplicationContext(), DefConfig.NoApp, Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        //open dialer callNativeCallPhone
        nativeAndroid.setExternalInterface("callNativeCallPhone",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // ACTION_DIAL only fills in the number in the dialer and places no call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:" + message);
                        intent.setData(data);
                        startActivity(intent);
                    }
                });

        //WX OPEN
        //callNativeOnlyOpenWX
        nativeAndroid.setExternalInterface("callNativeOnlyOpenWX",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try {
                            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
                            startActivity(mIntent);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), DefConfig.NoApp, Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        //Open Ali pay
        //callNativeOnlyOpenAli
        nativeAndroid.setExternalInterface("callNativeOnlyOpenAli",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try {
                            // Tries the Alipay scheme first. If no app handles it, the Alipay web
                            // page opens instead.
                            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("alipayqr://"));
                            startActivity(mIntent);
                        } catch (Exception e) {
                            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ds.alipay.com/?from=mobileweb"));
                            startActivity(mIntent);
                        }
                    }
                });

        //Check by package name whether the application is installed
        //callNative918kissIsInstall
        nativeAndroid.setExternalInterface("callNative918kissIsInstall",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // The reply name is the request name with Back in front, and the payload
                        // is the string "true" or "false" for the package in the message.
                        nativeAndroid.callExternalInterface("BackcallNative918kissIsInstall",  isApplicationAvilible(message));
                    }
                });

        //open Mega888
        //callNativeOpenMega
        nativeAndroid.setExternalInterface("callNativeOpenMega",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Opens the launcher activity of one fixed package.
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.mega888.Release");
                        startActivity(intent);
                    }
                });

        //open 918kiss with account and password
        //callNativeOpen918kiss
        nativeAndroid.setExternalInterface("callNativeOpen918kiss",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                            try {
                                // The message has the form account=>password. For example, u1=>p1
                                // gives ["u1", "p1"]. A message without => has no second part, so
                                // indexing it throws, and the catch logs it.
                                String[] result = message.split("=>");
                                if(result[0]==null || result[1]==null)
                                    return;

                                PackageInfo packageInfo = isAppInstalled(getApplicationContext(), "org.scr888.scr888");

                                if(packageInfo != null)
                                {
                                    // Appending .0 ensures at least two parts. For example, 5.3
                                    // becomes [5, 3, 0], so com = 3 - 2 = 1, which is allowed. 4.9
                                    // gives 4 - 5 = -1, which is too old. 6.0 gives 1. So a
                                    // version is accepted when it is at least 5.2 or has a major
                                    // version above 5.
                                    String[] ver = (packageInfo.versionName + ".0").split("\\.");//按数字比较主次版本号
                                    int com = Integer.parseInt(ver[0]) == 5 ? Integer.parseInt(ver[1]) - 2 : Integer.parseInt(ver[0]) - 5;
                                    if(com >= 0)
                                    {
                                        Intent intent = new Intent(Intent.ACTION_MAIN);

                                        //此处Intent不隐式调用Action和Catrgory信息
                                        ComponentName componentName = new ComponentName("org.scr888.scr888","org.cocos2dx.lua.AppActivity");
                                        // An explicit component, so only that activity in the
                                        // target package can receive the account and password
                                        // extras.
                                        intent.setComponent(componentName);
                                        intent.setFlags(0x0000065);

                                        intent.putExtra("account", result[0]);
                                        intent.putExtra("password", result[1]);
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        Toast.makeText(getApplicationContext(), "The version is too old,please install the new app", Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(getApplicationContext(), "App is not installed,please install and try again", Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e("", "callback: ",e );
                            }
                    }
                });

        //open Pussy888 with account and password
        //callNativeOpenPussy
        nativeAndroid.setExternalInterface("callNativeOpenPussy",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try {
                            String[] result = message.split("=>");
                            if(result[0]==null || result[1]==null)
                                return;
                            // Starts a fixed component and passes account|password in a single
                            // data extra, built from the parts split at =>.
                            ComponentName com = new ComponentName("com.pussy888", "com.passy.joker.UnityActivity");
                            Intent intent = new Intent();
                            intent.setComponent(com);
                            Bundle bd = new Bundle();
                            bd.putString("data", result[0]+"|"+result[1]);
                            intent.putExtras(bd);
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            Log.e("", "callback: ",e );
                        }
                    }
                });

        //Open an installed app by package name
        //OPENANDROIDAPPBYPACKGENAME
        nativeAndroid.setExternalInterface("OPENANDROIDAPPBYPACKGENAME",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try {
                            // Same launch-by-package rule as callNativeZaloShare: open the app if
                            // it is listed as installed, otherwise show a toast.
                            if(isApplicationAvilible(message)=="true")
                            {
                                Intent intent = getPackageManager().getLaunchIntentForPackage(message);
                                startActivity(intent);
                            }
                            else
                            {
                                Log.d(TAG, "callback: 没安装这个东西");
                                Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.language1019),Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("", "callback: ",e );
                        }
                    }
                });

        //Open browser     callNativeOpenWeb
        nativeAndroid.setExternalInterface("callNativeOpenWeb",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try {
                            Intent intent = new Intent();
                            // Opens the URL in whichever app handles it, then immediately sends
                            // the current clipboard text as FeiFanCopy.
                            intent.setData(Uri.parse(message));
                            intent.setAction(Intent.ACTION_VIEW);
                            startActivity(intent);
                            nativeAndroid.callExternalInterface("FeiFanCopy", getSysClipboardText());
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "App is not installed,please install and try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        //read clipboard
        //FeiFanCopy
        nativeAndroid.setExternalInterface("callNativeCopy",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Returns the first clipboard item's text, or an empty string.
                        nativeAndroid.callExternalInterface("FeiFanCopy", getSysClipboardText());
                    }
                });

        //Remove Loading View
        nativeAndroid.setExternalInterface("callNativesCloseView",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Cancels the timer first so the reload dialog cannot appear after the
                        // game has loaded, then removes the launch overlay.
                        JoinGameTimeOut.cancel();
                        try {
                            if (RootScene != null)
                                RootScene.removeView(launch2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        //复制到H5Storage   callNativesLocalStorageSave
        nativeAndroid.setExternalInterface("callNativesLocalStorageSave",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try {
                            // The message has the form key=>value, for example coins=>500. Parts
                            // after the second are ignored, so a=>b=>c stores b under a. A message
                            // without => throws, and the catch logs it.
                            String[] Msg = message.split("=>");
                            if(Msg[0]==null||Msg[1]==null)
                            {
                                return;
                            }
                            editor.putString(Msg[0],Msg[1]);
                            editor.commit();
                        }
                        catch (Exception e)
                        {
                            Log.e("", "callback: ",e );
                        }
                    }
                });

        //get localStorage  callNativesLocalStorageGet
        nativeAndroid.setExternalInterface("callNativesLocalStorageGet",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // A missing key returns the text (null). The key is appended to the reply
                        // name, so key coins replies as FeiFanLocalStorageGetcoins.
                        String data = preferences.getString(message,"(null)");
                        nativeAndroid.callExternalInterface("FeiFanLocalStorageGet"+message,data);
                    }
                });

        //Exit Game callNativesExit
        nativeAndroid.setExternalInterface("callNativesExit",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Ends the process directly, so the activity is not finished and onDestroy
                        // does not run.
                        System.exit(0);
                    }
                });

        //log to ide callNativesLog
        nativeAndroid.setExternalInterface("callNativesLog",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        // Logs the game's message under its own tag.
                        Log.d("[★WKWebView★]:", message );
                    }
                });

        //save the activity image  SaveActImage
        nativeAndroid.setExternalInterface("SaveActImage",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        try
                        {
                            // The message is JSON with base64 and id. Strings shorter than 300
                            // characters are skipped silently, before anything is decoded.
                            JSONObject jobj = new JSONObject(message);
                            String base64Str = jobj.getString("base64");

                            if(base64Str.length()<300)
                                return;

                            Bitmap bitmap = SaveImage.decoderBase64File(base64Str);

                            int Id = jobj.getInt("id");

                            // The decoded bitmap and the integer id go together to SaveImage.
                            SaveImage.saveImageToStatic_assets(Id,bitmap);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG,"保存图片异常："+e);
                        }
                    }
                });
    }

    /**
     * Scans the installed-package list linearly and returns the strings "true" or "false" rather
     * than a boolean, so callers can send the result straight back as a reply.
     */
    public String isApplicationAvilible(String appPackageName) {
        PackageManager packageManager = getBaseContext().getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(appPackageName)) {
                    return "true";
                }
            }
        }
        return "false";
    }

    public String getSysClipboardText() {
        ClipboardManager clip = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        // 返回的是Clip数据结构，是一个多元数据集合
        String content = "";
        try {
            // Only the first clip item is read. A non-text item has null text, which throws, so an
            // empty string is returned.
            ClipData clipData = clip.getPrimaryClip();
            if (clipData == null)
                return "";
            content = clipData.getItemAt(0).getText().toString();
        } catch (Exception e) {

        }
        return content;
    }

    //View whether DeviceNoth
    public void getNotchParams()
    {
        try{
            // Cutout insets exist from API 28 on. Posting to the decor view delays the check until
            // the view has been laid out. Older versions and any error answer "false".
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
            {
                final View decorView = getWindow().getDecorView();

                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();

                        if (displayCutout == null) {
                            nativeAndroid.callExternalInterface("backDeviceNoth", "false");
                        } else {
                            List<Rect> rects = displayCutout.getBoundingRects();
                            // Answers "true" only when the cutout reports at least one bounding
                            // rectangle.
                            if (rects == null || rects.size() == 0) {
                                nativeAndroid.callExternalInterface("backDeviceNoth", "false");
                            }
                            else {
                                nativeAndroid.callExternalInterface("backDeviceNoth", "true");
                            }
                        }
                    }
                });
            }
            else{
                nativeAndroid.callExternalInterface("backDeviceNoth", "false");
            }
        }
        catch (Exception e)
        {
            nativeAndroid.callExternalInterface("backDeviceNoth", "false");
        }
    }

    @Override
    protected void onDestroy()
    {
        try {
            // A failure while destroying the billing plugin is only logged, so the media players
            // below are still released.
            if (_googlePayPlugin != null)
                _googlePayPlugin.Destroy();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        BackGroundMusic.release();
        // Releases the effect players still held in SoundList, including ones still playing.
        for (MediaPlayer player : SoundList)
            player.release();
        SoundList.clear();
        super.onDestroy();
    }

    /////////////////////////////////////////////////////
    //////////*****////GooglePayAg//*****//////////////
    /////////////////////////////////////////////////////

    //Init GooglePay////////////////////////
    public void InitPay(String interKey)
    {
        try {
            // Only the first call creates the plugin. A later call with a different key returns
            // early, and the key is not changed.
            if (_googlePayPlugin != null)
                return;
            // The static key is set before the plugin is created and initialized with it.
            GooglePayAg.base64EncodedPublicKey = interKey;
            _googlePayPlugin = new GooglePayAg();
            _googlePayPlugin.Init(WebViewActivity.this, _debugGooglePay);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    //load google productList
    private void LoadProductList()
    {
        // Delegates the product-list load to the plugin.
        _googlePayPlugin.LoadProductList();
    }

    //after processing CheckoutPurchase
    private void ConsumeCheckoutPurchase(String message)
    {
        // The game's message is passed to the plugin as it is.
        _googlePayPlugin.ConsumePurchase(message);
    }

    //Support google pay
    public void PayCheckout(String siteMid, String mid, int price, String payConfId , String OrderId)
    {
        // The purchase starts with the order id and the pay config id.
        _googlePayPlugin.MakePurchase(OrderId,payConfId);
    }

    public void PayCallEgret(String message)
    {
        // Sends the given string to the game as CheckoutPurchaseCallback.
        nativeAndroid.callExternalInterface("CheckoutPurchaseCallback", message);
    }
}
