/*
 * Builds a rounded avatar view: a FrameLayout with a diagonal two-color gradient and a one-dp
 * border. It is filled with the given bitmap, cropped to fill, or with the label as centered bold
 * text when the bitmap is null. In both cases the label also becomes the content description.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** Creates a round avatar from a bitmap, or a text mark when no bitmap is given. */
final class MobileUserAvatar {
    private MobileUserAvatar() {}

    static View create(
            Activity activity, Bitmap bitmap, String label, int backgroundTop,
            int backgroundBottom, int border, int textColor) {
        FrameLayout avatar = new FrameLayout(activity);
        avatar.setBackground(background(activity, backgroundTop, backgroundBottom, border));
        // Clipping to the outline of the rounded background keeps the square bitmap inside the
        // curved edge.
        avatar.setClipToOutline(true);
        avatar.setContentDescription(label);
        if (bitmap != null) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return avatar;
        }
        TextView fallback = new TextView(activity);
        fallback.setText(label);
        fallback.setTextColor(textColor);
        // setTextSize with a bare number uses scaled pixels, so this is 10sp.
        fallback.setTextSize(10);
        fallback.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        fallback.setGravity(Gravity.CENTER);
        avatar.addView(fallback, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return avatar;
    }

    private static GradientDrawable background(
            Activity activity, int top, int bottom, int border) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        // A 999dp radius exceeds half of any practical avatar size, so the ends are fully rounded
        // and a square view becomes a circle.
        drawable.setCornerRadius(dp(activity, 999));
        drawable.setStroke(dp(activity, 1), border);
        return drawable;
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels: 1dp at density 2.75 gives round(2.75) = 3 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
