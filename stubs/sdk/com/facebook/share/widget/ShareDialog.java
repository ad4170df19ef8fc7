// Stand-in for the Facebook SDK's ShareDialog: starts the (stand-in) share screen and reads its result.
// As with the SDK, photos are shared only through the Facebook app; links also without it.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {

    private static final int REQUEST_CODE = 64207;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data != null ? data.getStringExtra(FacebookActivity.EXTRA_POST_ID) : null));
                } else {
                    // Any result other than OK counts as a cancel here, while the SDK reports
                    // share failures through onError.
                    callback.onCancel();
                }
            }
        });
    }

    /** Links can always be shared; photos only with the Facebook app installed. */
    public static boolean canShow(Class<?> contentType) {
        return contentType != SharePhotoContent.class || FacebookSdk.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage("com.facebook.katana") != null;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_CONTENT_URL, String.valueOf(content.getContentUrl()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void show(SharePhotoContent content) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (SharePhoto photo : content.getPhotos()) {
            bitmaps.add(photo.getBitmap());
        }
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putParcelableArrayListExtra(FacebookActivity.EXTRA_PHOTOS, bitmaps);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
