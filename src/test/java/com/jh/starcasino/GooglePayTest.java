/*
 * Tests the in-app billing bridge by sending named calls with string messages to a GameScreen and
 * reading the JSON answer each call produces under one callback name. One test binds no billing
 * service and expects init to fail. The other resolves and binds BillingService to the billing
 * intent, inits with a fresh RSA public key, and then lists products. It then drives purchase
 * screens back through onActivityResult. Init must succeed before buys and the consume. Answers
 * are cleared before each call, so a waited-for answer belongs to that call.
 */
package com.jh.starcasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.android.vending.billing.BillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {

    /**
     * Every billing answer is read under this name: init, product list, purchase and consume
     * answers carry types "init", "querry", "purchase" and "consume".
     */
    private static final String CB = "CheckoutPurchaseCallback";
    /**
     * payConfid comes back as the "sku" extra of the purchase screen, and order_id as the
     * purchase's developerPayload.
     */
    private static final String ORDER =
            "{\"siteMid\":\"s1\",\"mid\":\"m1\",\"price\":5,\"payConfid\":\"gold1\",\"order_id\":\"o1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private GameScreen game;

    /**
     * Clearing first keeps a leftover answer from an earlier call from satisfying the wait.
     */
    private JSONObject pay(String name, String message) throws Exception {
        game.egret.answers.clear();
        game.call(name, message);
        GameScreen.waitFor(() -> game.answer(CB) != null);
        return new JSONObject(game.answer(CB));
    }

    /**
     * With a key, the next purchase is paid and signed with it via BillingService.payNextPurchase;
     * a null key leaves it unpaid. The answer is read right after callOnActivityResult, with no
     * wait, so it must be set during that call.
     */
    private JSONObject buy(PrivateKey key) throws Exception {
        game.egret.answers.clear();
        if (key != null) {
            BillingService.payNextPurchase(key);
        }
        game.call("googlepay_PayCheckout", ORDER);
        GameScreen.waitFor(() -> shadowOf(game.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.REQUEST_CODE_GOOGLE_PAY, screen.requestCode);
        assertEquals("gold1", screen.intent.getStringExtra("sku"));
        Intent r = BillingService.purchaseResult(screen.intent);
        // A RESPONSE_CODE of 0 maps to RESULT_OK; any other value maps to RESULT_CANCELED, as does
        // a missing one, which defaults to 6.
        shadowOf(game.activity).callOnActivityResult(WebViewActivity.REQUEST_CODE_GOOGLE_PAY,
                r.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, r);
        JSONObject purchase = new JSONObject(game.answer(CB));
        assertEquals("purchase", purchase.getString("type"));
        return purchase;
    }

    /**
     * Each call makes a new 1024-bit pair, so a private key from a later call never matches a
     * public key passed to an earlier init.
     */
    private static KeyPair rsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    @Test
    public void initFailsWithoutBillingService() throws Exception {
        // No resolve info or binding is registered for the billing intent in this test.
        game = new GameScreen();
        JSONObject init = pay("googlepay_init",
                Base64.encodeToString(rsa().getPublic().getEncoded(), Base64.DEFAULT));
        assertEquals("init", init.getString("type"));
        assertFalse(init.getBoolean("ok"));
    }

    @Test
    public void onlyAPaidPurchaseWithTheAppsKeyIsDeliveredAndConsumed() throws Exception {
        // Makes the package manager resolve the billing bind intent to BillingService and hands
        // bindService that service's binder, so init can connect.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName cn = new ComponentName("com.android.vending", BillingService.class.getName());
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = cn.getPackageName();
        ri.serviceInfo.name = cn.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, ri);
        BillingService svc = Robolectric.setupService(BillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, svc.onBind(bind));
        KeyPair keys = rsa();

        game = new GameScreen();
        assertTrue(pay("googlepay_init", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT))
                .getBoolean("ok"));
        JSONObject list = pay("googlepay_getproductlist", "");
        assertEquals("querry", list.getString("type"));
        assertEquals(0, list.getJSONArray("pList").length());

        // No paid purchase was queued, so the purchase answer is not ok.
        assertFalse(buy(null).getBoolean("ok"));

        JSONObject paid = buy(keys.getPrivate());
        assertTrue(paid.getBoolean("ok"));
        assertEquals("gold1", paid.getString("sku"));
        // originalJson ties the purchase back to ORDER: productId is payConfid, developerPayload
        // is order_id.
        JSONObject order = new JSONObject(paid.getString("originalJson"));
        assertEquals("gold1", order.getString("productId"));
        assertEquals("o1", order.getString("developerPayload"));
        assertFalse(paid.getString("signature").isEmpty());
        // The consume message is the sku.
        JSONObject consume = pay("googlepay_CheckoutPurchase", "gold1");
        assertEquals("consume", consume.getString("type"));
        assertTrue(consume.getBoolean("ok"));
        assertEquals("gold1", consume.getString("sku"));

        // Signed with a key that does not match the one given to init, so the purchase is not
        // delivered.
        assertFalse(buy(rsa().getPrivate()).getBoolean("ok"));
    }
}
