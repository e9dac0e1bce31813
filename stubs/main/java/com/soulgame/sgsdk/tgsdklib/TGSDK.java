package com.soulgame.sgsdk.tgsdklib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;

/**
 * Stand-in for the rewarded-video ad SDK, which can't be had here. It holds at most one rewarded video:
 * preloadAd loads it, showAd plays it to the end and uses it up. Every call is written to the log under "TGSDK".
 */
public class TGSDK {
    public static final String TAG = "TGSDK";
    public static ITGADListener adListener;
    private static boolean adLoaded;

    public static void initialize(Activity activity, String appId, String channelId) {
        Log.i(TAG, "initialize " + appId);
        adLoaded = false;
    }

    public static void reportAdRejected(String scene) {
        Log.i(TAG, "reportAdRejected " + scene);
    }

    public static void preloadAd(Activity activity, ITGPreloadListener listener) {
        adLoaded = true;
        Log.i(TAG, "preloadAd");
        listener.onPreloadSuccess("award");
        listener.onAwardVideoLoaded("award");
    }

    public static void setADListener(ITGADListener listener) {
        Log.i(TAG, "setADListener");
        adListener = listener;
    }

    public static boolean couldShowAd(String scene) {
        return adLoaded;
    }

    /**
     * In this stub, the show, complete and rewarded-close callbacks all fire within this call,
     * whereas a real rewarded video reports completion only after it has played.
     */
    public static void showAd(Activity activity, String scene) {
        if (!adLoaded) {
            adListener.onShowFailed(scene, "award", "no ad loaded");
            return;
        }
        adLoaded = false;
        Log.i(TAG, "showAd " + scene);
        adListener.onShowSuccess("award", scene);
        adListener.onADComplete("award");
        adListener.onADClose("award", scene, true);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode);
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode);
    }
}
