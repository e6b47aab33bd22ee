/*
 * Shows a map page in a BridgeWebView for the device location, plus a search box that loads a
 * keyword map instead. On creation the activity first tries a last known fix from the GPS, passive
 * and network providers in that order, falling back to a timed live request. In every case it then
 * registers for updates, and the first live fix reloads the page and unregisters the listener. loc
 * drives the timed request: it shows a progress dialog and starts a Timer whose thread posts to
 * three Handlers, so dialog and toast work runs on the main thread. getLocation is the flag that
 * the listener and that timer share.
 */
package com.ixlabex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixlabex.app.common.IxlabexUtils;
import com.ixlabex.app.common.WebViewTool;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.util.Timer;
import java.util.TimerTask;

public class NearActivity extends Activity {

    private BridgeWebView webview;
    EditText searchText;
    LocationManager locationManager;
    /**
     * Set by the listener on the first fix and reset by loc; the timer reads it to decide whether
     * the request timed out.
     */
    private boolean getLocation = false;
    /**
     * Makes the search box clear itself only on its first focus, so text typed later survives
     * refocusing.
     */
    private boolean clear = false;
    SweetAlertDialog pDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_near_view);
        findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //set webview
        webview = (BridgeWebView) findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setGeolocationEnabled(true); // 使用定位,否则html js不能获得定位信息
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin without asking, and the false flag means the
                // grant is not kept for later prompts.
                callback.invoke(origin, true, false);
            }
        });
        //registe handle
        WebViewTool webViewTool = new WebViewTool();
        webViewTool.registerHandler(webview, this);


        searchText = (EditText) findViewById(R.id.txt_input);
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the initial text once; losing focus runs the search.
                if(hasFocus){
                    if(!clear){
                        searchText.setText("");
                        searchText.setTextColor(Color.BLACK);
                        clear=true;
                    }
                }else{
                    String words = searchText.getText().toString();
                    if(!TextUtils.isEmpty(words)){
                        // The words are URL-encoded, so a query such as a b is sent as a%20b.
                        String url = "http://shop.example/map.xhtml?key="+Uri.encode(words);
                        webview.loadUrl(url, IxlabexUtils.getExtraHeaders(NearActivity.this));
                    }
                }
            }
        });

        findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loc(true);
            }
        });

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network off, the user is told to enable location and quickLoc may use
        // only cached fixes, never starting the timed request.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new SweetAlertDialog(this,SweetAlertDialog.NORMAL_TYPE).setTitleText("提示")
                    .setContentText("您已关闭定位服务，请到手机的设置中开启")
                    .setConfirmText("确定")
                    .show();
            quickLoc(false);
        }else{
            // 从gps获取经纬度
            quickLoc(true);
        }

        // Runs in both branches, so a live fix can still replace a cached one.
        requestLocationUpdates();


    }

    /**
     * Takes the first non-null last known location in the order GPS, passive, network and loads
     * the map with its latitude and longitude. If none exists and the flag is true, it starts the
     * timed request through loc(false), whose timeout falls back to the map without coordinates.
     */
    public void quickLoc(boolean requestLocationUpdates) {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            String url = "http://shop.example/map/all.xhtml?lat="+location.getLatitude()+"&lng="+location.getLongitude();
            webview.loadUrl(url, IxlabexUtils.getExtraHeaders(NearActivity.this));
        }else{
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if(location != null){
                String url = "http://shop.example/map/all.xhtml?lat="+location.getLatitude()+"&lng="+location.getLongitude();
                webview.loadUrl(url, IxlabexUtils.getExtraHeaders(NearActivity.this));
            }else{
                // GPS获取不到，尝试从网络获取经纬度
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if(location!=null){
                    String url = "http://shop.example/map/all.xhtml?lat="+location.getLatitude()+"&lng="+location.getLongitude();
                    webview.loadUrl(url, IxlabexUtils.getExtraHeaders(NearActivity.this));
                }else{
                    if(requestLocationUpdates){
                        loc(false);
                    }
                }
            }
        }

    }

    public void requestLocationUpdates(){
        // 详细设置
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE); //粗略  精确
        // getBestProvider with enabledOnly set to true returns null when no enabled provider fits,
        // and then no updates are registered.
        String locationPrivider = locationManager.getBestProvider(criteria, true);
        Log.i("IxlabexLog","locationPrivider:"+locationPrivider);

        if(locationPrivider!=null){
            // Asks for updates every 20000 ms with no minimum distance; the listener removes
            // itself after the first fix.
            locationManager.requestLocationUpdates(locationPrivider, 20000, 0, locationListener);
        }
    }

    /**
     * isHand picks the timeout path: true, from the location button, shows only a toast; false,
     * from quickLoc, also loads the map without coordinates.
     */
    public void loc(final boolean isHand) {
        pDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#ff7302"));
        pDialog.setTitleText("正在定位...");
        pDialog.show();
        requestLocationUpdates();
        // Cleared so that only a fix arriving within this call's 12 second window counts.
        getLocation=false;
        new Timer().schedule(
                new TimerTask(){
                    // Runs on the Timer thread, so all UI work is posted to Handlers built on the
                    // main thread. Example: a fix at 5 s sets getLocation and hides the dialog; at
                    // 12 s the hide does nothing and no fallback runs.
                    public void run(){
                        hideHandler.sendMessage(new Message());
                        if(!getLocation){
                            if(isHand){
                                timeoutHandler.sendMessage(new Message());
                            }else{
                                defaultLocHandler.sendMessage(new Message());
                            }
                        }
                    }
                }, 12000);
    }

    @Override
    public void onPause() {
        // Pausing hides any progress dialog and stops location updates, so none arrive while the
        // activity is in the background.
        hideHandler.sendMessage(new Message());
        locationManager.removeUpdates(locationListener);
        super.onPause();
    }

    private Handler hideHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            if(pDialog!=null && pDialog.isShowing()){
                pDialog.hide();
            }
        }
    };
    private Handler timeoutHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            Toast.makeText(NearActivity.this, "定位超时", Toast.LENGTH_SHORT).show();
        }
    };
    private Handler defaultLocHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            Toast.makeText(NearActivity.this, "定位超时", Toast.LENGTH_SHORT).show();
            String url = "http://shop.example/map/all.xhtml";
            webview.loadUrl(url, IxlabexUtils.getExtraHeaders(NearActivity.this));
        }
    };

    /**
     * On a fix, loads the map for those coordinates, marks the fix for the timer, unregisters
     * itself and hides the dialog.
     */
    private LocationListener locationListener = new LocationListener(){

        @Override
        public void onLocationChanged(Location location) {
            Log.i("IxlabexLog", "经度："+location.getLongitude()+" 纬度："+location.getLatitude());
            String url = "http://shop.example/map/all.xhtml?lat="+location.getLatitude()+"&lng="+location.getLongitude();
            webview.loadUrl(url, IxlabexUtils.getExtraHeaders(NearActivity.this));
            getLocation=true;

            locationManager.removeUpdates(locationListener);
            hideHandler.sendMessage(new Message());
        }
        @Override
        public void onProviderDisabled(String provider) {
            Log.i("IxlabexLog", "onProviderDisabled  "+provider);
        }
        @Override
        public void onProviderEnabled(String provider) {
            Log.i("IxlabexLog", "onProviderEnabled  "+provider);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle arg2) {

        }
    };


}
