package com.jh.starcasino;

import android.app.Application;

import com.facebook.FacebookSdk;

public class App extends Application {

    /**
     * 1 once LaunchActivity has started in this process; WebViewActivity sends any other value
     * back to the launcher.
     */
    public static int APP_STATUS = 0;

    /**
     * Runs once per process before any activity starts, so the SDK context is ready for every
     * screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // DefConfig reads its context from FacebookSdk when it is first loaded
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
