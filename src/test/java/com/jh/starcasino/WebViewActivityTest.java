/*
 * Robolectric tests that drive WebViewActivity through the same bridge names the game uses:
 * GameScreen.call sends a named call with its text, and GameScreen.answer reads the last text sent
 * back under an answer name, or null if none was sent. Each test builds a fresh GameScreen, sets
 * any DefConfig or App statics it needs before building it, and then checks what the activity does
 * in response: views, dialogs, toasts, started intents, files, players or the clipboard. The
 * private helpers at the end press keys, read started intents, find the floating ball, fake
 * installed packages and make test PNGs.
 */
package com.jh.starcasino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * A key that was never saved answers "(null)", and each answer name is "FeiFanLocalStorageGet"
     * followed by the key. Saving uses the "key=>value" form, so "coins=>120" stores 120 under
     * coins.
     */
    @Test
    public void localStorageKeepsWhatTheGameSaves() throws Exception {
        GameScreen game = new GameScreen();
        game.call("callNativesLocalStorageGet", "coins");
        assertEquals("(null)", game.answer("FeiFanLocalStorageGetcoins"));
        game.call("callNativesLocalStorageSave", "coins=>120");
        game.call("callNativesLocalStorageGet", "coins");
        assertEquals("120", game.answer("FeiFanLocalStorageGetcoins"));
    }

    @Test
    public void serviceButtonOpensTheServicePage() throws Exception {
        // The click must open the service address in an outside viewer as ACTION_VIEW with exactly
        // this URL.
        DefConfig.KFUrlPath = "http://kf.example/chat";
        GameScreen g = new GameScreen();
        g.activity.findViewById(R.id.button5).performClick();
        opens(g, Intent.ACTION_VIEW, DefConfig.KFUrlPath);
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsLeaves() throws Exception {
        GameScreen g = new GameScreen();
        // exited reports whether the action made the activity exit. The first press only warns,
        // with the language1012 toast and an empty FeiFanExitGame answer.
        assertFalse(GameScreen.exited(() -> back(g)));
        assertEquals(g.activity.getString(R.string.language1012), ShadowToast.getTextOfLatestToast());
        assertEquals("", g.answer("FeiFanExitGame"));
        // This sleeps 1600 ms, 100 ms past the 1.5 s window, so the next press counts as a first
        // press again: a second toast and no finish. The third press comes within the window and
        // leaves.
        Thread.sleep(1600);
        assertFalse(GameScreen.exited(() -> back(g)));
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(g.activity.isFinishing());
        assertTrue(GameScreen.exited(() -> back(g)));
        assertTrue(g.activity.isFinishing());
    }

    @Test
    public void overlayStaysUntilTheGameClosesItElseReloadClearsTheCache() throws Exception {
        GameScreen g = new GameScreen();
        // At 2900 ms the overlay (button5) is still up. The game closes it, and by 3900 ms no
        // reload dialog has appeared, so closing the overlay in time stops the reload prompt.
        idleFor(2900);
        assertNotNull(g.activity.findViewById(R.id.button5));
        g.call("callNativesCloseView", "");
        assertNull(g.activity.findViewById(R.id.button5));
        idleFor(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        GameScreen late = new GameScreen();
        // The preload folder is created so that the later check that it was deleted proves
        // something; if the folder had never existed, that check would pass trivially.
        preloadedGame();
        // No close call comes this time, so after 3000 ms the language1009 reload dialog shows.
        // Its positive button clears the preload folder and goes back to LaunchActivity.
        idleFor(3000);
        AlertDialog reload = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(late.activity.getString(R.string.language1009), shadowOf(reload).getMessage());
        reload.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameScreen.idle();
        assertRestarted(late);
    }

    @Test
    public void gameScreenWithoutTheLauncherGoesToIt() {
        // With App.APP_STATUS at 0, creating the activity starts LaunchActivity as a new cleared
        // task and finishes itself.
        App.APP_STATUS = 0;
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).create().get();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loadingViewShowsTheGuideUntilTapped() throws Exception {
        GameScreen g = new GameScreen();
        WebViewActivity a = g.activity;
        FrameLayout root = g.egret.getRootFrameLayout();
        View ball = ball(a);
        // The first Loading call starts the rotating spinner (imageView4) and adds the guide as
        // the last child of the root frame. The floating ball stays hidden while the guide shows.
        g.call("call_external_Loading", "");
        View spinner = a.findViewById(R.id.imageView4);
        assertTrue(spinner.getAnimation() instanceof RotateAnimation);
        View guide = root.getChildAt(root.getChildCount() - 1);
        assertEquals(a.getString(R.string.guide_hint), ((TextView) ((ViewGroup) guide).getChildAt(0)).getText().toString());
        assertEquals(View.GONE, ball.getVisibility());
        // Tapping the guide removes it, stores FastGuide "false" in the activity's private
        // preferences and shows the ball.
        guide.performClick();
        assertNull(guide.getParent());
        assertEquals("false", a.getPreferences(Context.MODE_PRIVATE).getString("FastGuide", null));
        assertEquals(View.VISIBLE, ball.getVisibility());

        g.call("call_external_CloseLoading", "");
        View loading = (View) spinner.getParent();
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.GONE, ball.getVisibility());
        int views = root.getChildCount();
        // A second Loading call makes the same loading view visible again but adds no child,
        // because FastGuide is now "false".
        g.call("call_external_Loading", "");
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(views, root.getChildCount());
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    @Test
    public void gamePageOpensInTheWebViewAndClosesThroughTheConfirmView() throws Exception {
        GameScreen g = new GameScreen();
        WebViewActivity a = g.activity;
        // FastGuide is preset to "false", so no guide overlay covers the game view.
        a.getPreferences(Context.MODE_PRIVATE).edit().putString("FastGuide", "false").commit();
        String url = "https://slots.example/play?cache_switch=2";
        // A URL that carries cache_switch=2 loads with LOAD_NO_CACHE. The same page without it,
        // loaded further down, gets LOAD_CACHE_ELSE_NETWORK.
        g.call("call_external_game_page", url);
        WebView web = a.findViewById(R.id.gameview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        View ball = ball(a);
        assertEquals(View.VISIBLE, ball.getVisibility());

        // The ball opens the confirm view. Its button2 dismisses the view and keeps the game.
        ball.performClick();
        a.findViewById(R.id.button2).performClick();
        assertNull(a.findViewById(R.id.button2));
        assertNotNull(a.findViewById(R.id.gameview));
        // The back key brings up the confirm view again. Its button3 removes the game view,
        // answers an empty backclosegameview and hides the ball.
        back(g);
        a.findViewById(R.id.button3).performClick();
        assertNull(a.findViewById(R.id.button3));
        assertNull(a.findViewById(R.id.gameview));
        assertEquals("", g.answer("backclosegameview"));
        assertEquals(View.GONE, ball.getVisibility());

        g.call("call_external_game_page", "https://slots.example/play");
        web = a.findViewById(R.id.gameview);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
        // A blocked account also removes an open game view.
        g.call("callNativeAccountBlocked", "");
        assertNull(a.findViewById(R.id.gameview));
    }

    @Test
    public void photoFromCameraOrAlbumGoesBackAsBase64() throws Exception {
        GameScreen g = new GameScreen();
        WebViewActivity a = g.activity;
        ShadowActivity sa = shadowOf(a);
        // The positive button (language1016) is the camera and the negative one (language1018) is
        // the album. Without CAMERA granted, the camera choice asks for it with request code 3.
        AlertDialog choice = choose(g, AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.language1016), choice.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(a.getString(R.string.language1018), choice.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals(3, sa.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, sa.getLastRequestedPermission().requestedPermissions);
        sa.getNextStartedActivityForResult();
        assertNull(sa.getNextStartedActivityForResult());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once CAMERA is granted, the camera choice starts ACTION_IMAGE_CAPTURE with request code
        // 101.
        choose(g, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult camera = sa.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(101, camera.requestCode);
        Bitmap pic = pic(12);
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test plays the camera by writing a 12×12 PNG to the file named in EXTRA_OUTPUT. The
        // Base64 answer must decode to the same pixels.
        write(photo, pic);
        sa.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(pic.sameAs(decode(g.answer("FeiFanGetImageSucces"))));
        // The photo file is emptied and invalid image data is no longer allowed to decode, and the
        // old answers are cleared. A cancelled result must then send no success answer, rather
        // than a stale or fake one.
        new FileOutputStream(photo).close();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        g.egret.answers.clear();
        sa.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(g.answer("FeiFanGetImageSucces"));

        choose(g, AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult album = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        // The album choice starts ACTION_GET_CONTENT with request code 100. The picked content URI
        // is served from the registered PNG bytes.
        assertEquals(100, album.requestCode);
        Bitmap picked = pic(9);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(picked)));
        sa.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(picked.sameAs(decode(g.answer("FeiFanGetImageSucces"))));
        // There are two failing picks: a result with no data URI, and a file URI that does not
        // exist. Each gives "Operation failed" under FeiFanGetImagefaild.
        for (Intent data : new Intent[]{new Intent(), new Intent().setData(Uri.fromFile(new File("/none.png")))}) {
            g.egret.answers.clear();
            sa.receiveResult(album.intent, Activity.RESULT_OK, data);
            assertEquals("Operation failed", g.answer("FeiFanGetImagefaild"));
        }
    }

    @Test
    public void savedImagesGoToPicturesAndTheGamesFolder() throws Exception {
        GameScreen g = new GameScreen();
        Bitmap pic = pic(16);
        String base64 = Base64.encodeToString(png(pic), Base64.NO_WRAP);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A valid PNG in Base64 is saved to the public Pictures folder and answers "true".
        g.call("callNativeSaveImage", base64);
        assertEquals("true", g.answer("FeiFanSaveImageComplete"));
        assertTrue(pic.sameAs(BitmapFactory.decodeFile(pictures.listFiles()[0].getPath())));
        // "x=" is not an image, so it answers "false" and adds no second file.
        g.call("callNativeSaveImage", "x=");
        assertEquals("false", g.answer("FeiFanSaveImageComplete"));
        assertEquals(1, pictures.listFiles().length);

        // SaveActImage writes "<id>.png" into the game's resource folder under the preload path.
        File resource = new File(DefConfig.preloadPath() + "http/egret/game/resource/");
        g.call("SaveActImage", "{\"id\":7,\"base64\":\"" + base64 + "\"}");
        assertTrue(pic.sameAs(BitmapFactory.decodeFile(new File(resource, "7.png").getPath())));
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // 300 zero bytes give 400 Base64 characters that do not decode to an image. The test then
        // checks that 7.png still holds the earlier picture.
        g.call("SaveActImage", "{\"id\":7,\"base64\":\"" + Base64.encodeToString(new byte[300], Base64.NO_WRAP) + "\"}");
        assertTrue(pic.sameAs(BitmapFactory.decodeFile(new File(resource, "7.png").getPath())));
        String small = Base64.encodeToString(png(pic(1)), Base64.NO_WRAP);
        // The assert pins a 1×1 PNG below 300 Base64 characters, so the next call shows that such
        // a short string writes no 8.png.
        assertTrue(small.length() < 300);
        g.call("SaveActImage", "{\"id\":8,\"base64\":\"" + small + "\"}");
        assertFalse(new File(resource, "8.png").exists());
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        // These statics are set before the screen is built. They come back in FeiFanbanben as
        // h5version, imei and google.
        DefConfig.BaseH5Version = "1.0.3";
        DefConfig.ANDROID_ID = "a1b2c3";
        DefConfig.Tag = "1";
        GameScreen g = new GameScreen();
        g.call("callNativebanben", "");
        JSONObject info = new JSONObject(g.answer("FeiFanbanben"));
        assertEquals("Android", info.getString("platform"));
        // version and appid are not set by the test; these values are the ones the app itself
        // reports.
        assertEquals("1.0.6", info.getString("version"));
        assertEquals("1.0.3", info.getString("h5version"));
        assertEquals("a1b2c3", info.getString("imei"));
        assertEquals("1", info.getString("google"));
        assertEquals("104", info.getString("appid"));
        g.call("callNativeAndroidLanguage", "");
        // Under the test's default locale the language answer is "English", and the notch check
        // answers "false".
        assertEquals("English", g.answer("FeiFanLanguageBack"));
        g.call("callDeviceNoth", "");
        assertEquals("false", g.answer("backDeviceNoth"));
    }

    @Test
    public void soundsAndMusicPlayFromTheGamesResourceFolder() throws Exception {
        GameScreen g = new GameScreen();
        String dir = DefConfig.preloadPath() + "http/egret/game/resource/";
        DataSource win = DataSource.toDataSource(dir + "win.mp3");
        DataSource bg = DataSource.toDataSource(dir + "bg.mp3");
        // MediaInfo(500, 0) gives win.mp3 a 500 ms duration and bg.mp3 2000 ms, each with no
        // preparation delay. Sounds are passed as "file|volume", and the volume is read back from
        // the left channel.
        ShadowMediaPlayer.addMediaInfo(win, new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.addMediaInfo(bg, new ShadowMediaPlayer.MediaInfo(2000, 0));
        g.call("callNativePlaySound", "win.mp3|0.5");
        // As the test reads the list, index 1 holds the effect player and index 0 holds the music
        // player.
        MediaPlayer sound = g.players.get(1);
        assertEquals(win, shadowOf(sound).getDataSource());
        assertTrue(sound.isPlaying());
        assertEquals(0.5f, shadowOf(sound).getLeftVolume(), 0);

        g.call("callNativePlayBackgroundMusic", "bg.mp3|0.8");
        MediaPlayer music = g.players.get(0);
        assertEquals(bg, shadowOf(music).getDataSource());
        assertTrue(music.isPlaying());
        assertEquals(0.8f, shadowOf(music).getLeftVolume(), 0);
        // The volume call changes the music player already playing, without a restart.
        g.call("callNativeSetPlayBackgroundMusicVolume", "0.3");
        assertEquals(0.3f, shadowOf(music).getLeftVolume(), 0);
        // Pausing the activity stops the music, and resuming it starts the music again.
        g.controller.pause();
        assertFalse(music.isPlaying());
        g.controller.resume();
        assertTrue(music.isPlaying());
        assertNull(g.answer("FeiFanSoundOver"));
        // 2100 ms is past both the 500 ms and 2000 ms durations, and FeiFanSoundOver has arrived
        // with empty text.
        idleFor(2100);
        assertEquals("", g.answer("FeiFanSoundOver"));
        // Playing a new effect leaves the previous effect player in the END state, so each effect
        // gets a fresh player.
        g.call("callNativePlaySound", "win.mp3|1");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void clipboardCalls() throws Exception {
        GameScreen g = new GameScreen();
        ClipboardManager clipboard = g.activity.getSystemService(ClipboardManager.class);
        g.call("callNativeCopy", "");
        // An empty clipboard answers "".
        assertEquals("", g.answer("FeiFanCopy"));
        g.call("callNativeWriteCopy", "CODE1");
        assertEquals("CODE1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        g.call("callNativeCopy", "");
        assertEquals("CODE1", g.answer("FeiFanCopy"));
        g.call("callNativeWriteCopyAndOpenWX", "wx-id");
        assertEquals("wx-id", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        opens(g, Intent.ACTION_VIEW, "weixin://");
        g.call("callNativeOpenWeb", "https://pay.example/");
        opens(g, Intent.ACTION_VIEW, "https://pay.example/");
        // The last callNativeCopy answered CODE1, so one of the two later calls sent FeiFanCopy
        // again with the new clipboard text.
        assertEquals("wx-id", g.answer("FeiFanCopy"));
    }

    @Test
    public void otherAppsOpenByTheirLinks() throws Exception {
        GameScreen g = new GameScreen();
        g.call("callNativeWriteCopyAndOpenWhatsapp", "60123");
        opens(g, Intent.ACTION_VIEW, "https://api.whatsapp.com/send?phone=60123");
        g.call("callNativeCallPhone", "60123");
        opens(g, Intent.ACTION_DIAL, "tel:60123");
        g.call("callNativeOnlyOpenWX", "");
        opens(g, Intent.ACTION_VIEW, "weixin://");
        g.call("callNativeOnlyOpenAli", "");
        opens(g, Intent.ACTION_VIEW, "alipayqr://");

        shadowOf(g.activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("web.browser", "web.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        packages().addActivityIfNotPresent(browser);
        packages().addIntentFilterForActivity(browser, web);
        g.call("callNativeOnlyOpenAli", "");
        opens(g, Intent.ACTION_VIEW, "https://ds.alipay.com/?from=mobileweb");
    }

    @Test
    public void gameAppsOpenWhenInstalled() throws Exception {
        GameScreen g = new GameScreen();
        String kiss = "org.scr888.scr888", mega = "com.mega888.Release";
        g.call("callNative918kissIsInstall", kiss);
        // kiss is not installed yet, so the check answers "false" and opening it gives the
        // not-installed toast.
        assertEquals("false", g.answer("BackcallNative918kissIsInstall"));
        g.call("callNativeOpen918kiss", "acc=>pw");
        assertEquals("App is not installed,please install and try again", ShadowToast.getTextOfLatestToast());
        install(kiss, "5.1");
        g.call("callNative918kissIsInstall", kiss);
        assertEquals("true", g.answer("BackcallNative918kissIsInstall"));
        g.call("callNativeOpen918kiss", "acc=>pw");
        // Version 5.1 is refused as too old and nothing starts. 5.2 starts the game with "acc=>pw"
        // split into the account and password extras.
        assertEquals("The version is too old,please install the new app", ShadowToast.getTextOfLatestToast());
        assertNull(started(g));
        install(kiss, "5.2");
        g.call("callNativeOpen918kiss", "acc=>pw");
        Intent i = started(g);
        assertEquals(new ComponentName(kiss, "org.cocos2dx.lua.AppActivity"), i.getComponent());
        assertEquals("acc", i.getStringExtra("account"));
        assertEquals("pw", i.getStringExtra("password"));
        // 10.0 also starts, which shows the versions are not compared as text, since "10.0" sorts
        // before "5.2" as a string.
        install(kiss, "10.0");
        g.call("callNativeOpen918kiss", "acc=>pw");
        assertEquals(new ComponentName(kiss, "org.cocos2dx.lua.AppActivity"), started(g).getComponent());

        // Pussy starts with no install check here, and its single data extra joins the two parts
        // as "acc|pw".
        g.call("callNativeOpenPussy", "acc=>pw");
        i = started(g);
        assertEquals(new ComponentName("com.pussy888", "com.passy.joker.UnityActivity"), i.getComponent());
        assertEquals("acc|pw", i.getStringExtra("data"));

        g.call("OPENANDROIDAPPBYPACKGENAME", mega);
        // The package is not installed, so opening it by package name gives the language1019
        // toast. After install() adds a launcher activity, both calls start it.
        assertEquals(g.activity.getString(R.string.language1019), ShadowToast.getTextOfLatestToast());
        install(mega, "1");
        g.call("callNativeOpenMega", "");
        assertEquals(mega, started(g).getComponent().getPackageName());
        g.call("OPENANDROIDAPPBYPACKGENAME", mega);
        assertEquals(mega, started(g).getComponent().getPackageName());
    }

    @Test
    public void clearCacheExitAndLogFromTheGame() throws Exception {
        GameScreen g = new GameScreen();
        // The preload folder is created first so that assertRestarted can see it deleted.
        preloadedGame();
        g.call("callNativeQLHC", "");
        assertRestarted(g);
        g.call("callNativesLog", "hello");
        // The log call writes the message under the tag "[★WKWebView★]:".
        assertTrue(ShadowLog.getLogsForTag("[★WKWebView★]:").stream().anyMatch(l -> l.msg.equals("hello")));
        assertTrue(GameScreen.exited(() -> g.call("callNativesExit", "")));
    }

    private static void idleFor(long millis) {
        // This advances the main looper's clock by millis and runs every task due by then, delayed
        // ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void back(GameScreen g) {
        // Only ACTION_DOWN is sent; the test expects the activity to act on the down event, and
        // idle() then runs what it posted.
        g.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        GameScreen.idle();
    }

    private static Intent started(GameScreen g) {
        // This pops the next started activity and returns null if none is queued, so each call
        // consumes one intent.
        return shadowOf(g.activity).getNextStartedActivity();
    }

    private static void opens(GameScreen g, String action, String uri) {
        Intent i = started(g);
        assertEquals(action, i.getAction());
        assertEquals(uri, i.getDataString());
    }

    private static View ball(Activity a) {
        // The ball is looked for among the decor view's direct children, and the first ImageView
        // there counts as the ball.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ImageView) {
                return decor.getChildAt(i);
            }
        }
        throw new AssertionError("no floating ball");
    }

    private static AlertDialog choose(GameScreen g, int button) {
        // Each call opens a new picker dialog, so the latest dialog is the one just shown.
        g.call("call_external_open_xc", "");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        GameScreen.idle();
        return d;
    }

    private static void preloadedGame() throws Exception {
        File index = new File(DefConfig.preloadPath() + "http/egret/game/index.html");
        index.getParentFile().mkdirs();
        // An empty index.html is enough for the folder to count as a preloaded game in these
        // tests.
        index.createNewFile();
    }

    private static void assertRestarted(GameScreen g) {
        assertFalse(new File(DefConfig.preloadPath()).exists());
        // A restart must both delete the whole preload folder and start LaunchActivity.
        assertEquals(LaunchActivity.class.getName(), started(g).getComponent().getClassName());
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private static void install(String pkg, String version) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = version;
        packages().installPackage(p);
        // The MAIN/LAUNCHER activity named "<pkg>.Main" gives the package a launch intent.
        // Installing again under the same name replaces the PackageInfo, and with it versionName.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages().addActivityIfNotPresent(main);
        packages().addIntentFilterForActivity(main, launcher);
    }

    private static Bitmap pic(int size) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < size * size; i++) {
            // Each pixel is opaque and its colour steps by 7919 per index, so pixels differ. For
            // example, i = 1 gives 0xFF001EEF, and for 16×16 the largest value, 255 × 7919 =
            // 2019345, stays within 24 bits.
            b.setPixel(i % size, i / size, 0xFF000000 | i * 7919);
        }
        return b;
    }

    private static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and its quality argument is ignored, so sameAs can compare pixels
        // exactly after a round trip.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void write(File f, Bitmap b) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(png(b));
        }
    }

    private static Bitmap decode(String base64) {
        // Base64.DEFAULT decodes the answer whether or not it contains line breaks.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
