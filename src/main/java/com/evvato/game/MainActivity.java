/*
 * Bridges a Unity game to native Android services, with results returned to Unity through
 * UnitySendMessage. It initializes an ad SDK, shows a rewarded placement and reports reward or
 * failure. It shares links, text and images to WeChat, downloads and opens an APK, and runs WeChat
 * pay and login. Login is a chain of asynchronous steps: a cached token is checked, then
 * refreshed, or else a new authorization code is fetched through WXEntryActivity. The resulting
 * token is saved in preferences and used to fetch the user's profile. Every HTTP request goes
 * through the Volley queue built in onCreate, so login methods need onCreate to have run first.
 */
package com.evvato.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evvato.game.model.WXAccessTokenInfo;
import com.evvato.game.model.WXUserInfo;
import com.evvato.game.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.soulgame.sgsdk.tgsdklib.TGSDK;
import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Set by regWX during onCreate and null until then; every share, login, pay and version call
     * dereferences it.
     */
    IWXAPI wxapi; // IWXAPI 是第三方app和微信通信的openapi接口
    /**
     * One shared parser, used to turn both the token JSON and the user-info JSON into model
     * objects.
     */
    private static Gson mGson = new Gson();
    /**
     * Static and reassigned on each onCreate; getAccessToken, isExpireAccessToken,
     * refreshAccessToken and getUserInfo all add to it.
     */
    public static RequestQueue mQueue;

    /**
     * Preference keys for the three cached login values; each holds the string "none" when unset
     * or cleared by CancleAccount, and LoginWX and refreshAccessToken test for that value.
     */
    private static final String WEIXIN_REFRESH_TOKEN_KEY = "wx_refresh_token_key";
    private static final String WEIXIN_ACCESS_TOKEN_KEY = "wx_access_token_key";
    private static final String WEIXIN_OPENID_KEY = "wx_openid_key";

    /**
     * Public static flag that WXShareWebUrl sets to true each time it starts a share.
     */
    public static boolean fenxiang = false;
    String APPID = Constants.APP_ID;
    /**
     * Set in onCreate and used as the context for dialogs and for the toast posted by uiHandler.
     */
    Context m_context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_context = this;
        // The queue must exist before any login request is added, which is why it is built before
        // regWX and the ad setup.
        mQueue = Volley.newRequestQueue(getApplicationContext());
        regWX();

        //初始化广告SDK
        TGSDK.initialize(this, "50hz8SoU11zl1vAZ6b52", null);
        // Uses the same placement id that showVideoAd and uiHandler later check and show.
        TGSDK.reportAdRejected("biRmksPUbBNveU6nr9T");
        //开始预加载广告位信息
        TGSDK.preloadAd(MainActivity.this, new ITGPreloadListener() {
            // The preload callbacks do nothing; whether an ad can be shown is decided later by
            // polling couldShowAd.
            @Override
            public void onPreloadSuccess(String s) {
                //广告位: s加载成功
            }

            @Override
            public void onPreloadFailed(String position, String s1) {
                //广告位: s加载失败

            }

            @Override
            public void onCPADLoaded(String s) {

            }

            @Override
            public void onVideoADLoaded(String s) {

            }

            @Override
            public void onAwardVideoLoaded(String s) {

            }

            @Override
            public void onInterstitialLoaded(String s) {

            }

            @Override
            public void onInterstitialVideoLoaded(String s) {

            }
        });
        //广告监听
        TGSDK.setADListener(new ITGADListener() {
            // Of these ad callbacks, only the three-argument onShowFailed and the three-argument
            // onADClose send anything to Unity; the rest are empty.
            @Override
            public void onShowSuccess(String position) {

            }

            @Override
            public void onShowFailed(String position, String reason) {

            }


            @Override
            public void onADComplete(String position) {

            }

            @Override
            public void onADClick(String position) {

            }

            @Override
            public void onADClose(String position) {

            }

            @Override
            public void onShowSuccess(String position, String runScene) {

            }

            @Override
            public void onShowFailed(String runScene, String position, String reason) {
                // Unity's AndroidManager gets GuanggaoFail with an empty argument whenever the SDK
                // reports a failed show with a run scene.
                UnityPlayer.UnitySendMessage("AndroidManager", "GuanggaoFail", "");

            }

            @Override
            public void onADClick(String position, String runScene) {

            }

            @Override
            public void onADClose(final String position, String runScene, boolean couldReward) {
                // 可以发放奖励时通知游戏
                if (couldReward) {
                    // The reward message is sent only when the SDK says the close earned a reward;
                    // a close without reward sends nothing.
                    UnityPlayer.UnitySendMessage("AndroidManager", "GuanggaoSuccess", "");
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * showVideoAd can be called from any thread and the ad display and toast still run there.
     * Message 1 shows the ad; message 2 reports that none is available.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Availability is checked again when the message is handled; if it changed
                    // since showVideoAd posted, this case does nothing and Unity hears nothing.
                    if (TGSDK.couldShowAd("biRmksPUbBNveU6nr9T")) {
                        TGSDK.showAd(MainActivity.this, "biRmksPUbBNveU6nr9T");
                    }
                    break;
                case 2:
                    // Shows the "no ad, try later" toast and asks Unity's AndroidManager to close
                    // its loading panel.
                    Toast.makeText(m_context, "暂无广告，请稍后重试", Toast.LENGTH_SHORT).show();
                    UnityPlayer.UnitySendMessage("AndroidManager", "CloseLoadingPanel", "");
                    break;
            }
        }
    };

    // 调用这个方法 也能成功显示广告
    public void showVideoAd() {
        // Only picks which message to post; the ad itself is shown when uiHandler handles message
        // 1.
        if (TGSDK.couldShowAd("biRmksPUbBNveU6nr9T")) {
            Message msg = new Message();
            msg.what = 1;
            uiHandler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = 2;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Shows a one-button dialog and returns the fixed string at once, before the user taps
     * anything.
     */
    public String ShowDialog(String _title, String _message) {
        new AlertDialog.Builder(m_context).setTitle(_title).setMessage(_message).setPositiveButton("确定", null).create().show();
        return "Java return";
    }

    public void dialog2() {
        // Only writes a debug log line.
        Log.d("dialog2", "ffffffffffff");
    }

    public void dialog1() {
        // Shows a dialog with fixed text whose button listener does nothing beyond the default
        // dismiss.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(m_context);
        mBuilder.setTitle("testtttt").setMessage("xxxxxxxxxxxxxxxxx").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    // 微信分享 =======================================================================================

    private static final int THUMB_SIZE = 150;

    /**
     * Creates the WeChat API handle with signature checking turned off, then registers APPID;
     * onCreate calls this once before any share or login can run.
     */
    private void regWX() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        this.wxapi = WXAPIFactory.createWXAPI(this, APPID, false);
        // 将该app注册到微信
        this.wxapi.registerApp(APPID);
    }

    /**
     * Appends the current clock in milliseconds to the type, so "webpage" at clock 1234 gives
     * "webpage1234"; a null type gives just "1234". Two calls in the same millisecond with the
     * same type produce the same id.
     */
    private String buildTransaction(String type) {
        // 根据type构造一个唯一标识符..
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //	微信分享给好友
    public void shareToWechat() {
        // Shares a fixed link, title and description with the app icon as thumbnail.
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = "https://www.taptap.com/app/73816";

        final WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = "放空的武林";
        wxMediaMessage.description = "江湖已远？不，只要有人存在，江湖永远不会消失。";

        // The launcher icon is decoded, scaled to 120 by 120 and the full-size original recycled;
        // only the scaled copy is encoded into thumbData.
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);
        int WX_THUMB_SIZE = 120;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, WX_THUMB_SIZE, WX_THUMB_SIZE, true);
        bmp.recycle();
        wxMediaMessage.thumbData = Bitmap2Bytes(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = wxMediaMessage;
        // Session scene sends the card to a chat chosen in WeChat, unlike the timeline scene used
        // by WXShareToFkzf.
        req.scene = SendMessageToWX.Req.WXSceneSession;   //分享到好友

        wxapi.sendReq(req);
    }

    // 网页分享到朋友圈
    public void WXShareToFkzf(String strUrl, String strTitle, String strDes) {
        // Same steps as shareToWechat but with the caller's link, title and description, posted to
        // the timeline.
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = strUrl;

        final WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = strTitle;
        wxMediaMessage.description = strDes;

        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);
        int WX_THUMB_SIZE = 120;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, WX_THUMB_SIZE, WX_THUMB_SIZE, true);
        bmp.recycle();
        wxMediaMessage.thumbData = Bitmap2Bytes(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = wxMediaMessage;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        wxapi.sendReq(req);
    }

    /**
     * Encodes as PNG, which is lossless, so the quality value 100 has no effect; the bitmap passed
     * in is left unrecycled.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }


    // apk下载安装部分=======================================

    public void LoadApk(final String strUrl) {
        // Runs on its own thread because Android forbids network access on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fixed file name in the cache directory, so each download overwrites the
                // previous one.
                File apk = new File(getCacheDir(), "update.apk");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(strUrl).openConnection();
                    // Try-with-resources closes both streams before the installer intent is built,
                    // so the file is complete when the installer opens it.
                    try (InputStream is = new BufferedInputStream(connection.getInputStream());
                         FileOutputStream os = new FileOutputStream(apk)) {
                        byte[] buffer = new byte[8192];
                        // Copies until read returns -1 and writes only the n bytes actually read,
                        // so a short final chunk is not padded.
                        for (int n; (n = is.read(buffer)) != -1; ) {
                            os.write(buffer, 0, n);
                        }
                    }
                    // 交给系统安装器, targetSdk 24 起须用 content:// URI
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority is the package name plus ".fileprovider"; getUriForFile fails
                    // unless a FileProvider with that authority covers the cache directory.
                    intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", apk), "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI; NEW_TASK starts it
                    // as a separate task.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        // Runs on success and on failure, so the connection is released either
                        // way.
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }


    // 微信登陆部分 ==================================================================


    /**
     * 通过 code 获取 access_token
     * <p>
     * 得到access_token  从access_token中获取 openid unionid
     * access_token用来获取用户信息 ,expires_in 是过期时间
     * 返回一个access_token和openid和一个refresh_token的  refresh_token是刷新 access_token用的 ，不需要再要求用户重复微信授权登录。
     */

    public void LoginWX() {
        // "none" is the sentinel written by CancleAccount and used as the default when nothing was
        // ever saved.
        String access_token = UserUtil.getValue(this, WEIXIN_ACCESS_TOKEN_KEY, "none");

        String openid = UserUtil.getValue(this, WEIXIN_OPENID_KEY, "none");

        // A cached token is validated and then refreshed; without one a fresh WeChat authorization
        // starts and its code feeds getAccessToken.
        if (!"none".equals(access_token)) {
            //拿到原来授权登录的缓存，判断是否过期。
            //		成功：{"errcode":0,"errmsg":"ok"} 过期的时候就会返回错误代码
            isExpireAccessToken(access_token, openid);
        } else {
            // Authorization runs on a new thread; its callback then queues the token request.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WXEntryActivity.loginWeixin(MainActivity.this, wxapi, new WXEntryActivity.WeChatCode() {
                        @Override
                        public void getResponse(String code) {
                            getAccessToken(code);
                        }
                    });
                }
            }).start();
        }
    }

    // 微信支付
    public void PayWX(final String prepayid, final String nonce_str, final String timeStamp, final String sign) {
        // The pay call runs on its own thread; its callback passes WeChat's result code to Unity's
        // WeiXinMananger.WXPAYCallBack.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXEntryActivity.PayWeixin(MainActivity.this, wxapi, prepayid, nonce_str, timeStamp, sign, new WXEntryActivity.WeChatCode() {
                    @Override
                    public void getResponse(String code) {
                        Toast.makeText(MainActivity.this, "123", Toast.LENGTH_LONG).show();
                        UnityPlayer.UnitySendMessage("WeiXinMananger", "WXPAYCallBack", code); //微信的回调统一处理
                    }
                });
            }
        }).start();
    }

    /**
     * 用code请求access_token
     *
     * @param code code码
     */

    private void getAccessToken(String code) {
        //		https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
        String urlstr = Constants.TokenURL + Constants.APP_ID + "&secret=" + Constants.App_Secret + "&code=" + code + "&grant_type=authorization_code";
        // On success the body goes to processGetAccessTokenResult; on a network error Unity gets
        // GetLoginOk with an "error" prefix, the same method name used for diagnostics elsewhere.
        StringRequest stringRequest = new StringRequest(urlstr, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                processGetAccessTokenResult(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                UnityPlayer.UnitySendMessage("WeiXinMananger", "GetLoginOk", "error    " + volleyError.getMessage());
            }
        });
        // Volley delivers both listeners on the main thread once the request finishes.
        mQueue.add(stringRequest);
    }

    /**
     * 保存 信息到本地 保存到本地是为了存储缓存3个信息 ，openid refresh_token access_token 用于判断授权登陆的过期验证处理
     * 存到偏好设置中
     *
     * @param info 微信登陆临时Bean
     */
    private void saveAccessInfoLocally(WXAccessTokenInfo info) {
        // Stores openid, access token and refresh token together so LoginWX and refreshAccessToken
        // can reuse them later.
        UserUtil.putValue(this.getApplicationContext(), WEIXIN_OPENID_KEY, info.getOpenid());
        UserUtil.putValue(this.getApplicationContext(), WEIXIN_ACCESS_TOKEN_KEY, info.getAccess_token());
        UserUtil.putValue(this.getApplicationContext(), WEIXIN_REFRESH_TOKEN_KEY, info.getRefresh_token());


    }

    //清除微信授权
    public void CancleAccount() {
        // Writes the "none" sentinel to all three keys, so the next LoginWX skips validation and
        // starts a fresh authorization.
        UserUtil.putValue(this.getApplicationContext(), WEIXIN_OPENID_KEY, "none");
        UserUtil.putValue(this.getApplicationContext(), WEIXIN_ACCESS_TOKEN_KEY, "none");
        UserUtil.putValue(this.getApplicationContext(), WEIXIN_REFRESH_TOKEN_KEY, "none");

    }

    private boolean validateSuccess(String result) {
        // Fails on any body that mentions either field, even one reporting errcode 0;
        // {"access_token":"a","openid":"b"} passes, while {"errcode":0,"errmsg":"ok"} does not.
        return !result.contains("errcode") && !result.contains("errmsg");
    }

    /**
     * 检查access_token
     * https://api.weixin.qq.com/sns/auth?access_token=ACCESS_TOKEN&openid=OPENID
     *
     * @param access_token access_token是网页授权接口调用凭证,注意：此access_token与基础支持的access_token不同
     */
    private void isExpireAccessToken(String access_token, String openId) {
        // Asks WeChat whether the cached access token is still valid for this openid.
        String requestAccessTokenExpire = "https://api.weixin.qq.com/sns/auth?access_token=" + access_token + "&openid=" + openId;
        StringRequest stringRequest = new StringRequest(requestAccessTokenExpire, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                //收到结果后刷新access_token
                UnityPlayer.UnitySendMessage("WeiXinMananger", "GetLoginOk", "isExpireAccessToken   " + s);
                // The auth response is forwarded to Unity and a refresh follows whatever it says;
                // only a network error ends the chain here.
                refreshAccessToken();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                UnityPlayer.UnitySendMessage("WeiXinMananger", "GetLoginOk", "error   " + volleyError.getMessage());
            }
        });
        mQueue.add(stringRequest);
    }

    /**
     * 刷新access_token
     * https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=APPID&grant_type=refresh_token&refresh_token=REFRESH_TOKEN
     * 成功：{"access_token":"ACCESS_TOKEN","expires_in":7200,"refresh_token":"REFRESH_TOKEN","openid":"OPENID","scope":"SCOPE" }
     */
    private void refreshAccessToken() {
        // Without a stored refresh token the flow falls back to a new authorization; otherwise the
        // refresh response is treated exactly like a fresh token response.
        String refresh_token = UserUtil.getValue(this, WEIXIN_REFRESH_TOKEN_KEY, "none");
        if (refresh_token.equals("none")) {
            UnityPlayer.UnitySendMessage("WeiXinMananger", "GetLoginOk", "refreshToken.equals(none)   ");
            new Thread(new Runnable() {
                @Override
                public void run() {

                    WXEntryActivity.loginWeixin(MainActivity.this, wxapi, new WXEntryActivity.WeChatCode() {
                        @Override
                        public void getResponse(String code) {
                            getAccessToken(code);
                        }
                    });
                }
            }).start();

        } else {
            // Refresh needs only the app id and the stored refresh token, not the app secret.
            String requestAccessToken = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=" + Constants.APP_ID + "&grant_type=refresh_token&refresh_token=" + refresh_token;

            StringRequest stringRequest = new StringRequest(requestAccessToken, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    UnityPlayer.UnitySendMessage("WeiXinMananger", "GetLoginOk", "processGetAccessTokenResult  " + s);
                    // A successful refresh saves the new tokens and fetches user info; a failed
                    // one starts a new authorization.
                    processGetAccessTokenResult(s);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    UnityPlayer.UnitySendMessage("WeiXinMananger", "GetLoginOk", "error  " + volleyError.getMessage());
                }
            });
            mQueue.add(stringRequest);
        }
    }


    /**
     * Shared end point for fresh and refreshed tokens. Each rejected response starts another
     * WeChat authorization, whose code comes back through getAccessToken to this method again.
     */
    public void processGetAccessTokenResult(String response) {
        // Response could be a success with an invalid token so validate result first ...
        if (validateSuccess(response)) {
            // Use gson get the info from the returned json response ...
            WXAccessTokenInfo info = mGson.fromJson(response, WXAccessTokenInfo.class);
            // Save relevent access info out to device local memory ...
            saveAccessInfoLocally(info);
            // Then use this access info to request the user information
            getUserInfo(info.getAccess_token(), info.getOpenid());
        } else {
            //  Result failed so log in again ...
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WXEntryActivity.loginWeixin(MainActivity.this, wxapi, new WXEntryActivity.WeChatCode() {
                        @Override
                        public void getResponse(String code) {
                            getAccessToken(code);
                        }
                    });
                }
            }).start();

        }
    }

    /**
     * Last step of login: the profile fields are sent to Unity's WeiXinMananger one message each.
     */
    private void getUserInfo(String access_token, String openId) {
        //		https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID
        String requestUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openId;

        StringRequest stringRequest = new StringRequest(requestUserInfo, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                //收到用户信息，把openid和unionid等交给游戏
                WXUserInfo userInfo = mGson.fromJson(s, WXUserInfo.class);

                String strName;
                try {
                    // If the body was decoded as ISO-8859-1, each byte became one character;
                    // taking those bytes back and reading them as UTF-8 restores the nickname, so
                    // a three-byte UTF-8 character arriving as three characters becomes one again.
                    strName = new String(userInfo.getNickname().getBytes("iso8859-1"), "utf-8");
                    UnityPlayer.UnitySendMessage("WeiXinMananger", "GetUserInfoName", strName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Only the nickname is re-decoded; openid, sex as decimal text, avatar URL and
                // unionid are passed through as parsed.
                UnityPlayer.UnitySendMessage("WeiXinMananger", "GetUserInfoId", userInfo.getOpenid());
                UnityPlayer.UnitySendMessage("WeiXinMananger", "GetUserInfoSex", "" + userInfo.getSex());
                UnityPlayer.UnitySendMessage("WeiXinMananger", "GetUserInfoHeadUrl", userInfo.getHeadimgurl());
                UnityPlayer.UnitySendMessage("WeiXinMananger", "GetUserInfoWXId", userInfo.getUnionid());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                UnityPlayer.UnitySendMessage("WeiXinMananger", "GetLoginOk", "error   " + volleyError.getMessage());
            }
        });
        mQueue.add(stringRequest);
    }

    public void OpenWX() {
        // Only opens the WeChat app; nothing is reported back.
        wxapi.openWXApp();
    }


    public void WXAppSupportAPI() {
        boolean support;
        // Unity receives the text "true" or "false", depending on whether WeChat's reported API
        // level reaches TIMELINE_SUPPORTED_VERSION.
        if (wxapi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
            support = true;
        } else {
            support = false;
        }
        UnityPlayer.UnitySendMessage("WeiXinMananger", "WXAppSupportAPI", "" + support);
    }


    /**
     * The lowest getWXAppSupportAPI value that WXAppSupportAPI reports as supported.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;


    // 复制文字内容 到微信并打开微信
    public void WXShareText(String sharedText, int targetScene) {
        // Null or empty text returns silently; nothing is sent and Unity is not told.
        if (StringUtil.isEmpty(sharedText)) {
            return;
        }
        WXTextObject textObj = new WXTextObject();
        textObj.text = sharedText;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The description repeats the full text.
        msg.description = sharedText;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        // The scene is the caller's raw int, passed through unchecked.
        req.scene = targetScene;

        wxapi.sendReq(req);
    }

    // 图片内容 发送到微信并打开微信
    public void WXShareTexture(String path, int targetScene) {
        // An empty path returns without any message; a path to a missing file shows a toast
        // instead.
        if (!"".equals(path)) {
            File file = new File(path);
            if (!file.exists()) {
                Toast.makeText(this, "文件不存在", Toast.LENGTH_LONG).show();
                return;
            }
            WXImageObject imgObj = new WXImageObject();
            // WeChat receives the image by path; only the thumbnail is built from decoded pixels.
            imgObj.setImagePath(path);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            Bitmap bmp = BitmapFactory.decodeFile(path);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            // The 150 by 150 thumbnail is attached before the full-size decode is recycled.
            msg.setThumbImage(thumbBmp);
            bmp.recycle();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = targetScene;

            wxapi.sendReq(req);
        }

    }

    //    URL内容 发送到微信并打开微信
    public void WXShareWebUrl(final String url, final String title, final String description, final String imageurl, final int scene) {
        // share content type: SendMessageToWX.Req.WXSceneTimeline   分享到朋友圈     SendMessageToWX.Req.WXSceneSession      分享到好友
        fenxiang = true;
        // A separate thread is needed because getBitmapFromUrl does network I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;

                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;  // 网页分享标题
                    msg.description = description; // 网页描述

                    Bitmap thumbBmp = getBitmapFromUrl(imageurl);  // 网页缩略图
                    // When the image cannot be fetched or decoded, the share is still sent, just
                    // without a thumbnail.
                    if (thumbBmp != null) {
                        msg.setThumbImage(Bitmap.createScaledBitmap(thumbBmp, THUMB_SIZE, THUMB_SIZE, true));
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    req.scene = scene;

                    wxapi.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the decoded image, or null when the request throws an IOException or the data cannot
     * be decoded.
     */
    private Bitmap getBitmapFromUrl(String imgUrl) {
        /*从网上获取图片*/
        InputStream is = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imgUrl).openConnection();
            is = new BufferedInputStream(connection.getInputStream());
            // The finally block still runs after this return, so the stream is closed and the
            // connection dropped on every path.
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }



    /**
     * String concatenation runs left to right, so each term appends one digit rather than adding:
     * "35" plus the last digit of each of 13 Build field lengths gives 15 characters. A BOARD of
     * length 12 adds "2" and a BRAND of length 7 adds "7", giving "3527…". Devices whose field
     * lengths end in the same digits get the same value.
     */
    public String getPesudoUniqueID() {
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
        return m_szDevIDShort;
    }

    /**
     * Starts at 0, so the first back press always just records the time.
     */
    private long mExitTime; // 记录点击时间

    /**
     * Back presses are always consumed, so the activity is never finished by default handling. A
     * press at 10000 ms records; a second at 11500 ms, within 2000, sends CloseGame; one at 12500
     * ms only records again. A gap of exactly 2000 ms also closes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                mExitTime = System.currentTimeMillis();
            } else {
                // 退出游戏
                UnityPlayer.UnitySendMessage("AndroidManager", "CloseGame", "");
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
//================================================广告===============================================//

    /**
     * 以下为广告SDK的生命周期回调
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ad SDK sees the result before the superclass does.
        TGSDK.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each lifecycle override here calls super first and then hands this activity to the matching
     * ad SDK callback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TGSDK.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TGSDK.onStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TGSDK.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TGSDK.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TGSDK.onDestroy(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach the ad SDK after the superclass has handled them.
        TGSDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

}
