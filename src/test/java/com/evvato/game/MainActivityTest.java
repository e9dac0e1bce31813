package com.evvato.game;

import static com.evvato.game.Start.idleUntil;
import static com.evvato.game.Start.log;
import static com.evvato.game.Start.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import com.soulgame.sgsdk.tgsdklib.TGSDK;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.WeChatWebApi;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String USER_INFO = "WeiXinMananger.GetUserInfoWXId(u_standin_user)";
    private WeChatWebApi webApi;
    private WeChatApp weChat;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Requests WeChat answered during the latest weChatAnswers call; the list is cleared first, so
     * get(0) is the first request of that step.
     */
    private final List<BaseReq> asked = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        webApi = new WeChatWebApi();
        weChat = WeChatApp.install(webApi);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // mQueue is static and is set after setup(), so every later request from the activity to
        // api.weixin.qq.com goes to this test's own server.
        MainActivity.mQueue = webApi.newQueue(activity);
    }

    @After
    public void stop() {
        webApi.stop();
    }

    /** Waits until WeChat has been asked and has answered. */
    private void weChatAnswers() throws InterruptedException {
        // answer() gives only requests started since its previous call, so this idles until at
        // least one has been answered; addAll returns true as soon as it adds anything.
        asked.clear();
        idleUntil(() -> asked.addAll(weChat.answer()));
    }

    /** The message that WeChat is asked to share. */
    private SendMessageToWX.Req shared() throws InterruptedException {
        weChatAnswers();
        return (SendMessageToWX.Req) asked.get(0);
    }

    private void login() throws InterruptedException {
        activity.LoginWX();
        weChatAnswers();
        idleUntil(() -> unityMessages().contains(USER_INFO));
    }

    /** A web server on this machine that answers one path with the given body. */
    private static HttpServer serve(String path, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress();
        // binding the loopback address keeps the server on this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            // HttpServer treats a length of 0 as a chunked reply of unknown length, but the bodies
            // used here, PNG bytes and "APK", are never empty.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void startRegistersWithWeChatAndPreparesTheAd() {
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(i.getAction())));
        assertTrue(log(TGSDK.TAG).containsAll(List.of("initialize 50hz8SoU11zl1vAZ6b52", "preloadAd", "setADListener")));
        assertTrue(TGSDK.couldShowAd("biRmksPUbBNveU6nr9T"));
    }

    @Test
    public void rewardedAdRewardsOnceThenTellsThereIsNone() {
        activity.showVideoAd();
        // idle() runs work the activity posted to the main looper before the checks read the log
        // and the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("AndroidManager.GuanggaoSuccess()"), unityMessages());
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.showVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("暂无广告，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("AndroidManager.GuanggaoSuccess()", "AndroidManager.CloseLoadingPanel()"), unityMessages());
    }

    @Test
    public void adListenerTellsTheGameOfFailedShowsAndNoRewardForUnrewardedCloses() {
        // A close without reward (last argument false) sends the game nothing, while a failed show
        // sends GuanggaoFail, so exactly one message arrives.
        TGSDK.adListener.onADClose("award", "biRmksPUbBNveU6nr9T", false);
        TGSDK.adListener.onShowFailed("biRmksPUbBNveU6nr9T", "award", "network");
        assertEquals(List.of("AndroidManager.GuanggaoFail()"), unityMessages());
    }

    @Test
    public void lifecycleIsHandedToTheAdSdk() {
        activity.onActivityResult(7, 0, null);
        activity.onRequestPermissionsResult(8, new String[0], new int[0]);
        // onStart and onResume are logged by setup() in launch(); the other entries come from the
        // calls here, each forwarded with its request code.
        controller.pause().stop().destroy();
        assertTrue(log(TGSDK.TAG).containsAll(List.of("onStart", "onResume", "onActivityResult 7",
                "onRequestPermissionsResult 8", "onPause", "onStop", "onDestroy")));
    }

    @Test
    public void loginAsksWeChatThenSendsTheUserInfoAndCachesTheTokens() throws Exception {
        login();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) asked.get(0)).scope);
        assertTrue(unityMessages().containsAll(List.of("WeiXinMananger.GetUserInfoName(江湖侠客)",
                "WeiXinMananger.GetUserInfoId(o_standin_user)", "WeiXinMananger.GetUserInfoSex(1)",
                "WeiXinMananger.GetUserInfoHeadUrl(https://example.com/head.png)")));
        // The tokens are cached under these keys. The refresh token's value is "refresh" plus a
        // counter, so only its presence is checked.
        assertEquals(WeChatWebApi.OPENID, UserUtil.getValue(activity, "wx_openid_key", "none"));
        assertFalse("none".equals(UserUtil.getValue(activity, "wx_refresh_token_key", "none")));
    }

    @Test
    public void cachedLoginChecksAndRefreshesTheTokenWithoutWeChat() throws Exception {
        login();
        // Clearing the log drops the first login's messages, so the wait below needs a fresh
        // USER_INFO, and get(0) and get(1) count from the second login.
        ShadowLog.clear();
        activity.LoginWX();
        idleUntil(() -> unityMessages().contains(USER_INFO));
        // An empty answer means the cached tokens were used and no request went to the WeChat app.
        assertTrue(weChat.answer().isEmpty());
        assertEquals("WeiXinMananger.GetLoginOk(isExpireAccessToken   {\"errcode\":0,\"errmsg\":\"ok\"})", unityMessages().get(0));
        assertTrue(unityMessages().get(1).startsWith("WeiXinMananger.GetLoginOk(processGetAccessTokenResult"));
    }

    @Test
    public void refusedRefreshTokenLogsInThroughWeChatAgain() throws Exception {
        // The server never issued "stale": sns/auth answers 40001 and the refresh endpoint answers
        // 40030. The login therefore ends up asking WeChat, and the first request WeChat gets is a
        // SendAuth login.
        UserUtil.putValue(activity, "wx_access_token_key", "stale");
        UserUtil.putValue(activity, "wx_openid_key", WeChatWebApi.OPENID);
        UserUtil.putValue(activity, "wx_refresh_token_key", "stale");
        login();
        assertTrue(asked.get(0) instanceof SendAuth.Req);
    }

    @Test
    public void signOutMakesTheNextLoginAskWeChat() throws Exception {
        login();
        activity.CancleAccount();
        // Sign-out leaves no access token, so the default "none" comes back and the next login
        // goes to WeChat.
        assertEquals("none", UserUtil.getValue(activity, "wx_access_token_key", "none"));
        login();
        assertTrue(asked.get(0) instanceof SendAuth.Req);
    }

    @Test
    public void payTellsTheGameTheResultCode() throws Exception {
        activity.PayWX("prepay1", "nonce", "1700000000", "sign");
        weChatAnswers();
        assertEquals(List.of("WeiXinMananger.WXPAYCallBack(-1)"), unityMessages());

        weChat.markPaid("prepay2");
        activity.PayWX("prepay2", "nonce", "1700000000", "sign");
        weChatAnswers();
        assertEquals("WeiXinMananger.WXPAYCallBack(0)", unityMessages().get(1));
    }

    @Test
    public void sharesReachWeChat() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.shareToWechat();
        SendMessageToWX.Req req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://www.taptap.com/app/73816", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);
        activity.WXShareToFkzf("https://example.com/fkzf", "标题", "描述");
        req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("标题", req.message.title);
        activity.WXShareText("", SendMessageToWX.Req.WXSceneSession);
        assertTrue(weChat.answer().isEmpty());
        activity.WXShareText("你好", SendMessageToWX.Req.WXSceneSession);
        assertEquals("你好", ((WXTextObject) shared().message.mediaObject).text);
        activity.WXShareTexture(new File(activity.getCacheDir(), "missing.png").getPath(), SendMessageToWX.Req.WXSceneSession);
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(weChat.answer().isEmpty());
        activity.WXShareTexture(image.getPath(), SendMessageToWX.Req.WXSceneTimeline);
        assertEquals(image.getPath(), ((WXImageObject) shared().message.mediaObject).imagePath);
        activity.WXShareWebUrl("https://example.com/web", "t", "d", "http://127.0.0.1:1/none.png", SendMessageToWX.Req.WXSceneSession);
        req = shared();
        assertEquals("https://example.com/web", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertNull(req.message.thumbData);
        HttpServer server = serve("/shot.png", Files.readAllBytes(image.toPath()));
        activity.WXShareWebUrl("https://example.com/web", "t", "d", "http://127.0.0.1:" + server.getAddress().getPort() + "/shot.png", SendMessageToWX.Req.WXSceneSession);
        req = shared();
        // Stopping the server after the share arrived is enough, since thumbData travels inside
        // the request and was fetched before it was sent.
        server.stop(0);
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void openWXStartsWeChat() {
        activity.OpenWX();
        // This is the component that WeChatApp.install registered for ACTION_MAIN and
        // CATEGORY_LAUNCHER.
        assertEquals(WeChatApp.LAUNCHER, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportCheckTellsTheGameWhetherWeChatIsThere() {
        activity.WXAppSupportAPI();
        shadowOf(activity.getPackageManager()).removePackage(WeChatApp.PACKAGE);
        activity.WXAppSupportAPI();
        assertEquals(List.of("WeiXinMananger.WXAppSupportAPI(true)", "WeiXinMananger.WXAppSupportAPI(false)"), unityMessages());
    }

    @Test
    public void loadApkHandsTheDownloadToTheInstaller() throws Exception {
        HttpServer server = serve("/game.apk", "APK".getBytes());
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The server has a context only for /game.apk, so this path gets HttpServer's 404. A
        // failed download gives no event to wait for, hence the fixed half-second sleep before
        // checking that no installer was started.
        activity.LoadApk(base + "/missing.apk");
        Thread.sleep(500);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.LoadApk(base + "/game.apk");
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept in a
        // one-element array that the lambda can write to.
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        server.stop(0);
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        try (InputStream in = activity.getContentResolver().openInputStream(started[0].getData())) {
            assertEquals("APK", new String(in.readAllBytes()));
        }
    }

    @Test
    public void bridgeCallsShowTheirDialogs() {
        assertEquals("Java return", activity.ShowDialog("公告", "欢迎回来"));
        assertEquals("公告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("欢迎回来", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        activity.dialog1();
        assertEquals("testtttt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        activity.dialog2();
        assertEquals(List.of("ffffffffffff"), log("dialog2"));
    }

    @Test
    public void backKeyClosesTheGameOnlyWhenPressedTwiceWithinTwoSeconds() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(unityMessages().isEmpty());
        // Both presses come well within two seconds of each other, so the second one closes the
        // game, while the first sends the game nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(List.of("AndroidManager.CloseGame()"), unityMessages());
    }

    @Test
    public void pseudoUniqueIdIs35AndThirteenDigits() {
        // matches() needs the whole string to fit: "35" then exactly 13 digits, 15 characters in
        // all, e.g. 351234567890123.
        assertTrue(activity.getPesudoUniqueID().matches("35\\d{13}"));
    }
}
