/*
 * Shows one web page in a bridge-enabled WebView under a fixed header. The page address comes from
 * the "url" argument. onCreateView configures the view and registers the bridge handlers with the
 * owning activity. Nothing loads until the activity calls loadUrl.
 */
package com.ixlabex.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.ixlabex.app.common.IxlabexUtils;
import com.ixlabex.app.common.WebViewTool;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;

public class AccountFragment extends Fragment {
	MainActivity mainActivity;
	private String url;
	private BridgeWebView webview;
	private boolean initial = false;
	
	/**
	 * Only the activity is set here; the caller must also supply a "url" argument through
	 * setArguments before the view is created, because onCreateView reads it unconditionally.
	 */
	public static AccountFragment newInstance(MainActivity mainActivity) {
		AccountFragment f = new AccountFragment();
		f.mainActivity = mainActivity;
        return f;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Bundle args = getArguments();
        url = args.getString("url");
        
    	View view = inflater.inflate(R.layout.fg_content,container, false);
    	TextView text=(TextView)view.findViewById(R.id.header_text); 
    	text.setText("我的");
    	webview = (BridgeWebView) view.findViewById(R.id.mywebview);
		WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport with overview mode lets the page's viewport size it and starts it zoomed
        // out to the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webview.setDefaultHandler(new DefaultHandler());
		WebViewTool webViewTool = new WebViewTool();
		webViewTool.registerHandler(webview, mainActivity);
        return view;
    }
	
	/**
	 * Valid only after onCreateView has assigned webview and url. Every call reloads the page with
	 * the activity's extra headers.
	 */
	public void loadUrl(){
		webview.loadUrl(url, IxlabexUtils.getExtraHeaders(mainActivity));
	}
	
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    // Retaining the instance keeps url and the activity reference across configuration
	    // changes.
	    setRetainInstance(true);
	 }
}
