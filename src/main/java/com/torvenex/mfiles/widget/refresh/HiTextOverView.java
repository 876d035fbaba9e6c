/*
 * Header text for HiRefreshLayout, switched between the pull, release and loading strings.
 */
package com.torvenex.mfiles.widget.refresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.torvenex.mfiles.R;

/**
 * The pull header: a line of text that tells what letting go will do.
 */
public class HiTextOverView extends TextView {

    public HiTextOverView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.home_muted));
        setText(R.string.refresh_pull);
    }

    /**
     * Called on every move. The flag is true once the pull reaches the threshold, so the text
     * flips as the finger crosses it.
     */
    void onPull(boolean pastThreshold) {
        setText(pastThreshold ? R.string.refresh_release : R.string.refresh_pull);
    }

    void onRefreshing() {
        setText(R.string.refresh_loading);
    }
}
