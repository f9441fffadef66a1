/*
 * Builds a round avatar view for a model name: a diagonal gradient disc with a border. It shows a
 * bundled brand logo when the name maps to a known brand, and otherwise a short bold text label. A
 * null or blank name is treated as AI, which is also used as the content description.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class MobileModelAvatar {
  private MobileModelAvatar() {}

  static View create(
      Activity activity,
      String modelName,
      int gradientStart,
      int gradientEnd,
      int borderColor,
      int fallbackTextColor) {
    FrameLayout avatar = new FrameLayout(activity);
    avatar.setBackground(background(activity, gradientStart, gradientEnd, borderColor));
    // Clips the logo or label to the rounded outline of the background.
    avatar.setClipToOutline(true);
    String displayName = modelName == null || modelName.trim().isEmpty() ? "AI" : modelName.trim();
    avatar.setContentDescription(displayName);

    int logoResource = iconResource(MobileModelBrand.from(displayName));
    // A zero resource means there is no logo for this brand, so the text label is used instead.
    if (logoResource != 0) {
      ImageView logo = new ImageView(activity);
      logo.setImageResource(logoResource);
      logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      int inset = dp(activity, 6);
      logo.setPadding(inset, inset, inset, inset);
      // The logo fills the disc inside a 6dp inset.
      avatar.addView(logo, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      return avatar;
    }

    TextView label = new TextView(activity);
    label.setText(MobileFormatters.shortAvatarLabel(displayName));
    label.setTextColor(fallbackTextColor);
    label.setTextSize(10);
    label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    label.setGravity(Gravity.CENTER);
    avatar.addView(label, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return avatar;
  }

  /**
   * Each recognised brand maps to its bundled drawable; any other value returns 0.
   */
  private static int iconResource(MobileModelBrand brand) {
    switch (brand) {
      case OPENAI:
        return R.drawable.ic_model_openai;
      case KIMI:
        return R.drawable.ic_model_kimi;
      case ZAI:
        return R.drawable.ic_model_zai;
      case DEEPSEEK:
        return R.drawable.ic_model_deepseek;
      case MINIMAX:
        return R.drawable.ic_model_minimax;
      case QWEN:
        return R.drawable.ic_model_qwen;
      case GEMINI:
        return R.drawable.ic_model_gemini;
      case CLAUDE:
        return R.drawable.ic_model_claude;
      case XAI:
        return R.drawable.ic_model_xai;
      case NVIDIA:
        return R.drawable.ic_model_nvidia;
      case BAIDU:
        return R.drawable.ic_model_baidu;
      case TENCENT:
        return R.drawable.ic_model_tencent;
      case DOUBAO:
        return R.drawable.ic_model_doubao;
      case XIAOMI:
        return R.drawable.ic_model_xiaomi;
      default:
        return 0;
    }
  }

  private static GradientDrawable background(
      Activity activity, int gradientStart, int gradientEnd, int borderColor) {
    GradientDrawable gradient =
        new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, new int[] {gradientStart, gradientEnd});
    // A 999dp radius is more than half of any practical avatar size, so the shape renders as a
    // circle or pill.
    gradient.setCornerRadius(dp(activity, 999));
    gradient.setStroke(dp(activity, 1), borderColor);
    return gradient;
  }

  private static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
