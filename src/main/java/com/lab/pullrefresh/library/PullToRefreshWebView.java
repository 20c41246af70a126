package com.lab.pullrefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Pull-to-refresh wrapper around a WebView; a pull opens the header only while the page is
 * scrolled to its top.
 */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

    public PullToRefreshWebView(Context context) {
        this(context, null);
    }

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        // attrs are not passed on, so XML attributes apply only to the wrapper, not to the
        // WebView.
        return new WebView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        // Any vertical scroll of the page blocks the pull, so the WebView scrolls normally until
        // it is back at the top.
        return getRefreshableView().getScrollY() == 0;
    }
}
