/*
 * Robolectric tests for the tools tab of MainActivity. Before each test, openTools stores UID u300
 * in the preferences, launches the activity, taps the tool tab and finds the ToolFragment. The
 * tests then switch its child pages (MyFragment, MapFragment, FoodFragment) through the sub-tab
 * buttons. The map tests check which URL the map's web view loaded last after a search, a location
 * fix, a timeout and a geolocation prompt. The food test checks the adapter's rows, their clicks,
 * and that a pull gesture refreshes the list.
 */
package com.ixlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolTest extends Host {
    private MainActivity activity;
    private ToolFragment tools;

    @Before
    public void openTools() throws Exception {
        // The UID is written before launch, and toolsTabShowsToolPage expects this same value back
        // as the UID header of the tool page's request.
        prefs().edit().putString("UID", "u300").commit();
        activity = launch().get();
        assertEquals("工具", text(activity, R.id.rb_tool));
        tap(activity.findViewById(R.id.rb_tool));
        tools = fragment(activity.getFragmentManager(), ToolFragment.class);
    }

    @Test
    public void toolsTabShowsToolPage() {
        assertTrue(tools.getView().isShown());
        assertEquals("工具", text(tools.getView(), R.id.header_text));
        View page = fragment(tools.getChildFragmentManager(), MyFragment.class).getView();
        assertTrue(page.isShown());
        // The stored UID goes out as an extra HTTP header on this load, not as a query parameter
        // of the URL.
        assertEquals("http://cn.mealapp.example/tool/index.xhtml", web(page).getLastLoadedUrl());
        assertEquals("u300", web(page).getLastAdditionalHttpHeaders().get("UID"));
    }

    @Test
    public void mapPageSearchesAndLocates() throws Exception {
        View map = openMap();
        // Opening the map hides the default tool page, which toolsTabShowsToolPage saw shown.
        assertFalse(fragment(tools.getChildFragmentManager(), MyFragment.class).getView().isShown());
        assertEquals("http://cn.mealapp.example/map/all.xhtml", web(map).getLastLoadedUrl());

        EditText input = map.findViewById(R.id.txt_input);
        // The text is set while the field has focus, and the search URL is expected only after
        // focus is cleared; the key is the input percent-encoded as UTF-8, two characters of three
        // bytes each, giving six escapes.
        input.requestFocus();
        input.setText("拉面");
        input.clearFocus();
        assertEquals("http://cn.mealapp.example/map.xhtml?key=%E6%8B%89%E9%9D%A2", web(map).getLastLoadedUrl());

        map.findViewById(R.id.location).performClick();
        // The location button shows a progress dialog, which is read here as the latest dialog
        // shown.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Once the GPS fix arrives, the dialog closes and all.xhtml is reloaded with the position
        // as lat and lng query parameters.
        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.5));
        waitFor(() -> !progress.isShowing());
        assertEquals("http://cn.mealapp.example/map/all.xhtml?lat=35.5&lng=139.25", web(map).getLastLoadedUrl());
    }

    @Test
    public void mapLocateGivesUpAfterTimeout() throws Exception {
        View map = openMap();
        map.findViewById(R.id.location).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // No fix ever arrives here, so the dialog must close on its own; after that, the location
        // manager must hold no update listeners.
        waitFor(() -> !progress.isShowing());
        assertTrue(locations().getRequestLocationUpdateListeners().isEmpty());

        // with location off there is no provider to ask
        locationOff();
        // With no provider enabled, the button still shows the dialog, and the dialog still has to
        // close by itself.
        map.findViewById(R.id.location).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        waitFor(() -> !again.isShowing());
    }

    @Test
    public void mapLocationPromptAllowsOrDenies() throws Exception {
        View map = openMap();
        List<Boolean> answers = new ArrayList<Boolean>();
        // Each pass fires the web view's geolocation prompt and answers it with one button; the
        // callback records the allow flag, so positive then negative must give true then false.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            shadowOf((WebView) map.findViewById(R.id.mywebview)).getWebChromeClient()
                    .onGeolocationPermissionsShowPrompt("http://cn.mealapp.example", (origin, allow, retain) -> answers.add(allow));
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("http://cn.mealapp.example 请求获取您的位置", shadowOf(prompt).getMessage().toString());
            tap(prompt.getButton(button));
        }
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void foodListShowsGourmetAndRefreshes() throws Exception {
        tap(tools.getView().findViewById(R.id.rb_tool_food));
        FoodFragment food = fragment(tools.getChildFragmentManager(), FoodFragment.class);
        PullToRefreshListView pull = food.getView().findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        // Position 0 is the gourmet header and the later positions are entries; the refresh below
        // must raise the count from 4 to 5.
        assertEquals(4, food.adapter.getCount());

        // Rows are built straight from the adapter with no view to recycle, so their click
        // listeners can be fired without the list laying them out.
        View head = food.adapter.getView(0, null, list);
        assertEquals("美食", text(head, R.id.loc_title));
        head.findViewById(R.id.img).performClick();
        assertPage(activity, "http://cn.mealapp.example/gourmet/index.xhtml", "美食");
        View item = food.adapter.getView(1, null, list);
        assertEquals("本地小吃", text(item, R.id.des));
        item.performClick();
        assertPage(activity, "http://cn.mealapp.example/gourmet/1.xhtml", "推荐1");

        // a pull down the list: a little, then past the header, then let go
        long time = SystemClock.uptimeMillis();
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            // Every event keeps x at 100 and one timestamp; y goes 10, 40, 50, 600, so the finger
            // ends 590 pixels below where it went down before the up.
            pull.dispatchTouchEvent(MotionEvent.obtain(time, time, touch[0], 100, touch[1], 0));
        }
        // The test waits until the extra row is in and the refreshing state has ended.
        waitFor(() -> food.adapter.getCount() == 5 && !pull.isRefreshing());
    }

    /**
     * Taps the map sub-tab and returns the MapFragment's view, whose web view and controls the map
     * tests read.
     */
    private View openMap() {
        tap(tools.getView().findViewById(R.id.rb_tool_map));
        return fragment(tools.getChildFragmentManager(), MapFragment.class).getView();
    }
}
