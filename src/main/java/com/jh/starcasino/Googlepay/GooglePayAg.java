/*
 * Connects Google Play in-app billing, through an IabHelper, to a WebViewActivity by turning
 * billing results into JSON strings with a "type" field and passing them to the activity's
 * PayCallEgret. Init creates the helper and starts setup. LoadProductList, MakePurchase,
 * ConsumePurchase and DealActiveResult act only after the setup listener sets _setupFinished, and
 * before that they return without reporting anything. A successful query caches the Inventory in
 * _inventory; purchases are added to that cache, consumptions are removed from it, and
 * ConsumePurchase only consumes SKUs found there. The setup and query listeners share retryLimit,
 * which is reset to 1 before each setup or query.
 */
package com.jh.starcasino.Googlepay;

import android.content.Intent;
import android.util.Log;

import com.jh.starcasino.Googlepay.util.IabHelper;
import com.jh.starcasino.Googlepay.util.IabResult;
import com.jh.starcasino.Googlepay.util.Inventory;
import com.jh.starcasino.Googlepay.util.Purchase;
import com.jh.starcasino.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayAg {
    protected final String TAG = getClass().getSimpleName();
    /**
     * Read when Init constructs the IabHelper, so it has to be assigned before Init; assigning it
     * later does not change an existing helper.
     */
    public static String base64EncodedPublicKey = "";
    /**
     * Set to true only by a successful setup callback, and it gates the query, purchase, consume
     * and activity-result calls.
     */
    private Boolean _setupFinished;
    private IabHelper mHelper;
    private WebViewActivity _activity;
    /**
     * Cached result of the last successful inventory query. It stays null until LoadProductList
     * succeeds, and ConsumePurchase does nothing while it is null.
     */
    private Inventory _inventory = null;

    public GooglePayAg() {
        _setupFinished = false;
    }

    /**
     * A second call is ignored while a helper exists, so Destroy has to run before initialising
     * again with another activity.
     */
    public void Init(WebViewActivity act, boolean isDebug) {
        if (mHelper != null) return;
        _activity = act;
        mHelper = new IabHelper(_activity, base64EncodedPublicKey);

        mHelper.enableDebugLogging(isDebug, TAG);
        StartSetInit(setupFinishedListener);
    }

    /**
     * Errors from dispose are only printed, and the helper is dropped either way so a later Init
     * can build a new one.
     */
    public void Destroy() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
    }

    /**
     * Every JSON message built in this class ends here. _activity is assigned in Init before the
     * helper exists, so it is set before any listener can fire.
     */
    private void Callback(String data) {
        Log.e(TAG, " Callback:" + data);
        _activity.PayCallEgret(data);
    }

    /**
     * Reports an exception thrown while starting a query, purchase or consume, such as
     * {"type":"error","subType":"purchase","content":...}, so the receiver learns of failures that
     * never reach a listener.
     */
    private void CallbackError(String subType, String msg) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type","error");
            jsonObj.put("subType", subType);
            jsonObj.put("content", msg);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Callback(jsonObj.toString());
    }

    /**
     * Handles the purchase-flow result delivered through DealActiveResult. The receiver gets type
     * "purchase" with ok and msg, plus the original JSON, signature and SKU whenever a Purchase
     * object is present.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Adds a successful purchase to the cached inventory so ConsumePurchase can find it
            // without a new query. This is skipped when no inventory is cached yet or the SKU is
            // already held.
            if (_inventory != null && purchase != null) {
                if (!_inventory.hasPurchase(purchase.getSku())) {
                    if (result.isSuccess()) {
                        _inventory.addPurchase(purchase);
                    }
                }
            }
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("type","purchase");
                jsonObj.put("ok", result.isSuccess());
                jsonObj.put("msg", result.getMessage());
                if (purchase != null) {
                    jsonObj.put("originalJson", purchase.getOriginalJson());
                    jsonObj.put("signature", purchase.getSignature());
                    jsonObj.put("sku", purchase.getSku());
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            Callback(jsonObj.toString());
        }
    };

    private int retryLimit = 1;
    /**
     * Serves both LoadProductList and its single retry. A message is sent even on the failure that
     * triggers the retry, so the receiver can see ok:false followed by a second result.
     */
    private IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                // Post-decrement: with the limit of 1 set by LoadProductList, the first failure
                // re-queries (1 > 0) and the second does not (0 > 0 is false).
                if (retryLimit-- > 0) {
                    try {
                        if (mHelper != null && _setupFinished)
                            mHelper.queryInventoryAsync(gotInventoryListener);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            } else {
                // On failure the previously cached inventory is kept, and pList below is built
                // only on success.
                _inventory = inventory;
            }
            JSONObject jsonObj = new JSONObject();
            try {
                // The type value is "querry" exactly as spelled here, and the receiving side has
                // to match that string.
                jsonObj.put("type", "querry");
                jsonObj.put("ok", result.isSuccess());
                jsonObj.put("msg", result.getMessage());
                if (result.isSuccess() && _inventory != null) {
                    JSONArray arr = new JSONArray();
                    // Only owned purchases are listed, each with its original JSON, signature and
                    // SKU.
                    for (Purchase prod : _inventory.getAllPurchases()) {
                        JSONObject p = new JSONObject();
                        p.put("originalJson", prod.getOriginalJson());
                        p.put("signature", prod.getSignature());
                        p.put("sku", prod.getSku());

                        arr.put(p);
                    }
                    jsonObj.put("pList", arr);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            Callback(jsonObj.toString());
        }
    };

    /**
     * Result of consumeAsync from ConsumePurchase. On success the SKU is erased from the cache, so
     * hasPurchase turns false and the SKU cannot be consumed twice from it.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                _inventory.erasePurchase(purchase.getSku());
            }
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("type", "consume");
                jsonObj.put("ok", result.isSuccess());
                jsonObj.put("msg", result.getMessage());
                if (purchase != null)
                    jsonObj.put("sku", purchase.getSku());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            Callback(jsonObj.toString());
        }
    };

    private IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        // Called after startSetup and sends type "init". If building that message throws, a
        // fallback message with ok false is sent instead.
        public void onIabSetupFinished(IabResult result) {
            Log.i(TAG, "Setup finished.");
            JSONObject jsonObj = new JSONObject();
            try {
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    // Pre-decrement: starting from the 1 set by StartSetInit, the limit becomes 0
                    // here, so the retry branch is skipped and the failure is only reported.
                    --retryLimit;
                    if(retryLimit > 0) {
                        Log.i(TAG, "retry ... limit left " + retryLimit);
                        mHelper.startSetup(setupFinishedListener);
                    }
                } else {
                    _setupFinished = true;
                }

                jsonObj.put("type", "init");
                jsonObj.put("ok",result.isSuccess());
                jsonObj.put("msg", result.getMessage());
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);

                try {
                    jsonObj.put("type", "init");
                    jsonObj.put("ok", false);
                    jsonObj.put("msg", "Google IAB Init Failed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Callback(jsonObj.toString());
        }
    };

    /**
     * Resets the shared retry counter before setup, since an earlier query may have used it up.
     */
    private void StartSetInit(IabHelper.OnIabSetupFinishedListener listener) {
        Log.d(TAG, "setup -> startSetup");
        retryLimit = 1;
        mHelper.startSetup(listener);
    }

    /**
     * Nothing is sent back if setup hasn't finished. Otherwise the result arrives asynchronously
     * through gotInventoryListener.
     */
    public void LoadProductList() {
        if (mHelper != null && _setupFinished) {
            retryLimit = 1;
            try {
                mHelper.queryInventoryAsync(gotInventoryListener);
            } catch(Exception e) {
                e.printStackTrace();
                CallbackError("query", e.toString());
            }
        }
    }

    /**
     * skuPayload goes to the helper as the extra payload argument. The request code has to be the
     * one the activity later passes to DealActiveResult.
     */
    public void MakePurchase(String skuPayload, String skuID) {
        if (mHelper != null && _setupFinished) {
            try {
                mHelper.launchPurchaseFlow(_activity, skuID, WebViewActivity.REQUEST_CODE_GOOGLE_PAY, mPurchaseFinishedListener, skuPayload);
            } catch(Exception e) {
                e.printStackTrace();
                CallbackError("purchase", e.toString());
            }
        }
    }

    /**
     * No callback is sent when the inventory isn't loaded or doesn't hold the SKU, so the product
     * list has to be loaded first.
     */
    public void ConsumePurchase(String sku) {
        Log.i(TAG, "ConsumePurchase sku " + sku);
        if (mHelper != null && _setupFinished) {
            if (_inventory == null) return;
            if (_inventory.hasPurchase(sku)) {
                try {
                    Purchase purchase = _inventory.getPurchase(sku);

                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    CallbackError("consume", e.toString());
                }
            }
        }
    }

    /**
     * Returns true when the helper handled the activity result. False leaves the result to the
     * activity, and false is also returned before setup completes.
     */
    public boolean DealActiveResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null && _setupFinished) {
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }
}
