// Stand-in for the Zalo SDK's ZaloSDKApplication; the stand-in SDK needs no setup.
package com.zing.zalo.zalosdk.oauth;

import android.app.Application;

public class ZaloSDKApplication {

    public static void wrap(Application application) {
        // nothing to set up: the stand-in keeps no per-application state
    }
}
