/*
 * Robolectric tests of WebViewActivity as opened by MainActivity. One checks a path url resolved
 * onto the app host, the header title, the extra headers and the back control. The other checks a
 * full url loaded as given, with the saved UID in its headers.
 */
package com.ixlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends Host {

    @Test
    public void pathPageLoadsOnAppHostAndBackCloses() throws Exception {
        MainActivity activity = launch().get();
        // Without a saved user, the orders tab starts the login page for a result. That page's
        // path url is expected to load on the app's host.
        tap(activity.findViewById(R.id.rb_book));
        WebViewActivity page = open(shadowOf(activity).getNextStartedActivityForResult().intent);
        assertEquals("登录", text(page, R.id.header_text));
        ShadowWebView web = web(page.getWindow().getDecorView());
        assertEquals("http://cn.mealapp.example/account/app_login.xhtml", web.getLastLoadedUrl());
        // The UID header is sent even with no user saved.
        assertEquals("", web.getLastAdditionalHttpHeaders().get("UID"));
        assertEquals("1.0", web.getLastAdditionalHttpHeaders().get("version"));
        page.findViewById(R.id.previous).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void fullUrlPageLoadsAsGivenWithUser() throws Exception {
        // A saved UID appears in the headers of every later page load.
        prefs().edit().putString("UID", "u100").commit();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.locImage).performClick();
        WebViewActivity page = open(shadowOf(activity).getNextStartedActivity());
        assertEquals("日本", text(page, R.id.header_text));
        ShadowWebView web = web(page.getWindow().getDecorView());
        assertEquals("http://cn.mealapp.example/loc/81.xhtml", web.getLastLoadedUrl());
        assertEquals("u100", web.getLastAdditionalHttpHeaders().get("UID"));
    }

    private static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }
}
