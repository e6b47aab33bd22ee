/*
 * Robolectric tests of the country picker. The tests open the picker from the home screen, filter
 * its list by typed text, return the chosen country to MainActivity and check that the choice
 * persists. They also cover the two failure paths when the list cannot be had.
 */
package com.ixlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CountryTest extends Host {

    @Test
    public void pickedCountryReloadsHomeAndStays() throws Exception {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.switchcountry).performClick();
        // Robolectric only records the start, so the picker is built from that recorded intent and
        // its result is passed back by hand later on.
        Intent request = shadowOf(activity).getNextStartedActivity();
        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class, request).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        ListView list = select.findViewById(R.id.listView);
        // The list arrives asynchronously from the backend, so the test waits for the adapter
        // before it checks that the progress dialog has closed.
        waitFor(() -> list.getAdapter() != null);
        assertFalse(progress.isShowing());
        assertEquals(3, list.getAdapter().getCount());

        EditText input = select.findViewById(R.id.txt_input);
        input.setText("zz");
        // Each query replaces the previous one. "zz" matches nothing, and both the Latin-letter
        // query and the Chinese one narrow the list to a single entry.
        waitFor(() -> list.getAdapter().getCount() == 0);
        input.setText("ying");
        waitFor(() -> list.getAdapter().getCount() == 1);
        input.setText("泰");
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0).toString().contains("泰国"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(select.isFinishing());
        // The picker finishes with the chosen country's id in its result intent, under
        // "countryid".
        assertEquals("66", shadowOf(select).getResultIntent().getStringExtra("countryid"));

        shadowOf(activity).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        waitFor(() -> text(activity, R.id.locTitle).equals("泰国"));
        // A second, fresh launch shows the same title, which proves the choice was saved and not
        // just displayed.
        assertEquals("泰国", text(launch().get(), R.id.locTitle));
    }

    @Test
    public void failedListShowsItsCodeAndBackCloses() throws Exception {
        // With the countries entry removed, the picker is expected to show a toast carrying error
        // code 1.
        backend.data.remove("countries");
        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        waitFor(() -> "获取数据异常，code:1".equals(ShadowToast.getTextOfLatestToast()));
        select.findViewById(R.id.previous).performClick();
        assertTrue(select.isFinishing());

        // offline: the request itself fails
        backend.stop();
        Robolectric.buildActivity(SelectCountryActivity.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("获取数据异常:"));
    }
}
