/*
 * Watches a touch sequence and takes it over only once it becomes a leftward, mostly horizontal
 * drag. From then on it moves the view with the finger through translationX and reports each
 * position to the listener. On release it reads velocity from a VelocityTracker fed raw screen
 * coordinates. It then either reports dismiss and leaves the view where it is, or animates back to
 * zero and reports cancel. downX, downY, dragging and the tracker are shared by interception and
 * onTouchEvent, and each new DOWN resets them.
 */
package com.mirimex.remoteagent;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The drawer: follows a leftward drag and reports it. Released past a third of its width, or
 * flung left, it asks to be dismissed; otherwise it slides back.
 */
final class SwipeDismissLinearLayout extends LinearLayout {
    interface Listener {
        void onSwipeProgress(float translationX);
        void onSwipeDismiss();
        void onSwipeCancelled();
    }

    private final int touchSlop;
    private final int minFlingVelocity;
    private Listener listener;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;

    SwipeDismissLinearLayout(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Eight times the platform minimum, so a drawer that has not crossed a third of its width
        // is dismissed only by a deliberate fling.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
    }

    void setSwipeListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                recycleTracker();
                track(event);
                // Returning false leaves the gesture with the child; DOWN only records the start
                // point and clears the previous gesture's state.
                return false;
            case MotionEvent.ACTION_MOVE:
                track(event);
                // Only a clearly horizontal leftward drag is taken, so rows stay clickable and
                // the list stays scrollable.
                return startDragIfLeftward(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recycling on DOWN drops velocity samples left over from an earlier gesture before this
        // one is tracked.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) recycleTracker();
        track(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // Taking DOWN on an empty part of the drawer lets the drag that follows reach us.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDragIfLeftward(event)) {
                    // Clamped to 0, so dragging back right past the start never slides the drawer
                    // right of its resting place; a finger at downX + 30 gives 0.
                    float translation = Math.min(0f, event.getRawX() - downX);
                    setTranslationX(translation);
                    if (listener != null) listener.onSwipeProgress(translation);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL passes released=false, so it never dismisses and the drawer slides back.
                if (dragging) finishDrag(event.getActionMasked() == MotionEvent.ACTION_UP);
                dragging = false;
                recycleTracker();
                return true;
            default:
                return true;
        }
    }

    private boolean startDragIfLeftward(MotionEvent event) {
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        // With touchSlop 16: dx -20 and dy 8 starts a drag, because 20 > 16 and 20 > 16. dx -20
        // and dy 12 does not, because 20 is not more than 24.
        if (dx < -touchSlop && Math.abs(dx) > Math.abs(dy) * 2f) {
            dragging = true;
            // The drag starts here, so the drawer does not jump by the slop.
            downX = event.getRawX();
            // Keeps a parent such as a scroll view from taking the gesture once the drag owns it.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    private void finishDrag(boolean released) {
        float velocityX = 0f;
        if (velocityTracker != null) {
            // The 1000 unit makes velocityX pixels per second; a negative value means leftward.
            velocityTracker.computeCurrentVelocity(1000);
            velocityX = velocityTracker.getXVelocity();
        }
        // For width 300, release at translation -110 dismisses, because 110 > 100. At -60 it
        // dismisses only if the leftward fling is faster than minFlingVelocity.
        boolean dismiss = released
                && (-getTranslationX() > getWidth() / 3f || velocityX < -minFlingVelocity);
        if (dismiss) {
            if (listener != null) listener.onSwipeDismiss();
            // No animation on dismiss; closing is left to the listener.
            return;
        }
        animate().translationX(0f).setDuration(180).start();
        if (listener != null) listener.onSwipeCancelled();
    }

    private void track(MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        // Raw coordinates, because the view itself moves under the finger.
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setLocation(event.getRawX(), event.getRawY());
        velocityTracker.addMovement(copy);
        copy.recycle();
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
