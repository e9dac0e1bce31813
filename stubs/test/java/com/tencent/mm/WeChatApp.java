package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the WeChat app (com.tencent.mm), which can't be had here. install() puts it in Robolectric's
 * package manager; answer() takes the requests that the open SDK started and answers them as WeChat does:
 * a login gets a fresh code from the web API, a payment is unpaid unless markPaid was called for its order,
 * and a shared message is answered as sent.
 */
public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    public static final String LAUNCHER = "com.tencent.mm.ui.LauncherUI";
    public static final int OPEN_SDK_VERSION = 0x27000D00;
    private final Set<String> paid = new HashSet<>();
    private final WeChatWebApi webApi;

    private WeChatApp(WeChatWebApi webApi) {
        this.webApi = webApi;
    }

    public static WeChatApp install(WeChatWebApi webApi) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        app.metaData = new Bundle();
        app.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", OPEN_SDK_VERSION);
        app.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = app;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(new ComponentName(PACKAGE, LAUNCHER));
        pm.addIntentFilterForActivity(new ComponentName(PACKAGE, LAUNCHER), launcher);
        return new WeChatApp(webApi);
    }

    /** The order with this prepay id is paid: only a test's own call marks one. */
    public void markPaid(String prepayId) {
        paid.add(prepayId);
    }

    /** Answers each request the SDK has sent to WeChat since the last call, and returns them. */
    public List<BaseReq> answer() {
        Application context = RuntimeEnvironment.getApplication();
        List<BaseReq> requests = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(context).getNextStartedActivity()) != null; ) {
            Bundle extras = intent.getExtras();
            if (extras == null || !PACKAGE.equals(intent.getComponent().getPackageName())) {
                continue;
            }
            String appPackage = extras.getString("_mmessage_appPackage");
            String target = appPackage + ".wxapi.WXEntryActivity";
            BaseReq req;
            BaseResp resp;
            switch (extras.getInt("_wxapi_command_type")) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    SendAuth.Req auth = new SendAuth.Req(extras);
                    SendAuth.Resp authResp = new SendAuth.Resp();
                    // Every login here is agreed to at once with a fresh code, whereas WeChat
                    // first shows the user a confirmation screen where they may refuse.
                    authResp.code = webApi.newCode();
                    authResp.state = auth.state;
                    req = auth;
                    resp = authResp;
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    PayReq pay = new PayReq();
                    pay.fromBundle(extras);
                    PayResp payResp = new PayResp();
                    payResp.prepayId = pay.prepayId;
                    // An order is paid here only if markPaid named it; otherwise ERR_COMM comes
                    // back at once. WeChat shows its payment screen first, and a cancel there
                    // answers ERR_USER_CANCEL.
                    payResp.errCode = paid.contains(pay.prepayId) ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_COMM;
                    target = pay.options != null && pay.options.callbackClassName != null
                            ? pay.options.callbackClassName : appPackage + ".wxapi.WXPayEntryActivity";
                    req = pay;
                    resp = payResp;
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    req = new SendMessageToWX.Req(extras);
                    resp = new SendMessageToWX.Resp();
                    break;
                default:
                    continue;
            }
            requests.add(req);
            resp.transaction = req.transaction;
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = appPackage;
            args.targetClassName = target;
            args.content = "weixin://sendresp?appid=" + appPackage;
            args.bundle = new Bundle();
            resp.toBundle(args.bundle);
            MMessageActV2.send(context, args);
            Intent answer = shadowOf(context).getNextStartedActivity();
            answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
            try {
                Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), answer).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("WeChat answers a class the app does not have: " + target, e);
            }
        }
        return requests;
    }
}
