// Stand-in for the Facebook SDK's AccessToken: the signed-in user's id.
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Memory only; the SDK also saves it across launches.
        currentAccessToken = accessToken;
    }
}
