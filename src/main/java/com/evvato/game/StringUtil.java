/*
 * Null-safe emptiness check: both null and "" count as empty.
 */
package com.evvato.game;

public class StringUtil {

    public static boolean isEmpty(String msg) {
        return msg == null || "".equals(msg);
    }
}
