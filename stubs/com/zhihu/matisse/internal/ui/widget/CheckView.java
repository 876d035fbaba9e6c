package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the media picker library's check mark (no registry here serves it): a ring when
 * unchecked, a filled blue disc with a white tick when checked.
 */
public class CheckView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private boolean compact;

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCompactStyle(boolean compact) {
        this.compact = compact;
        invalidate();
    }

    /**
     * Ignored here; in Matisse a countable CheckView draws its number from setCheckedNum, and
     * setChecked then throws.
     */
    public void setCountable(boolean countable) {
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - (compact ? 2 : 1) * density;
        paint.setStrokeWidth(2 * density);
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(checked ? 0xFF3C68F1 : 0xFF999999);
        canvas.drawCircle(cx, cy, radius, paint);
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFFFFFFF);
            canvas.drawLine(cx - radius / 2, cy, cx - radius / 8, cy + radius / 3, paint);
            canvas.drawLine(cx - radius / 8, cy + radius / 3, cx + radius / 2, cy - radius / 3, paint);
        }
    }
}
