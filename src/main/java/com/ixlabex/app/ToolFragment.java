/*
 * Hosts three child pages in one container and switches between them from a radio-button bar.
 * onCreateView inflates the layout, takes the child fragment manager and checks the first button,
 * which fires onCheckedChanged. Every change opens one transaction that hides whichever pages
 * already exist, then either adds the chosen page on its first use or shows it again, and commits.
 * The three page fields double as the record of which pages have been added, so each page is built
 * once and after that only hidden and shown.
 */
package com.ixlabex.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ToolFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Assigned only through newInstance and handed on to each child page's factory; nothing else
	 * in this class sets it.
	 */
	MainActivity mainActivity;
	private FragmentManager fManager;
	private MyFragment myFragment;
	private MapFragment mapFragment;
	private FoodFragment foodFragment;

	public static ToolFragment newInstance(MainActivity mainActivity) {
		ToolFragment f = new ToolFragment();
		f.mainActivity = mainActivity;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fg_tool, container, false);
		// Must be assigned before the button is checked below, because checking it runs
		// onCheckedChanged, which opens a transaction on fManager straight away.
		fManager = getChildFragmentManager();

		RadioGroup rg_tool_bar = (RadioGroup) view.findViewById(R.id.rg_tool_bar);
		rg_tool_bar.setOnCheckedChangeListener(this);

		RadioButton rb = (RadioButton) view.findViewById(R.id.rb_tool_my);
		// Checking this button fires onCheckedChanged during onCreateView, so the first page is
		// already added when the view is returned.
		rb.setChecked(true);
		return view;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentTransaction fTransaction = fManager.beginTransaction();
		// Hides every page that exists before the chosen one is shown, so at most one page is
		// visible after the commit.
		hideAllFragment(fTransaction);
		switch (checkedId) {
			case R.id.rb_tool_my:
				if (myFragment == null) {
					// The arguments are set before add, so the page has its url bundle when it is
					// attached.
					myFragment = MyFragment.newInstance(mainActivity, 1);
					Bundle bundle = new Bundle();
					bundle.putString("url", "http://cn.mealapp.example/tool/index.xhtml");
					myFragment.setArguments(bundle);
					fTransaction.add(R.id.ly_tool_content, myFragment);
				} else {
					fTransaction.show(myFragment);
				}
				break;
			case R.id.rb_tool_map:
				if (mapFragment == null) {
					mapFragment = MapFragment.newInstance(mainActivity);
					Bundle bundle = new Bundle();
					bundle.putString("url", "http://cn.mealapp.example/map/all.xhtml");
					mapFragment.setArguments(bundle);
					fTransaction.add(R.id.ly_tool_content, mapFragment);
				} else {
					fTransaction.show(mapFragment);
				}
				break;
			case R.id.rb_tool_food:
				if (foodFragment == null) {
					foodFragment = FoodFragment.newInstance(mainActivity);
					fTransaction.add(R.id.ly_tool_content, foodFragment);
				} else {
					fTransaction.show(foodFragment);
				}
				break;
			default:
				break;
		}
		fTransaction.commit();
		// This runs on every selection of the map button, not only the first.
		// executePendingTransactions makes the commit above take effect now, so the map page is
		// attached before loadUrl is called. On the first selection mapFragment was created just
		// above, so it is never null here.
		if (checkedId == R.id.rb_tool_map) {
			// the map page loads once, when first shown
			fManager.executePendingTransactions();
			mapFragment.loadUrl();
		}
	}

	/**
	 * Pages still null have never been added to the manager, so they are skipped rather than
	 * hidden.
	 */
	private void hideAllFragment(FragmentTransaction fragmentTransaction) {
		if (myFragment != null) {
			fragmentTransaction.hide(myFragment);
		}
		if (mapFragment != null) {
			fragmentTransaction.hide(mapFragment);
		}
		if (foodFragment != null) {
			fragmentTransaction.hide(foodFragment);
		}
	}
}
