/*
 * Edge button that opens or closes a drawer by tap or horizontal drag and shrinks to a narrow
 * translucent tab when left alone. Open state and both actions come from the owner, so it keeps no
 * drawer state. Attaching, ending an interaction or finishing a reveal schedules a collapse 3 s
 * later on the main thread; a touch cancels it and restores full size.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import java.util.function.BooleanSupplier;

final class MobileDrawerHandle extends Button {
    private static final long AUTO_COLLAPSE_DELAY_MS = 3000L;
    private static final long AUTO_COLLAPSE_DURATION_MS = 220L;
    private static final float COLLAPSED_SCALE_X = 0.46f;
    private static final float COLLAPSED_ALPHA = 0.82f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can find and cancel any pending collapse.
     */
    private final Runnable collapseAction = this::collapse;
    private final BooleanSupplier openState;
    private final Runnable openAction;
    private final Runnable closeAction;
    private final int touchSlop;
    private final int triggerDistance;
    private float downRawX;
    private float downRawY;
    private boolean moved;
    private boolean interacting;

    MobileDrawerHandle(Activity activity, BooleanSupplier openState, Runnable openAction, Runnable closeAction) {
        super(activity);
        this.openState = openState;
        this.openAction = openAction;
        this.closeAction = closeAction;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // A horizontal drag must reach 42 dp to count as an open or close gesture.
        triggerDistance = Math.round(42f * activity.getResources().getDisplayMetrics().density);
        setPivotX(0f);
    }

    void revealTemporarily() {
        handler.removeCallbacks(collapseAction);
        animate().cancel();
        // The collapse timer starts only after the 150 ms grow ends normally; a cancelled reveal
        // schedules nothing.
        animate()
            .scaleX(1f)
            .alpha(1f)
            .setDuration(150)
            .withEndAction(this::scheduleCollapse)
            .start();
    }

    void beginInteraction() {
        interacting = true;
        handler.removeCallbacks(collapseAction);
        animate().cancel();
        setScaleX(1f);
        setAlpha(1f);
    }

    void endInteraction() {
        interacting = false;
        scheduleCollapse();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleCollapse();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(collapseAction);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Scaling pivots on the left edge and vertical middle, so collapse narrows the handle
        // toward the screen edge.
        setPivotX(0f);
        setPivotY(height / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                moved = false;
                beginInteraction();
                // Consuming DOWN keeps the following MOVE and UP events coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // moved marks that the finger passed touch slop on either axis; it blocks the tap
                // fallback but opens nothing itself.
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    moved = true;
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                float dx = event.getRawX() - downRawX;
                // Direction must match state: a rightward drag of 42 dp or more opens a closed
                // drawer, a leftward one closes an open drawer; other drags count as a tap only
                // within slop.
                if (!openState.getAsBoolean() && dx >= triggerDistance) {
                    openAction.run();
                } else if (openState.getAsBoolean() && dx <= -triggerDistance) {
                    closeAction.run();
                } else if (!moved) {
                    performClick();
                }
                endInteraction();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                endInteraction();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // super runs click listeners and accessibility events, then the owner's action toggles the
        // drawer.
        super.performClick();
        if (openState.getAsBoolean()) {
            closeAction.run();
        } else {
            openAction.run();
        }
        return true;
    }

    private void scheduleCollapse() {
        handler.removeCallbacks(collapseAction);
        // Nothing is posted while a finger is down or the view is detached.
        if (!interacting && isAttachedToWindow()) {
            handler.postDelayed(collapseAction, AUTO_COLLAPSE_DELAY_MS);
        }
    }

    private void collapse() {
        if (interacting) {
            return;
        }
        animate().cancel();
        animate()
            .scaleX(COLLAPSED_SCALE_X)
            .alpha(COLLAPSED_ALPHA)
            .setDuration(AUTO_COLLAPSE_DURATION_MS)
            .start();
    }
}
