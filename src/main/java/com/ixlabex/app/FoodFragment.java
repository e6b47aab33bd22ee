/*
 * Builds a pull-to-refresh list of food entries from a bundled JSON asset. onCreateView fills
 * infoList from the asset before creating the adapter, so row 0 is the "loc" entry and later rows
 * come from "list". Each row is a map with img, title, url and des keys. The adapter draws row 0
 * with a header layout and the rest with an item layout, and tapping either opens WebViewActivity
 * with that row's url and title. A pull appends a placeholder row and runs a task whose completion
 * ends the refresh indicator.
 */
package com.ixlabex.app;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodFragment extends ListFragment {
	Activity mainActivity;
	PullToRefreshListView pullToRefreshView;
	/**
	 * Backing list shared with the adapter: index 0 holds the header entry and later indexes hold
	 * item rows. Changes to it must be followed by notifyDataSetChanged.
	 */
	List<Map<String, String>> infoList = new ArrayList<Map<String, String>>();
	ListAdapter adapter;

	public static FoodFragment newInstance(Activity activity) {
		FoodFragment f = new FoodFragment();
		f.mainActivity = activity;
        return f;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.food_content,container, false);
		// Appends the asset rows to infoList without clearing it first.
		initData();

        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.list);
        adapter = new ListAdapter(mainActivity, infoList);
        pullToRefreshView.setAdapter(adapter);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                Map<String, String> map = new HashMap<String, String>();
                map.put("img","http://img.redimg.cn/p//2017/03/27/yangj_20170327153203_0.jpg");
                // The title counts the rows already present, so with the header and two items
                // loaded the new row is titled title3.
                map.put("title","title"+(infoList.size()));
                map.put("url","http://m.oschina.net");
                map.put("des","des");
                infoList.add(map);

                // The task does no real work. Its onPostExecute is what stops the refresh
                // indicator, while the added row appears once notifyDataSetChanged runs.
                new GetDataTask().execute();
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. A read
     * failure is only printed. Any JSONException, such as a missing key, is logged and stops
     * parsing, keeping the rows already added.
     */
    private void initData(){
		String fileName = "gourmet.json";
		String res = "";
		try {
			InputStream in=getResources().getAssets().open(fileName);
			int length=in.available();
			byte [] buffer=new byte[length];
			in.read(buffer);
			in.close();
			res=EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			JSONObject data = new JSONObject(res);
			// Expected shape: a top-level data object holding a loc object and a list array, each
			// entry carrying img, title, url and des strings.
			JSONObject dataj=data.getJSONObject("data");
			JSONObject loc=dataj.getJSONObject("loc");
			Map<String, String> map = new HashMap<String, String>();
			map.put("img",loc.getString("img"));
			map.put("title",loc.getString("title"));
			map.put("url",loc.getString("url"));
			map.put("des",loc.getString("des"));
			infoList.add(map);

			JSONArray apps = dataj.getJSONArray("list");
			int appsCt = apps.length();
			for(int i=0; i < appsCt; i++) {
				JSONObject oj = apps.getJSONObject(i);

				map = new HashMap<String, String>();
				map.put("img",oj.getString("img"));
				// Item titles get a 1-based suffix, so a first entry titled Soup is shown as
				// Soup1.
				map.put("title",oj.getString("title") + (i + 1));
				map.put("url",oj.getString("url"));
				map.put("des",oj.getString("des"));
				infoList.add(map);
			}
		} catch (JSONException e) {
			Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
			e.printStackTrace();
		}
    }
	
	@Override
    public void onDestroy() { 
      super.onDestroy();
    }

    /**
     * Renders infoList using two layouts. A String tag on each view, head or item, records which
     * layout it was inflated from.
     */
    class ListAdapter extends ArrayAdapter<Map<String, String>> {
        private LayoutInflater inflater;

		public ListAdapter(Context context, List<Map<String, String>> list) {
            super(context, 0, list);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Map<String, String> info = this.getItem(position);
			
			// Recycled views can come from either layout, so a view tagged item is discarded and
			// food_head is inflated instead. The tag is then set so later recycling can tell the
			// layouts apart.
			if(position == 0){
				if (convertView == null || convertView.getTag().equals("item"))
					convertView = inflater.inflate(R.layout.food_head, null);
				convertView.setTag("head");
				
				ImageView image = (ImageView) convertView.findViewById(R.id.img);
				Picasso.with(mainActivity).load(info.get("img")).into(image);

				TextView locTitle = (TextView) convertView.findViewById(R.id.loc_title);
				locTitle.setText(info.get("title"));
				
				TextView locDes = (TextView) convertView.findViewById(R.id.loc_des);
				locDes.setText(info.get("des"));
				
				// The header binds one listener to its image, title and description instead of the
				// whole row.
				OnClickListener onClickListener = new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mainActivity, WebViewActivity.class);
						try {
                            intent.putExtra("url", info.get("url"));
                            intent.putExtra("title", info.get("title"));
                        }catch(Exception e){
                            Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
                            e.printStackTrace();
                        }
                        mainActivity.startActivity(intent);
                    }
                };
                image.setOnClickListener(onClickListener);
                locTitle.setOnClickListener(onClickListener);
                locDes.setOnClickListener(onClickListener);
			}else{
                // Mirror of the header check: a recycled header view is replaced so item rows
                // always find the food_list view ids.
                if (convertView == null || convertView.getTag().equals("head"))
                    convertView = inflater.inflate(R.layout.food_list, null);
                convertView.setTag("item");

                ImageView thumb_image = (ImageView) convertView.findViewById(R.id.list_image);
                Picasso.with(mainActivity).load(info.get("img")).into(thumb_image);

                TextView title = (TextView) convertView.findViewById(R.id.title);
                title.setText(info.get("title"));

                TextView des = (TextView) convertView.findViewById(R.id.des);
                des.setText(info.get("des"));

                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mainActivity, WebViewActivity.class);
                        try {
                            intent.putExtra("url", info.get("url"));
                            intent.putExtra("title", info.get("title"));
                        } catch (Exception e) {
                            Log.e("IxlabexLog", "Json parse error:" + e.getMessage());
                            e.printStackTrace();
                        }
                        mainActivity.startActivity(intent);
                    }
                };
                // Item rows take clicks on the whole view. The listener captures this position's
                // map, so rebinding a recycled view replaces it with one for the new entry.
                convertView.setOnClickListener(onClickListener);
            }
            return convertView;
        }
    }
	
	/**
	 * Returns an empty array at once. Only onPostExecute matters: it runs on the UI thread and
	 * calls onRefreshComplete.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		 @Override
		 protected String[] doInBackground(Void... params) {

			return new String[0];
		 }
		 
		 @Override
		 protected void onPostExecute(String[] result) {
			 pullToRefreshView.onRefreshComplete();
			 super.onPostExecute(result);
		 } 
	 }
}
