// Stand-in for the Zalo SDK's LoginVia.
package com.zing.zalo.zalosdk.oauth;

public enum LoginVia {
    APP_OR_WEB
}
