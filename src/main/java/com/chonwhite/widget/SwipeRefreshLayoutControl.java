package com.chonwhite.widget;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Keeps a SwipeRefreshLayout and its refresh listener together. triggerRefresh shows the spinner
 * and runs the listener, as a pull does; it does nothing that needs a layout or listener before
 * they are set.
 */
public class SwipeRefreshLayoutControl {

    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        if (onRefreshListener != null) {
            swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        }
    }

    public void triggerRefresh() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    /** Like triggerRefresh, once the layout has been attached and laid out. */
    public void triggerRefreshDelayed() {
        if (swipeRefreshLayout == null) {
            triggerRefresh();
            return;
        }
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                triggerRefresh();
            }
        });
    }
}
