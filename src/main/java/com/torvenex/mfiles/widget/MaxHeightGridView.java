/*
 * GridView that measures its full content height instead of a single row, so it can sit inside a
 * scrolling parent and show every row.
 */
package com.torvenex.mfiles.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MaxHeightGridView extends GridView {

    public MaxHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is a size far larger than any screen that still fits in the
        // spec's size bits. With AT_MOST, GridView measures every row and sums their heights,
        // which ignores the height limit the parent passed in.
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}
