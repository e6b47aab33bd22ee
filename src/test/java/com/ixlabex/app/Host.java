/*
 * Shared base for the Robolectric tests. It starts a fresh Backend before each test and stops it
 * after, so each test can change backend.data before launching. Its static helpers launch
 * MainActivity and wait for the home data, and they read the app's preference file and view text.
 * They also find fragments, reach the location service and check started page intents. waitFor is
 * the common way to let asynchronous answers arrive: it advances the main looper and real time
 * together until a condition holds or 15 seconds pass.
 */
package com.ixlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlabex.stubs.Backend;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: the backend stand-in, the app's start and preferences, and waiting for answers. */
abstract class Host {
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.startAsProxy();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Launches MainActivity as a user does and waits until the home data has arrived. */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        // setup runs the activity through create, start and resume. The home data still arrives
        // later, so the test waits until the restaurant header has text.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView header = controller.get().findViewById(R.id.restrant_header);
        waitFor(() -> header.length() > 0);
        return controller;
    }

    static SharedPreferences prefs() {
        // Same file name and mode as the app uses, so the tests read and write the same UID,
        // userType, countryid and reloadFlag entries.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ixlabex", Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        // Searching from the decor view covers the whole window, including views inside fragments.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A user's tap, and the fragment transactions that it commits. */
    static void tap(View view) {
        view.performClick();
        // A committed fragment transaction runs only when the main looper is idled, so the tab's
        // page is shown by the time tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        // Returns the first added fragment of the given class, or null when there is none; callers
        // call getView on the result directly.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The bridge web view of a page: what it was asked to load. */
    static ShadowWebView web(View page) {
        // Expects the page to contain a web view with id mywebview, as WebViewActivity and the tab
        // pages use.
        return shadowOf((WebView) page.findViewById(R.id.mywebview));
    }

    /** The location service, where a test sets or sends fixes. */
    static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The user turns location off in the device's settings. */
    static void locationOff() {
        // All three providers are turned off, so no source of fixes remains.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
    }

    static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // The longitude is fixed, which is why every map url in NearTest ends in lng=139.25 and
        // only the latitude varies.
        location.setLongitude(139.25);
        return location;
    }

    /** The activity started a WebViewActivity for this url and title. */
    static Intent assertPage(Activity activity, String url, String title) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
        return intent;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper by 10 ms and also sleeps 10 ms of real time, so both
        // posted work and background network threads can progress. The loop stops as soon as the
        // condition holds or after 15 seconds. The final assert fails the test if it timed out.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
