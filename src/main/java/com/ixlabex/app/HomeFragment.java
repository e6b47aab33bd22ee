/*
 * Builds the home screen: it fetches a JSON payload for a location id and fills the inflated
 * layout. `loadData` takes the id as given or from preferences and sends an authenticated GET
 * through Volley. Its response handler may show an update dialog, stores the user type, and fills
 * the location card and the buttons. It then turns list entry 0 into the restaurant pager and
 * hands the remaining entries to `buildSections`, which stacks one pager per entry. Choosing a
 * location or a nearby result comes back through `onActivityResult` and calls `loadData` again.
 * Every method needs `mainActivity` set by `newInstance`, and the response handler needs `view`
 * already created by `onCreateView`.
 */
package com.ixlabex.app;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixlabex.app.common.IxlabexUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment{

    /**
     * Host activity, used as the Context for requests, inflation, dialogs, image loading and
     * intents; it is assigned only in newInstance.
     */
    MainActivity mainActivity;
    /**
     * Single Volley queue for this fragment, created once in onCreate and stopped in onDestroy.
     */
    RequestQueue requestQueue;
    /**
     * Inflater from the host activity; buildSections uses it to create section layouts that are
     * not yet attached to a parent.
     */
    LayoutInflater mInflater;
    /**
     * Id, title and page URL of the current location from the last response; the click listeners
     * read these fields when clicked, not when they are created.
     */
    private String cid;
    private String ctitle;
    private String curl;
    /**
     * Last user type from the server, persisted to preferences and passed to the activity after
     * each load.
     */
    String userType = "";
	/**
	 * Root view from onCreateView; the response handler and buildSections look up all their
	 * widgets in it.
	 */
	private View view;
    /**
     * Update details from the optional newVersion object; the dialog buttons read newVersionUrl at
     * click time.
     */
    private boolean newVersion = false;
    private String newVersionFeature;
    private int newVersionForce;
    private String newVersionTitle;
    private String newVersionUrl;

    /**
     * The only place mainActivity is assigned, so the fragment must be created through this
     * factory before onCreate runs.
     */
    public static HomeFragment newInstance(MainActivity mainActivity) {
        HomeFragment fragment = new HomeFragment();
        fragment.mainActivity = mainActivity;
        return fragment;
    }

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        // Keeps an existing queue instead of creating a second one.
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(mainActivity);
        }
        mInflater = LayoutInflater.from(mainActivity);
        // An empty id makes loadData fall back to the id saved in preferences.
        loadData("");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home_content, container, false);
        return view;
    }

    public void loadData(String countryid){
        // The same private preferences file holds both the chosen location id and the user type.
        final SharedPreferences prefs = mainActivity.getSharedPreferences("ixlabex", Context.MODE_PRIVATE);
        // Empty or null input means "use the saved id" (defaulting to an empty string). A
        // non-empty id is saved first, with commit() writing it synchronously, so the next empty
        // call reuses it.
        if(TextUtils.isEmpty(countryid)){
            countryid = prefs.getString("countryid", "");
        }else{
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("countryid", countryid);
            editor.commit();
        }

        // The location id is appended as a query parameter; with nothing saved yet it is sent
        // empty.
        String JSONDataUrl = "http://app.example/rest/home?locID=" + countryid;
        // Volley delivers the listener callbacks on the main thread, so the handler below can
        // touch views directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, JSONDataUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // "data" and "data.loc" are required; getJSONObject throws if either is
                    // missing, and the catch below then shows a toast before anything is drawn.
                    JSONObject obj = response.getJSONObject("data");
                    JSONObject loc = obj.getJSONObject("loc");
                    // The update dialog appears only when newVersion is present and not JSON null;
                    // the rest of the page still loads after it.
                    if(obj.isNull("newVersion")==false) {
                        JSONObject newVersionObject = obj.getJSONObject("newVersion");
                        newVersion = true;
                        newVersionFeature = newVersionObject.getString("feature");
                        newVersionForce = newVersionObject.getInt("force");
                        newVersionTitle = newVersionObject.getString("title");
                        newVersionUrl = newVersionObject.getString("url");
                        // force == 1 gives a dialog that cannot be cancelled and has no cancel
                        // button; any other value gives an optional update with a cancel button.
                        if(newVersionForce==1){
                            // setCancelable(false) stops back and outside touches from closing the
                            // dialog.
                            SweetAlertDialog dialog = new SweetAlertDialog(mainActivity, SweetAlertDialog.NORMAL_TYPE);
                            dialog.setCancelable(false);
                            // Every key other than search returns false, so it gets normal
                            // handling, which cannot close the dialog because of the line above.
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_SEARCH)
                                    {
                                        return true; // swallow the search key so the forced update dialog stays
                                    } else
                                    {
                                        return false;
                                    }
                                }
                            });
                            // The confirm handler opens the update URL but never dismisses the
                            // dialog, so it is still showing when the user returns.
                            dialog.setTitleText(newVersionTitle)
                                    .setContentText(newVersionFeature)
                                    .setConfirmText("立即更新")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            // ACTION_VIEW on the URL lets the system pick an app
                                            // that can open it.
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(newVersionUrl));
                                            startActivity(intent);
                                        }
                                    }).show();
                        }else{
                            // Optional update: confirm opens the same URL, and the cancel button
                            // only cancels the dialog.
                            new SweetAlertDialog(mainActivity, SweetAlertDialog.NORMAL_TYPE)
                                .setTitleText(newVersionTitle)
                                .setContentText(newVersionFeature)
                                .setConfirmText("立即更新")
                                .setCancelText("暂不更新").showCancelButton(true)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(newVersionUrl));
                                        startActivity(intent);
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        // cancel() closes the dialog and does nothing else; no
                                        // state changes when the update is declined.
                                        sDialog.cancel();
                                    }
                                }).show();
                        }
                    }
                    // optString returns an empty string when userType is missing, so later code
                    // never sees null here.
                    userType = obj.optString("userType");

                    // Stored before handleUserType runs, so anything reading the preference during
                    // that call sees the new value.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("userType", userType);
                    editor.commit();
                    mainActivity.handleUserType(userType);

                    // Uses view from onCreateView; if the response arrived before the view
                    // existed, this line would throw and the catch would show a toast.
                    ImageView logoImage = (ImageView) view.findViewById(R.id.logo);
                    // The logged-in logo is used only when userType starts with "3", for example
                    // "31"; an empty userType fails startsWith and gets the default logo.
                    if(!TextUtils.isEmpty("userType") && userType.startsWith("3")){
                        logoImage.setImageResource(R.mipmap.ixlabex_trans_logined);
                    }else{
                        logoImage.setImageResource(R.mipmap.ixlabex_trans);
                    }

                    // id, title and url are required in loc; getString throws if any is missing.
                    cid = loc.getString("id");
                    ctitle = loc.getString("title");
                    curl = loc.getString("url");

                    ImageView locImage = (ImageView)view.findViewById(R.id.locImage);
                    // Picasso loads the image asynchronously into the view; img is also required.
                    Picasso.with(mainActivity).load(loc.getString("img")).into(locImage);
                    // Opens the location page in the web view. It reads curl and ctitle when
                    // clicked, so it always uses the latest loaded location.
                    View.OnClickListener imageClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mainActivity, WebViewActivity.class);
                            try{
                                intent.putExtra("url", curl);
                                intent.putExtra("title", ctitle);
                            }catch(Exception e){
                                Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        }
                    };
                    locImage.setOnClickListener(imageClickListener);

                    TextView locTitle = (TextView)view.findViewById(R.id.locTitle);
                    // Keeps at most 8 characters: a 12-character title becomes its first 8
                    // characters plus "...", and a title of 8 or fewer is shown as is.
                    int showLength = 8;
                    String showTitle = ctitle;
                    if(!TextUtils.isEmpty(showTitle) && showTitle.length()>showLength){
                        showTitle = showTitle.substring(0, showLength) + "...";
                    }
                    locTitle.setText(showTitle);

                    // Opens location selection for a result with request code 0; the chosen id
                    // comes back through onActivityResult.
                    View.OnClickListener switchListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mainActivity, SelectCountryActivity.class);
                            startActivityForResult(intent, 0);
                        }
                    };
                    RelativeLayout switchButton = (RelativeLayout)view.findViewById(R.id.switchcountry);
                    switchButton.setOnClickListener(switchListener);

                    // The search page URL uses cid as the country parameter. The title is the
                    // location title plus a fixed suffix, cut to 10 characters; for example, 6
                    // characters plus a 5-character suffix gives 11, so it shows the first 10 plus
                    // "...".
                    View.OnClickListener searchListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mainActivity, WebViewActivity.class);
                            try{
                                intent.putExtra("url", "http://app.example/app_restaurants/search.xhtml?country="+cid);
                                int showLength = 10;
                                String showTitle = ctitle + " - 餐馆";
                                if(!TextUtils.isEmpty(showTitle) && showTitle.length()>showLength){
                                    showTitle = showTitle.substring(0, showLength) + "...";
                                }
                                intent.putExtra("title", showTitle);
                            }catch(Exception e){
                                Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        }
                    };
                    RelativeLayout searchButton = (RelativeLayout)view.findViewById(R.id.search);
                    searchButton.setOnClickListener(searchListener);

                    // The nearby screen uses the same request code 0, so its result also passes
                    // through onActivityResult and can reload the page.
                    View.OnClickListener nearListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mainActivity, NearActivity.class);
                            startActivityForResult(intent, 0);
                        }
                    };
                    RelativeLayout nearButton = (RelativeLayout)view.findViewById(R.id.near);
                    nearButton.setOnClickListener(nearListener);

                    // Entry 0 of list feeds the restaurant pager and its header; entries from 1 on
                    // become the stacked sections. An empty list throws on getJSONObject(0) and is
                    // reported by the catch.
                    JSONArray arr = obj.getJSONArray("list");
                    TextView restrantHeader = (TextView)view.findViewById(R.id.restrant_header);
                    restrantHeader.setText(arr.getJSONObject(0).getString("title"));
                    JSONArray cantingArr = arr.getJSONObject(0).getJSONArray("list");
                    int appsCt = cantingArr.length();
                    List<Map<String, Object>> cantingList = new ArrayList<Map<String, Object>>();
                    // Each restaurant needs img, title, url, des, icon and an integer score, or
                    // getString/getInt throws and stops the rest of the page from being built.
                    for(int i=0; i<appsCt; i++){
                        JSONObject oj = cantingArr.getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("img", oj.getString("img"));
                        map.put("title", oj.getString("title"));
                        map.put("url", oj.getString("url"));
                        map.put("des", oj.getString("des"));
                        map.put("icon", oj.getString("icon"));
                        map.put("score", oj.getInt("score"));
                        // price is optional. When it is absent or null the key is left out, and
                        // the adapter's lookup then gives null, which hides the price label.
                        if(!oj.isNull("price")) {
                            map.put("price", oj.getString("price"));
                        }
                        cantingList.add(map);
                    }
                    // Setting a new adapter on each load replaces the pages from any earlier load.
                    RestaurantAdapter adapter = new RestaurantAdapter(cantingList);
                    ViewPager view_pager = (ViewPager)view.findViewById(R.id.viewPager);
                    view_pager.setAdapter(adapter);

                    // Runs last, so a parse error in entry 0 stops the sections from being built
                    // as well.
                    buildSections(arr);
                } catch (Exception e) {
                    // Any failure in the handler, JSON or view lookup, ends here. It shows a toast
                    // and logs; widgets already filled keep their new values.
                    Toast.makeText(mainActivity, "error:"+e.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP errors only show a toast; the screen keeps whatever it showed
                // before.
                Toast.makeText(mainActivity, "error:"+error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }){
            // Each request carries the extra headers from the shared utility, built from the
            // activity when the request is sent.
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                return IxlabexUtils.getExtraHeaders(mainActivity);
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds one pager section per list entry after the first. Each section is placed below the
     * one before it, so they stack vertically inside the container.
     */
    private void buildSections(JSONArray arr) throws JSONException {
        RelativeLayout otherSections = (RelativeLayout)view.findViewById(R.id.otherSections);
        // Removes sections from any earlier load so a reload does not add a second copy.
        otherSections.removeAllViews();

        List<RelativeLayout> layoutList = new ArrayList<RelativeLayout>();
        for(int i=1; i<arr.length(); i++){
            // Inflated with no parent, so the layout's own layout params are not applied; the
            // layout params for the stacking rule are set below.
            RelativeLayout sectionRelativeLayout = (RelativeLayout) mInflater.inflate(R.layout.section_content,null,false);

            // Each section item needs img; title, des and url default to an empty string when
            // missing.
            JSONArray dataArr = arr.getJSONObject(i).getJSONArray("list");
            // An entry with no type gets an empty string, which SectionAdapter handles like any
            // type other than "citys".
            String sectionType = arr.getJSONObject(i).optString("type");
            TextView sectionHeader = (TextView)sectionRelativeLayout.findViewById(R.id.sectionHeader);
            String sectionTitle = arr.getJSONObject(i).optString("title");
            sectionHeader.setText(sectionTitle);
            int dataCt = dataArr.length();
            List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
            for(int j=0; j<dataCt; j++){
                JSONObject oj = dataArr.getJSONObject(j);
                Map<String, String> map = new HashMap<String, String>();
                map.put("img", oj.getString("img"));
                map.put("title", oj.optString("title"));
                map.put("des", oj.optString("des"));
                map.put("url", oj.optString("url"));
                dataList.add(map);
            }

            // A generated id that is unique at runtime, so the next section's BELOW rule can refer
            // to this one.
            sectionRelativeLayout.setId(View.generateViewId());
            layoutList.add(sectionRelativeLayout);
            // The first section is added with the default layout params and sits at the top of the
            // container.
            if(i==1){
                otherSections.addView(sectionRelativeLayout);
            }else{
                // stack each further section below the previous one
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Section i is stored at list index i - 1, so index i - 2 is the previous section.
                // For example, i = 3 is placed below the section at index 1, which is section 2.
                int anchor = (layoutList.get(i - 2)).getId();
                lp.addRule(RelativeLayout.BELOW, anchor);
                otherSections.addView(sectionRelativeLayout, lp);
            }

            // The section type decides which overlay fields the adapter shows on each card.
            SectionAdapter sectionAdapter = new SectionAdapter(sectionType, dataList);
            ViewPager sectionViewPager = (ViewPager)sectionRelativeLayout.findViewById(R.id.sectionViewPager);
            sectionViewPager.setAdapter(sectionAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the result code is 0 and an intent came back. If that intent has no
        // countryid, the extra is null and loadData falls back to the saved id.
        if(resultCode==0 && data!=null){
            String countryid = data.getStringExtra("countryid");
            loadData(countryid);
        }
    }

    /**
     * Pager adapter for the restaurant cards built from list entry 0; each page is a view inflated
     * from the item layout, with the key object taken from its map.
     */
    private class RestaurantAdapter extends PagerAdapter {

        private List<Map<String, Object>> mList;
        public RestaurantAdapter(List<Map<String, Object>> list){
            mList = list;
        }

        @Override
        public int getCount() {
            // One page per restaurant map; an empty list gives a pager with no pages.
            return mList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
        /**
         * instantiateItem returns the page view itself as the key, so a page matches its key only
         * when they are the same object.
         */
        @Override
        public boolean isViewFromObject(View itemView, Object object) {
            return itemView == object;
        }

        /**
         * Builds one page, adds it to the container itself and returns the same view as the key.
         * The first page gets a 16dp left inset and the others 8dp, so later cards sit closer
         * together.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // attachToRoot is false because the view is added to the container explicitly further
            // down.
            View item = LayoutInflater.from(mainActivity).inflate(R.layout.restaurant_item, container, false);
            final Map map = mList.get(position);

            ImageView imageView = (ImageView)item.findViewById(R.id.image);
            Picasso.with(mainActivity).load((String)map.get("img")).into(imageView);

            // The image is full width and 213dp tall, converted to pixels by the shared utility.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)IxlabexUtils.dp2px(mainActivity, 213));
            if (position == 0) {
                layoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 16), 0, 0, 0);
            } else {
                layoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 8), 0, 0, 0);
            }
            imageView.setLayoutParams(layoutParams);

            // The price label is changed only when a price string exists; its top margin of 145dp
            // places it over the image.
            if(!TextUtils.isEmpty((String)map.get("price"))){
                TextView price = (TextView)item.findViewById(R.id.price);
                price.setText((String)map.get("price"));
                price.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams priceLayoutParams = (RelativeLayout.LayoutParams) price.getLayoutParams();
                if (position == 0) {
                    priceLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 16), (int)IxlabexUtils.dp2px(mainActivity, 145), 0, 0);
                } else {
                    priceLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 8), (int)IxlabexUtils.dp2px(mainActivity, 145), 0, 0);
                }
                price.setLayoutParams(priceLayoutParams);
            }

            TextView title = (TextView)item.findViewById(R.id.title);
            String titleText = (String)map.get("title");
            // Titles are cut to 30 characters plus "..."; for example, a 35-character name shows
            // 30 characters and the ellipsis.
            int showLength = 30;
            if(!TextUtils.isEmpty(titleText) && titleText.length()>showLength){
                titleText = titleText.substring(0, showLength) + "...";
            }
            title.setText(titleText);
            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
            if (position == 0) {
                titleLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 16), (int)IxlabexUtils.dp2px(mainActivity, 6), 0, 0);
            } else {
                titleLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 8), (int)IxlabexUtils.dp2px(mainActivity, 6), 0, 0);
            }
            title.setLayoutParams(titleLayoutParams);

            ImageView scoreImage = (ImageView)item.findViewById(R.id.score);
            // Finds a mipmap resource by name from the score. A score of 4 looks up
            // "icon_score_4", and getIdentifier returns 0 when no resource has that name.
            int resId = getResources().getIdentifier("icon_score_"+((Integer)map.get("score")).intValue(), "mipmap", mainActivity.getPackageName());
            scoreImage.setImageResource(resId);
            LinearLayout.LayoutParams scoreLayoutParams = (LinearLayout.LayoutParams) scoreImage.getLayoutParams();
            if (position == 0) {
                scoreLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 16), 0, 0, 0);
            } else {
                scoreLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 8), 0, 0, 0);
            }
            scoreImage.setLayoutParams(scoreLayoutParams);

            TextView des = (TextView)item.findViewById(R.id.des);
            des.setText((String)map.get("des"));

            // The placeholder gets a 10dp top margin; its left inset is 16dp on the first page and
            // 0 on the others.
            View pView = item.findViewById(R.id.placeHolder);
            RelativeLayout.LayoutParams pLayoutParams = (RelativeLayout.LayoutParams) pView.getLayoutParams();
            if (position == 0) {
                pLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 16), (int)IxlabexUtils.dp2px(mainActivity, 10), 0, 0);
            } else {
                pLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity, 0), (int)IxlabexUtils.dp2px(mainActivity, 10), 0, 0);
            }
            pView.setLayoutParams(pLayoutParams);

            // The page must be added to the container here, because the pager expects
            // instantiateItem to add it.
            container.addView(item);
            // Opens the restaurant URL in the web view. The title is cut to 22 characters, and the
            // same text is sent as the title, the share title and the description.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, WebViewActivity.class);
                    try{
                        intent.putExtra("url", (String)map.get("url"));
                        String title = (String)map.get("title");
                        int showLength = 22;
                        if(!TextUtils.isEmpty(title) && title.length()>showLength){
                            title = title.substring(0, showLength) + "...";
                        }
                        intent.putExtra("title", title);
                        intent.putExtra("share_title", title);
                        intent.putExtra("desc", title);
                    }catch(Exception e){
                        Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
            });
            return item;
        }
    }

    /**
     * Stops the queue's dispatchers so queued requests are not processed after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Pager adapter for the sections after the first; all cards share one item layout, and
     * sectionType chooses which overlay views are turned on.
     */
    private class SectionAdapter extends PagerAdapter {

        /**
         * Type string from the list entry; only the exact value "citys" selects the city layout.
         */
        private String sectionType;
        private List<Map<String, String>> mList;
        public SectionAdapter(String sectionType, List<Map<String, String>> list){
            this.sectionType = sectionType;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
        @Override
        public boolean isViewFromObject(View itemView, Object object) {
            return itemView == object;
        }

        /**
         * Same page flow as the restaurant adapter: inflate, fill, add to the container, and
         * return the view as its own key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // attachToRoot is false because the page is added to the container before it is
            // returned.
            View item = LayoutInflater.from(mainActivity).inflate(R.layout.city_item, container, false);
            final Map map = mList.get(position);

            ImageView imageView = (ImageView)item.findViewById(R.id.image);
            Picasso.with(mainActivity).load((String)map.get("img")).into(imageView);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)IxlabexUtils.dp2px(mainActivity, 213));
            if (position == 0) {
                layoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,16), 0, 0, 0);
            } else {
                layoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,8), 0, 0, 0);
            }
            imageView.setLayoutParams(layoutParams);

            // City cards show only a title, 50dp from the top. Every other type shows the overlay
            // image, a title at 158dp and a description at 182dp, each only when its text is
            // non-empty.
            if("citys".equals(sectionType)){
                if(!TextUtils.isEmpty((String)map.get("title"))){
                    TextView cityTitle = (TextView)item.findViewById(R.id.cityTitle);
                    cityTitle.setVisibility(View.VISIBLE);
                    cityTitle.setText((String)map.get("title"));

                    RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) cityTitle.getLayoutParams();
                    if (position == 0) {
                        titleLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,16), (int)IxlabexUtils.dp2px(mainActivity,50), 0, 0);
                    } else {
                        titleLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,8), (int)IxlabexUtils.dp2px(mainActivity,50), 0, 0);
                    }
                    cityTitle.setLayoutParams(titleLayoutParams);
                }
            }else {
                // The overlay image follows the card's left inset (16dp on the first page, 8dp
                // otherwise) so it lines up with the image.
                ImageView yinying = (ImageView)item.findViewById(R.id.yinying);
                yinying.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams yinyingLayoutParams = (RelativeLayout.LayoutParams) yinying.getLayoutParams();
                if (position == 0) {
                    yinyingLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,16), 0, 0, 0);
                } else {
                    yinyingLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,8), 0, 0, 0);
                }
                yinying.setLayoutParams(yinyingLayoutParams);

                if(!TextUtils.isEmpty((String)map.get("title"))){
                    TextView title = (TextView)item.findViewById(R.id.title);
                    title.setVisibility(View.VISIBLE);
                    title.setText((String)map.get("title"));
                    RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
                    if (position == 0) {
                        titleLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,16), (int)IxlabexUtils.dp2px(mainActivity,158), 0, 0);
                    } else {
                        titleLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,8), (int)IxlabexUtils.dp2px(mainActivity,158), 0, 0);
                    }
                    title.setLayoutParams(titleLayoutParams);
                }

                // A missing description stays an empty string from optString, so this block is
                // skipped and the label's visibility is left unchanged.
                if(!TextUtils.isEmpty((String)map.get("des"))){
                    TextView des = (TextView)item.findViewById(R.id.des);
                    des.setVisibility(View.VISIBLE);
                    des.setText((String) map.get("des"));
                    RelativeLayout.LayoutParams desLayoutParams = (RelativeLayout.LayoutParams) des.getLayoutParams();
                    if (position == 0) {
                        desLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,16), (int)IxlabexUtils.dp2px(mainActivity,182), 0, 0);
                    } else {
                        desLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,8), (int)IxlabexUtils.dp2px(mainActivity,182), 0, 0);
                    }
                    des.setLayoutParams(desLayoutParams);
                }
            }

            View pView = item.findViewById(R.id.placeHolder);
            RelativeLayout.LayoutParams pLayoutParams = (RelativeLayout.LayoutParams) pView.getLayoutParams();
            if (position == 0) {
                pLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,16), (int)IxlabexUtils.dp2px(mainActivity,10), 0, 0);
            } else {
                pLayoutParams.setMargins((int)IxlabexUtils.dp2px(mainActivity,0), (int)IxlabexUtils.dp2px(mainActivity,10), 0, 0);
            }
            pView.setLayoutParams(pLayoutParams);

            // The page must be added to the container here, as the pager expects, before it is
            // returned.
            container.addView(item);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cards with an empty URL (optString gives an empty string when it is missing)
                    // ignore clicks and open nothing.
                    if(!TextUtils.isEmpty((String)map.get("url"))) {
                        Intent intent = new Intent();
                        intent.setClass(mainActivity, WebViewActivity.class);
                        try {
                            intent.putExtra("url", (String) map.get("url"));
                            intent.putExtra("title", (String) map.get("title"));
                        } catch (Exception e) {
                            Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
                            e.printStackTrace();
                        }
                        startActivity(intent);
                    }
                }
            });
            return item;
        }
    }
}
