/*
 * Stand-in for the Jockey JS bridge library: the bridge between the page and the app.
 * The page fires events as jockey://<event>/<id>?<URL-encoded JSON payload> URLs;
 * the app fires events into the page through loadUrl("javascript:Jockey.trigger(...)").
 */
package com.jockeyjs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public interface Jockey {

    void configure(WebView webView);

    void setWebViewClient(WebViewClient client);

    void on(String event, JockeyHandler handler);

    void send(String event, WebView webView);

    void send(String event, WebView webView, Object payload);
}
