/* Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry here serves. */
package com.github.lzyzsd.jsbridge;

/** Takes the messages whose handler name no one registered, and answers them with nothing. */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            // Replies with an empty string; the library's DefaultHandler replies with fixed text.
            function.onCallBack("");
        }
    }
}
