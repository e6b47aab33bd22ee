/*
 * Registers the bridge handlers that pages call through a BridgeWebView. The login handler stores
 * the user that the page hands over in the same preference file that IxlabexUtils reads for its
 * headers. After a successful save it answers "ok". When the host is a WebViewActivity, it also
 * returns RESULT_OK and closes that activity, so the caller can react. Data that cannot be parsed
 * answers "error".
 */
package com.ixlabex.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.ixlabex.app.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewTool {

    // the bridge handlers that the app's pages call
    public void registerHandler(BridgeWebView webview, final Activity activity) {
        // the login page hands over the user: {"UID": ..., "userType": ...}
        webview.registerHandler("login", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject user = new JSONObject(data);
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("ixlabex", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e = sharedPreferences.edit();
                    // getString throws when UID is missing, which goes to the error answer before
                    // anything is committed. userType uses optString, so a missing userType is
                    // saved with optString's default.
                    e.putString("UID", user.getString("UID"));
                    e.putString("userType", user.optString("userType"));
                    // reloadFlag is read when MainActivity resumes; TabsTest expects it to be back
                    // at "false" afterwards and the home data to be loaded again.
                    e.putString("reloadFlag", "true");
                    // commit writes synchronously, so the preferences are saved before the page
                    // gets its answer and before the activity finishes.
                    e.commit();
                    function.onCallBack("ok");
                    // In any other host activity the handler only saves the user and answers; it
                    // does not finish the activity.
                    if (activity instanceof WebViewActivity) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                } catch (JSONException e) {
                    Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
                    function.onCallBack("error");
                }
            }
        });
    }
}
