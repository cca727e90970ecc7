/*
 * Loads the address given in the launching intent into a WebView with JavaScript enabled, and
 * makes Back step through the page history before leaving the screen. onConfigureView sets the
 * view up once, and handleBackKey returns true when it used up the Back press itself.
 */
package com.jalletra.common.fragment;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chonwhite.ui.ActionBar;
import com.chonwhite.ui.ActionBarController;
import com.chonwhite.ui.BaseFragment;
import com.chonwhite.ui.Binding;
import com.chonwhite.ui.Layout;
import com.jalletra.common.R;
import com.jalletra.common.ui.DefaultActionBarController;

/**
 * Shows the page of the "url" extra in a WebView. Back goes back in the page history first.
 */
@Layout(id = R.layout.common_fragment_webview)
@ActionBar(title = "详情")
public class WebViewFragment extends BaseFragment {

    @Binding(id = R.id.web_view)
    private WebView webView;

    private DefaultActionBarController actionBarController = new DefaultActionBarController();

    @Override
    protected ActionBarController getActionBarController() {
        return actionBarController;
    }

    @Override
    protected void onConfigureView(View rootView) {
        super.onConfigureView(rootView);
        // Links open inside this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getActivity().getIntent().getStringExtra("url");
        // With no url extra, the WebView stays blank, but the content area is still shown.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        showContent();
    }

    @Override
    public boolean handleBackKey() {
        // The null check covers a Back press before the view is bound. When there is no history
        // left, the base class decides what Back does.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.handleBackKey();
    }
}
