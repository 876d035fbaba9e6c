/*
 * HiRefreshLayout asks enableRefresh on release, then calls onRefresh.
 */
package com.torvenex.mfiles.widget.refresh;

public interface RefreshListener {
    void onRefresh();

    /**
     * Whether a pull may start a refresh now.
     */
    boolean enableRefresh();
}
