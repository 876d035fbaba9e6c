/*
 * Tracks a pull in three fields shared by both touch methods. downY is where the finger went down,
 * pullDistance is how far the content is shifted, and refreshing blocks new pulls until
 * refreshComplete. onInterceptTouchEvent takes over the gesture once it moves down with the
 * content at its top. onTouchEvent then shifts the content, updates the header text, and on
 * release either starts a refresh or springs back. setRefreshOverView must have been called before
 * a refresh can start.
 */
package com.torvenex.mfiles.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Wraps a list: pulling it down while it shows its top reveals the header, and letting go past
 * the threshold calls onRefresh when the listener enables it. refreshComplete hides the header.
 */
public class HiRefreshLayout extends FrameLayout {
    private HiTextOverView overView;
    private RefreshListener listener;
    private float downY;
    private int pullDistance;
    private boolean refreshing;

    public HiRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshOverView(HiTextOverView view) {
        if (overView != null) {
            removeView(overView);
        }
        overView = view;
        // Inserted at index 0 so the wrapped list stays the last child, which content() relies on.
        // Its height is one threshold.
        addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, threshold()));
        view.setVisibility(View.GONE);
    }

    public void setRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void refreshComplete() {
        refreshing = false;
        showPull(0);
    }

    private int threshold() {
        // 56 dp in pixels, e.g. 168 at density 3.
        return (int) (56 * getResources().getDisplayMetrics().density);
    }

    private View content() {
        return getChildAt(getChildCount() - 1);
    }

    private boolean contentAtTop() {
        View content = content();
        if (content instanceof AbsListView) {
            AbsListView list = (AbsListView) content;
            // An empty list, or one whose first row is fully shown, counts as at the top. Other
            // views report whether they can still scroll up.
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return !content.canScrollVertically(-1);
    }

    private void showPull(int distance) {
        pullDistance = distance;
        content().setTranslationY(distance);
        if (overView != null) {
            overView.setVisibility(distance > 0 ? View.VISIBLE : View.GONE);
            overView.onPull(distance >= threshold());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recorded here because, once the gesture is intercepted, onTouchEvent gets no
            // ACTION_DOWN of its own; the child still receives this down.
            downY = event.getY();
            return false;
        }
        return !refreshing && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getY() - downY > 0 && contentAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing) {
                    // Clamped between 0 and twice the threshold: with a threshold of 168, a 400 px
                    // drag shows 336.
                    showPull((int) Math.max(0, Math.min(event.getY() - downY, threshold() * 2)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release past the threshold, and with the listener's consent, the header stays
                // open at threshold height until refreshComplete. Otherwise the content springs
                // back.
                if (!refreshing && pullDistance >= threshold() && listener != null && listener.enableRefresh()) {
                    refreshing = true;
                    showPull(threshold());
                    overView.onRefreshing();
                    listener.onRefresh();
                } else if (!refreshing) {
                    showPull(0);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
