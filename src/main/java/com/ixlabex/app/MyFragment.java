/*
 * Hosts a JavaScript-enabled BridgeWebView that shows the page named by the "url" argument and
 * sends the extra headers from IxlabexUtils with every load. A factory method stores the activity
 * and an optional type. onCreateView builds the view and registers handlers through WebViewTool.
 * With type 1 the page loads at once; with any other type it waits until the host calls loadUrl.
 */
package com.ixlabex.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.ixlabex.app.common.IxlabexUtils;
import com.ixlabex.app.common.WebViewTool;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;

public class MyFragment extends Fragment {

    Activity mainActivity;
    private BridgeWebView webview;
    private String url;
    private boolean initial=false;
    /**
     * Stays -1 unless the two-argument factory sets it, and only the value 1 starts the load
     * inside onCreateView.
     */
    int type=-1;

    public static MyFragment newInstance(Activity mainActivity) {
        MyFragment fragment = new MyFragment();
        fragment.mainActivity = mainActivity;
        return fragment;
    }
    public static MyFragment newInstance(Activity mainActivity,int type) {
        MyFragment fragment = new MyFragment();
        fragment.mainActivity = mainActivity;
        fragment.type = type;
        return fragment;
    }

    public MyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        Bundle data = getArguments();
        // The arguments must hold a "url" string before the view is created.
        url = data.getString("url");
        View rootView = inflater.inflate(R.layout.fg_content, container, false);
        webview = (BridgeWebView) rootView.findViewById(R.id.mywebview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient() { });
        webview.setDefaultHandler(new DefaultHandler());
        if(type==1){
            webview.loadUrl(url, IxlabexUtils.getExtraHeaders(mainActivity));
        }
        //registe handle
        WebViewTool webViewTool = new WebViewTool();
        webViewTool.registerHandler(webview,mainActivity);

        return rootView;
    }

    /**
     * Works only after onCreateView has run, because that is where webview and url are assigned.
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
