/*
 * Shows one web page in a bridge web view under a header, with a back control that closes the
 * activity. The starting intent supplies the header title and the url. A url that begins with "/"
 * is resolved against the app's host, and any other url loads unchanged. The bridge handlers from
 * WebViewTool are registered before the load, and the load carries the extra headers from
 * IxlabexUtils.
 */
package com.ixlabex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.ixlabex.app.common.IxlabexUtils;
import com.ixlabex.app.common.WebViewTool;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;

public class WebViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        TextView text = (TextView) findViewById(R.id.header_text);
        text.setText(intent.getStringExtra("title"));
        String url = intent.getStringExtra("url");
        // The intent must carry a url extra, or this call throws. PageTest shows the path form:
        // "/account/app_login.xhtml" loads as that path on the app's host.
        if (url.startsWith("/")) {
            url = "http://cn.mealapp.example" + url;
        }

        BridgeWebView webview = (BridgeWebView) findViewById(R.id.mywebview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setDefaultHandler(new DefaultHandler());
        //registe handle
        WebViewTool webViewTool = new WebViewTool();
        // Registered before loadUrl, so the handlers already exist when the page first calls into
        // the bridge.
        webViewTool.registerHandler(webview, this);
        webview.loadUrl(url, IxlabexUtils.getExtraHeaders(this));
    }
}
