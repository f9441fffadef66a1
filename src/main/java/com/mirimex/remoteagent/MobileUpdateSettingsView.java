/*
 * Appends an update section to a settings LinearLayout: a bold title, the installed version name
 * and code, a note that automatic checks are on, and a full-width check button that runs checkNow.
 * Text comes from MobileUpdateStrings for the given locale and colors from the theme. Sizes are
 * given in dp and converted to pixels with the display density.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MobileUpdateSettingsView {
    private MobileUpdateSettingsView() {}

    /**
     * Adds the four views to parent in order; checkNow runs on each button click.
     */
    static void append(
            Activity activity,
            LinearLayout parent,
            MobileTheme theme,
            MobileStrings.LocaleName localeName,
            Runnable checkNow
    ) {
        MobileUpdateStrings strings = new MobileUpdateStrings(localeName);
        TextView title = text(activity, strings.sectionTitle(), 11, theme.text, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = matchWidthWrapHeight();
        titleParams.setMargins(0, dp(activity, 16), 0, 0);
        parent.addView(title, titleParams);

        TextView current = text(
                activity,
                strings.currentVersion(
                        MobileUpdateVerifier.installedVersionName(activity),
                        MobileUpdateVerifier.installedVersionCode(activity)
                ),
                10,
                theme.muted,
                Typeface.NORMAL
        );
        current.setPadding(dp(activity, 2), dp(activity, 5), 0, 0);
        parent.addView(current, matchWidthWrapHeight());

        TextView auto = text(activity, strings.automaticCheckEnabled(), 9, theme.muted, Typeface.NORMAL);
        auto.setPadding(dp(activity, 2), dp(activity, 3), 0, 0);
        parent.addView(auto, matchWidthWrapHeight());

        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(strings.checkUpdates());
        button.setTextColor(theme.primary);
        button.setTextSize(11);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // A zero minimum height lets the 40 dp height set in the layout params take effect.
        button.setMinHeight(0);
        // GradientDrawable limits the corner radius to half the smaller side, so 999 dp gives
        // fully rounded pill ends.
        button.setBackground(rounded(activity, theme.card, 999, theme.border));
        button.setOnClickListener(view -> checkNow.run());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(activity, 40)
        );
        buttonParams.setMargins(0, dp(activity, 8), 0, 0);
        parent.addView(button, buttonParams);
    }

    private static TextView text(
            Activity activity,
            String value,
            int size,
            int color,
            int style
    ) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    private static GradientDrawable rounded(
            Activity activity,
            int color,
            int radiusDp,
            int strokeColor
    ) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radiusDp));
        drawable.setStroke(dp(activity, 1), strokeColor);
        return drawable;
    }

    private static LinearLayout.LayoutParams matchWidthWrapHeight() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * Converts dp to pixels and rounds: at density 2.75, 16 dp becomes 44 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
