/*
 * Slides a side drawer in from the start edge over a scrim, driven by an edge handle, the drawer's
 * own swipe callbacks and direct setOpen calls. setOpen records the state, cancels running
 * animations and moves drawer, scrim and handle together; the handle rides on the drawer's right
 * edge when open and returns to 0 when closed. Swipe callbacks move the handle and fade the scrim
 * live, then either close through setOpen or animate back to the open position.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Collections;

final class MobileDrawerController implements SwipeDismissLinearLayout.Listener {
    private final FrameLayout root;
    private final LinearLayout drawer;
    private final View scrim;
    private final MobileDrawerHandle handle;
    private final int closedExtra;
    private final String openDescription;
    private final String closeDescription;
    private boolean open;

    MobileDrawerController(
        Activity activity,
        FrameLayout root,
        LinearLayout drawer,
        View scrim,
        int handleColor,
        int strokeColor,
        int contentColor,
        int handleWidth,
        int handleHeight,
        int closedExtra,
        String openDescription,
        String closeDescription
    ) {
        this.root = root;
        this.drawer = drawer;
        this.scrim = scrim;
        this.closedExtra = closedExtra;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
        // The handle reads the open flag and opens or closes through these lambdas, so its taps
        // and flings take the same animated setOpen path.
        handle = new MobileDrawerHandle(activity, this::isOpen, () -> setOpen(true, true), () -> setOpen(false, true));
        handle.setAllCaps(false);
        handle.setText("›");
        handle.setTextColor(contentColor);
        handle.setTextSize(22f);
        handle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        handle.setPadding(0, 0, 0, 0);
        handle.setMinHeight(0);
        handle.setMinWidth(0);
        handle.setElevation(0f);
        handle.setBackground(edgeBackground(activity, handleColor, strokeColor));
        handle.setContentDescription(openDescription);
        root.addView(handle, new FrameLayout.LayoutParams(handleWidth, handleHeight, Gravity.START | Gravity.CENTER_VERTICAL));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keep the system back gesture from swallowing drags on the edge handle.
            handle.post(() -> handle.setSystemGestureExclusionRects(
                Collections.singletonList(new Rect(0, 0, handle.getWidth(), handle.getHeight()))
            ));
        }
        if (drawer instanceof SwipeDismissLinearLayout) {
            ((SwipeDismissLinearLayout) drawer).setSwipeListener(this);
        }
        drawer.setVisibility(View.INVISIBLE);
        scrim.setVisibility(View.GONE);
        // Posted so it runs after layout, when drawer.getWidth() is real and the closed offset can
        // be computed; the handle is then shown briefly.
        root.post(() -> {
            setOpen(false, false);
            handle.revealTemporarily();
        });
    }

    boolean isOpen() {
        return open;
    }

    void setOpen(boolean open, boolean animate) {
        this.open = open;
        // E.g. width 300, closedExtra 24: the closed translation is -324, placing the drawer
        // wholly before the start edge.
        float closedTranslation = -drawer.getWidth() - closedExtra;
        float openHandleOffset = open ? openHandleX() : 0f;

        // Cancelling first lets a quick reversal start from the current position; a cancelled
        // close's end action does not run, so it cannot hide a drawer being opened.
        drawer.animate().cancel();
        scrim.animate().cancel();
        handle.animate().cancel();
        handle.revealTemporarily();
        handle.setText(open ? "‹" : "›");
        handle.setContentDescription(open ? closeDescription : openDescription);
        if (open) {
            drawer.setVisibility(View.VISIBLE);
            scrim.setVisibility(View.VISIBLE);
            if (!animate) {
                drawer.setTranslationX(0f);
                scrim.setAlpha(1f);
                handle.setTranslationX(openHandleOffset);
                return;
            }
            // A drawer still at offset 0 is first placed off-screen so it slides in; one caught
            // mid-close animates from where it is.
            if (drawer.getTranslationX() == 0f) {
                drawer.setTranslationX(closedTranslation);
            }
            drawer.animate()
                .translationX(0f)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .setDuration(280)
                .start();
            scrim.setAlpha(0f);
            scrim.animate().alpha(1f).setInterpolator(new DecelerateInterpolator()).setDuration(220).start();
            handle.animate().translationX(openHandleOffset).setInterpolator(new DecelerateInterpolator(1.8f)).setDuration(280).start();
        } else if (!animate) {
            drawer.setTranslationX(closedTranslation);
            drawer.setVisibility(View.INVISIBLE);
            scrim.setVisibility(View.GONE);
            scrim.setAlpha(0f);
            handle.setTranslationX(0f);
        } else {
            drawer.animate()
                .translationX(closedTranslation)
                .setInterpolator(new AccelerateInterpolator(1.35f))
                .setDuration(240)
                .withEndAction(() -> drawer.setVisibility(View.INVISIBLE))
                .start();
            // Views are hidden only when the close animations end normally.
            scrim.animate().alpha(0f).setInterpolator(new AccelerateInterpolator()).setDuration(190).withEndAction(() -> scrim.setVisibility(View.GONE)).start();
            handle.animate().translationX(0f).setInterpolator(new AccelerateInterpolator(1.35f)).setDuration(240).start();
        }
    }

    @Override
    public void onSwipeProgress(float translationX) {
        handle.beginInteraction();
        handle.animate().cancel();
        // The handle follows the drag from its open position, clamped at 0 so it never passes the
        // start edge.
        handle.setTranslationX(Math.max(0f, openHandleX() + translationX));
        // E.g. a 300 px drawer dragged -150 gives ratio 0.5 and scrim alpha 0.5; Math.max(1,
        // width) avoids dividing by zero.
        float ratio = Math.min(1f, Math.abs(translationX) / Math.max(1f, drawer.getWidth()));
        scrim.setAlpha(Math.max(0f, 1f - ratio));
    }

    @Override
    public void onSwipeDismiss() {
        setOpen(false, true);
        handle.endInteraction();
    }

    @Override
    public void onSwipeCancelled() {
        handle.animate().translationX(openHandleX()).setInterpolator(new DecelerateInterpolator()).setDuration(180).start();
        scrim.animate().alpha(1f).setInterpolator(new DecelerateInterpolator()).setDuration(180).start();
        handle.endInteraction();
    }

    private float openHandleX() {
        float drawerRight = drawer.getRight();
        float maximum = root.getWidth() - handle.getWidth() - handle.getLeft();
        // Offset that puts the handle's left edge at the drawer's right edge, clamped so the
        // handle stays inside root; e.g. root 1080, handle 40 wide at left 0, drawer right 1100
        // clamps to 1040.
        return Math.max(0f, Math.min(maximum, drawerRight - handle.getLeft()));
    }

    private static GradientDrawable edgeBackground(Activity activity, int fillColor, int strokeColor) {
        float density = activity.getResources().getDisplayMetrics().density;
        float radius = 14f * density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setStroke(Math.max(1, Math.round(density)), strokeColor);
        // Radii are x/y pairs from top-left clockwise, so only the right corners are rounded; the
        // stroke is at least 1 px.
        background.setCornerRadii(new float[] { 0f, 0f, radius, radius, radius, radius, 0f, 0f });
        return background;
    }
}
