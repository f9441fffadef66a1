/*
 * Builds an ImageView showing the app icon drawable, scaled to fit and centered, with a fixed
 * accessibility description; callers size and place it.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.widget.ImageView;

final class MobileBrandIcon {
    private MobileBrandIcon() {
    }

    static ImageView create(Activity activity) {
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.lks_ai_app_icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setContentDescription("LKS AI");
        return icon;
    }
}
