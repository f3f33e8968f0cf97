/*
 * Runs the news home screen, which has two lists that are never visible at the same time. The
 * index list has a slideshow header and shows the latest news. The category list shows one tab's
 * articles, with a footer that loads more. loadData and loadList fetch through ThreadGetData and
 * post their results back through handler. Those results rebuild the slideshow, the category tabs,
 * the adapters and any new-version dialog. currentSelectCategoryID is 0 while the index list is
 * active, and it decides which list a refresh reloads. Swipes and taps on the slideshow reach this
 * activity through the GestureDetector, which moves currentPictureIndex or opens the current
 * slide's article.
 */
package com.evvilio.news.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvilio.news.AsyncImageLoader;
import com.evvilio.news.AsyncImageLoader.ImageCallback;
import com.evvilio.news.Globals;
import com.evvilio.news.NewsArticlePictureManager;
import com.evvilio.news.NewsBO;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.ThreadGetData.WhenRunCallback;
import com.evvilio.news.UserBO;
import com.evvilio.news.Util;
import com.evvilio.news.customview.ChinazListView;
import com.evvilio.news.customview.PullToRefresh.AfterRefreshCallback;
import com.evvilio.news.customview.PullToRefresh.OnRefreshListener;
import com.evvilio.news.entities.ListArticle;
import com.evvilio.news.entities.NewsCategoryData;
import com.evvilio.news.entities.NewsIndexData;
import com.evvilio.news.entities.NewsIndexData.NewsCategory;
import com.evvilio.news.entities.NewsIndexData.NewsPicture;
import com.evvilio.news.enums.RequestCode;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewsIndex extends ActivityBase implements
		GestureDetector.OnGestureListener, OnTouchListener {
	private Button btnLogin, btnLastnews, btnMore;
	private LinearLayout layoutLogin, layoutAvatar, categoryTab;
	private ChinazListView listViewIndex, listViewCategory;
	private ImageButton btnUser;
	private ViewFlipper mFlipper;
	/**
	 * Set true after the first successful index or category load, then passed to each showLoading
	 * call.
	 */
	public boolean hasLoadedData = false;
	private LinearLayout slideShowPagination;
	private View moreLoading;
	/**
	 * lastArticleID is the contentID of the last article on the newest category page, and it is
	 * the cursor the "more" button sends. currentSelectCategoryID is 0 for the index tab,
	 * otherwise the selected category id. pictureCount and currentPictureIndex bound and track the
	 * slideshow position.
	 */
	private int lastArticleID = 0, currentSelectCategoryID, pictureCount,
			currentPictureIndex;
	/**
	 * Compared against UserBO.my.lastAvatarUpdateTime so the avatar image is reset only when that
	 * time changes.
	 */
	private long myAvatarUpdateTime;
	/**
	 * 0 means no version tip has been shown yet; otherwise the time of the last one, in
	 * milliseconds, used to space tips at least 12 hours apart.
	 */
	private long newVersionTipTime = 0;
	/**
	 * Time of the last successful index rebuild; onResume uses it to trigger a reload after 3
	 * hours.
	 */
	private long lastLoadTime = 0;
	/**
	 * Folder holding cached slideshow images; updateViews deletes any file in it that the current
	 * pictures no longer name.
	 */
	private String imageDir = Globals.FILES_DIR + Globals.NEWS_INDEX_IMAGE_DIR;
	/**
	 * Adapter of the category list only, kept so a "more" page can append to it; the index list's
	 * adapter is not stored.
	 */
	private NewsListAdapter listAdapter;

	/**
	 * 是否停止手势onTouchEvent和onScroll
	 */
	private boolean hasFlip;
	/**
	 * Maps slide position to article contentID, so a tap on the current slide can open that
	 * article.
	 */
	private HashMap<Integer, Integer> pictureArticleIDs = new HashMap<Integer, Integer>();
	/**
	 * Created again on each slideshow rebuild and used by loadImage.
	 */
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Kept between loads so a version dialog that is already showing is not stacked with a second
	 * one.
	 */
	private Dialog dialogUpdateVersion = null;
	GestureDetector mGestureDetector;

	@Override
	protected boolean canExitActivity() {
		return true;
	}

	/**
	 * initViews must run before initData, because initData may call updateViews, which uses every
	 * view found here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsindex);

		initViews();
		initData();
	}

	private void initViews() {
		layoutLogin = (LinearLayout) findViewById(R.id.layoutLogin);
		layoutAvatar = (LinearLayout) findViewById(R.id.layoutAvatar);
		categoryTab = (LinearLayout) findViewById(R.id.categoryTab);

		btnUser = (ImageButton) findViewById(R.id.btnUser);
		btnUser.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showProfile(UserBO.my.userID);
			}
		});
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsIndex.this, Login.class);
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});

		btnLastnews = (Button) findViewById(R.id.btnLastnews);
		// The latest-news tab (category 0) starts selected, matching the initial value of
		// currentSelectCategoryID.
		btnLastnews.setSelected(true);
		btnLastnews.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the tab that is already active does nothing; otherwise running fetches
				// are stopped before the index is reloaded, so a late result cannot overwrite the
				// new tab.
				if (currentSelectCategoryID != 0) {
					setCategoryUnSellected();
					v.setSelected(true);
					currentSelectCategoryID = 0;
					closeAllLoading();
					ThreadGetData.stopAllThread(false);
					loadData(true, null, null, true);
				}
			}
		});

		listViewIndex = (ChinazListView) findViewById(R.id.listIndex);
		View listIndexHeader = LayoutInflater.from(this).inflate(
				R.layout.newsindex_list_header, null);
		// The header holds the slideshow; it is added here, before any adapter is set in
		// updateViews.
		listViewIndex.addHeaderView(listIndexHeader);
		listViewIndex.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// NewsListAdapter.getItemId returns the article contentID, so id here is the
				// article to open.
				startNewsActivityForResult((int) id);
			}
		});
		listViewIndex.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(
					AfterRefreshCallback afterRefreshCallback) {
				// Passing the pull-to-refresh callback makes loadData skip its own loading
				// indicator and report through the callback.
				loadData(true, null, afterRefreshCallback, true);
			}
		});

		listViewCategory = (ChinazListView) findViewById(R.id.listCategory);
		listViewCategory.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startNewsActivityForResult((int) id);
			}
		});
		listViewCategory.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(
					AfterRefreshCallback afterRefreshCallback) {
				// articleID 0 asks for the first page of the selected category, which replaces the
				// whole list.
				loadList(true, currentSelectCategoryID, 0, afterRefreshCallback,
						null, true);
			}
		});
		listViewIndex.setCheckTouchDirection(true);
		listViewCategory.setCheckTouchDirection(true);

		listViewCategory.setVisibility(View.GONE);

		View footerView = LayoutInflater.from(this).inflate(
				R.layout.newsindex_category_list_footer, null);
		moreLoading = footerView.findViewById(R.id.moreLoading);
		moreLoading.setVisibility(View.GONE);
		btnMore = (Button) footerView.findViewById(R.id.btnMore);
		btnMore.setVisibility(View.GONE);
		// The footer is added before loadList sets an adapter on this list; it holds both the
		// "more" button and its spinner, and both start hidden.
		listViewCategory.addFooterView(footerView);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAllLoading();
				// lastArticleID is the contentID of the last article shown, so the next page
				// starts after it.
				loadList(true, currentSelectCategoryID, lastArticleID, null,
						null, true);
			}
		});

		mFlipper = (ViewFlipper) listIndexHeader.findViewById(R.id.slideShow);
		slideShowPagination = (LinearLayout) listIndexHeader
				.findViewById(R.id.slideShowPagination);

		// The activity is the gesture listener; onTouch feeds every flipper touch event to this
		// detector.
		mGestureDetector = new GestureDetector(this);
		mFlipper.setOnTouchListener(this);
		mFlipper.setLongClickable(true);
	}

	private void initData() {
		MobclickAgent.onEvent(this, Globals.UMENG_EVENT_NEWS_LIST, "0");
		
		// Data handed over by an earlier screen is used once and cleared; without it the index is
		// fetched here directly, not through ThreadGetData.
		NewsIndexData data = Globals.tempNewsIndexData;
		Globals.tempNewsIndexData = null;// 只从早期页面传入一次

		if (data == null) {
			data = NewsBO.getNewsIndexData(0, this);
		}
		Globals.tempNewsIndexData = null;
		// A system error tag opens a dialog whose retry runs loadData; any other error shows only
		// its message.
		if (data.hasError) {
			if (data.systemErrorTag != null) {
				showSystemErrorDialog(data.systemErrorTag,
						new SystemErrorRetryCallback() {
							@Override
							public void retry(boolean retry) {
								if (retry) {
									loadData(true, null, null, true);
								}
							}
						});
			} else {
				showDialog("提示", data.message, null);
			}
		} else {
			updateViews(data, true);
		}
	}

	@Override
	protected void onResume() {
		// visitUserID differs from the current user after a login or logout, so the whole action
		// bar is rebuilt; otherwise only a changed avatar is applied.
		if (visitUserID != UserBO.my.userID) {
			updateActionBar();
		} else {
			UpdateAvatar();
		}

		super.onResume();
		
		// Integer division of elapsed milliseconds by 3,600,000 gives whole hours. For example,
		// 10,800,000 ms gives 3 and the visible list is set loading, while 10,799,999 ms gives 2
		// and nothing happens.
		if (lastLoadTime > 0) {
			long distanceHour = (new Date().getTime() - lastLoadTime)
					/ (3600 * 1000);
			if (distanceHour >= 3) {
				if (currentSelectCategoryID == 0) {
					listViewIndex.setLoading();
				} else {
					listViewCategory.setLoading();
				}
			}
		}
	}

	@Override
	public void updateData(String attachLoadingMessage) {
		// Reloads whichever tab is active with the given message, always with updateActionBar
		// false.
		super.updateData(attachLoadingMessage);
		
		if (currentSelectCategoryID == 0) {
			loadData(true, attachLoadingMessage, null, false);
		} else {
			loadList(true, currentSelectCategoryID, 0, null, attachLoadingMessage, false);
		}		
	}

	private void UpdateAvatar() {
		// Needs a logged-in user (userID above 0) and a changed avatar time; a missing bitmap
		// falls back to the default avatar.
		if (UserBO.my.userID > 0
				&& myAvatarUpdateTime != UserBO.my.lastAvatarUpdateTime) {
			myAvatarUpdateTime = UserBO.my.lastAvatarUpdateTime;

			if (UserBO.my.avatarBimap != null) {
				btnUser.setImageBitmap(UserBO.my.avatarBimap);
			} else {
				btnUser.setImageResource(R.drawable.avatar);
			}
		}
	}

	private void updateActionBar() {
		// Recording the user here is what lets onResume notice a later login change.
		visitUserID = UserBO.my.userID;

		if (UserBO.my.userID > 0) {
			layoutLogin.setVisibility(View.GONE);
			layoutAvatar.setVisibility(View.VISIBLE);

			myAvatarUpdateTime = UserBO.my.lastAvatarUpdateTime;
			if (UserBO.my.avatarBimap != null) {
				btnUser.setImageBitmap(UserBO.my.avatarBimap);
			} else {
				btnUser.setImageResource(R.drawable.avatar);
			}
		} else {
			layoutLogin.setVisibility(View.VISIBLE);
			layoutAvatar.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the slideshow, its image cache, the category tabs, the index list and any version
	 * dialog from one index response. It runs on both the first load and every reload.
	 */
	private void updateViews(final NewsIndexData data, boolean updateActionBar) {
		lastLoadTime = new Date().getTime();
		if (updateActionBar) {
			updateActionBar();
		}
		hasLoadedData = true;
		// The slideshow restarts at the first picture, and pictureCount becomes the upper bound
		// that onScroll and setPaginationSellected use.
		pictureCount = data.pictures.size();
		currentPictureIndex = 0;
		
		File dir = new File(imageDir);
		// Names of the cached files before this rebuild; null when the folder cannot be listed, in
		// which case nothing is deleted.
		String[] oldImages = dir.list();
				
		if (pictureCount > 0) {			
			ArrayList<String> newImages = new ArrayList<String>();
			
			asyncImageLoader = new AsyncImageLoader();
			mFlipper.removeAllViews();
			slideShowPagination.removeAllViews();
			
			for (int i = 0; i < data.pictures.size(); i++) {
				NewsPicture contentNewsPicture = data.pictures.get(i);
				int contentID = contentNewsPicture.contentID;
				pictureArticleIDs.put(i, contentID);
	
				View imageLayout = LayoutInflater.from(this).inflate(
						R.layout.newsindex_list_header_image, null);
				ImageView imageView = (ImageView) imageLayout
						.findViewById(R.id.slideImage);
				
				imageView.setImageResource(R.drawable.slideshow_default);
				
				String fileName;
				if (contentNewsPicture.src.toLowerCase().startsWith("http://")) {
					fileName = contentNewsPicture.src.substring(7).replace('.', '_').replace('\\', '_').replace('/', '_');
				}
				else {
					fileName = contentNewsPicture.src.replace('\\', '_').replace('/', '_');					
				}
				
				newImages.add(fileName);
				
				String fullPath = imageDir + "/" + fileName;
				// The placeholder set just above stays until loadImage supplies a drawable from
				// the cache path or the URL.
				loadImage(imageView, contentNewsPicture.getImageUrl(), fullPath);
	
				mFlipper.addView(imageView);
				
				View pageView = LayoutInflater.from(this).inflate(
						R.layout.slidepagination_image, null);
				slideShowPagination.addView(pageView);
			}
			// Called after every pagination view exists, because it reads them by index.
			setPaginationSellected();
			
			// Each old file whose name is not among this response's names is deleted, so the
			// folder keeps only the current pictures.
			if (oldImages != null) {
				for (String oldImage : oldImages) {
					boolean contains = false;
					for (String newImage : newImages) {
						if (newImage.equals(oldImage)) {
							contains = true;
							break;
						}
					}
					if (!contains) {
						File file = new File(imageDir, oldImage);
						file.delete();
					}
				}
			}			
		}
		else {
			// With no pictures, every cached file is deleted and the slideshow and pagination are
			// emptied.
			if (oldImages != null) {
				for (String oldImage : oldImages) {
					File file = new File(imageDir, oldImage);
					file.delete();
				}
			}
			
			slideShowPagination.removeAllViews();
			mFlipper.removeAllViews();
		}

		int count = categoryTab.getChildCount();
		// The first child of the tab bar is kept and every later tab is rebuilt from
		// data.categories.
		if (count > 1) {
			categoryTab.removeViews(1, count - 1);
		}
		for (NewsCategory item : data.categories) {
			final int id = item.id;
			Button button = (Button) LayoutInflater.from(this).inflate(
					R.layout.newsindex_categorytab_item, null);
			button.setText(item.name);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Besides stopping threads and loading, both lists stop any pull-to-refresh in
					// progress before the category's first page loads.
					if (currentSelectCategoryID != id) {
						setCategoryUnSellected();
						v.setSelected(true);
						currentSelectCategoryID = id;
						
						closeAllLoading();
						ThreadGetData.stopAllThread(false);
						
						listViewCategory.stopRefresh();
						listViewIndex.stopRefresh();
						
						loadList(true, id, 0, null, null, true);	
					}
				}
			});
			categoryTab.addView(button);
		}

		// The index list always gets a fresh adapter over the response's articles.
		listViewIndex.setAdapter(new NewsListAdapter(this, data.articles,
				listViewIndex));
		
		if (data.newVersionTag != null) {
			boolean tip = false;
			// A tip is allowed when none was shown before or at least 12 whole hours have passed;
			// only tags "1", "2" and "3" lead further.
			if (newVersionTipTime <= 0) {
				tip = true;
			}
			else {
				long distanceHour = (new Date().getTime() - newVersionTipTime)
						/ (3600 * 1000);
				if (distanceHour >= 12) {
					tip = true;
				}
			}
			
			if (tip && (data.newVersionTag.equals("1")
					|| data.newVersionTag.equals("2")
					|| data.newVersionTag.equals("3"))) {
				newVersionTipTime = new Date().getTime();
				
				// If CheckNewsService already raised the tip, that flag is cleared and no dialog
				// opens, although newVersionTipTime is still updated.
				if (CheckNewsService.hasTipVersion) {
					CheckNewsService.hasTipVersion = false;
				}
				else {
					final String newVersionHtml;
					if (data.newVersionMessage != null) {
						newVersionHtml = data.newVersionMessage;
					}
					else {
						newVersionHtml = "有新版本可以使用，请立即升级";
					}
					
					final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					
					// Tag "3" offers an upgrade through Util.loadNewVersion, tag "1" opens
					// newVersionUrl in a browser, and tag "2" only informs.
					if (data.newVersionTag.equals("3")) {
						// dialogUpdateVersion is rebuilt from each response unless it is showing.
						if (dialogUpdateVersion == null || !dialogUpdateVersion.isShowing()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setMessage(newVersionHtml);
							builder.setTitle("提示");
							builder.setPositiveButton("暂不升级", null);
							builder.setNegativeButton("立即升级",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											Util.loadNewVersion(data.newVersionUrl, nm, NewsIndex.this);
										}
									});
							dialogUpdateVersion = builder.create();
						}
	
						// A dialog that is already showing is left as it is, even when a newer
						// response carries another message.
						if (!dialogUpdateVersion.isShowing()) {
							dialogUpdateVersion.show();
						}
					}
					else if (data.newVersionTag.equals("1")) {
						if (dialogUpdateVersion == null || !dialogUpdateVersion.isShowing()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setMessage(newVersionHtml);
							builder.setTitle("提示");
							builder.setPositiveButton("暂不升级", null);
							builder.setNegativeButton("立即升级",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											Uri content_uri_browsers = Uri
													.parse(data.newVersionUrl);
											intent.setData(content_uri_browsers);
											// The stock browser is tried first; if it is missing,
											// the catch clears the component so any app that can
											// view the URL handles it.
											intent.setClassName("com.android.browser",
													"com.android.browser.BrowserActivity");
											try {
												startActivity(intent);
											} catch (ActivityNotFoundException e) {
												// 没有系统自带浏览器时交给任一浏览器
												intent.setComponent(null);
												startActivity(intent);
											}
										}
									});
	
							dialogUpdateVersion = builder.create();
						}
	
						if (!dialogUpdateVersion.isShowing()) {
							dialogUpdateVersion.show();
						}
					}
					else if (data.newVersionTag.equals("2")) {
						if (dialogUpdateVersion == null || !dialogUpdateVersion.isShowing()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setMessage(newVersionHtml);
							builder.setTitle("提示");
							builder.setPositiveButton("我知道了", null);
	
							dialogUpdateVersion = builder.create();
						}
	
						if (!dialogUpdateVersion.isShowing()) {
							dialogUpdateVersion.show();
						}
					}
				}
			}
		}
	}

	/**
	 * stop is passed on to ThreadGetData.run, and a retry after a system error passes false.
	 * Unless a refresh callback is given, the "newsIndex" loading tag opened here is closed when
	 * the result or an interrupt is handled.
	 */
	private void loadData(boolean stop, String attachLoadingMessage,
			final AfterRefreshCallback afterRefreshCallback, 
			final boolean updateActionBar) {
		
		MobclickAgent.onEvent(this, Globals.UMENG_EVENT_NEWS_LIST, "0");
		
		String loadingTag = "newsIndex";

		if (afterRefreshCallback == null) { // 有pullToRefresh就不用系统默认的
			showLoading(loadingTag, null, attachLoadingMessage, hasLoadedData);
		}

		// getData only fills data; the UI work in both callbacks is posted through handler and
		// skipped once the activity is finishing.
		ThreadGetData.run(stop, new WhenRunCallback() {
			NewsIndexData data;
			@Override
			public void getData() {
				data = NewsBO.getNewsIndexData(0, NewsIndex.this);
			}
			@Override
			public void updateViews() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							if (afterRefreshCallback == null) {
								closeLoading("newsIndex");
							}
							else {
								// A refresh counts as successful only when the response has no
								// error.
								afterRefreshCallback.refreshSuccess(data.hasError ? false : true);
							}
							if (data.hasError) {
								if (data.systemErrorTag != null) {
									showSystemErrorDialog(data.systemErrorTag,
											new SystemErrorRetryCallback() {
												@Override
												public void retry(boolean retry) {
													if (retry) {
														loadData(false, null, null, updateActionBar);
													}
												}
											});
								} else {
									showDialog("提示", data.message, null);
								}
							} else {
								// A successful index load always makes the index list the visible
								// one, then rebuilds it through updateViews.
								listViewIndex.setVisibility(View.VISIBLE);
								listViewCategory.setVisibility(View.GONE);
								NewsIndex.this.updateViews(data, updateActionBar);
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
							// An interrupted load stops any pull-to-refresh on the index list and
							// reports failure or closes the loading indicator.
							listViewIndex.stopRefresh();
							if (afterRefreshCallback != null) {
								afterRefreshCallback.refreshSuccess(false);
							}
							else {
								closeLoading("newsIndex");
							}
						}
					}
				});
			}
		});
	}

	private void closeListLoading(String loadingTag, final AfterRefreshCallback afterRefreshCallback, int articleID, boolean success) {
		// articleID > 0 means a "load more" page. Only the footer spinner is shown, and any
		// refresh callback is ignored. The more button comes back so a failed page can be asked
		// for again; a loaded page then sets it from hasMore.
		if (articleID > 0) { // 加载更多则忽略pullToRefresh
			moreLoading.setVisibility(View.GONE);
			btnMore.setVisibility(View.VISIBLE);
		}
		else {
			if (afterRefreshCallback != null) {// 有pullToRefresh就不用系统默认的							
				afterRefreshCallback.refreshSuccess(success);
			} else {
				closeLoading(loadingTag);
			}			
		}		
	}
	
	/**
	 * Loads a category page. articleID 0 means the first page, which replaces the list, and a
	 * positive articleID means the page after that article, which is appended. The loading tag
	 * includes the category, so category 5 opens and later closes "list5".
	 */
	private void loadList(boolean stop, final int categoryID, final int articleID, final AfterRefreshCallback afterRefreshCallback,
			final String attachLoadingMessage, final boolean updateActionBar) {
		
		MobclickAgent.onEvent(this, Globals.UMENG_EVENT_NEWS_LIST, String.valueOf(categoryID));
		
		final String loadingTag = "list" + categoryID;

		if (articleID > 0) { // 加载更多则忽略pullToRefresh
			moreLoading.setVisibility(View.VISIBLE);
			btnMore.setVisibility(View.GONE);
		}
		else {
			if (afterRefreshCallback == null) {
				showLoading(loadingTag, null, attachLoadingMessage, hasLoadedData);				
			}
		}

		ThreadGetData.run(stop, new WhenRunCallback() {
			NewsCategoryData data;
			@Override
			public void getData() {
				data = NewsBO.getNewsCategoryData(categoryID, articleID, NewsIndex.this);
			}
			@Override
			public void updateViews() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							// The indicator that matches the request type is closed first, on both
							// success and error.
							closeListLoading(loadingTag, afterRefreshCallback, articleID, !data.hasError);
							if (data.hasError) {
								if (data.systemErrorTag != null) {
									showSystemErrorDialog(data.systemErrorTag,
											new SystemErrorRetryCallback() {
												@Override
												public void retry(boolean retry) {
													if (retry) {
														loadList(false, categoryID, articleID, null, null, updateActionBar);
													}
												}
											});
								} else {
									showDialog("提示", data.message, null);
								}
							} else {
								if (updateActionBar) {
									updateActionBar();
								}
								// An empty page sets the cursor to 0, so a later "more" tap would
								// request the first page again and replace the list.
								if (data.articles.size() > 0) {
									lastArticleID = data.articles.get(
											data.articles.size() - 1).contentID;
								} else {
									lastArticleID = 0;
								}
								hasLoadedData = true;
								// hasMore decides the button's final state after closeListLoading
								// has shown it again.
								if (data.hasMore) {
									btnMore.setVisibility(View.VISIBLE);
								} else {
									btnMore.setVisibility(View.GONE);
								}
								listViewIndex.setVisibility(View.GONE);
								listViewCategory.setVisibility(View.VISIBLE);
								
								// A later page is appended to the existing adapter; a first page,
								// or a missing adapter, gets a new adapter.
								if (articleID > 0 && listAdapter != null) {
									for (ListArticle article : data.articles) {
										listAdapter.add(article);
									}
									listAdapter.notifyDataSetChanged();
								}
								else {
									listAdapter = new NewsListAdapter(NewsIndex.this, data.articles,
											listViewCategory);
									listViewCategory.setAdapter(listAdapter);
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
							// An interrupt stops the category list's pull-to-refresh and closes
							// its indicator as a failure.
							listViewCategory.stopRefresh();
							closeListLoading(loadingTag, afterRefreshCallback, articleID, false);							
						}
					}
				});
			}
		});
	}

	/**
	 * Binds articles to rows for either list. Each adapter owns its own image loader and an
	 * inQueueIDs list that it passes to NewsArticlePictureManager with every row.
	 */
	private class NewsListAdapter extends ArrayAdapter<ListArticle> {
		private AsyncImageLoader asyncImageLoader;
		private ArrayList<Integer> inQueueIDs;
		private ListView listView;

		public NewsListAdapter(Activity activity, List<ListArticle> imageAndTexts,
				ListView listView) {
			super(activity, 0, imageAndTexts);
			this.listView = listView;
			asyncImageLoader = new AsyncImageLoader();
			inQueueIDs = new ArrayList<Integer>();
		}

		/**
		 * Returning contentID here is what makes both list click listeners receive article ids.
		 */
		public long getItemId(int position) {
			ListArticle item = getItem(position);
			return item.contentID;
		}

		/**
		 * Reuses recycled rows: their ViewCache comes from the row tag, and a new row gets one.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			Activity activity = (Activity) getContext();
			View rowView = convertView;
			ViewCache viewCache;
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.newsindex_news_item, null);
				viewCache = new ViewCache(rowView);
				rowView.setTag(viewCache);
			} else {
				viewCache = (ViewCache) rowView.getTag();
			}

			ListArticle item = getItem(position);

			TextView subjectView = viewCache.getSubjectView();
			subjectView.setText(item.title);

			TextView createDateView = viewCache.getCreateDateView();
			createDateView.setText(item.createDate);

			TextView descriptionView = viewCache.getNewsDescriptionView();
			descriptionView.setText(item.description);
			
			// An empty description hides its view, and a non-empty one shows it again, so a
			// recycled row does not keep the old state.
			if (item.description.equals("")) {
				descriptionView.setVisibility(View.GONE);	
			} else {
				descriptionView.setVisibility(View.VISIBLE);
			}
			
			
			ImageView imageView = viewCache.getNewsPictureView();
			// Rows with an image tag their view "position|contentID", for example "4|1200"; rows
			// without one pass a null cacheID and hide the picture area.
			String cacheID = null;	
			if (item.imageSrc.equals("")) {
				viewCache.getLayoutImageView().setVisibility(View.GONE);				
			}
			else {
				viewCache.getLayoutImageView().setVisibility(View.VISIBLE);
				cacheID = String.valueOf(position) + "|" + item.contentID;
				imageView.setTag(cacheID);				
			}
			NewsArticlePictureManager.loadPicture(asyncImageLoader, imageView, listView, false, inQueueIDs, item.contentID, item.getImageUrl(), cacheID);			
						
			TextView newsTypeView = viewCache.getNewsTypeView();

			// Type 1 hides the label; types 0, 2 and 3 show it with red, green or blue
			// backgrounds. Any other value leaves the label as the recycled row last had it.
			switch (item.type) {
			case 1:
				newsTypeView.setVisibility(View.GONE);
				break;
			case 0:
				newsTypeView.setVisibility(View.VISIBLE);
				newsTypeView.setText("头条");
				newsTypeView.setBackgroundResource(R.drawable.newstype_background_red);
				break;
			case 2:
				newsTypeView.setVisibility(View.VISIBLE);
				newsTypeView.setText("图片");
				newsTypeView.setBackgroundResource(R.drawable.newstype_background_green);
				break;
			case 3:
				newsTypeView.setVisibility(View.VISIBLE);
				newsTypeView.setText("视频");
				newsTypeView.setBackgroundResource(R.drawable.newstype_background_blue);
				break;
			}
			return rowView;
		}
	}

	/**
	 * Looks up each child view of a row on first use and keeps it, so later binds of the same row
	 * skip findViewById.
	 */
	private class ViewCache {
		private View baseView;
		private TextView subjectView;
		private TextView newsTypeView;
		private TextView createDateView;
		private ImageView newsPictureView;
		private TextView newsDescriptionView;
		private View layoutImageView;
		
		

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getSubjectView() {
			if (subjectView == null) {
				subjectView = (TextView) baseView.findViewById(R.id.newsTitle);
			}
			return subjectView;
		}
		
		public TextView getNewsTypeView() {
			if (newsTypeView == null) {
				newsTypeView = (TextView) baseView.findViewById(R.id.newsType);
			}
			return newsTypeView;
		}

		public TextView getCreateDateView() {
			if (createDateView == null) {
				createDateView = (TextView) baseView.findViewById(R.id.newsPublished);
			}
			return createDateView;
		}

		public TextView getNewsDescriptionView() {
			if (newsDescriptionView == null) {
				newsDescriptionView = (TextView) baseView.findViewById(R.id.newsDescription);
			}
			return newsDescriptionView;
		}

		public ImageView getNewsPictureView() {
			if (newsPictureView == null) {
				newsPictureView = (ImageView) baseView.findViewById(R.id.newsPicture);
			}
			return newsPictureView;
		}
		
		public View getLayoutImageView() {
			if (layoutImageView == null) {
				layoutImageView = baseView.findViewById(R.id.layoutPicture);
			}
			return layoutImageView;
		}
	}

	/**
	 * Deselects every child of the tab bar, the first child included, before the caller selects
	 * the tapped one.
	 */
	private void setCategoryUnSellected() {
		int count = categoryTab.getChildCount();
		for (int i = 0; i < count; i++) {
			((Button) categoryTab.getChildAt(i)).setSelected(false);
		}
	}

	/**
	 * Exactly the pagination view at currentPictureIndex is selected; the loop reads only the
	 * first pictureCount children.
	 */
	private void setPaginationSellected() {
		
		for (int i = 0; i < pictureCount; i++) {
			ImageButton btnPagination = (ImageButton) slideShowPagination.getChildAt(i);
			if (i == currentPictureIndex) {
				btnPagination.setSelected(true);
			} else {
				btnPagination.setSelected(false);
			}
		}
	}

	/**
	 * 加载图片
	 */
	private void loadImage(final ImageView imageView, String url, String fullPath) {
			// A non-null return is applied at once; otherwise the callback sets the drawable when
			// it arrives, ignoring a null result.
			Drawable cachedImage = asyncImageLoader.loadDrawable(fullPath, true, url, url, new ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageTag) {
					if (imageView != null && imageDrawable != null) {
						imageView.setImageDrawable(imageDrawable);
					}
				}
			});
			if (cachedImage != null) {
				imageView.setImageDrawable(cachedImage);
			}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Each new touch clears hasFlip, so one gesture can move the slideshow at most one step.
		hasFlip = false;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (!hasFlip) {
			// The distance is measured from the down point, not per scroll step. For example, a
			// down at x 100 and a current x of 160 give 60, which is above 50 and moves to the
			// previous picture.
			int fromLeftDistance = (int) (e2.getX() - e1.getX());
			if (fromLeftDistance > 50) {
				// At the first or last picture the gesture is still marked as flipped, so the
				// slideshow never wraps around and the rest of the drag is ignored.
				if (currentPictureIndex == 0) {
					hasFlip = true;
				} else {
					currentPictureIndex--;
					setPaginationSellected();
					hasFlip = true;
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
							R.anim.right_in));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
							R.anim.right_out));
					mFlipper.showPrevious();
				}
			} else if (fromLeftDistance < -50) {
				if (currentPictureIndex == pictureCount - 1) {
					hasFlip = true;
				} else {
					currentPictureIndex++;
					setPaginationSellected();
					hasFlip = true;
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
							R.anim.left_in));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
							R.anim.left_out));
					mFlipper.showNext();
				}
			}
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Opens the article mapped to the slide currently shown, found through pictureArticleIDs.
		Intent newsIntent = new Intent(NewsIndex.this, NewsView.class);
		newsIntent.putExtra("articleID", pictureArticleIDs.get(currentPictureIndex));
		startActivityForResult(newsIntent, RequestCode.nothing.getValue());
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
		
		}
		
		// The detector's result is returned for every event, and the detector calls onDown,
		// onScroll and onSingleTapUp above.
		return mGestureDetector.onTouchEvent(event);
	}
}
