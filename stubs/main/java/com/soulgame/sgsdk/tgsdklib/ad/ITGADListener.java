package com.soulgame.sgsdk.tgsdklib.ad;

/** Stand-in for the ad SDK's ad listener: the members MainActivity overrides. */
public interface ITGADListener {
    void onShowSuccess(String position);

    void onShowFailed(String position, String reason);

    void onADComplete(String position);

    void onADClick(String position);

    void onADClose(String position);

    void onShowSuccess(String position, String runScene);

    void onShowFailed(String runScene, String position, String reason);

    void onADClick(String position, String runScene);

    void onADClose(String position, String runScene, boolean couldReward);
}
