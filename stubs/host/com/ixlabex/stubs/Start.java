/* The host's part of a start: it runs the app under Robolectric against the backend stand-in and prints
 * what the main screen shows. Run with: mvn -q test -Dtest=Start */
package com.ixlabex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlabex.app.MainActivity;
import com.ixlabex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void showHome() throws Exception {
        Backend.startAsProxy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView header = activity.findViewById(R.id.restrant_header);
        for (long end = System.currentTimeMillis() + 10000; header.length() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
