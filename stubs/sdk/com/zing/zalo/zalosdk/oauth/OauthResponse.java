// Stand-in for the Zalo SDK's OauthResponse.
package com.zing.zalo.zalosdk.oauth;

public class OauthResponse {

    private final String oauthCode;

    OauthResponse(String oauthCode) {
        this.oauthCode = oauthCode;
    }

    public String getOauthCode() {
        return oauthCode;
    }
}
