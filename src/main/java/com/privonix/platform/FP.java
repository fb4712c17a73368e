/*
 * Null-safe emptiness check: both null and "" count as empty.
 */
package com.privonix.platform;

public class FP {
    public static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
