package com.soulgame.sgsdk.tgsdklib.ad;

/** Stand-in for the ad SDK's preload listener: the members MainActivity overrides. */
public interface ITGPreloadListener {
    void onPreloadSuccess(String s);

    void onPreloadFailed(String position, String s1);

    void onCPADLoaded(String s);

    void onVideoADLoaded(String s);

    void onAwardVideoLoaded(String s);

    void onInterstitialLoaded(String s);

    void onInterstitialVideoLoaded(String s);
}
