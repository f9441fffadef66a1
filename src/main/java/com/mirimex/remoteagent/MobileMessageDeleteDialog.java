/*
 * Shows a confirmation dialog for deleting a message, with the message text above Cancel and OK
 * buttons; OK runs the given action. Button colours, the rounded card background and the width are
 * applied in the show listener, because the buttons and window are styled only once the dialog is
 * showing.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

final class MobileMessageDeleteDialog {
  private MobileMessageDeleteDialog() {}

  static void show(
      Activity activity,
      MobileTheme theme,
      String message,
      Runnable confirmAction) {
    TextView text = new TextView(activity);
    text.setText(message);
    text.setTextColor(theme.text);
    text.setTextSize(15);
    text.setLineSpacing(dp(activity, 3), 1);
    text.setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 8));

    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setView(text)
            .setNegativeButton(
                android.R.string.cancel,
                null)
            .setPositiveButton(
                android.R.string.ok,
                (ignoredDialog, ignoredWhich) -> confirmAction.run())
            .create();
    // getButton returns the buttons only after the dialog has been created, so the styling waits
    // for the show callback.
    dialog.setOnShowListener(
        ignoredDialog -> {
          dialog
              .getButton(AlertDialog.BUTTON_NEGATIVE)
              .setTextColor(theme.muted);
          dialog
              .getButton(AlertDialog.BUTTON_POSITIVE)
              .setTextColor(theme.danger);
          if (dialog.getWindow() != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(theme.card);
            background.setCornerRadius(dp(activity, 16));
            background.setStroke(dp(activity, 1), theme.border);
            dialog.getWindow().setBackgroundDrawable(background);
            int horizontalMargin = dp(activity, 48);
            int availableWidth =
                activity.getResources().getDisplayMetrics().widthPixels - horizontalMargin;
            // Caps the width at 360dp or at the screen width minus 48dp, whichever is smaller, as
            // in the message menu.
            int preferredWidth = dp(activity, 360);
            dialog.getWindow().setLayout(
                Math.min(preferredWidth, availableWidth),
                ViewGroup.LayoutParams.WRAP_CONTENT);
          }
        });
    dialog.show();
  }

  private static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
