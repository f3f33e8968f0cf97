/*
 * Builds the app's main tabbed screen, with each tab hosting a child activity through the group's
 * LocalActivityManager. Three tabs are added, with tags tab1, tab2 and tab4. When the user
 * switches tabs, the listener looks up the newly current child activity. It then reloads it if the
 * signed-in user has changed, or if the child has not loaded data yet. Two flags let the first
 * switch to tab2 or tab4 pass without touching its child. The Back key on the last tab exits the
 * app through Util.exit.
 */
package com.evvilio.news.activities;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.UserBO;
import com.evvilio.news.Util;

public class Index extends ActivityGroup {

	TabHost mTabHost;

	/**
	 * Each flag is set on the first switch to its tab, and only later switches run that tab's
	 * refresh check.
	 */
	private boolean existsTab2 = false;
	private boolean existsTab4 = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		Globals.activityList.add(this);

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// The TabHost needs the group's LocalActivityManager before addTab can host Intent-based
		// tab content.
		mTabHost.setup(this.getLocalActivityManager());
		LayoutInflater inflater = LayoutInflater.from(this);

		// 站长资讯
		View view = inflater.inflate(R.layout.tab_item, null);
		TextView textHome = (TextView) view.findViewById(R.id.tabItemText);
		ImageView imageHome = (ImageView) view.findViewById(R.id.tabItemIcon);
		textHome.setText("站长资讯");
		imageHome.setImageResource(R.drawable.ic_tab_news);
		mTabHost.addTab(mTabHost
				.newTabSpec("tab1")
				.setIndicator(view)
				.setContent(new Intent(this, NewsIndex.class)));
		// 站长论坛
		view = inflater.inflate(R.layout.tab_item, null);
		TextView textForum = (TextView) view.findViewById(R.id.tabItemText);
		ImageView imageForum = (ImageView) view.findViewById(R.id.tabItemIcon);
		textForum.setText("站长论坛");
		imageForum.setImageResource(R.drawable.ic_tab_forum);
		mTabHost.addTab(mTabHost
				.newTabSpec("tab2")
				.setIndicator(view)
				.setContent(new Intent(this, BbsIndex.class)));
		view = inflater.inflate(R.layout.tab_item, null);
		TextView textcenter = (TextView) view.findViewById(R.id.tabItemText);
		ImageView imagecenter = (ImageView) view.findViewById(R.id.tabItemIcon);
		// 更多
		view = inflater.inflate(R.layout.tab_item, null);
		TextView textmore = (TextView) view.findViewById(R.id.tabItemText);
		ImageView imagemore = (ImageView) view.findViewById(R.id.tabItemIcon);
		textmore.setText("用户中心");
		imagemore.setImageResource(R.drawable.ic_tab_user);
		mTabHost.addTab(mTabHost
				.newTabSpec("tab4")
				.setIndicator(view)
				.setContent(new Intent(this, MoreAction.class)));

		// Tab 0 is selected before the listener is attached, so this initial selection does not
		// run the refresh logic below.
		mTabHost.setCurrentTab(0);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Here getCurrentActivity is the tab just selected. A reload happens when its
				// visitUserID differs from UserBO.my.userID, for example after logging in as
				// someone else, or when nothing has loaded yet.
				if (tabId.equals("tab1")) {
					NewsIndex index = (NewsIndex) getCurrentActivity();
					if (index.visitUserID != UserBO.my.userID || !index.hasLoadedData)
						index.updateData(null);
				} else if (tabId.equals("tab2")) {
					if (existsTab2) {
						BbsIndex bbsIndex = (BbsIndex) getCurrentActivity();
						// When the user and data are both current, only the avatar is refreshed.
						if (bbsIndex.visitUserID != UserBO.my.userID || !bbsIndex.hasLoadedData)
							bbsIndex.updateData(null);
						else
							bbsIndex.UpdateAvatar();
					} else
						existsTab2 = true;
				} else if (tabId.equals("tab4")) {
					if (existsTab4) {
						MoreAction moreAction = (MoreAction) getCurrentActivity();
						// MoreAction reloads only on a user change and has no loaded-data check.
						if (moreAction.visitUserID != UserBO.my.userID)
							moreAction.updateData(null);
					} else
						existsTab4 = true;
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// A long press on Menu is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
			isHandled = true;
		else if (mTabHost.getCurrentTab() == 2 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// The tabs were added as tab1, tab2 and tab4, so index 2 is the user-center tab. A
			// first Back press there calls Util.exit and returns false.
			Util.exit(this);
			isHandled = false;
		} else
			isHandled = super.onKeyDown(keyCode, event);
		return isHandled;
	}
}
