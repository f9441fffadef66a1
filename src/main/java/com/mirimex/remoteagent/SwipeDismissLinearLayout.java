package com.mirimex.remoteagent;

import android.content.Context;
import android.widget.LinearLayout;

/** SKELETON */
final class SwipeDismissLinearLayout extends LinearLayout {
    interface Listener {
        void onSwipeProgress(float translationX);
        void onSwipeDismiss();
        void onSwipeCancelled();
    }

    SwipeDismissLinearLayout(Context context) {
        super(context);
    }

    void setSwipeListener(Listener listener) {
    }
}
