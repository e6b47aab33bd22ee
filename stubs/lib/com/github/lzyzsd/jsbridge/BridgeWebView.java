/* Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry here serves.
 * It keeps the handlers by name; a page's message reaches them through handlePageMessage, where a run
 * (a test or the start) stands in for the page's script. */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
    private BridgeHandler defaultHandler = new DefaultHandler();

    /**
     * Unlike the library's BridgeWebView, the constructors set no bridge WebViewClient, so no page
     * script reaches the handlers; only handlePageMessage does.
     */
    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /** A message from the page: the handler registered under handlerName answers it through callback. */
    public void handlePageMessage(String handlerName, String data, CallBackFunction callback) {
        BridgeHandler handler = handlers.get(handlerName);
        (handler != null ? handler : defaultHandler).handler(data, callback);
    }
}
