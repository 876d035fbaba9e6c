/*
 * Extends GridView, not ListView, and measures itself the same way as MaxHeightGridView, taking
 * the full height of all rows. This lets it sit inside a scrolling parent without scrolling on its
 * own.
 */
package com.torvenex.mfiles.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MaxHeightListView extends GridView {

    public MaxHeightListView(Context context) {
        super(context);
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a huge size replaces the parent's height spec. The grid therefore
        // sums every row, and any limit passed in heightMeasureSpec is dropped.
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}
