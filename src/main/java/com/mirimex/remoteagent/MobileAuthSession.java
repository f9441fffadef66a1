/*
 * Process-wide authenticated flag, set by markAuthenticated and reset by clear; volatile, so every
 * thread reads the latest write.
 */
package com.mirimex.remoteagent;

final class MobileAuthSession {
    private static volatile boolean authenticated;

    private MobileAuthSession() {
    }

    static boolean isAuthenticated() {
        return authenticated;
    }

    static void markAuthenticated() {
        authenticated = true;
    }

    static void clear() {
        authenticated = false;
    }
}
