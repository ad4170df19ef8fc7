// Stand-in for the WeChat open SDK's WXAPIFactory: requests go to the WeChat app by intent, answers come back in one.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored; the SDK then also checks WeChat's signature.
        return new WXAPI(context, appId);
    }

    private static class WXAPI implements IWXAPI {
        private final Context context;
        private String appId;

        WXAPI(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            // Always true here, unlike the SDK when WeChat is absent.
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** Starts WeChat's launch screen (a new-task intent) with the request's fields and the app id as extras. */
        @Override
        public boolean sendReq(BaseReq req) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
            if (intent == null) {
                return false;
            }
            Bundle extras = new Bundle();
            req.toBundle(extras);
            extras.putString("wx_app_id", appId);
            intent.putExtras(extras);
            context.startActivity(intent);
            return true;
        }

        /** Reads a sign-in answer (the only kind the app reads) from the intent and hands it to the handler. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent.getExtras();
            SendAuth.Resp resp = new SendAuth.Resp();
            if (extras == null || extras.getInt("wx_type") != resp.getType()) {
                return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
