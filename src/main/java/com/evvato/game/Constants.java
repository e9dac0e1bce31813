/*
 * Holds WeChat app credentials and the OAuth access-token endpoint prefix that MainActivity
 * completes with query parameters.
 */
package com.evvato.game;

public class Constants {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String App_Secret = "YOUR_WECHAT_APP_SECRET";
    public static final String Partner_ID = "YOUR_WECHAT_PARTNER_ID";


    public static final String TokenURL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=";

}
