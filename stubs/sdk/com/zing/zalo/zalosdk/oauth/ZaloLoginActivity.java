// Stand-in for Zalo's login screen; no Zalo service is here, so when started it cancels.
package com.zing.zalo.zalosdk.oauth;

import android.app.Activity;
import android.os.Bundle;

public class ZaloLoginActivity extends Activity {

    /** Result extras, set by whatever plays Zalo: on success the code and the user, on failure the error. */
    public static final String EXTRA_OAUTH_CODE = "com.zing.zalo.oauth_code";
    public static final String EXTRA_USER_ID = "com.zing.zalo.user_id";
    public static final String EXTRA_USER_NAME = "com.zing.zalo.user_name";
    public static final String EXTRA_PICTURE_URL = "com.zing.zalo.picture_url";
    public static final String EXTRA_ERROR_CODE = "com.zing.zalo.error_code";
    public static final String EXTRA_ERROR_MESSAGE = "com.zing.zalo.error_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
