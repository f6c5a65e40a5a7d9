/*
 * Stand-in for the AVLoadingIndicatorView library (com.wang.avi), which no registry serves here.
 * A loading indicator view for layouts: a rotating arc, or three pulsing dots when the
 * indicatorName names a pulse indicator, drawn in indicatorColor (attributes declared in
 * src/main/res/values/attrs.xml). Only the members the app calls are written.
 */
package com.wang.avi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.mellevo.winners.R;

public class AVLoadingIndicatorView extends View {

    private static final int DEFAULT_SIZE_DP = 48;
    private static final long CYCLE_MS = 1000;
    private static final long FADE_MS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private boolean pulse;
    private float phase;
    private ValueAnimator animator;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = Color.GRAY;
        String name = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AVLoadingIndicatorView, defStyleAttr, 0);
            color = a.getColor(R.styleable.AVLoadingIndicatorView_indicatorColor, color);
            name = a.getString(R.styleable.AVLoadingIndicatorView_indicatorName);
            a.recycle();
        }
        pulse = name != null && name.contains("Pulse");
        paint.setColor(color);
    }

    /** Shows the indicator at once. */
    public void show() {
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    /** Hides the indicator at once. */
    public void hide() {
        animate().cancel();
        setAlpha(1f);
        setVisibility(GONE);
    }

    /** Fades the indicator in. */
    public void smoothToShow() {
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
        }
        animate().alpha(1f).setDuration(FADE_MS);
    }

    /** Fades the indicator out, then hides it; hides it at once when it is not on screen. */
    public void smoothToHide() {
        animate().cancel();
        if (!isShown()) {
            hide();
            return;
        }
        animate().alpha(0f).setDuration(FADE_MS).withEndAction(this::hide);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        if (isAttachedToWindow() && isShown()) {
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(CYCLE_MS);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(a -> {
                    phase = (float) a.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            }
        } else {
            stopAnimation();
        }
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight();
        float h = getHeight() - top - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        float cx = left + w / 2f;
        float cy = top + h / 2f;
        if (pulse) {
            // three dots, each growing and shrinking a third of a cycle after the one before
            paint.setStyle(Paint.Style.FILL);
            float gap = size / 3f;
            float maxRadius = gap * 0.4f;
            for (int i = 0; i < 3; i++) {
                float t = (phase + (2 - i) / 3f) % 1f;
                float scale = 0.4f + 0.6f * (float) Math.abs(Math.cos(Math.PI * t));
                canvas.drawCircle(cx + (i - 1) * gap, cy, maxRadius * scale, paint);
            }
        } else {
            // an arc of three quarters turning once a cycle
            float stroke = size / 10f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float r = size / 2f - stroke;
            arcBounds.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(arcBounds, 360f * phase, 270f, false, paint);
        }
    }
}
