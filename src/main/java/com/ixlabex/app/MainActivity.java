/*
 * Hosts a four-tab bar whose fragments share the ly_content container. Each switch hides every
 * fragment and shows one within a single transaction. Selecting home, which onCreate triggers,
 * creates the home fragment and also adds the book and account fragments hidden, so both exist
 * before their tabs are chosen. The stored user type decides whether the second tab shows the tool
 * or the nav fragment. An empty UID sends the book and account tabs to a login page, and a
 * successful result reloads the web tabs.
 */
package com.ixlabex.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.sharesdk.framework.ShareSDK;

public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, Handler.Callback{
	private RadioGroup rg_tab_bar;
	private boolean firstRefreshLocation = false;
	private FragmentManager fManager;
	private ToolFragment toolFragment;
	private HomeFragment homeFragment;
	private BookFragment bookFragment;
	private AccountFragment accountFragment;
	private NavFragment navFragment;

	/**
	 * Last shown tab: 1 home, 2 tool or nav, 3 book, 4 account. After a failed login only 1 and 2
	 * are checked again.
	 */
	int checkedIndex = 1;

	boolean isCert = false;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_main);
		fManager = getFragmentManager();

		rg_tab_bar = (RadioGroup) findViewById(R.id.rg_tab_bar);
		rg_tab_bar.setOnCheckedChangeListener(this);
		
		RadioButton rb = (RadioButton) findViewById(R.id.rb_home);
		// Checking the button fires onCheckedChanged, which builds the initial fragments, so the
		// listener must be attached before this line.
		rb.setChecked(true);

		ShareSDK.initSDK(this);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences sharedPreferences = getSharedPreferences("ixlabex", Context.MODE_PRIVATE); 
		FragmentTransaction fTransaction = fManager.beginTransaction();
		// Hiding everything first leaves at most one fragment visible after commit.
		hideAllFragment(fTransaction);
		String userType = sharedPreferences.getString("userType", "");
		// The user type is read again on every tab change, so isCert and the second tab's label
		// are current before the rb_tool case reads isCert.
		handleUserType(userType);
		switch (checkedId) {
			case R.id.rb_home:
				if (homeFragment == null) {
					homeFragment = HomeFragment.newInstance(this);
					fTransaction.add(R.id.ly_content, homeFragment);

					// Nested inside the first home creation, so these two are added only once.
					// They stay hidden until their tabs load and show them.
					if (bookFragment == null) {
						bookFragment = BookFragment.newInstance(this);
						Bundle bookBundle = new Bundle();
						bookBundle.putString("url", "http://cn.mealapp.example/usercenter/books");
						bookFragment.setArguments(bookBundle);
						fTransaction.add(R.id.ly_content, bookFragment);
						fTransaction.hide(bookFragment);
					}

					if (accountFragment == null) {
						accountFragment = AccountFragment.newInstance(this);
						Bundle accountBundle = new Bundle();
						accountBundle.putString("url", "http://cn.mealapp.example/account/app_menu.xhtml");
						accountFragment.setArguments(accountBundle);
						fTransaction.add(R.id.ly_content, accountFragment);
						fTransaction.hide(accountFragment);
					}
				}else{
					fTransaction.show(homeFragment);
				}
				checkedIndex = 1;
				break;
			case R.id.rb_tool:
				// Certified users get ToolFragment and others NavFragment. Whichever has been
				// added stays in the container and is covered by hideAllFragment.
				if (isCert) {
					if (toolFragment == null) {
						toolFragment = ToolFragment.newInstance(this);
						fTransaction.add(R.id.ly_content, toolFragment);
					} else{
						fTransaction.show(toolFragment);
					}
				} else {
					if (navFragment == null) {
						navFragment = NavFragment.newInstance(this);
						Bundle navBundle = new Bundle();
						navBundle.putString("url", "http://cn.mealapp.example/nav/index.xhtml");
						navFragment.setArguments(navBundle);
						fTransaction.add(R.id.ly_content, navFragment);
					} else{
						fTransaction.show(navFragment);
					}
				}
				checkedIndex = 2;
				break;
			case R.id.rb_book:
				String UID = sharedPreferences.getString("UID", "");
				// Without a stored UID the tab opens the login page instead. The transaction still
				// commits with every fragment hidden, and the result returns to onActivityResult
				// with request code 0.
				if(TextUtils.isEmpty(UID)){
					Intent intent = new Intent();
					intent.setClass(this, WebViewActivity.class);
					intent.putExtra("url", "/account/app_login.xhtml");
					intent.putExtra("title", "登录");
					startActivityForResult(intent, 0);
				}else {
					if (bookFragment != null) {
						// The orders page is reloaded every time this tab is shown, not only the
						// first time.
						bookFragment.loadUrl();
						fTransaction.show(bookFragment);
						checkedIndex = 3;
					}
				}
				break;
			case R.id.rb_mine:
				String UID2 = sharedPreferences.getString("UID", "");
				if(TextUtils.isEmpty(UID2)){
					Intent intent = new Intent();
					intent.setClass(this, WebViewActivity.class);
					intent.putExtra("url", "/account/app_login.xhtml");
					intent.putExtra("title", "登录");
					startActivityForResult(intent, 0);
				}else {
					if (accountFragment != null) {
						accountFragment.loadUrl();
						fTransaction.show(accountFragment);
						checkedIndex = 4;
					}
				}
				break;
			default:
				break;
			}
			fTransaction.commit();
		}


        /**
         * Sets isCert when userType begins with 3, so 31 gives true while 21 or an empty value
         * gives false, then relabels the second tab to match.
         */
        public void handleUserType(String userType){
	    RadioButton toolButton = (RadioButton) findViewById(R.id.rb_tool);
            if(!TextUtils.isEmpty("userType") && userType.startsWith("3")){
                isCert = true;
            }else{
                isCert = false;
            }
	    if(isCert){
		toolButton.setText("工具");
	    }else{
		toolButton.setText("目的地");
	    }
	}


	/**
	 * Only fragments already created are hidden; null fields are skipped.
	 */
	private void hideAllFragment(FragmentTransaction fragmentTransaction) {
		if (homeFragment != null) {
			fragmentTransaction.hide(homeFragment);
		}
		if (bookFragment != null) {
			fragmentTransaction.hide(bookFragment);
		}
		if (toolFragment != null) {
			fragmentTransaction.hide(toolFragment);
		}
		if (navFragment != null) {
			fragmentTransaction.hide(navFragment);
		}
		if (accountFragment != null) {
			fragmentTransaction.hide(accountFragment);
		}
	}

	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0){ //login
			if(resultCode == RESULT_OK) {
				// These fragments were created by the home selection in onCreate. Both web tabs
				// reload, then home is checked, which shows it, and home data is refreshed.
				bookFragment.loadUrl();
				accountFragment.loadUrl();
				RadioButton rb = (RadioButton) findViewById(R.id.rb_home);
				rb.setChecked(true);
				homeFragment.loadData("");
			}else{
				// On a cancelled or failed login, home or the second tab is checked again if it
				// was last shown. When checkedIndex is 3 or 4, no button is checked again.
				if(checkedIndex == 1) {
					RadioButton rb = (RadioButton) findViewById(R.id.rb_home);
					rb.setChecked(true);
				}else if(checkedIndex == 2) {
					RadioButton rb = (RadioButton) findViewById(R.id.rb_tool);
					rb.setChecked(true);
				}
			}
		}
    }

	@Override
	protected void onResume() {
	        super.onResume();  
	        SharedPreferences sharedPreferences = getSharedPreferences("ixlabex", Context.MODE_PRIVATE); 
	        String reloadFlag = sharedPreferences.getString("reloadFlag", "");
		// reloadFlag acts as a one-shot signal: when it is true, the user type and home data
		// refresh on resume, and writing false back makes it fire once.
		if("true".equals(reloadFlag)){
			String userType = sharedPreferences.getString("userType", "");
			handleUserType(userType);
			homeFragment.loadData("");
			SharedPreferences.Editor e = sharedPreferences.edit();
			e.putString("reloadFlag", "false");
			e.commit();
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Reports every message as unhandled.
		return false;
	}

}
