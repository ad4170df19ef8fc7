// Stand-in for the Zalo SDK's ZaloSDK: starts the (stand-in) login screen, reads its result, answers the profile.
package com.zing.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaloSDK {

    public static final ZaloSDK Instance = new ZaloSDK();

    private static final int REQUEST_CODE = 64725;

    private OAuthCompleteListener listener;
    private String userId;
    private String userName;
    private String pictureUrl;

    private ZaloSDK() {
    }

    /**
     * loginVia is ignored here, while the Zalo SDK uses it to choose app or web login.
     */
    public void authenticate(Activity activity, LoginVia loginVia, OAuthCompleteListener listener) {
        this.listener = listener;
        activity.startActivityForResult(new Intent(activity, ZaloLoginActivity.class), REQUEST_CODE);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && !data.hasExtra(ZaloLoginActivity.EXTRA_ERROR_CODE)) {
            userId = data.getStringExtra(ZaloLoginActivity.EXTRA_USER_ID);
            userName = data.getStringExtra(ZaloLoginActivity.EXTRA_USER_NAME);
            pictureUrl = data.getStringExtra(ZaloLoginActivity.EXTRA_PICTURE_URL);
            listener.onGetOAuthComplete(new OauthResponse(data.getStringExtra(ZaloLoginActivity.EXTRA_OAUTH_CODE)));
        } else {
            // without an error code the result code stands for it
            listener.onAuthenError(data != null ? data.getIntExtra(ZaloLoginActivity.EXTRA_ERROR_CODE, resultCode) : resultCode,
                    data != null ? data.getStringExtra(ZaloLoginActivity.EXTRA_ERROR_MESSAGE) : null);
        }
    }

    /** Posts to the main looper the asked fields of the signed-in user, or null if none is signed in. */
    public void getProfile(Context context, final ZaloOpenAPICallback callback, String[] fields) {
        // Answers from the login result's stored extras instead of asking Zalo's servers, and
        // context is unused.
        JSONObject profile = null;
        if (userId != null) {
            try {
                profile = new JSONObject();
                for (String field : fields) {
                    if (field.equals("id")) {
                        profile.put("id", userId);
                    } else if (field.equals("name")) {
                        profile.put("name", userName);
                    } else if (field.equals("picture")) {
                        profile.put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
                    }
                }
            } catch (JSONException e) {
                profile = null;
            }
        }
        final JSONObject data = profile;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(data);
            }
        });
    }

    public void unauthenticate() {
        userId = null;
        userName = null;
        pictureUrl = null;
    }
}
