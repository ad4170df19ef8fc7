// Stand-in for Google Play's in-app billing service (InAppBillingService.BIND) and its purchase screen; answers unpaid
// unless a test calls payNextPurchase with its own key.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingService extends Service {
    private static PrivateKey sPayKey;
    // purchase token -> {sku, purchase JSON, signature}; owned until consumed
    private static final Map<String, String[]> sOwned = new LinkedHashMap<>();

    public BillingService() {
        synchronized (sOwned) { sOwned.clear(); } // a fresh service owns nothing
    }

    // Test-only: the next purchase is paid, its JSON signed SHA1withRSA with this key.
    public static void payNextPurchase(PrivateKey key) {
        sPayKey = key;
    }

    // What the purchase screen hands back for the buy intent: unpaid (RESPONSE_CODE 1) unless payNextPurchase was called.
    public static Intent purchaseResult(Intent buyIntent) {
        Intent result = new Intent();
        PrivateKey key = sPayKey;
        sPayKey = null;
        if (key == null) return result.putExtra("RESPONSE_CODE", 1);
        String sku = buyIntent.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", buyIntent.getStringExtra("packageName"))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", buyIntent.getStringExtra("developerPayload"))
                    .put("purchaseToken", token).toString();
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(json.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
            synchronized (sOwned) { sOwned.put(token, new String[]{sku, json, signature}); }
            return result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (JSONException | GeneralSecurityException e) {
            return result.putExtra("RESPONSE_CODE", 6);
        }
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only type "inapp" at API 3 or above is supported here, unlike Google Play, which
            // also supports "subs" at API 3.
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            synchronized (sOwned) {
                for (String[] p : sOwned.values()) {
                    if (p[0].equals(sku)) {
                        b.putInt("RESPONSE_CODE", 7);
                        return b;
                    }
                }
            }
            Intent screen = new Intent(BillingService.this, PurchaseActivity.class).putExtra("sku", sku)
                    .putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), sigs = new ArrayList<>();
            synchronized (sOwned) {
                for (String[] p : sOwned.values()) {
                    skus.add(p[0]);
                    data.add(p[1]);
                    sigs.add(p[2]);
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (sOwned) { return sOwned.remove(purchaseToken) != null ? 0 : 8; }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // The purchase screen: hands back purchaseResult(its intent).
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent result = purchaseResult(getIntent());
            setResult(result.getIntExtra("RESPONSE_CODE", 6) == 0 ? RESULT_OK : RESULT_CANCELED, result);
            finish();
        }
    }
}
