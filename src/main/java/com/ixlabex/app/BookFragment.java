/*
 * Shows one web page in a bridge-enabled WebView under a fixed header, with the address taken from
 * the "url" argument. onCreateView wires the bridge handlers to the activity given to newInstance.
 * The page is fetched only when the activity calls loadUrl.
 */
package com.ixlabex.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.ixlabex.app.common.IxlabexUtils;
import com.ixlabex.app.common.WebViewTool;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;

public class BookFragment extends Fragment {
	Activity mainActivity;
	private String url;
	private BridgeWebView webview;
	/**
	 * The caller must still call setArguments with a "url" entry before the view is created.
	 */
	public static BookFragment newInstance(Activity activity) {
		BookFragment f = new BookFragment();
		f.mainActivity = activity;
        return f;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Bundle args = getArguments();
        url = args.getString("url");
        
    	View view = inflater.inflate(R.layout.fg_content,container, false);
    	TextView text=(TextView)view.findViewById(R.id.header_text); 
    	text.setText("订单");
    	webview = (BridgeWebView) view.findViewById(R.id.mywebview);
		WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
		// Installs a stock WebChromeClient with no overrides.
		webview.setWebChromeClient(new WebChromeClient());
		webview.setDefaultHandler(new DefaultHandler());
		WebViewTool webViewTool = new WebViewTool();
		webViewTool.registerHandler(webview, mainActivity);
        
        return view;
    }
	
	/**
	 * Usable only after onCreateView, since webview and url are set there. Each call reloads the
	 * page.
	 */
	public void loadUrl(){
		webview.loadUrl(url, IxlabexUtils.getExtraHeaders(mainActivity));
	}
	
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    // Retaining the instance keeps the stored url and activity reference across configuration
	    // changes.
	    setRetainInstance(true);
	 }
}
