/*
 * Custom view drawing a row of three dots whose size and opacity pulse as a travelling wave while
 * the view is attached. A repeating linear animator moves progress from 0 to 1 every 1200 ms and
 * invalidates, and onDraw turns progress into each dot's phase. Attaching starts the animator;
 * detaching cancels and drops it, so a reattached view builds a fresh one.
 */
package com.mirimex.remoteagent;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class MobileBreathingIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float progress;
    private ValueAnimator animator;

    MobileBreathingIndicator(Context context, int color) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(color);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requests 46 by 18 dp unless the parent's measure spec forces another size.
        setMeasuredDimension(resolveSize(dp(46), widthMeasureSpec), resolveSize(dp(18), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float spacing = dp(11);
        // The outer dots are two spacings apart, so the first dot sits one spacing left of center
        // and the row stays centered.
        float startX = (getWidth() - (spacing * 2f)) / 2f;
        for (int index = 0; index < 3; index++) {
            // Each dot lags the previous one slightly so the pulse travels across the row.
            float phase = (progress - (index * 0.16f) + 1f) % 1f;
            // The sine is shifted a quarter turn, so wave is 0 at phase 0 and 1 at phase 0.5; e.g.
            // progress 0.16 gives dot 1 phase 0, its smallest.
            float wave = 0.5f * (1f + (float) Math.sin(phase * Math.PI * 2f - Math.PI / 2f));
            // Alpha runs from 72 at rest to 255 at the peak, while the radius runs from 2.5 to 3.6
            // dp.
            paint.setAlpha(Math.round(72 + (183 * wave)));
            canvas.drawCircle(startX + (index * spacing), centerY, dp(2.5f + (1.1f * wave)), paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private void startAnimation() {
        // Guards against a second animator if attach happens again before detach.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(value -> {
            progress = (float) value.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator == null) {
            return;
        }
        animator.cancel();
        animator = null;
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    private float dp(float value) {
        return value * density;
    }
}
