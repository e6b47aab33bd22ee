/* Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry here serves. */
package com.github.lzyzsd.jsbridge;

/** Answers a message that a page sends to the app under a handler name. */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
