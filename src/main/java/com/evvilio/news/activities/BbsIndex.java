/*
 * Shows the forum index: an action bar with either a login button or the signed-in user's avatar,
 * above an expandable list of forum categories and their sub-forums. onCreate wires the views and
 * then calls setList. setList fetches BbsIndexData on a background thread through ThreadGetData,
 * then posts back to the UI thread through handler to install a fresh ForumListAdapter and expand
 * every group. Pull-to-refresh, updateData and the system-error retry all reload through setList,
 * and lastLoadTime, stamped by each load, drives a staleness check in onResume. Action-bar redraws
 * follow UserBO.my, compared against visitUserID and myAvatarUpdateTime.
 */
package com.evvilio.news.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvilio.news.AsyncImageLoader;
import com.evvilio.news.BbsBO;
import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.UserBO;
import com.evvilio.news.customview.ChinazExpandableListView;
import com.evvilio.news.customview.PullToRefresh;
import com.evvilio.news.entities.BbsIndexData;
import com.evvilio.news.entities.Forum;
import com.evvilio.news.entities.ForumDetail;
import com.evvilio.news.entities.ForumViewCache;
import com.evvilio.news.enums.RequestCode;
import com.mobclick.android.MobclickAgent;

import java.util.Date;
import java.util.List;

public class BbsIndex extends ActivityBase {

	/**
	 * Becomes true after the first successful load and is passed to every later showLoading call.
	 */
	protected boolean hasLoadedData = false;
	private ImageButton btnUser;
	private Button btnLogin;
	private ChinazExpandableListView listView;
	private LinearLayout layoutLogin, layoutAvatar;
	/**
	 * The UserBO.my.lastAvatarUpdateTime value last drawn on btnUser; UpdateAvatar redraws only
	 * when the current value differs.
	 */
	private long myAvatarUpdateTime;
	/**
	 * Millisecond timestamp taken when the latest setList started; 0 means nothing has loaded yet,
	 * so onResume skips its staleness check.
	 */
	private long lastLoadTime = 0L;

	@Override
	protected boolean canExitActivity() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbsindex);

		MobclickAgent.onEvent(this, Globals.UMENG_EVENT_BBS_INDEX);

		initViews();
		initData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request and result codes are ignored: after any child screen returns (login, forum,
		// profile), the avatar is rechecked in case it changed there.
		UpdateAvatar();
	}

	@Override
	protected void onResume() {
		// A different user ID than the one last drawn (for example 0 before login and a positive
		// ID after) needs the whole action bar rebuilt; otherwise only the avatar may need
		// refreshing.
		if (visitUserID != UserBO.my.userID) {
			updateActionBar();
		}
		else {
			UpdateAvatar();
		}
		super.onResume();

		// Reload the list once it is at least 20 minutes old
		if (lastLoadTime > 0L) {
			// Integer division in whole minutes: loaded at 10:00:00 and resumed at 10:25:30 gives
			// 1,530,000 ms / 60,000 = 25, which reloads; resumed at 10:19:59 gives 19, which does
			// nothing.
			long minutes = (new Date().getTime() - lastLoadTime) / (1000 * 60);
			if (minutes >= 20L) {
				listView.setLoading();
			}
		}
	}

	private void initViews() {
		listView = (ChinazExpandableListView) findViewById(R.id.forumList);
		layoutLogin = (LinearLayout) findViewById(R.id.layoutLogin);
		layoutAvatar = (LinearLayout) findViewById(R.id.layoutAvatar);
		btnUser = (ImageButton) findViewById(R.id.btnUser);
		btnUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProfile(UserBO.my.userID);
			}
		});
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BbsIndex.this, Login.class);
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});

		// With no indicator and group clicks consumed below, groups can't be collapsed, so they
		// stay expanded as setList leaves them.
		listView.setGroupIndicator(null);
		listView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
			@Override
			public void onRefresh(final PullToRefresh.AfterRefreshCallback afterRefresh) {
				// With a callback, setList opens no loading indicator of its own and reports
				// through afterRefresh instead.
				closeAllLoading();
				setList(afterRefresh);
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The id here comes from getChildId, which is the sub-forum's forumID, so it is
				// passed on as the forum ID; the child object supplies the name and sub-forum
				// count.
				ForumDetail forum = (ForumDetail) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
				Intent intent = new Intent(BbsIndex.this, BbsForum.class);
				Bundle bundle = new Bundle();
				bundle.putInt("forumid", (int) id);
				bundle.putString("forumname", forum.name);
				bundle.putInt("subforumcount", forum.subforumCount);
				bundle.putInt("page", 1);
				bundle.putBoolean("isValued", false);
				intent.putExtras(bundle);
				startActivityForResult(intent, RequestCode.nothing.getValue());
				return true;
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the click so the list does not toggle the group.
				return true;
			}
		});
	}

	private void initData() {
		updateActionBar();
		// A null callback makes setList show its own "getforums" loading indicator for the first
		// load.
		setList(null);
	}
	
	@Override
	public void updateData(String attachLoadingMessage) {
		super.updateData(attachLoadingMessage);
		
		// Reloads with isFirstExecute true and passes the extra message through to showLoading.
		this.setList(true, null, attachLoadingMessage);
	}

	public void UpdateAvatar() {
		// Applies only to a signed-in user whose avatar timestamp has moved; without a bitmap the
		// default avatar drawable is shown.
		if ((UserBO.my.userID > 0) && (myAvatarUpdateTime != UserBO.my.lastAvatarUpdateTime)) {
			myAvatarUpdateTime = UserBO.my.lastAvatarUpdateTime;
			if (UserBO.my.avatarBimap != null) {
				btnUser.setImageBitmap(UserBO.my.avatarBimap);
			}
			else {
				btnUser.setImageResource(R.drawable.avatar);
			}
		}
	}

	private void updateActionBar() {
		// Recording visitUserID lets onResume detect a change of user; resyncing
		// myAvatarUpdateTime stops UpdateAvatar from redrawing the same picture.
		visitUserID = UserBO.my.userID;
		if (UserBO.my.userID > 0) {
			layoutLogin.setVisibility(View.GONE);
			layoutAvatar.setVisibility(View.VISIBLE);
			myAvatarUpdateTime = UserBO.my.lastAvatarUpdateTime;
			if (UserBO.my.avatarBimap != null) {
				btnUser.setImageBitmap(UserBO.my.avatarBimap);
			}
			else {
				btnUser.setImageResource(R.drawable.avatar);
			}
		}
		else {
			layoutLogin.setVisibility(View.VISIBLE);
			layoutAvatar.setVisibility(View.GONE);
		}
	}

	/**
	 * Groups are the Forum categories and children are each category's subForums; ids are forumID
	 * values, which hasStableIds declares stable.
	 */
	private class ForumListAdapter extends BaseExpandableListAdapter {

		private Activity activity;
		private ExpandableListView listView;
		private List<Forum> forums;
		private AsyncImageLoader asyncImageLoader;

		public ForumListAdapter(Activity activity, List<Forum> forums, ExpandableListView listView) {
			this.activity = activity;
			this.listView = listView;
			this.forums = forums;
			this.asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// A row is inflated only when there is no recycled one; its ForumViewCache is kept in
			// the tag so later binds skip the view lookups.
			View rowView = convertView;
			ForumViewCache cache;
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.bbsindex_forum_item, parent, false);

				cache = new ForumViewCache(rowView);
				rowView.setTag(cache);
			}
			else {
				cache = (ForumViewCache) rowView.getTag();
			}

			ForumDetail forum = forums.get(groupPosition).subForums.get(childPosition);

			ImageView iconView = cache.getForumIconView();
			// An empty logoUrl uses the default icon; otherwise the image view is tagged with the
			// forum ID so the async callback can find it by tag.
			if (forum.logoUrl.equals("")) {
				iconView.setImageResource(R.drawable.forumicon);
			}
			else {
				String imageUrl = forum.getLogoUrl();
				String imageCachePath = Globals.FILES_DIR + "/" + forum.getLogoFilePath();
				String imageTag = String.valueOf(forum.forumID);

				iconView.setTag(imageTag);
				Drawable imageDrawable = asyncImageLoader.loadDrawable(imageCachePath, true, imageUrl, imageTag, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageTag) {
						// If the row has since been reused for another forum its tag has changed,
						// so a late image is not applied to the wrong forum.
						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageTag);
						if (imageViewByTag != null) {
							if (imageDrawable != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
							else {
								imageViewByTag.setImageResource(R.drawable.forumicon);
							}
						}
					}
				});
				// A drawable returned right away is shown at once; otherwise the default icon
				// stays until the callback finds the tagged view.
				if (imageDrawable != null) {
					iconView.setImageDrawable(imageDrawable);
				}
				else {
					iconView.setImageResource(R.drawable.forumicon);
				}
			}

			TextView forumNameView = cache.getForumNameView();
			forumNameView.setText(forum.name);
			forumNameView.setTextColor(forum.nameColor);

			TextView postCountView = cache.getPostCountView();
			postCountView.setText(forum.totalPosts);

			TextView threadCountView = cache.getThreadCountView();
			threadCountView.setText(forum.totalThreads);

			TextView forumCountView = cache.getForumCountView();
			// Today's count appears only when positive; INVISIBLE rather than GONE keeps its space
			// so rows do not shift.
			if (forum.todayPosts > 0) {
				forumCountView.setVisibility(View.VISIBLE);
				forumCountView.setText(String.valueOf(forum.todayPosts));
			}
			else {
				forumCountView.setVisibility(View.INVISIBLE);
			}
			return rowView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return forums.get(groupPosition).subForums.get(childPosition).forumID;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return forums.get(groupPosition).subForums.get(childPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return forums.get(groupPosition).subForums.size();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.bbsindex_categoryname_item, parent, false);
				// Group rows keep their title TextView as the tag, the same recycling pattern as
				// the child rows.
				TextView titleView = (TextView) rowView.findViewById(R.id.forumCategoryTitle);	
				rowView.setTag(titleView);
			}
			TextView titleView = (TextView)rowView.getTag();
			Forum forum = forums.get(groupPosition);
			titleView.setText(forum.name);
			return rowView;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return forums.get(groupPosition).forumID;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return forums.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return forums.size();
		}
	}

	private void setList(final PullToRefresh.AfterRefreshCallback afterRefreshCallback) {
		setList(true, afterRefreshCallback, null);
	}

	private void setList(final boolean isFirstExecute, final PullToRefresh.AfterRefreshCallback afterRefreshCallback, final String attachLoadingMessage) {
		// The timestamp is taken when the load starts, not when it finishes, so onResume measures
		// age from the request.
		lastLoadTime = new Date().getTime();
		if (afterRefreshCallback == null) {
			showLoading("getforums", null, attachLoadingMessage, hasLoadedData);
		}
		ThreadGetData.run(isFirstExecute, new ThreadGetData.WhenRunCallback() {
			BbsIndexData data;

			@Override
			public void getData() {
				// Runs off the UI thread; the views are touched only through handler posts in
				// updateViews and afterInterrupt.
				data = BbsBO.getIndexDatas(BbsIndex.this);
			}

			@Override
			public void updateViews() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skips all view work if the activity is closing by the time the data
						// arrives.
						if (!isFinishing()) {
							// Exactly one indicator is closed: the pull-to-refresh callback when
							// one was given, otherwise the "getforums" loading opened above.
							if (afterRefreshCallback != null) {
								afterRefreshCallback.refreshSuccess(data.hasError);
							}
							else {
								closeLoading("getforums");
							}
							if (!data.hasError) {
								updateActionBar();
								// Each successful load builds a new adapter and expands groups 0
								// to size-1, so a list with 3 categories gets expandGroup(0), (1)
								// and (2).
								ForumListAdapter adapter = new ForumListAdapter(BbsIndex.this, data.forums, listView);
								listView.setAdapter(adapter);
								for (int i = 0; i < data.forums.size(); i++) {
									listView.expandGroup(i);
								}
								hasLoadedData = true;
							}
							else {
								// A system error tag gets a retry dialog, and a retry reloads with
								// isFirstExecute false and the same callback; any other error just
								// shows data.message.
								if (data.systemErrorTag != null) {
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
										@Override
										public void retry(boolean retry) {
											if (retry) {
												setList(false, afterRefreshCallback, null);
											}
										}
									});
								}
								else {
									showDialog("提示", data.message, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
								}
							}
						}
					}
				});
			}

			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							// When the fetch is interrupted, the refresh is stopped and the open
							// indicator is closed, reporting false to the callback.
							listView.stopRefresh();
							if (afterRefreshCallback != null) {
								afterRefreshCallback.refreshSuccess(false);
							}
							else {
								closeLoading("getforums");
							}
						}
					}
				});
			}
		});
	}
}
