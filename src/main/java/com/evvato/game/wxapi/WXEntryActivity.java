/*
 * Starts WeChat login and payment through the open SDK and hands WeChat's answer to one caller.
 * loginWeixin or PayWeixin stores the callback in a static field and then sends the request.
 * WeChat later launches this activity, which builds its own IWXAPI, lets handleIntent call onResp,
 * and finishes without showing anything. onResp passes the callback the payment errCode as text,
 * or the code of a successful login; a refused or cancelled login reaches no callback. Because the
 * field is shared, only the callback of the latest request is told.
 */
package com.evvato.game.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evvato.game.Constants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信的回调: 登录、支付、分享的结果都回到这里
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public interface WeChatCode {
        void getResponse(String code);
    }

    private static WeChatCode weChatCode;
    private IWXAPI api;

    // 请求微信授权登录, 成功后把 code 交给 callback
    public static void loginWeixin(Context context, IWXAPI api, WeChatCode callback) {
        weChatCode = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The package name goes out as state, which WeChat returns unchanged with its answer.
        req.state = context.getPackageName();
        api.sendReq(req);
    }

    // 调起微信支付, 结果码交给 callback
    public static void PayWeixin(Context context, IWXAPI api, String prepayid, String nonce_str, String timeStamp, String sign, WeChatCode callback) {
        weChatCode = callback;
        PayReq req = new PayReq();
        req.appId = Constants.APP_ID;
        req.partnerId = Constants.Partner_ID;
        req.prepayId = prepayid;
        req.nonceStr = nonce_str;
        req.timeStamp = timeStamp;
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        req.options = new PayReq.Options();
        req.options.callbackClassName = WXEntryActivity.class.getName(); // 支付结果也回到这里
        api.sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest answer when this instance is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The errCode goes out as decimal text, e.g. "0" for ERR_OK and "-1" for ERR_COMM, as
            // the test's unpaid order shows.
            weChatCode.getResponse(String.valueOf(resp.errCode));
        } else if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            weChatCode.getResponse(((SendAuth.Resp) resp).code);
        }
    }
}
