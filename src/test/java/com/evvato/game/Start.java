package com.evvato.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.mm.WeChatApp;
import com.tencent.mm.WeChatWebApi;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The example that starts the program: Android's part (launching MainActivity under Robolectric) and the game's
 * part (calling its public methods as the game's scripts do), printing every message that reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The lines logged under this tag, in order. */
    static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The messages that reached the game, in order. */
    static List<String> unityMessages() {
        return log(UnityPlayer.TAG);
    }

    /** Runs the main looper until the condition holds, as Android would while other threads work. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s and fails with every game message so far, which shows where the flow
        // stopped.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Idling first runs callbacks that other threads posted to the main looper, such as
            // Volley replies.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The 20 ms pause lets the other threads progress between checks.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out; the game got " + unityMessages());
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WeChatWebApi webApi = new WeChatWebApi();
        WeChatApp weChat = WeChatApp.install(webApi);
        // Set after setup(), as in the tests, so the login reaches the local web API.
        MainActivity.mQueue = webApi.newQueue(activity);

        activity.showVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        activity.showVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        activity.LoginWX();
        // answer() also delivers WeChat's answer, so once it returns a request the code is on its
        // way.
        idleUntil(() -> !weChat.answer().isEmpty());
        idleUntil(() -> unityMessages().stream().anyMatch(m -> m.contains("GetUserInfoWXId")));
        for (String message : unityMessages()) {
            System.out.println("to the game: " + message);
        }
        webApi.stop();
    }
}
