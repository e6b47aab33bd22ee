/*
 * Robolectric tests of MainActivity's home tab, run against the Backend data through Host. The
 * tests cover the default and saved country, the logo and tool label for a logged-in user, the
 * restaurant carousel and the stacked section list. They also cover the forced and optional update
 * dialogs and the pages opened by taps on the home screen.
 */
package com.ixlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Host {

    @Test
    public void startShowsHomeTab() throws Exception {
        MainActivity activity = launch().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_home)).isChecked());
        assertTrue(activity.findViewById(R.id.restrant_header).isShown());
        assertEquals("目的地", text(activity, R.id.rb_tool));
        // With the default version data, no update dialog appears at launch.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeLoadsSavedCountryForUser() throws Exception {
        // Saving country 44 and a UID before launch changes the title and the logo. The home load
        // also stores userType "3", and with that value the tool tab shows the other label, the
        // one TabsTest checks for userType 3.
        prefs().edit().putString("countryid", "44").putString("UID", "u300").commit();
        MainActivity activity = launch().get();
        // The name is expected to be cut to its first 8 characters followed by "...".
        assertEquals("大不列颠及北爱尔...", text(activity, R.id.locTitle));
        assertEquals("英国餐馆", text(activity, R.id.restrant_header));
        assertEquals(R.mipmap.ixlabex_trans_logined, resId((ImageView) activity.findViewById(R.id.logo)));
        assertEquals("3", prefs().getString("userType", ""));
        assertEquals("工具", text(activity, R.id.rb_tool));
    }

    @Test
    public void homeShowsCarouselAndStackedSections() throws Exception {
        MainActivity activity = launch().get();
        // With no saved country, the title comes from the backend's default country.
        assertEquals("日本", text(activity, R.id.locTitle));
        assertEquals(R.mipmap.ixlabex_trans, resId((ImageView) activity.findViewById(R.id.logo)));

        ViewPager carousel = activity.findViewById(R.id.viewPager);
        assertEquals(2, carousel.getAdapter().getCount());
        View first = carousel.getChildAt(0);
        assertEquals("寿司之家", text(first, R.id.title));
        // The first restaurant has a price, so its price view is visible and its score maps to the
        // 5-point icon. The second restaurant has no price, so its price view is GONE, and it uses
        // the 3-point icon.
        assertEquals("¥300", text(first, R.id.price));
        assertEquals(View.VISIBLE, first.findViewById(R.id.price).getVisibility());
        assertEquals(R.mipmap.icon_score_5, resId((ImageView) first.findViewById(R.id.score)));
        assertEquals("东京 · 寿司", text(first, R.id.des));
        View second = carousel.getChildAt(1);
        // The long name is expected in the carousel cut to 30 characters plus "...".
        assertEquals("一家很长很长名字的拉面店，位于大阪道顿堀附近，营业到深夜并提...", text(second, R.id.title));
        assertEquals(View.GONE, second.findViewById(R.id.price).getVisibility());
        assertEquals(R.mipmap.icon_score_3, resId((ImageView) second.findViewById(R.id.score)));

        ViewGroup sections = activity.findViewById(R.id.otherSections);
        // There are three sections, and each one after the first carries a BELOW rule pointing at
        // the id of the one before it, so they stack vertically in order.
        assertEquals(3, sections.getChildCount());
        for (int i = 1; i < 3; i++) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sections.getChildAt(i).getLayoutParams();
            assertEquals(sections.getChildAt(i - 1).getId(), lp.getRule(RelativeLayout.BELOW));
        }
        View citys = sections.getChildAt(0);
        assertEquals("热门城市", text(citys, R.id.sectionHeader));
        View city = ((ViewGroup) citys.findViewById(R.id.sectionViewPager)).getChildAt(0);
        assertEquals("东京", text(city, R.id.cityTitle));
        // City items hide the shaded overlay and the title and show cityTitle. Topic items do the
        // opposite: overlay, title and description are visible and cityTitle is GONE.
        assertEquals(View.GONE, city.findViewById(R.id.yinying).getVisibility());
        assertEquals(View.GONE, city.findViewById(R.id.title).getVisibility());
        View topics = sections.getChildAt(1);
        assertEquals("美食专题", text(topics, R.id.sectionHeader));
        View topic = ((ViewGroup) topics.findViewById(R.id.sectionViewPager)).getChildAt(0);
        assertEquals(View.VISIBLE, topic.findViewById(R.id.yinying).getVisibility());
        assertEquals("居酒屋指南", text(topic, R.id.title));
        assertEquals("夜晚去哪里", text(topic, R.id.des));
        assertEquals(View.GONE, topic.findViewById(R.id.cityTitle).getVisibility());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        // A version of "1.1" with force set to 1 makes the dialog non-cancelable. The dialog
        // consumes key events, which dispatchKeyEvent returning true shows, and it has no cancel
        // button. Its only action opens the download page.
        backend.data.getJSONObject("version").put("name", "1.1").put("force", 1);
        MainActivity activity = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        assertEquals(View.GONE, dialog.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).getVisibility());
        TextView confirm = dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button);
        assertEquals("立即更新", confirm.getText().toString());
        confirm.performClick();
        assertUpdatePage(activity);
    }

    @Test
    public void optionalUpdateCanWait() throws Exception {
        // Version "1.0.1" without force gives an optional dialog. Confirm opens the download page,
        // and the cancel button dismisses the dialog.
        backend.data.getJSONObject("version").put("name", "1.0.1");
        MainActivity activity = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertUpdatePage(activity);
        TextView cancel = dialog.findViewById(cn.pedant.SweetAlert.R.id.cancel_button);
        assertEquals("暂不更新", cancel.getText().toString());
        cancel.performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void locationImageOpensLocationPage() throws Exception {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.locImage).performClick();
        assertPage(activity, "http://cn.mealapp.example/loc/81.xhtml", "日本");
    }

    @Test
    public void searchOpensRestaurantSearch() throws Exception {
        prefs().edit().putString("countryid", "44").commit();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.search).performClick();
        // The search url carries the saved country as its query. The title is cut to 10 characters
        // here, while the home header cuts the same name to 8.
        assertPage(activity, "http://app.example/app_restaurants/search.xhtml?country=44", "大不列颠及北爱尔兰联...");
    }

    @Test
    public void restaurantOpensItsPage() throws Exception {
        MainActivity activity = launch().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).getChildAt(1).performClick();
        String title = "一家很长很长名字的拉面店，位于大阪道顿堀附近...";
        Intent intent = assertPage(activity, "http://cn.mealapp.example/r/2.xhtml", title);
        assertEquals(title, intent.getStringExtra("share_title"));
        assertEquals(title, intent.getStringExtra("desc"));
    }

    @Test
    public void sectionItemOpensItsPageWhenItHasOne() throws Exception {
        MainActivity activity = launch().get();
        ViewGroup citys = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.otherSections)).getChildAt(0);
        ViewGroup pager = citys.findViewById(R.id.sectionViewPager);
        // The first city has a page and opens it. The second has none, so the tap starts no
        // activity.
        pager.getChildAt(0).performClick();
        assertPage(activity, "http://cn.mealapp.example/city/1.xhtml", "东京");
        pager.getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static int resId(ImageView image) {
        // Reads which drawable resource the image was created from, so the tests can compare it
        // with R.mipmap ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static void assertUpdatePage(MainActivity activity) {
        // Consumes the next started intent. A VIEW intent on the download url is expected, which
        // hands the download to whatever app handles that url.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://app.example/download/ixlabex.apk", intent.getDataString());
    }
}
