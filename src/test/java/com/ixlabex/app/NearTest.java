/*
 * Robolectric tests of NearActivity, opened from the home screen's near button. The tests cover
 * loading the map at a last known fix and waiting for a live fix, and the locate button asking
 * again. They also cover the timeout to a map without coordinates, the search box loading a
 * keyword search when it loses focus, and the notice shown when location is off.
 */
package com.ixlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.LocationManager;
import android.widget.EditText;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearTest extends Host {

    @Test
    public void mapOpensAtLastKnownFix() throws Exception {
        // A last known network fix is enough: the map loads immediately with lat and lng. The
        // request also carries the version header from IxlabexUtils.
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 35.5));
        NearActivity near = openNear();
        assertEquals("http://shop.example/map/all.xhtml?lat=35.5&lng=139.25", lastUrl(near));
        assertEquals("1.0", shadowOf(web(near)).getLastAdditionalHttpHeaders().get("version"));
        near.findViewById(R.id.previous).performClick();
        assertTrue(near.isFinishing());
    }

    @Test
    public void withoutFixMapWaitsForOneAndLocateAsksAgain() throws Exception {
        NearActivity near = openNear();
        // Without any fix, nothing is loaded yet and a progress dialog waits.
        assertNull(lastUrl(near));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The simulated GPS fix closes the dialog and loads the map at that latitude. The locate
        // button then shows a new dialog, and the next fix reloads the map with 36.5.
        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.5));
        waitFor(() -> !progress.isShowing());
        assertEquals("http://shop.example/map/all.xhtml?lat=35.5&lng=139.25", lastUrl(near));

        near.findViewById(R.id.location).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 36.5));
        waitFor(() -> !again.isShowing());
        assertEquals("http://shop.example/map/all.xhtml?lat=36.5&lng=139.25", lastUrl(near));
    }

    @Test
    public void withoutFixMapTimesOutToPlainMap() throws Exception {
        NearActivity near = openNear();
        // With no fix ever arriving, the map falls back to the url without coordinates and shows a
        // timeout toast. This has to happen within waitFor's 15 seconds.
        waitFor(() -> "http://shop.example/map/all.xhtml".equals(lastUrl(near)));
        assertEquals("定位超时", ShadowToast.getTextOfLatestToast());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchBoxSearchesWhenLeftWithWords() throws Exception {
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 35.5));
        NearActivity near = openNear();
        EditText input = near.findViewById(R.id.txt_input);
        input.requestFocus();
        assertEquals("", input.getText().toString());
        // Losing focus with an empty box reloads the map at the fix. Losing focus with words loads
        // the search page with the typed words percent-encoded as UTF-8.
        input.clearFocus();
        assertEquals("http://shop.example/map/all.xhtml?lat=35.5&lng=139.25", lastUrl(near));
        input.requestFocus();
        input.setText("拉面");
        input.clearFocus();
        assertEquals("http://shop.example/map.xhtml?key=%E6%8B%89%E9%9D%A2", lastUrl(near));
    }

    @Test
    public void locationOffShowsNotice() throws Exception {
        // With every provider off, a notice dialog is shown and no map is loaded.
        locationOff();
        NearActivity near = openNear();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("您已关闭定位服务，请到手机的设置中开启",
                text(notice.getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.content_text));
        assertNull(lastUrl(near));
    }

    private NearActivity openNear() throws Exception {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.near).performClick();
        // The near activity is built from the intent that MainActivity recorded, since Robolectric
        // does not start it.
        return Robolectric.buildActivity(NearActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /**
     * An overload taking NearActivity, whose web view has id webView rather than mywebview, so
     * Host.web(View) does not fit it.
     */
    private static BridgeWebView web(NearActivity near) {
        return near.findViewById(R.id.webView);
    }

    private static String lastUrl(NearActivity near) {
        return shadowOf(web(near)).getLastLoadedUrl();
    }
}
