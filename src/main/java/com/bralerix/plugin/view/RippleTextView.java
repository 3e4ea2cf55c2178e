/*
 * Draws a white circle over the text. The circle grows from a given point to the farthest corner
 * in 600 ms while its alpha falls from 160 to 0. startRipple computes the final radius and drives
 * rippleRadius through a ValueAnimator, onDraw paints the circle only while the radius is above
 * zero, and stopRipple cancels the animator and zeroes the radius.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * A TextView over which a circle expands and fades from a given point.
 */
public class RippleTextView extends TextView {
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
    }

    /**
     * Starts the ripple at (x, y) in this view's coordinates; it grows until it covers the view.
     */
    public void startRipple(int x, int y) {
        // A running ripple is cancelled first, so that two animators never write the same fields.
        stopRipple();
        rippleX = x;
        rippleY = y;
        // This is the distance to the farthest corner. In a 200 x 100 view at (10, 10) it is
        // hypot(190, 90), about 210, so the circle covers the whole view at its end.
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(600);
        rippleAnimator.setInterpolator(new DecelerateInterpolator());
        rippleAnimator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            rippleRadius = maxRadius * fraction;
            // getAnimatedFraction is the interpolated fraction, so the alpha is 160 at the start,
            // 80 at fraction 0.5 and 0 at the end, and with the decelerate interpolator most of
            // the growth comes early.
            ripplePaint.setAlpha((int) (160 * (1 - fraction)));
            invalidate();
        });
        rippleAnimator.start();
    }

    /**
     * Ends the ripple and clears it.
     */
    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        // A zero radius makes onDraw skip the circle, so this invalidate repaints the plain text.
        rippleRadius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
