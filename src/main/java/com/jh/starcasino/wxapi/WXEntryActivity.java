package com.jh.starcasino.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.jh.starcasino.WebViewActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this screen with its answer to a sign-in request; the code goes on to the game.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent passes WeChat's data to onReq or onResp on this object.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // nothing to hand on (e.g. a share answer): close at once
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only sign-in answers reach the game; any other answer just closes the screen.
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WebViewActivity.CallJSWXCode(((SendAuth.Resp) resp).code);
            } else {
                // refused, cancelled or failed
                WebViewActivity.WeChatLoginErr();
            }
        }
        // Finished in every case, so this screen never stays open after an answer.
        finish();
    }
}
