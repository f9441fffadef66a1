package com.mirimex.remoteagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The update flow's dialogs, in the theme's colours like MobileMessageDeleteDialog: a title and a
 * body on the card, a primary button and a muted one. Back counts as the muted button.
 */
final class MobileUpdateDialog {
    static final class DownloadProgress {
        final AlertDialog dialog;
        private final MobileUpdateStrings strings;
        private final ProgressBar bar;
        private final TextView text;

        DownloadProgress(AlertDialog dialog, MobileUpdateStrings strings, ProgressBar bar, TextView text) {
            this.dialog = dialog;
            this.strings = strings;
            this.bar = bar;
            this.text = text;
        }

        /** A total of 0 or less (unknown) leaves the bar at 0%. */
        void update(long downloaded, long total) {
            int percent = total > 0 ? (int) Math.min(100L, downloaded * 100L / total) : 0;
            bar.setProgress(percent);
            text.setText(strings.downloadProgress(percent, megabytes(downloaded), megabytes(total)));
        }
    }

    private MobileUpdateDialog() {}

    static AlertDialog showAvailable(Activity activity, MobileTheme theme, MobileUpdateStrings strings,
            MobileUpdateInfo update, String installedVersionName, Runnable updateNow, Runnable later) {
        return show(activity, theme, strings.updateAvailable(update.version),
                message(activity, theme, strings.versionDetails(installedVersionName, update)),
                strings.updateNow(), updateNow, strings.later(), later);
    }

    static AlertDialog showUpToDate(Activity activity, MobileTheme theme, MobileUpdateStrings strings,
            String installedVersionName) {
        return show(activity, theme, strings.upToDateTitle(),
                message(activity, theme, strings.upToDateMessage(installedVersionName)),
                null, null, strings.close(), null);
    }

    static AlertDialog showError(Activity activity, MobileTheme theme, MobileUpdateStrings strings,
            String message) {
        return show(activity, theme, strings.failedTitle(), message(activity, theme, message),
                null, null, strings.close(), null);
    }

    static DownloadProgress showDownloading(Activity activity, MobileTheme theme,
            MobileUpdateStrings strings, long size, Runnable cancel) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(theme.primary));
        body.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = message(activity, theme, "");
        body.addView(text);
        DownloadProgress progress = new DownloadProgress(
                show(activity, theme, strings.downloading(), body, null, null, strings.cancel(), cancel),
                strings, bar, text);
        progress.update(0L, size);
        return progress;
    }

    static AlertDialog showReady(Activity activity, MobileTheme theme, MobileUpdateStrings strings,
            String version, Runnable install) {
        return show(activity, theme, strings.readyTitle(),
                message(activity, theme, strings.readyMessage(version)),
                strings.installNow(), install, strings.later(), null);
    }

    static AlertDialog showPermissionRequired(Activity activity, MobileTheme theme,
            MobileUpdateStrings strings, Runnable openSettings) {
        return show(activity, theme, strings.permissionTitle(),
                message(activity, theme, strings.permissionMessage()),
                strings.openSettings(), openSettings, strings.cancel(), null);
    }

    /** A null primary label leaves only the muted button; null actions just close. */
    private static AlertDialog show(Activity activity, MobileTheme theme, String title, View body,
            String primary, Runnable primaryAction, String muted, Runnable mutedAction) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 4));
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(theme.text);
        titleView.setTextSize(17);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setPadding(0, 0, 0, dp(activity, 10));
        content.addView(titleView);
        content.addView(body);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(content)
                .setNegativeButton(muted, (ignoredDialog, ignoredWhich) -> run(mutedAction))
                .setOnCancelListener(ignoredDialog -> run(mutedAction));
        if (primary != null) {
            builder.setPositiveButton(primary, (ignoredDialog, ignoredWhich) -> run(primaryAction));
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Buttons and window exist only once the dialog shows.
        dialog.setOnShowListener(ignoredDialog -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(theme.muted);
            if (primary != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(theme.primary);
            if (dialog.getWindow() != null) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(theme.card);
                background.setCornerRadius(dp(activity, 16));
                background.setStroke(dp(activity, 1), theme.border);
                dialog.getWindow().setBackgroundDrawable(background);
                int availableWidth = activity.getResources().getDisplayMetrics().widthPixels
                        - dp(activity, 48);
                dialog.getWindow().setLayout(Math.min(dp(activity, 360), availableWidth),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
        return dialog;
    }

    private static TextView message(Activity activity, MobileTheme theme, String value) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextColor(theme.text);
        text.setTextSize(15);
        text.setLineSpacing(dp(activity, 3), 1);
        text.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
        return text;
    }

    private static void run(Runnable action) {
        if (action != null) action.run();
    }

    private static String megabytes(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", Math.max(0L, bytes) / 1_048_576.0);
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
