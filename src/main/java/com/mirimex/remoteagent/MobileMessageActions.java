/*
 * Builds a small floating menu for one chat message. It always has a copy row, and when a delete
 * callback is given it also has a divider and a delete row. show() puts the rows into a rounded
 * card inside a title-less dimmed dialog, then sizes the window after showing it. Each row
 * dismisses the menu before it acts. Copy puts the text on the clipboard and shows a toast. Delete
 * hands off to MobileMessageDeleteDialog, so the delete callback runs only after the user confirms
 * there.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class MobileMessageActions {
  private MobileMessageActions() {}

  static void show(
      Activity activity,
      MobileTheme theme,
      String copyLabel,
      String deleteLabel,
      String copySuccessMessage,
      String deleteConfirmationMessage,
      String text,
      Runnable deleteAction) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Tapping outside the card cancels the menu without running either action.
    dialog.setCanceledOnTouchOutside(true);

    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6));
    content.setBackground(rounded(activity, theme.card, theme.border, 8));
    content.setElevation(dp(activity, 14));
    content.addView(
        actionRow(
            activity,
            theme,
            copyLabel,
            theme.text,
            theme.primary,
            false,
            () -> {
              // Dismissing first means the menu is gone before the toast appears; the copied text
              // is the one captured when the menu was built.
              dialog.dismiss();
              copy(activity, text, copySuccessMessage);
            }),
        rowParams(activity));

    // A null delete callback leaves the menu with only the copy row, and deleteLabel and
    // deleteConfirmationMessage are then unused.
    if (deleteAction != null) {
      View divider = new View(activity);
      divider.setBackgroundColor(theme.border);
      LinearLayout.LayoutParams dividerParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1));
      dividerParams.setMargins(dp(activity, 8), dp(activity, 3), dp(activity, 8), dp(activity, 3));
      content.addView(divider, dividerParams);

      content.addView(
          actionRow(
              activity,
              theme,
              deleteLabel,
              theme.danger,
              theme.danger,
              true,
              () -> {
                // The menu closes before the confirmation opens, so the two dialogs are never
                // stacked; deleteAction is passed on, not run here.
                dialog.dismiss();
                MobileMessageDeleteDialog.show(
                    activity, theme, deleteConfirmationMessage, deleteAction);
              }),
          rowParams(activity));
    }
    dialog.setContentView(content);

    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background leaves the rounded card drawable as the only visible
      // surface, with the screen behind dimmed by 0.32.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.32f);
      window.setGravity(Gravity.CENTER);
    }
    dialog.show();
    // Width is set after show(): the card gets 300dp, but never more than the screen width minus
    // 48dp. At density 3 on a 1080px screen, preferred is 900 and available is 1080 - 144 = 936,
    // so the width is 900px. On a 720px screen at density 2.5 it is min(750, 600) = 600px.
    if (window != null) {
      int horizontalMargin = dp(activity, 48);
      int availableWidth = activity.getResources().getDisplayMetrics().widthPixels - horizontalMargin;
      int preferredWidth = dp(activity, 300);
      window.setLayout(Math.min(preferredWidth, availableWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Builds one clickable row of icon plus label, given its 52dp height by rowParams at the call
   * site. The whole row takes the click, and the label doubles as its content description for
   * accessibility.
   */
  private static LinearLayout actionRow(
      Activity activity,
      MobileTheme theme,
      String label,
      int labelColor,
      int accentColor,
      boolean deleteIcon,
      Runnable action) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
    row.setClickable(true);
    row.setFocusable(true);
    row.setContentDescription(label);
    // Pressed and focused states get a tint of the accent colour; see actionBackground.
    row.setBackground(actionBackground(activity, theme, accentColor));
    row.setOnClickListener(view -> action.run());

    ActionIconView icon = new ActionIconView(activity, accentColor, deleteIcon);
    row.addView(icon, new LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22)));

    TextView text = new TextView(activity);
    text.setText(label);
    text.setTextColor(labelColor);
    text.setTextSize(15);
    text.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams textParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    textParams.setMargins(dp(activity, 12), 0, 0, 0);
    row.addView(text, textParams);
    return row;
  }

  private static LinearLayout.LayoutParams rowParams(Activity activity) {
    return new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52));
  }

  /**
   * Returns a state list whose pressed and focused layers are the accent colour at low alpha: 58
   * of 255 in a dark theme, 30 otherwise. For an opaque accent of (200, 40, 40) in a light theme
   * the tint is argb(30, 200, 40, 40). The empty state set matches every state, so it must be
   * added last or it would shadow the others.
   */
  private static StateListDrawable actionBackground(
      Activity activity, MobileTheme theme, int accentColor) {
    int pressed =
        Color.argb(
            theme.dark ? 58 : 30,
            Color.red(accentColor),
            Color.green(accentColor),
            Color.blue(accentColor));
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[] {android.R.attr.state_pressed}, rounded(activity, pressed, 0, 6));
    background.addState(new int[] {android.R.attr.state_focused}, rounded(activity, pressed, 0, 6));
    background.addState(new int[] {}, rounded(activity, Color.TRANSPARENT, 0, 6));
    return background;
  }

  private static GradientDrawable rounded(
      Activity activity, int fill, int stroke, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(activity, radiusDp));
    // A stroke colour with zero alpha, such as the 0 passed for row backgrounds, means no border
    // is drawn.
    if (Color.alpha(stroke) > 0) drawable.setStroke(dp(activity, 1), stroke);
    return drawable;
  }

  private static void copy(Activity activity, String text, String successMessage) {
    ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // Without a clipboard service the copy is skipped silently and no success toast is shown.
    if (clipboard == null) return;
    clipboard.setPrimaryClip(ClipData.newPlainText("LKS AI message", text));
    Toast.makeText(activity, successMessage, Toast.LENGTH_SHORT).show();
  }

  /**
   * Converts dp to pixels rounded to the nearest int; 6dp at density 2.75 is 16.5, which rounds to
   * 17.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Float variant, left unrounded for stroke widths and corner radii, where fractional pixels
   * still matter.
   */
  private static float dp(Context context, float value) {
    return value * context.getResources().getDisplayMetrics().density;
  }

  /** Draws a trash-can icon for delete actions, otherwise a copy icon. */
  private static final class ActionIconView extends View {
    /**
     * Anti-aliased, stroke-only paint in the accent colour; round caps and joins soften the thin
     * 1.7dp lines.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean delete;

    ActionIconView(Context context, int color, boolean delete) {
      super(context);
      this.delete = delete;
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(context, 1.7f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // All coordinates are fractions of the view size, so the icon scales with its 22dp box.
      float width = getWidth();
      float height = getHeight();
      if (delete) {
        // Trash can: a wide lid line, a short handle above it, a rounded body, and two vertical
        // ribs inside the body.
        canvas.drawLine(width * 0.28f, height * 0.31f, width * 0.72f, height * 0.31f, paint);
        canvas.drawLine(width * 0.42f, height * 0.22f, width * 0.58f, height * 0.22f, paint);
        canvas.drawRoundRect(
            width * 0.34f, height * 0.37f, width * 0.66f, height * 0.78f, dp(getContext(), 1.5f), dp(getContext(), 1.5f), paint);
        canvas.drawLine(width * 0.45f, height * 0.46f, width * 0.45f, height * 0.68f, paint);
        canvas.drawLine(width * 0.55f, height * 0.46f, width * 0.55f, height * 0.68f, paint);
        return;
      }
      // Copy icon: two equal rounded squares, the second shifted down and right so they overlap
      // like stacked pages.
      canvas.drawRoundRect(
          width * 0.22f, height * 0.18f, width * 0.64f, height * 0.62f, dp(getContext(), 2f), dp(getContext(), 2f), paint);
      canvas.drawRoundRect(
          width * 0.36f, height * 0.34f, width * 0.78f, height * 0.78f, dp(getContext(), 2f), dp(getContext(), 2f), paint);
    }
  }
}
