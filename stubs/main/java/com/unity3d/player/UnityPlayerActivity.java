package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's player activity, which can't be had here: a plain Activity with no game view. */
public class UnityPlayerActivity extends Activity {
}
