/*
 * Tests the native bridge for social login, sharing and live chat. Each test sends a named call to
 * a GameScreen, checks the activity it starts and feeds a result back through the shadow activity.
 * It then reads the answer the game receives by name. Apps are made present by registering a
 * launcher activity with the shadow package manager; when the target is absent, the tested calls
 * show the language1019 toast and start nothing. Answers accumulate in game.egret.answers, so
 * tests clear it and DefConfig.ErrMsg before a failure case to see only that case's output.
 */
package com.jh.starcasino;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.jh.starcasino.wxapi.WXEntryActivity;
import com.livechatinc.inappchat.ChatWindowView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zing.zalo.zalosdk.oauth.ZaloLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkBridgeTest {

    private GameScreen game;

    /**
     * Registers pkg + ".Main" with a MAIN/LAUNCHER filter, so launch-intent lookups for pkg find
     * an activity.
     */
    private static void install(String pkg) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Takes the next for-result start, clears the rest so later checks see only new starts, and
     * checks the screen class and request code.
     */
    private ShadowActivity.IntentForResult started(Class<?> screen, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(game.activity).getNextStartedActivityForResult();
        shadowOf(game.activity).clearNextStartedActivities();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    /**
     * Delivers the result for that exact intent, then idles so answers the activity posts reach
     * the game.
     */
    private void answer(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
        shadowOf(game.activity).receiveResult(screen.intent, resultCode, data);
        GameScreen.idle();
    }

    private JSONObject last(String name) throws Exception {
        return new JSONObject(game.answer(name));
    }

    private String lastName() {
        // Each answer is stored as an array whose first element is the answer's name.
        return game.egret.answers.get(game.egret.answers.size() - 1)[0];
    }

    private String notInstalled() {
        return game.activity.getString(R.string.language1019);
    }

    @Test
    public void facebookLoginAnswersTheUserOrClosesTheLoader() throws Exception {
        game = new GameScreen();
        game.call("OpenFBLogin", "");
        // Login starts FacebookActivity with request code 64206.
        answer(started(FacebookActivity.class, 64206), RESULT_OK, new Intent()
                .putExtra(FacebookActivity.EXTRA_USER_ID, "1001")
                .putExtra(FacebookActivity.EXTRA_USER_NAME, "Ann")
                .putExtra(FacebookActivity.EXTRA_PICTURE_URI, "https://pic.example/1001.jpg"));
        // The user id comes back as sig_sitemid, the picture as micon.
        JSONObject user = last("BackFBMessage");
        assertEquals("1001", user.getString("sig_sitemid"));
        assertEquals("Ann", user.getString("name"));
        assertEquals("https://pic.example/1001.jpg", user.getString("micon"));

        game.call("OpenFBLoginOut", "");
        assertEquals("CloseLoaderUI", lastName());
        assertNull(AccessToken.getCurrentAccessToken());

        game.egret.answers.clear();
        DefConfig.ErrMsg = "";
        game.call("OpenFBLogin", "");
        // A cancelled login closes the loader and records an error mentioning FB.
        answer(started(FacebookActivity.class, 64206), RESULT_CANCELED, null);
        assertEquals("CloseLoaderUI", lastName());
        assertTrue(DefConfig.ErrMsg.contains("FB"));

        game.call("OpenFBLogin", "");
        // A result without user extras closes the loader and sends no user; the earlier
        // BackFBMessage was cleared above, so the null is from this attempt.
        answer(started(FacebookActivity.class, 64206), RESULT_OK, new Intent());
        assertEquals("CloseLoaderUI", lastName());
        assertNull(game.answer("BackFBMessage"));
    }

    @Test
    public void zaloLoginAnswersTheProfile() throws Exception {
        game = new GameScreen();
        game.call("OpenZaloLogin", "");
        // Only the started screen's class is checked here, not a request code.
        ShadowActivity.IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(ZaloLoginActivity.class.getName(), screen.intent.getComponent().getClassName());
        answer(screen, RESULT_OK, new Intent()
                .putExtra(ZaloLoginActivity.EXTRA_OAUTH_CODE, "z-code")
                .putExtra(ZaloLoginActivity.EXTRA_USER_ID, "77")
                .putExtra(ZaloLoginActivity.EXTRA_USER_NAME, "Binh")
                .putExtra(ZaloLoginActivity.EXTRA_PICTURE_URL, "https://pic.example/77.jpg"));
        JSONObject user = last("BackZaloMessage");
        assertEquals("77", user.getString("sig_sitemid"));
        assertEquals("Binh", user.getString("name"));
        assertEquals("https://pic.example/77.jpg", user.getString("micon"));

        game.call("OpenZaloLoginOut", "");
        assertEquals("CloseLoaderUI", lastName());
    }

    /**
     * Builds a SendAuth response with the given error and code, serializes it into a Bundle with
     * toBundle, and delivers it by starting WXEntryActivity with those extras.
     */
    private WXEntryActivity weChatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtras(extras)).setup().get();
        GameScreen.idle();
        return entry;
    }

    @Test
    public void weChatLoginHandsTheCodeToTheGame() throws Exception {
        game = new GameScreen();
        // Without the package installed, only the toast appears and nothing is started.
        game.call("callNativesWeChatCode", "");
        assertEquals(notInstalled(), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game.activity).getNextStartedActivity());

        install("com.tencent.mm");
        game.call("callNativesWeChatCode", "");
        // The auth request goes to the package with scope snsapi_userinfo and the SendAuth request
        // type.
        Intent req = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", req.getPackage());
        assertEquals("snsapi_userinfo", req.getStringExtra("wx_scope"));
        assertEquals(new SendAuth.Req().getType(), req.getIntExtra("wx_type", -1));

        // The entry screen finishes and the code reaches the game as FeiFanWeChatCode.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code").isFinishing());
        assertEquals("wx-code", game.answer("FeiFanWeChatCode"));

        game.egret.answers.clear();
        DefConfig.ErrMsg = "";
        // A denied auth still finishes the entry screen, records an error and sends no code.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_AUTH_DENIED, null).isFinishing());
        assertTrue(DefConfig.ErrMsg.contains("微信"));
        assertNull(game.answer("FeiFanWeChatCode"));
    }

    @Test
    public void sharesReachEachApp() throws Exception {
        game = new GameScreen();
        install("com.tencent.mm");
        install("org.telegram.messenger");
        // A 4×3 bitmap as base64; width and height checked on the shared Bitmap show it was
        // decoded back.
        String image = SaveImage.bitmapToBase64(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));

        game.call("callNativeShareWXPYQ", image);
        Intent wx = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", wx.getPackage());
        // The two WeChat share calls differ in the wx_scene extra: 1 for the first, 0 for the
        // second.
        assertEquals(1, wx.getIntExtra("wx_scene", -1));
        assertEquals(4, ((Bitmap) wx.getParcelableExtra("wx_image")).getWidth());
        game.call("callNativeShareWXLT", image);
        wx = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(0, wx.getIntExtra("wx_scene", -1));
        assertEquals(3, ((Bitmap) wx.getParcelableExtra("wx_image")).getHeight());

        game.call("FBShareURL", "https://game.example/invite");
        // Shares use request code 64207, unlike login.
        ShadowActivity.IntentForResult fb = started(FacebookActivity.class, 64207);
        assertEquals("https://game.example/invite", fb.intent.getStringExtra(FacebookActivity.EXTRA_CONTENT_URL));
        // A cancelled link share answers FeiFanFBFXSBBack; a posted photo share answers
        // FeiFanFBFXCGBack.
        answer(fb, RESULT_CANCELED, null);
        assertEquals("FeiFanFBFXSBBack", lastName());
        install("com.facebook.katana");
        game.call("FBShare", image);
        fb = started(FacebookActivity.class, 64207);
        assertEquals(1, fb.intent.getParcelableArrayListExtra(FacebookActivity.EXTRA_PHOTOS).size());
        answer(fb, RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_POST_ID, "p1"));
        assertEquals("FeiFanFBFXCGBack", lastName());

        // Sends plain text with ACTION_SEND addressed to the Telegram package.
        game.call("callNativeTelegramShare", "join me");
        Intent tg = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tg.getAction());
        assertEquals("org.telegram.messenger", tg.getPackage());
        assertEquals("join me", tg.getStringExtra(Intent.EXTRA_TEXT));

        // The message is the package to share to; the toast path runs until that package is
        // installed.
        game.call("callNativeZaloShare", "com.zing.zalo");
        assertEquals(notInstalled(), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game.activity).getNextStartedActivity());
        install("com.zing.zalo");
        game.call("callNativeZaloShare", "com.zing.zalo");
        assertEquals("com.zing.zalo", shadowOf(game.activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void liveChatTurnsTheScreenPortraitUntilClosed() throws Exception {
        game = new GameScreen();
        game.call("OpenLiveChat", "");
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        // The chat view is added as the last child of the content view.
        ChatWindowView chat = (ChatWindowView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.activity.getRequestedOrientation());

        // Clicking the chat's first child hides it and restores landscape.
        chat.getChildAt(0).performClick();
        assertEquals(View.GONE, chat.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.activity.getRequestedOrientation());
    }
}
