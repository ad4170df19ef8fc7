// Stand-in for the Facebook SDK's GraphRequest (the "me" request only): answers from the signed-in profile.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** Posts to the main looper {"id","name"} of the token's user if that user is signed in, else null. */
    public void executeAsync() {
        JSONObject me = null;
        Profile profile = Profile.getCurrentProfile();
        if (profile != null && profile.getId().equals(accessToken.getUserId())) {
            try {
                me = new JSONObject();
                me.put("id", profile.getId());
                me.put("name", profile.getName());
            } catch (JSONException e) {
                me = null;
            }
        }
        final JSONObject data = me;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(data, new GraphResponse(data));
            }
        });
    }
}
