/*
 * Colors an activity's system bars to match a theme, and keeps a root view padded clear of the
 * status bar, navigation bar and on-screen keyboard. applyInsets captures the view's starting
 * padding once and adds insets on top of it on each change. Android R and later use the typed
 * WindowInsets API. Earlier releases use a system-inset listener plus a visible-frame measurement.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

final class MobileWindowStyle {
    private MobileWindowStyle() {}

    static void apply(Activity activity, MobileTheme theme) {
        Window window = activity.getWindow();
        window.setStatusBarColor(theme.background);
        window.setNavigationBarColor(theme.background);
        // On light themes the light-bar flags request dark icons so they stay visible on the light
        // background; dark themes clear all flags.
        window.getDecorView().setSystemUiVisibility(theme.dark
                ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    static void applyInsets(View root) {
        final int left = root.getPaddingLeft();
        final int top = root.getPaddingTop();
        final int right = root.getPaddingRight();
        final int bottom = root.getPaddingBottom();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                // The larger of the navigation-bar and keyboard insets is used, not their sum.
                setPadding(view, left,
                        top + windowInsets.getInsets(WindowInsets.Type.statusBars()).top,
                        right,
                        bottom + Math.max(
                                windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom,
                                windowInsets.getInsets(WindowInsets.Type.ime()).bottom));
                return windowInsets;
            });
            root.requestApplyInsets();
            return;
        }
        // Single-element arrays let both listeners share the latest system insets, since lambdas
        // can only capture effectively final locals.
        final int[] systemTop = {0};
        final int[] systemBottom = {0};
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            systemTop[0] = windowInsets.getSystemWindowInsetTop();
            systemBottom[0] = windowInsets.getSystemWindowInsetBottom();
            setPadding(view, left, top + systemTop[0], right, bottom + systemBottom[0]);
            return windowInsets;
        });
        final Rect visibleFrame = new Rect();
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            root.getWindowVisibleDisplayFrame(visibleFrame);
            // With a root height of 2000 pixels, one fifth is 400. An obscured bottom of 120 falls
            // back to the system inset, while 900 is taken as the keyboard height.
            final int obscuredBottom = root.getRootView().getHeight() - visibleFrame.bottom;
            // Only treat a large obscured area as the keyboard.
            final int keyboardBottom = obscuredBottom <= root.getRootView().getHeight() / 5
                    ? systemBottom[0] : obscuredBottom;
            setPadding(root, left, top + systemTop[0], right,
                    bottom + Math.max(systemBottom[0], keyboardBottom));
        });
        root.requestApplyInsets();
    }

    private static void setPadding(View view, int left, int top, int right, int bottom) {
        // Unchanged padding is left alone, so repeated inset and layout callbacks do not reset it.
        if (view.getPaddingLeft() == left && view.getPaddingTop() == top
                && view.getPaddingRight() == right && view.getPaddingBottom() == bottom) {
            return;
        }
        view.setPadding(left, top, right, bottom);
    }
}
