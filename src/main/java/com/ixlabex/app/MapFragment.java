/*
 * Shows a map web page in a bridge WebView and steers it by search text or by device location.
 * Leaving the search box loads a search page for its words. The location button requests updates
 * from the best enabled provider, shows a progress dialog and loads a page for the first fix. The
 * getLocation flag links the listener, the timer and mHandler: the first fix, or a 10-second
 * timeout without one, posts a message that hides the dialog and stops the updates.
 */
package com.ixlabex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixlabex.app.common.IxlabexUtils;
import com.ixlabex.app.common.WebViewTool;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.util.Timer;
import java.util.TimerTask;

public class MapFragment extends Fragment {
	Activity activity;
	SweetAlertDialog pDialog;
	EditText searchText;
	private String url;
	private BridgeWebView webview;
	private boolean initial = false;
	private boolean clear = false;
	private boolean getLocation = false;
	LocationManager locationManager; 
	
	public static MapFragment newInstance(Activity activity) {
		MapFragment f = new MapFragment();
		f.activity = activity;
        return f;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Relies on the activity passed to newInstance and on a "url" argument set before the view
		// is created.
		locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		Bundle args = getArguments();
        url = args.getString("url");
    	View view = inflater.inflate(R.layout.map_content,container, false);
    	webview = (BridgeWebView) view.findViewById(R.id.mywebview);
    	webview.getSettings().setJavaScriptEnabled(true);
    	webview.getSettings().setGeolocationEnabled(true);
    	webview.getSettings().setSupportZoom(true);
    	webview.getSettings().setBuiltInZoomControls(true);
    	webview.setWebChromeClient(new WebChromeClient(){
    	    @Override  
    	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {  
    	        new AlertDialog.Builder(activity)
    	                .setMessage(origin + " 请求获取您的位置")
    	                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
    	                    @Override
    	                    public void onClick(DialogInterface dialog, int which) {
    	                        callback.invoke(origin, true, false);
    	                    }
    	                })
    	                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
    	                    @Override
    	                    public void onClick(DialogInterface dialog, int which) {
    	                        callback.invoke(origin, false, false);
    	                    }
    	                })
    	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
    	                    @Override
    	                    public void onCancel(DialogInterface dialog) {
    	                        callback.invoke(origin, false, false);
    	                    }
    	                })
    	                .show();
    	    }
    	});
    	WebViewTool webViewTool = new WebViewTool();
		webViewTool.registerHandler(webview, activity);

		searchText=(EditText)view.findViewById(R.id.txt_input);
		searchText.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The first focus clears the field and turns its text black, treating the initial
				// content as a hint. The clear flag stops later focuses from erasing typed text.
				if(hasFocus){
					if(!clear){
						searchText.setText("");
						searchText.setTextColor(Color.BLACK);
						clear = true;
					}
				}else{
					// The search runs when focus leaves the field, not on a key press. Empty text
					// loads nothing, and the words are URL-encoded, so "a b" becomes a%20b.
					String words = searchText.getText().toString();
					if(words != null && !words.equals("")){
						url = "http://cn.mealapp.example/map.xhtml?key=" + Uri.encode(words);
						webview.loadUrl(url, IxlabexUtils.getExtraHeaders(activity));
					}
				}
			}
			
		});
		view.findViewById(R.id.location).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View source) {
                refreshLocation();
            }
        });

        return view;
    }

	public void refreshLocation() {
		// Resetting the flag lets the next fix load a page and re-arms the timeout check for this
		// request.
		getLocation = false;
		Criteria criteria = new Criteria();
		// With enabledOnly true, a null result means no enabled provider matched. The dialog and
		// the timeout still run, so the dialog closes after 10 seconds.
		String strLocationPrivider = locationManager.getBestProvider(criteria, true);
		Log.i("IxlabexLog", "locationPrivider:" + strLocationPrivider);
		if (strLocationPrivider != null) {
			// Requests updates at most every 2000 ms, with no minimum distance.
			locationManager.requestLocationUpdates(strLocationPrivider, 2000, 0, locationListener);
		}
		pDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
    	pDialog.getProgressHelper().setBarColor(Color.parseColor("#ff7302"));
    	pDialog.setTitleText("正在定位...");
    	pDialog.show();
		// stop waiting for a fix after 10 seconds
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				if (!getLocation) {
					mHandler.sendMessage(new Message());
				}
			}
		}, 10000);
	}
	
	public void loadUrl(){
		// The initial flag makes only the first call load the page. Later calls leave the current
		// search or location page in place.
		if(!initial){
			webview.loadUrl(url, IxlabexUtils.getExtraHeaders(activity));
			initial = true;
		}
	}
	
	// hides the progress dialog and stops location updates
	private Handler mHandler = new Handler() {
		 
 		// Both the first fix and the timeout end here. The isShowing check lets this run even when
 		// the dialog is already gone.
 		public void handleMessage(android.os.Message msg) {  
 			if(pDialog != null && pDialog.isShowing()){
 				pDialog.hide();
 			}
			locationManager.removeUpdates(locationListener);
	    }  
	};
	
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    // Retaining the instance keeps url, the flags and the listeners across configuration
	    // changes.
	    setRetainInstance(true);
	 }
	 
	private LocationListener locationListener = new LocationListener(){

		@Override
		public void onLocationChanged(Location location) {
			Log.i("IxlabexLog", "经度：" + location.getLongitude() + " 纬度：" + location.getLatitude());
			// Cleanup is posted before the page loads, so updates stop after the first fix.
			// Setting getLocation keeps a further queued fix from loading again and stops the
			// timer from posting its message.
			mHandler.sendMessage(new Message());
			if(!getLocation){
				// Coordinates are appended as plain doubles, for example lat=31.2&lng=121.4.
				url = "http://cn.mealapp.example/map/all.xhtml?lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
				webview.loadUrl(url, IxlabexUtils.getExtraHeaders(activity));
				getLocation = true;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i("IxlabexLog", "onProviderDisabled  " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i("IxlabexLog", "onProviderEnabled  " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
}
