package com.jalletra.common.ui;

import android.support.v4.widget.SwipeRefreshLayout;

import com.chonwhite.http.HttpError;
import com.chonwhite.http.HttpRequest;
import com.chonwhite.ui.BaseFragment;
import com.jalletra.common.util.ToastUtil;

/**
 * Error listener for a fragment's requests: stops the given refresh spinner and toasts the
 * error, unless the fragment has left its activity.
 */
public class CommonErrorHandler implements HttpRequest.ErrorListener {

    private BaseFragment fragment;
    private SwipeRefreshLayout refreshLayout;

    public CommonErrorHandler(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void setRefreshLayout(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onError(HttpRequest<?> request, HttpError error) {
        if (fragment.getActivity() == null) {
            return;
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        ToastUtil.showLong(error.getErrorMsg());
    }
}
