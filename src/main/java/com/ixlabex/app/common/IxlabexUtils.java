/*
 * Static helpers: one builds the extra request headers from the shared "ixlabex" preference file
 * and the package version, and the other converts dp to pixels.
 */
package com.ixlabex.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IxlabexUtils {

    // the headers that every page load and every REST call carries
    public static Map<String, String> getExtraHeaders(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ixlabex", Context.MODE_PRIVATE);
        Map<String, String> headers = new HashMap<String, String>();
        // When no UID is saved, the header is still sent, with the default value.
        headers.put("UID", sharedPreferences.getString("UID", ""));
        try {
            headers.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("IxlabexLog", "version error:" + e.getMessage());
        }
        return headers;
    }

    public static float dp2px(Context context, float dp) {
        // For example, 8 dp at a density of 2.0 gives 16.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
