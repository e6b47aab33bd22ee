/*
 * Lets the user pick a country from a list fetched over HTTP and returns the chosen id to the
 * caller. onCreate wires the search box and list, then initData sends one Volley GET whose
 * listener fills countryList, attaches ListAdapter and sets the click handler. Typing in the
 * search box runs the adapter's filter. The filter's results replace both the adapter's visible
 * list and countryList, so item clicks always index what is shown. A tap puts the id under
 * "countryid", sets result code 0 and finishes.
 */
package com.ixlabex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCountryActivity extends Activity {

    /**
     * Holds the rows on screen: every parsed item at first, then whatever the last filter
     * published.
     */
    List<Map<String, String>> countryList = new ArrayList<Map<String, String>>();
    ListView mListView;
    RequestQueue requestQueue;
    EditText searchText;
    ListAdapter adapter;
    SweetAlertDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_view);

        findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchText = (EditText) findViewById(R.id.txt_input);
        searchText.setTextColor(Color.BLACK);
        searchText.requestFocus();
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                if(adapter!=null){
                    // Skipped until the response has created the adapter, so text typed during
                    // loading filters nothing until the next change.
                    adapter.getFilter().filter(s);
                }
            }
        };
        searchText.addTextChangedListener(textWatcher);

        mListView = (ListView) findViewById(R.id.listView);

        initData();

    }

    @Override
    public void onDestroy() {
        // requestQueue is always set by this point, because countryList starts empty in each new
        // instance and initData then creates the queue; stopping it here ends its dispatching
        // along with the activity.
        requestQueue.stop();
        super.onDestroy();
    }

    private void initData() {

        // Fetches only while the list is empty, so it runs once per instance.
        if(countryList.size()<=0){
            //显示加载中进度条
            pDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#ff7302"));
            pDialog.setTitleText("正在加载...");
            pDialog.show();

            if(requestQueue==null){
                requestQueue = Volley.newRequestQueue(this);
            }
            String JSONDataUrl = "http://shop.example/rest/listCountry";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, JSONDataUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                // A non-zero code counts as a server error: the dialog is
                                // dismissed and no adapter is built.
                                if(jsonObject.getInt("code")!=0){
                                    Toast.makeText(SelectCountryActivity.this, "获取数据异常，code:"+jsonObject.getInt("code"), Toast.LENGTH_SHORT).show();
                                    pDialog.dismiss();
                                }else{
                                    // 解析数据
                                    JSONArray items = jsonObject.getJSONArray("data");
                                    int length = items.length();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject item = items.getJSONObject(i);
                                        Map<String,String> map = new HashMap<String,String>();

                                        // Every item needs all five keys; a missing key throws
                                        // JSONException, handled below, and the list is then never
                                        // attached.
                                        map.put("img",item.getString("img"));
                                        map.put("title", item.getString("title"));
                                        map.put("py", item.getString("py"));
                                        map.put("id", item.getString("id"));
                                        map.put("url", item.getString("url"));

                                        countryList.add(map);
                                    }
                                    adapter = new ListAdapter(SelectCountryActivity.this, countryList);
                                    mListView.setAdapter(adapter);
                                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // publishResults reassigns countryList, so position
                                            // indexes the filtered rows; a filtered row carries
                                            // only id and title, which is all that is needed here.
                                            Map<String, String> obj = countryList.get(position);
                                            Intent intent = new Intent();
                                            intent.putExtra("countryid", obj.get("id"));
                                            // Result code 0 carries the selected id back to the
                                            // caller.
                                            setResult(0, intent);
                                            finish();
                                        }
                                    });
                                    pDialog.dismiss();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(SelectCountryActivity.this, "获取数据异常:"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                pDialog.dismiss();
                                Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            //network error
                            Toast.makeText(SelectCountryActivity.this, "获取数据异常:"+volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                            pDialog.dismiss();
                        }
                    }
            ) {
                //添加报文头信息
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Each request carries the same extra headers that the web views send.
                    return IxlabexUtils.getExtraHeaders(SelectCountryActivity.this);
                }
            };

            requestQueue.add(jsonObjectRequest);

        }

    }

    class ListAdapter extends BaseAdapter implements Filterable {

        /**
         * mList keeps the full parsed list for filtering; mFilterableList is what the list view
         * shows.
         */
        List<Map<String, String>> mList;
        List<Map<String, String>> mFilterableList;
        private LayoutInflater inflater;

        public ListAdapter(Context context, List<Map<String, String>> list) {
            this.mList = list;
            // Both start as the same list object, so the unfiltered view is the parsed list
            // itself.
            this.mFilterableList=list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mFilterableList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFilterableList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the visible list, so they change whenever the filter runs.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String,String> map= mFilterableList.get(position);

            // Recycled rows are reused, and the title is set every time so a row never keeps a
            // previous country's text.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_country_item, null);
            }
            TextView country= (TextView) convertView.findViewById(R.id.country);
            country.setText(map.get("title"));
            country.setTextColor(Color.BLACK);

            return convertView;
        }

        @Override
        public Filter getFilter() {
            if(mFilter==null){
                mFilter = new NameFilter();
            }
            return mFilter;
        }

        private NameFilter mFilter;

        class NameFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Appending to an empty string turns a null constraint into the text null instead
                // of failing; only the query is lower-cased, not the text it is matched against.
                String s = charSequence + "";
                String filterString = s.toLowerCase();
                FilterResults results = new FilterResults();
                if(!TextUtils.isEmpty(charSequence)){
                    final List<Map<String,String>> filterList = new ArrayList<Map<String,String>>();
                    for (Map<String,String> map : mList) {
                        // Each row is matched as py and title joined by a bar, so a query can hit
                        // either field. Example: py canada, title Canada and query CAN give
                        // canada|Canada, which contains can, so the row stays.
                        String search=map.get("py")+"|"+map.get("title");
                        if (search.contains(filterString)) {
                            // Filtered rows are new maps with only id and title, the two keys that
                            // getView and the click handler read.
                            Map<String,String> filterMap = new HashMap<String,String>();
                            filterMap.put("id",map.get("id"));
                            filterMap.put("title",map.get("title"));
                            filterList.add(filterMap);
                        }
                    }
                    results.values = filterList;
                    results.count = filterList.size();
                }else{
                    // An empty query restores the full list unchanged.
                    results.values = mList;
                    results.count = mList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after filtering finishes on a worker thread; the cast
                // matches the list types built in performFiltering.
                mFilterableList = (List<Map<String,String>>) results.values;
                countryList=mFilterableList;
                // With no matches, the data set is invalidated rather than just refreshed.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

    }

}
