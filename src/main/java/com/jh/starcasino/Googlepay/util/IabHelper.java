/*
 * startSetup must run first, because the query, purchase and consume calls all use mService, which
 * is set only once onServiceConnected runs. Those three queue their remote calls on the single
 * worker, so they run one at a time in the order they were made, and each posts its IabResult back
 * through mHandler. A purchase takes two steps: launchPurchaseFlow saves the request code, payload
 * and listener, and the host activity must pass its onActivityResult arguments to
 * handleActivityResult, which checks the signature and payload before it reports. dispose unbinds
 * and shuts the worker down, so the executor rejects any call made after it.
 */
package com.jh.starcasino.Googlepay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// In-app billing (Google Play billing API v3) helper: binds the Play service, calls it on a worker thread
// and answers the listeners on the main thread.
public class IabHelper {
    /**
     * Billing response codes as this class compares them; a reply bundle with no RESPONSE_CODE
     * counts as RESULT_OK (0), see getResponseCode.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Keys under which the billing service returns results, both in reply bundles and in the
     * purchase result intent's extras.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Every call here uses the "inapp" item type, and the bind intent is limited to the Play
     * package so no other app can answer it.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BIND_PACKAGE = "com.android.vending";
    /**
     * Passed as the API version with every remote call, including the isBillingSupported check in
     * setup.
     */
    private static final int API_VERSION = 3;

    /**
     * Asynchronous paths deliver these through mHandler on the main thread; handleActivityResult
     * calls the purchase listener directly, on its caller's thread.
     */
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so remote calls never block the main thread and never overlap one another.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    /**
     * Also marks the current binding: onServiceConnected ignores any connection object that is no
     * longer stored here.
     */
    private ServiceConnection mServiceConn;
    /**
     * Pending-purchase state, written on the main thread by launchPurchaseFlow and read by
     * handleActivityResult; a non-null mPurchaseListener means a buy screen is awaiting its
     * result.
     */
    private int mRequestCode;
    private String mPurchasePayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * base64PublicKey is the X.509 key that verifyPurchase checks every signature against; if it
     * is empty, every signature fails, so queries return no purchases and every purchase is
     * rejected.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    /**
     * When the bind intent resolves to no service, or bindService refuses, the failure is posted
     * rather than called inline, so the listener always runs after startSetup returns; otherwise
     * the answer comes from isBillingSupported after the connection.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent(BIND_ACTION).setPackage(BIND_PACKAGE);
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            mHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.")));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mServiceConn != this) return; // disposed meanwhile
                logDebug("Billing service connected.");
                // Later async calls read this field on the worker thread.
                mService = IInAppBillingService.Stub.asInterface(service);
                final String pkg = mContext.getPackageName();
                // isBillingSupported is a remote call, so it goes to the worker and not
                // onServiceConnected's main thread.
                mWorker.execute(() -> {
                    int response;
                    try {
                        response = mService.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_INAPP);
                    } catch (RemoteException e) {
                        // A RemoteException becomes RESULT_ERROR (6), so the listener sees
                        // isFailure.
                        response = BILLING_RESPONSE_RESULT_ERROR;
                    }
                    final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                    mHandler.post(() -> listener.onIabSetupFinished(result));
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            mHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.")));
        }
    }

    /**
     * unbindService runs before the field is cleared; clearing the field makes a late
     * onServiceConnected do nothing, and dropping the listener makes handleActivityResult return
     * false. shutdown still lets tasks that are already queued run.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mWorker.shutdown();
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final String pkg = mContext.getPackageName();
        // The inventory reaches the listener only on success; on any failure the listener gets
        // null, even if some pages were already read.
        mWorker.execute(() -> {
            final Inventory inv = new Inventory();
            IabResult result;
            try {
                result = queryPurchases(inv, pkg);
            } catch (RemoteException | JSONException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
            }
            final IabResult r = result;
            mHandler.post(() -> listener.onQueryInventoryFinished(r, r.isSuccess() ? inv : null));
        });
    }

    /**
     * Reads owned items page by page: the first getPurchases call passes a null token, and each
     * later call passes the continuation token from the previous reply. The loop stops when a
     * reply has no token or an empty one. The first non-OK page ends the query and returns that
     * page's code.
     */
    private IabResult queryPurchases(Inventory inv, String pkg) throws RemoteException, JSONException {
        String token = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, token);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> sigs = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Runs only when both lists are present, pairing data[i] with sigs[i] by index up to
            // the size of the data list.
            for (int i = 0; data != null && sigs != null && i < data.size(); i++) {
                // A purchase that fails verification is left out and logged as a warning even with
                // debug logging off; the rest of the page is still read.
                if (verifyPurchase(mSignatureBase64, data.get(i), sigs.get(i)))
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), sigs.get(i)));
                else
                    Log.w(mDebugTag, "Purchase signature verification FAILED, skipped: " + data.get(i));
            }
            token = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(token));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * getBuyIntent runs on the worker. Back on the main thread, the code either reports the
     * failure at once or starts the buy screen, whose result comes to the activity's
     * onActivityResult under requestCode.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String payload) {
        final String pkg = mContext.getPackageName();
        mWorker.execute(() -> {
            Bundle buy;
            try {
                buy = mService.getBuyIntent(API_VERSION, pkg, sku, ITEM_TYPE_INAPP, payload);
            } catch (RemoteException e) {
                buy = null;
            }
            // A null bundle means the call threw, so the code reports RESULT_ERROR; otherwise the
            // code comes from the bundle, and a missing code counts as OK.
            final int response = buy == null ? BILLING_RESPONSE_RESULT_ERROR : getResponseCode(buy);
            final PendingIntent pending = buy == null ? null : buy.getParcelable(RESPONSE_BUY_INTENT);
            mHandler.post(() -> {
                if (response != BILLING_RESPONSE_RESULT_OK || pending == null) {
                    listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                    return;
                }
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                // Saved just before the launch, replacing any earlier pending purchase.
                mRequestCode = requestCode;
                // A null payload is stored as "". optString also returns "" for a purchase JSON
                // without developerPayload, so the two match in the payload check.
                mPurchasePayload = payload == null ? "" : payload;
                mPurchaseListener = listener;
                try {
                    act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // Cleared because no buy screen opened, so no result should be matched to this
                    // request.
                    mPurchaseListener = null;
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent."), null);
                }
            });
        });
    }

    /**
     * Returns false when the result is not this helper's, meaning the request code differs or no
     * purchase is pending, and leaves it to the caller. Otherwise it returns true after calling
     * the listener once. The listener is cleared first, so a repeated result is ignored.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Missing data counts as a user cancel (1). Example: resultCode RESULT_CANCELED with
        // extras lacking RESPONSE_CODE reads as OK here, and the next line turns it into
        // USER_CANCELED.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }
        String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // The signature is checked before the JSON is parsed, so unverified data is never turned
        // into a Purchase.
        if (!verifyPurchase(mSignatureBase64, json, signature)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
            return true;
        }
        // The purchase must carry the same payload this helper sent in launchPurchaseFlow.
        if (!mPurchasePayload.equals(purchase.getDeveloperPayload())) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Developer payload mismatch."), null);
            return true;
        }
        logDebug("Purchase successful: " + purchase.getSku());
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * The purchase token identifies the purchase to the service. An OK result means the purchase
     * was consumed; any other code, or a RemoteException as RESULT_ERROR, means it was not.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final String pkg = mContext.getPackageName();
        mWorker.execute(() -> {
            int response;
            try {
                response = mService.consumePurchase(API_VERSION, pkg, purchase.getToken());
            } catch (RemoteException e) {
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
            final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
            mHandler.post(() -> listener.onConsumeFinished(purchase, result));
        });
    }

    /**
     * A null bundle or a missing key both give OK (0). The value is read as a Number, so an
     * Integer and a Long both work; any other type throws ClassCastException.
     */
    private static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    // SHA1withRSA signature of the purchase JSON, checked with the app's X.509 public key (base64).
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, JSON or signature returns false without any crypto work.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // Bad base64 or a malformed key throws, and the catch below turns that into false.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w("IabHelper", "Signature check failed: " + e);
            return false;
        }
    }
}
