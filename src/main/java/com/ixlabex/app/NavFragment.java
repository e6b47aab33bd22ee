/*
 * Builds a content view whose header shows a fixed destination title and whose BridgeWebView loads
 * the "url" argument as soon as onCreateView runs, sending the extra headers from IxlabexUtils.
 * Handlers are registered through WebViewTool before that first load, so the page can reach them
 * from the start. loadUrl reloads the same address later with fresh headers.
 */
package com.ixlabex.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.ixlabex.app.common.IxlabexUtils;
import com.ixlabex.app.common.WebViewTool;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;

public class NavFragment extends Fragment {

    /**
     * Set only by newInstance; because the instance is retained, the field is kept across
     * rotation.
     */
    Activity mainActivity;
    private BridgeWebView webview;
    private String url;

    public static NavFragment newInstance(Activity mainActivity) {
        NavFragment fragment = new NavFragment();
        fragment.mainActivity = mainActivity;
        return fragment;
    }

    public NavFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Bundle data = getArguments();
        // The arguments must hold a "url" string before the view is created.
        url = data.getString("url");
        View rootView = inflater.inflate(R.layout.fg_content, container, false);
        TextView title = ((TextView)rootView.findViewById(R.id.header_text));
        title.setText("目的地");
        webview = (BridgeWebView) rootView.findViewById(R.id.mywebview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient() { });
        webview.setDefaultHandler(new DefaultHandler());
        //registe handle
        WebViewTool webViewTool = new WebViewTool();
        webViewTool.registerHandler(webview,mainActivity);
        webview.loadUrl(url, IxlabexUtils.getExtraHeaders(mainActivity));
        return rootView;
    }

    /**
     * Needs onCreateView to have run first, since it reuses the webview and url set there.
     */
    public void loadUrl(){
        webview.loadUrl(url, IxlabexUtils.getExtraHeaders(mainActivity));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);//屏幕翻转时不释放
    }

}
