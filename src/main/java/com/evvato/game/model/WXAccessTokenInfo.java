/*
 * Read-only view of one WeChat token reply. The private fields have no setter or constructor, so
 * they stay null unless something sets them reflectively.
 */
package com.evvato.game.model;

/**
 * 微信 access_token 接口的返回 (sns/oauth2/access_token, sns/oauth2/refresh_token)
 */
public class WXAccessTokenInfo {
    private String access_token;
    private String refresh_token;
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getOpenid() {
        return openid;
    }
}
