/*
 * Returns a device identifier cached in the activity's private preferences, so later calls return
 * the stored value. On first use it tries the ANDROID_ID setting, the telephony device ID, the SIM
 * serial number and then a random UUID, storing the first non-empty one. An exception anywhere in
 * that chain falls back to a random UUID.
 */
package com.jh.starcasino;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class Imei {

    static String uuid = "";

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;


    public static String getDeviceId(LaunchActivity context) {



        // Activity.getPreferences is keyed by the activity's class, so the cached value is found
        // only when called with the same activity type.
        preferences = context.getPreferences(Context.MODE_PRIVATE);
        editor = preferences.edit();

        uuid = preferences.getString("uuid", "");
        if (TextUtils.isEmpty(uuid)) {

            try {
                // A null or empty result moves on to the telephony lookups.
                uuid = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!TextUtils.isEmpty(uuid)) {
                    editor.putString("uuid", uuid);
                    // commit writes synchronously, so the value is stored before the method
                    // returns.
                    editor.commit();
                    return uuid;
                }

                TelephonyManager Tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // Telephony lookups can throw without the phone permission. The catch then stores
                // a random UUID instead.
                uuid = Tel.getDeviceId();
                if (!TextUtils.isEmpty(uuid)) {
                    editor.putString("uuid", uuid);
                    editor.commit();
                    return uuid;
                }

                uuid = Tel.getSimSerialNumber();
                if (!TextUtils.isEmpty(uuid)) {
                    editor.putString("uuid", uuid);
                    editor.commit();
                    return uuid;
                }

                // A random UUID is never empty, so this branch always stores and returns.
                uuid = UUID.randomUUID().toString();
                if (!TextUtils.isEmpty(uuid)) {
                    editor.putString("uuid", uuid);
                    editor.commit();
                    return uuid;
                }
            } catch (Exception e1) {
                // 获取失败时使用随机UUID
                uuid = UUID.randomUUID().toString();
                editor.putString("uuid", uuid);
                editor.commit();
            }

        } else {
            return uuid;
        }
        // Reached only when an exception skipped every return above; uuid then holds the random UUID.
        return uuid;
    }
}
