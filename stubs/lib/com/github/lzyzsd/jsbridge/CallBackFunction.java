/* Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry here serves. */
package com.github.lzyzsd.jsbridge;

/** Carries a handler's answer back to the page that called it. */
public interface CallBackFunction {
    void onCallBack(String data);
}
