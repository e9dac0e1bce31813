/*
 * Read-only holder for one WeChat profile. With no setters or constructor, its fields stay null
 * (sex stays 0) unless set reflectively. WeChat sends sex as 1 or 2, or 0 when unknown.
 */
package com.evvato.game.model;

/**
 * 微信用户信息接口的返回 (sns/userinfo)
 */
public class WXUserInfo {
    private String openid;
    private String nickname;
    private int sex;
    private String headimgurl;
    private String unionid;

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getUnionid() {
        return unionid;
    }
}
