/*
 * Round overlay control that paints transfer progress and can be dragged within its parent. It
 * draws a filled circle, a track ring, a clockwise arc and a centred percentage or preparing
 * label. setProgress stores a clamped fraction and a preparing flag, which onDraw reads on the
 * next redraw. Touch handling uses the system touch slop to tell a tap from a drag, and moves the
 * view with setX and setY while dragging. When a drag ends, the position is reported to the
 * listener as fractions of the parent's free space. A tap goes through performClick instead.
 */
package com.torvenex.mfiles.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.torvenex.mfiles.R;

/**
 * Small floating status button for background transfers.
 */
public class TransferStatusButton extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final int touchSlop;
    /**
     * Progress is held as a fraction from 0 to 1, not a percentage.
     */
    private float progress;
    private boolean preparing;
    private float touchDownX;
    private float touchDownY;
    /**
     * These record the view's position at touch-down. Each move places the view at this start plus
     * the total finger travel, so rounding errors do not build up.
     */
    private float startViewX;
    private float startViewY;
    private boolean dragging;
    private OnPositionChangedListener positionListener;

    public TransferStatusButton(Context context) {
        this(context, null);
    }

    public TransferStatusButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransferStatusButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);

        float strokeWidth = dpToPx(2f);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        // The alpha byte 0x66 makes the track a faint white ring, about 40% opaque, under the
        // solid progress arc.
        trackPaint.setColor(0x66FFFFFF);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(spToPx(11f));
        textPaint.setFakeBoldText(true);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setProgress(double percent, boolean preparing) {
        // The input is clamped into 0..1. For example, 1.3 becomes 1 and -0.2 becomes 0.
        this.progress = (float) Math.max(0, Math.min(1, percent));
        this.preparing = preparing;
        if (preparing) {
            setContentDescription(getContext().getString(R.string.transfer_status_preparing_desc));
        } else {
            // The shown value is capped at 99. For example, 0.456 gives 45 and 1.0 gives 99, so
            // the label never reads 100.
            int value = Math.min(99, (int) (this.progress * 100));
            setContentDescription(getContext().getString(R.string.transfer_status_button_desc, value));
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = progressPaint.getStrokeWidth();
        // With a 45dp size at density 2, the view is 90px across. The radius becomes 45 - 4 =
        // 41px, and the arc radius below becomes 41 - 2 - 6 = 33px.
        float radius = Math.min(getWidth(), getHeight()) / 2f - dpToPx(2f);

        fillPaint.setColor(isPressed() ? 0xFF555555 : 0xFF3C68F1);
        canvas.drawCircle(cx, cy, radius, fillPaint);

        float arcRadius = radius - stroke / 2f - dpToPx(3f);
        canvas.drawCircle(cx, cy, arcRadius, trackPaint);
        arcRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        // The arc starts at -90 degrees, which is 12 o'clock, and sweeps clockwise. For example, a
        // progress of 0.25 draws 90 degrees, ending at 3 o'clock.
        canvas.drawArc(arcRect, -90f, 360f * progress, false, progressPaint);

        String text;
        if (preparing) {
            text = getContext().getString(R.string.transfer_status_preparing);
        } else {
            int value = Math.min(99, (int) (progress * 100));
            text = getContext().getString(R.string.transfer_status_percent, value);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so this centres the glyph box on cy. For example, an ascent of -30
        // and a descent of 8 put the baseline at cy + 11.
        float baseline = cy - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is a 45dp square. resolveSize still honours an exact size or a
        // smaller at-most limit from the parent.
        int size = (int) dpToPx(45f);
        setMeasuredDimension(
                resolveSize(size, widthMeasureSpec),
                resolveSize(size, heightMeasureSpec)
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startViewX = getX();
                startViewY = getY();
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                dragging = false;
                setPressed(true);
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the gesture, so the whole
                    // drag reaches this view until up or cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning true on down is what makes the later move, up and cancel events arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchDownX;
                float dy = event.getRawY() - touchDownY;
                // Once the finger has moved past the slop, dragging stays true for the rest of the
                // gesture, even if the finger comes back near its start.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging && getParent() instanceof View) {
                    View parent = (View) getParent();
                    float maxX = Math.max(0, parent.getWidth() - getWidth());
                    float maxY = Math.max(0, parent.getHeight() - getHeight());
                    // The position is kept inside the parent. For example, with a 1000px-wide
                    // parent and a 90px view, maxX is 910, so a start of 880 plus dx 60 gives 910,
                    // not 940.
                    setX(Math.max(0, Math.min(maxX, startViewX + dx)));
                    setY(Math.max(0, Math.min(maxY, startViewY + dy)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (dragging) {
                    notifyPositionChanged();
                } else {
                    // A click fires only when the gesture never passed the slop, so a drag never
                    // also counts as a tap.
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // A cancelled drag still reports where the view was left, but a cancel never
                // produces a click.
                if (dragging) {
                    notifyPositionChanged();
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // This always returns true, whatever the super call reports about a click listener.
        super.performClick();
        return true;
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.positionListener = listener;
    }

    private void notifyPositionChanged() {
        // Nothing is reported unless a listener is set and the parent is a View.
        if (positionListener == null || !(getParent() instanceof View)) {
            return;
        }
        View parent = (View) getParent();
        float maxX = Math.max(0, parent.getWidth() - getWidth());
        float maxY = Math.max(0, parent.getHeight() - getHeight());
        // The position becomes a fraction of the free travel. For example, x = 455 with maxX = 910
        // gives 0.5. When the view fills the parent, maxX is 0 and the ratio is 0, avoiding a
        // division by zero.
        float xRatio = maxX > 0 ? getX() / maxX : 0f;
        float yRatio = maxY > 0 ? getY() / maxY : 0f;
        positionListener.onPositionChanged(xRatio, yRatio);
    }

    private float dpToPx(float dp) {
        // Unlike HomeActionView's version, this returns unrounded floats, which are used directly
        // for drawing.
        return dp * getResources().getDisplayMetrics().density;
    }

    private float spToPx(float sp) {
        // scaledDensity includes the user's font scale, so the label text grows with system font
        // settings.
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    public interface OnPositionChangedListener {
        void onPositionChanged(float xRatio, float yRatio);
    }
}
