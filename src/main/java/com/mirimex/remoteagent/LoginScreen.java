package com.mirimex.remoteagent;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/** SKELETON */
final class LoginScreen {
    interface Action {
        void connect();
    }

    private final Activity activity;

    LoginScreen(Activity activity, Action action, MobileTheme theme, MobileStrings strings) {
        this.activity = activity;
    }

    View createView(String brokerUrl, String username, String password, boolean rememberPassword,
                    String connectionState) {
        return new FrameLayout(activity);
    }

    String brokerUrl() { return ""; }
    String username() { return ""; }
    String password() { return ""; }
    boolean rememberPassword() { return false; }
    void setConnectEnabled(boolean enabled) { }
    void setStatus(String state) { }
}
