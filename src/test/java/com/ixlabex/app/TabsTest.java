/*
 * Robolectric tests of MainActivity's bottom tabs. The destinations tab shows NavFragment. The
 * orders and mine tabs ask for login first and then show their pages with the user's UID. A login
 * through the bridge makes the app reload its user pages and home on resume. A cancelled login
 * returns to the tab that was shown before, and a resume with reloadFlag set reloads home and
 * updates the tool tab's label from userType.
 */
package com.ixlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends Host {

    @Test
    public void destinationsTabLoadsNavPage() throws Exception {
        MainActivity activity = launch().get();
        tap(activity.findViewById(R.id.rb_tool));
        // Showing the destinations page hides the home content, and the page loads its nav url.
        View nav = fragment(activity.getFragmentManager(), NavFragment.class).getView();
        assertTrue(nav.isShown());
        assertFalse(activity.findViewById(R.id.restrant_header).isShown());
        assertEquals("目的地", text(nav, R.id.header_text));
        assertEquals("http://cn.mealapp.example/nav/index.xhtml", web(nav).getLastLoadedUrl());
    }

    @Test
    public void ordersTabAsksForLoginThenShowsBooks() throws Exception {
        assertTabAsksForLoginThenLoads(R.id.rb_book, BookFragment.class, "订单", "http://cn.mealapp.example/usercenter/books");
    }

    @Test
    public void mineTabAsksForLoginThenShowsAccount() throws Exception {
        assertTabAsksForLoginThenLoads(R.id.rb_mine, AccountFragment.class, "我的", "http://cn.mealapp.example/account/app_menu.xhtml");
    }

    @Test
    public void loginThroughBridgeLoadsUserPagesAndHome() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        tap(activity.findViewById(R.id.rb_mine));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity is paused while the login page runs, so that resume afterwards goes through
        // the reload driven by reloadFlag.
        controller.pause();
        WebViewActivity login = Robolectric.buildActivity(WebViewActivity.class, request).setup().get();
        String[] answer = new String[1];
        ((BridgeWebView) login.findViewById(R.id.mywebview))
                .handlePageMessage("login", "{\"UID\": \"u300\", \"userType\": \"3\"}", data -> answer[0] = data);
        assertEquals("ok", answer[0]);
        assertEquals("u300", prefs().getString("UID", ""));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The country title is changed in the backend so that the reload of the home data can be
        // seen in locTitle.
        backend.data.getJSONArray("countries").getJSONObject(0).put("title", "日本国");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        // On resume the flag is set back to "false" and the home tab is checked. The book and
        // account pages are loaded with the new UID, and the home data is fetched again.
        controller.resume();
        assertEquals("false", prefs().getString("reloadFlag", ""));
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_home)).isChecked());
        ShadowWebView book = web(fragment(activity.getFragmentManager(), BookFragment.class).getView());
        assertEquals("http://cn.mealapp.example/usercenter/books", book.getLastLoadedUrl());
        assertEquals("u300", book.getLastAdditionalHttpHeaders().get("UID"));
        ShadowWebView account = web(fragment(activity.getFragmentManager(), AccountFragment.class).getView());
        assertEquals("http://cn.mealapp.example/account/app_menu.xhtml", account.getLastLoadedUrl());
        assertEquals("u300", account.getLastAdditionalHttpHeaders().get("UID"));
        waitFor(() -> text(activity, R.id.locTitle).equals("日本国"));
        assertTrue(activity.findViewById(R.id.restrant_header).isShown());
    }

    @Test
    public void cancelledLoginReturnsToShownTab() throws Exception {
        MainActivity activity = launch().get();
        tap(activity.findViewById(R.id.rb_book));
        // A cancelled login from the orders tab goes back to home. A cancelled login from mine
        // while destinations was shown goes back to destinations.
        cancelLogin(activity);
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_home)).isChecked());
        assertTrue(activity.findViewById(R.id.restrant_header).isShown());

        tap(activity.findViewById(R.id.rb_tool));
        tap(activity.findViewById(R.id.rb_mine));
        cancelLogin(activity);
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_tool)).isChecked());
        assertTrue(fragment(activity.getFragmentManager(), NavFragment.class).getView().isShown());
    }

    @Test
    public void resumeWithReloadFlagReloadsHome() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        controller.pause();
        // With userType "3" the tool tab shows one label after resume. With userType "1" it shows
        // the default label again, the same one a fresh start shows.
        prefs().edit().putString("reloadFlag", "true").putString("UID", "u300").putString("userType", "3").commit();
        backend.data.getJSONArray("countries").getJSONObject(0).put("title", "日本国");
        controller.resume();
        assertEquals("工具", text(activity, R.id.rb_tool));
        assertEquals("false", prefs().getString("reloadFlag", ""));
        waitFor(() -> text(activity, R.id.locTitle).equals("日本国"));

        // a user who is not certified logs in next
        controller.pause();
        prefs().edit().putString("reloadFlag", "true").putString("UID", "u100").putString("userType", "1").commit();
        controller.resume();
        assertEquals("目的地", text(activity, R.id.rb_tool));
    }

    private static void assertTabAsksForLoginThenLoads(int tab, Class<? extends Fragment> type, String header, String url)
            throws Exception {
        MainActivity activity = launch().get();
        tap(activity.findViewById(tab));
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The login page is started for a result with request code 0 and the relative login path,
        // which WebViewActivity resolves onto the app host.
        assertEquals(0, login.requestCode);
        assertEquals(WebViewActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals("/account/app_login.xhtml", login.intent.getStringExtra("url"));
        assertEquals("登录", login.intent.getStringExtra("title"));

        // Once a UID is saved, going to home and back to the tab shows the page itself instead of
        // asking for login.
        prefs().edit().putString("UID", "u100").commit();
        tap(activity.findViewById(R.id.rb_home));
        tap(activity.findViewById(tab));
        View page = fragment(activity.getFragmentManager(), type).getView();
        assertTrue(page.isShown());
        assertEquals(header, text(page, R.id.header_text));
        assertEquals(url, web(page).getLastLoadedUrl());
        assertEquals("u100", web(page).getLastAdditionalHttpHeaders().get("UID"));
    }

    private static void cancelLogin(MainActivity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers RESULT_CANCELED for the pending login request, then idles the main looper so
        // the fragment transactions that switch back to the earlier tab take effect.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
