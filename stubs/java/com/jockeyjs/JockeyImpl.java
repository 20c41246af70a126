/*
 * Stand-in for the Jockey JS bridge library: the bridge of one WebView.
 * configure() installs a WebViewClient that takes jockey://<event>/<id>?<URL-encoded JSON> URLs
 * (the event name may hold '/', the id is the last numeric segment) and runs the handler given to
 * on(event) on the main thread; every other URL and the page callbacks go to the client given to
 * setWebViewClient(). send() calls javascript:Jockey.trigger("<event>", <id>, <JSON payload>).
 */
package com.jockeyjs;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class JockeyImpl implements Jockey {

    private static final String SCHEME = "jockey://";

    private final Map<String, JockeyHandler> handlers = new HashMap<String, JockeyHandler>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private WebViewClient delegate;
    private int nextId = 0;

    /** Each call gives a new bridge, one per WebView. */
    public static Jockey getDefault() {
        return new JockeyImpl();
    }

    @Override
    public void configure(WebView webView) {
        // Unlike the library's configure(), this does not turn on JavaScript in the WebView's
        // settings, so the page can only fire events if the caller has enabled it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith(SCHEME)) {
                    receive(url);
                    return true;
                }
                return delegate != null && delegate.shouldOverrideUrlLoading(view, url);
            }

            // Only five callbacks reach the delegate, this one and the four that follow; the
            // library's forwarding client passes the other WebViewClient callbacks on as well.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (delegate != null) {
                    delegate.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (delegate != null) {
                    delegate.onPageFinished(view, url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (delegate != null) {
                    delegate.onLoadResource(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (delegate != null) {
                    delegate.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        delegate = client;
    }

    @Override
    public void on(String event, JockeyHandler handler) {
        handlers.put(event, handler);
    }

    @Override
    public void send(String event, WebView webView) {
        send(event, webView, null);
    }

    @Override
    public void send(String event, final WebView webView, Object payload) {
        final String js = "javascript:Jockey.trigger(" + gson.toJson(event) + ", " + (nextId++) + ", "
                + gson.toJson(payload) + ")";
        runOnMain(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }

    private void receive(String url) {
        String path = url.substring(SCHEME.length());
        String query = "";
        int queryStart = path.indexOf('?');
        if (queryStart >= 0) {
            query = path.substring(queryStart + 1);
            path = path.substring(0, queryStart);
        }
        int slash = path.lastIndexOf('/');
        // The id is only stripped and then dropped: no reply goes back to the page when the
        // handler ends, whereas the library triggers the page's callback for that id.
        if (slash >= 0 && path.substring(slash + 1).matches("\\d+")) {
            path = path.substring(0, slash);
        }
        Map<Object, Object> payload = null;
        try {
            path = URLDecoder.decode(path, "utf-8");
            if (query.length() > 0) {
                payload = gson.fromJson(URLDecoder.decode(query, "utf-8"), new TypeToken<Map<Object, Object>>() {
                }.getType());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final JockeyHandler handler = handlers.get(path);
        if (handler == null) {
            Log.w("Jockey", "no handler for " + path);
            return;
        }
        final Map<Object, Object> data = payload != null ? payload : new HashMap<Object, Object>();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                handler.doPerform(data);
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
