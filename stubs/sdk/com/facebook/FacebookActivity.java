// Stand-in for Facebook's login/share screen; no Facebook service is here, so when started it cancels.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    /** Request extras: the asked read permissions (login), the shared link or photos (share). */
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_CONTENT_URL = "com.facebook.content_url";
    public static final String EXTRA_PHOTOS = "com.facebook.photos";

    /** Result extras, set by whatever plays Facebook. */
    public static final String EXTRA_USER_ID = "com.facebook.user_id";
    public static final String EXTRA_USER_NAME = "com.facebook.user_name";
    public static final String EXTRA_PICTURE_URI = "com.facebook.picture_uri";
    public static final String EXTRA_POST_ID = "com.facebook.post_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
