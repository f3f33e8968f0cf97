/*
 * Shows one forum in four tabs: all threads and valued threads (both paged), subforums, and the
 * forum's readme with its moderators. Each tab fetches through ThreadGetData.run, where getData
 * calls a BbsBO method and updateViews posts the results to handler to fill the views. tabIndex,
 * the per-tab page counters and the hasSet flags are shared by the click handlers and the fetch
 * callbacks. Switching tabs calls closeLoading, stopAllThread and stopRefresh on the lists of the
 * other tabs, and fetches only when that tab's hasSet flag is false. updateData clears the three
 * list flags and reloads the current tab from page 1.
 */
package com.evvilio.news.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evvilio.news.AsyncImageLoader;
import com.evvilio.news.AvatarManager;
import com.evvilio.news.BbsBO;
import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.UserBO;
import com.evvilio.news.Util;
import com.evvilio.news.customview.ChinazListView;
import com.evvilio.news.customview.PullToRefresh;
import com.evvilio.news.entities.BbsForumData;
import com.evvilio.news.entities.BbsForumReadmeData;
import com.evvilio.news.entities.BbsSubForumData;
import com.evvilio.news.entities.ForumDetail;
import com.evvilio.news.entities.ForumViewCache;
import com.evvilio.news.entities.Moderator;
import com.evvilio.news.enums.BbsPostAction;
import com.evvilio.news.enums.RequestCode;
import com.evvilio.news.enums.ResultCode;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BbsForum extends ActivityBase {
	
	/**
	 * Hidden while a first load runs into an empty list, and shown again after any successful
	 * thread load.
	 */
	private View layoutPageInfo;
	private View tab1;
	private View tab2;
	private View tab3;
	private View tab4;
	/**
	 * Readme and moderator area, kept invisible until setForumInfo gets a successful response.
	 */
	private View layoutTab4;
	private TableLayout layoutModerators;
	private TextView txtReadme;
	private TextView txtForumName;
	private TextView txtNoData;
	private TextView txtNoModerator;
	private ChinazListView allThreadListView;
	private ChinazListView valuedThreadListView;
	private ChinazListView subforumListView;
	private LinearLayout layoutPage;
	private Button btnBack;
	private ImageButton btnPrePage;
	private ImageButton btnNextPage;
	private TextView txtCurrentPage;
	private TextView txtTotalPages;
	private Button btnAll;
	private Button btnValuedThread;
	private Button btnSubforums;
	private Button btnForumInfo;
		
	/**
	 * Read from the "forumid" extra in initData; every fetch and the post screen use it.
	 */
	private int forumID;
	
	/**
	 * Page the pager shows and the next request asks for. The pager buttons change it before
	 * fetching. It goes back to allThreadDataPage on an interrupt or a declined retry.
	 */
	private int allThreadPage;
	/**
	 * pageCount from the last successful all-threads response, and 0 until then. Before that
	 * response the next button does nothing, because 1 < 0 is false.
	 */
	private int allThreadTotalPage;
	private int valuedThreadPage;
	private int valuedThreadTotalPage;
	
	/**
	 * Last page whose data loaded successfully for each list. It starts at 1, matching the first
	 * request in initData.
	 */
	private int allThreadDataPage = 1;
	private int valuedThreadDataPage = 1;
	
	/**
	 * Each flag turns true after that tab's first successful load. A tab button fetches only while
	 * its flag is false, so returning to a loaded tab shows the old rows without a request.
	 */
	private boolean hasSetAllThreadListView;
	private boolean hasSetSubforumListView;
	private boolean hasSetValuedThreadListView;
	private boolean hasSetForumInfo;
	/**
	 * 0 = all threads, 1 = valued, 2 = subforums, 3 = forum info. It picks the visible tab, the
	 * counter the pager buttons change, and what updateAllData reloads.
	 */
	private int tabIndex = 0;
	
	/**
	 * Millisecond time of the latest all-threads request, set when the request starts, not when it
	 * succeeds. It stays 0 until the first call, and onResume checks it.
	 */
	private long lastLoadTime = 0;
	
	/**
	 * The two thread tags get the page number appended in setThreadList, for example
	 * "getAllThreads2". The opening and closing of the loading state therefore use the same
	 * string.
	 */
	private final String loadingTag_getAllThreads = "getAllThreads";
	private final String loadingTag_getValuedThreads = "getValuedThreads";
	private final String loadingTag_getSubforums = "getSubforums";
	private final String loadingTag_getForumInfo = "getForumInfo";
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bbsforum);
        
        // initViews must run first, because initData writes to txtForumName and setThreadList
        // reads the list views.
        initViews();
        initData();        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// This is the result of the request code passed to showNotLoginDialog by the post button.
    	// If the user now has a userID above 0, the post screen opens directly without a second
    	// tap.
    	if (requestCode == RequestCode.post.getValue() && UserBO.my.userID > 0) {
    		goPostActivity();
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Skipped until a first load has happened. The integer division gives whole minutes, so
    	// 299999 ms counts as 4 and 300000 ms as 5. setLoading is called only on page 1 of the
    	// visible thread tab. The time comes from all-threads loads even when the valued tab is
    	// showing.
    	if (lastLoadTime > 0) {
	    	Date now = new Date();
	    	long minutes = (now.getTime() - lastLoadTime) / (1000 * 60);
	    	if (minutes >= 5) {
	    		if (tabIndex == 0) {
	    			if (allThreadPage == 1) allThreadListView.setLoading();
	    		} else if (tabIndex == 1) {
	    			if (valuedThreadPage == 1) valuedThreadListView.setLoading();
	    		}
	    	}
    	}
    }
    
    private void initViews() {
    	tab1 = findViewById(R.id.tab1);
    	tab2 = findViewById(R.id.tab2);
    	tab3 = findViewById(R.id.tab3);
    	tab4 = findViewById(R.id.tab4);
    	layoutTab4 = findViewById(R.id.layoutTab4);
    	// Stays invisible until setForumInfo has data to put in it.
    	layoutTab4.setVisibility(View.INVISIBLE);
    	layoutPageInfo = findViewById(R.id.layoutPageInfo);
    	layoutModerators = (TableLayout)findViewById(R.id.layoutModerators);
    	txtForumName = (TextView)findViewById(R.id.txtForumName);
    	txtNoModerator = (TextView)findViewById(R.id.txtNoModerator);
    	allThreadListView = (ChinazListView)findViewById(R.id.allThreadList);
    	valuedThreadListView = (ChinazListView)findViewById(R.id.valuedThreadList);
    	subforumListView = (ChinazListView)findViewById(R.id.subforumList);
    	txtReadme = (TextView)findViewById(R.id.txtReadme);
    	txtNoData = (TextView)findViewById(R.id.txtNoData);
    	
    	layoutPage = (LinearLayout)findViewById(R.id.layoutPage);
    	btnPrePage = (ImageButton)findViewById(R.id.btnPrePage);
		btnNextPage = (ImageButton)findViewById(R.id.btnNextPage);
		txtCurrentPage = (TextView)findViewById(R.id.txtCurrentPage);
		txtTotalPages = (TextView)findViewById(R.id.txtTotalPages);
		
    	btnBack = (Button)findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(ResultCode.nothing.getValue());
				finish();
			}
    	});
    	
    	Button btnPost= (Button)findViewById(R.id.btnPost);
    	btnAll = (Button)findViewById(R.id.btnAll);
    	btnValuedThread = (Button)findViewById(R.id.btnValued);
    	btnSubforums = (Button)findViewById(R.id.btnSubforums);
    	btnForumInfo = (Button)findViewById(R.id.btnForumInfo);
    	// At this point tabIndex is 0, so tab1 and the pager show with a total of 0 until the
    	// first response sets it.
    	UpdateVisibility();
    	
    	// set onclick listener
    	btnPrePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The counter changes and the pager text updates before the fetch. A failed or
				// interrupted fetch restores the counter from the DataPage value. The check keeps
				// the page at 1 or above.
				if (tabIndex == 0) {
					if (allThreadPage > 1) {
						allThreadPage--;
						setPage(allThreadTotalPage, allThreadPage);
						setThreadList(true, forumID, allThreadPage, false, null, null);
					}
				} else if (tabIndex == 1) {
					if (valuedThreadPage > 1) {
						valuedThreadPage--;
						setPage(valuedThreadTotalPage, valuedThreadPage);
						setThreadList(true, forumID, valuedThreadPage, true, null, null);
					}
				}
			}
		});
    	
    	btnNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tabIndex == 0) {
					// Limited by the total page count of the last successful response for that
					// tab.
					if (allThreadPage < allThreadTotalPage) {
						allThreadPage++;
						setPage(allThreadTotalPage, allThreadPage);
						setThreadList(true, forumID, allThreadPage, false, null, null);
					}
				} else if (tabIndex == 1) {
					if (valuedThreadPage < valuedThreadTotalPage) {
						valuedThreadPage++;
						setPage(valuedThreadTotalPage, valuedThreadPage);
						setThreadList(true, forumID, valuedThreadPage, true, null, null);
					}
				}
			}
		});
    	
    	btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-in user has userID above 0. Otherwise the login prompt passes
				// RequestCode.post, which onActivityResult checks.
				if (UserBO.my.userID > 0) {
					goPostActivity();
				} else {
					showNotLoginDialog("您还未登录,不能进行发表帖子的操作,是否现在登录?", RequestCode.post.getValue());
				}
			}
		});
    	
    	// Marks the all-threads tab as chosen, matching the starting tabIndex of 0.
    	btnAll.setSelected(true);
    	btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tabIndex is set first, because UpdateBtnSelected, UpdateVisibility and the pager
				// handlers all read it. The previous tab's loading and ThreadGetData work are
				// stopped before any new fetch starts. The tab reloads only if it has never loaded
				// successfully.
				if (tabIndex != 0) {
					tabIndex = 0;
					closeLoading(null);
					ThreadGetData.stopAllThread(false);
					
					valuedThreadListView.stopRefresh();
					subforumListView.stopRefresh();
					
					UpdateBtnSelected();
					UpdateVisibility();
					if (!hasSetAllThreadListView) {
						setThreadList(true, forumID, allThreadPage, false, null, null);
					}
				}
			}
		});
    	
    	btnValuedThread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same order as the all-threads tab. The valued list keeps its own page counter,
				// so UpdateVisibility shows that tab's own page and total.
				if (tabIndex != 1) {
					tabIndex = 1;
					closeLoading(null);
					ThreadGetData.stopAllThread(false);
					
					allThreadListView.stopRefresh();
					subforumListView.stopRefresh();
					
					UpdateBtnSelected();
					UpdateVisibility();
					if (!hasSetValuedThreadListView) {
						setThreadList(true, forumID, valuedThreadPage, true, null, null);
					}
				}
			}
		});
    	
    	btnSubforums.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The subforum tab has no pager, so UpdateVisibility hides layoutPage for it.
				if (tabIndex != 2) {
					tabIndex = 2;
					closeLoading(null);
					ThreadGetData.stopAllThread(false);
					
					allThreadListView.stopRefresh();
					valuedThreadListView.stopRefresh();
					
					UpdateBtnSelected();
					UpdateVisibility();
					if (!hasSetSubforumListView) {
						setSubforumList(true, forumID, null, null);
					}
				}
			}
		});
    	
    	btnForumInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This tab calls stopRefresh on all three lists, because none of them is showing.
				// The last argument false to setForumInfo makes it show the loading state.
				if (tabIndex != 3) {
					tabIndex = 3;
					closeLoading(null);
					ThreadGetData.stopAllThread(false);
					
					allThreadListView.stopRefresh();
					valuedThreadListView.stopRefresh();
					subforumListView.stopRefresh();
					
					UpdateBtnSelected();					
					UpdateVisibility();
					if (!hasSetForumInfo) {
						setForumInfo(true, forumID, false);
					}
				}
			}
		});
    	
    	allThreadListView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
			@Override
			public void onRefresh(final PullToRefresh.AfterRefreshCallback afterRefresh) {
				// Pull-to-refresh reloads the current page. Because afterRefresh is passed,
				// setThreadList shows no loading overlay, and closeLodingStatu reports the result
				// to the pull view.
				closeAllLoading();
				setThreadList(true, forumID, allThreadPage, false, afterRefresh, null);
			}
		});
    	
    	allThreadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are BbsThread items from ThreadListAdapter. The thread screen opens with 1
				// as the last argument.
				com.evvilio.news.entities.BbsThread thread = (com.evvilio.news.entities.BbsThread)parent.getItemAtPosition(position);
				
				startBbsThreadActivityForResult(thread.forumID, thread.threadID, thread.threadType, 1);
			}
		});
    	
    	valuedThreadListView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
			@Override
			public void onRefresh(final PullToRefresh.AfterRefreshCallback afterRefresh) {
				closeAllLoading();
				setThreadList(true, forumID, valuedThreadPage, true, afterRefresh, null);
			}
		});
    	
    	valuedThreadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				com.evvilio.news.entities.BbsThread thread = (com.evvilio.news.entities.BbsThread)parent.getItemAtPosition(position);
				
				startBbsThreadActivityForResult(thread.forumID, thread.threadID, thread.threadType, 1);
			}
		});
    	
    	subforumListView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
			@Override
			public void onRefresh(final PullToRefresh.AfterRefreshCallback afterRefresh) {
				closeAllLoading();
				setSubforumList(true, forumID, afterRefresh, null);
			}
		});
    	
    	// The id parameter shadows the forumID field. It comes from ForumListAdapter.getItemId, so
    	// it holds the subforum's forumID and not this forum's.
    	subforumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long forumID) {
				ForumDetail forum = (ForumDetail)arg0.getItemAtPosition(arg2);
				// Opens another BbsForum for the subforum. It uses the same extra keys that
				// initData reads.
				Intent intent = new Intent(BbsForum.this, BbsForum.class);
				Bundle bundle = new Bundle();
				bundle.putInt("forumid", (int)forumID);
				bundle.putString("forumname", forum.name);
				bundle.putInt("subforumcount", forum.subforumCount);
				bundle.putInt("page", 1);
				bundle.putBoolean("isValued", false);
				intent.putExtras(bundle);
				
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});
    	
    	// Without LinkMovementMethod, the ClickableSpans that setForumInfo adds to the readme
    	// would not get taps.
    	txtReadme.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private void initData() {
    	// The activity must be started with extras; both callers of this class shown here put a
    	// Bundle.
    	Bundle bundle = getIntent().getExtras();
    	
    	forumID = bundle.getInt("forumid");
    	String forumName = bundle.getString("forumname");
    	String tempForumName = Util.clearKuoHao(forumName);
    	// If Util.clearKuoHao leaves an empty string, the raw name is shown instead.
    	if (tempForumName.equals("")) {
    		tempForumName = forumName;
    	}
    	txtForumName.setText(tempForumName);
    	allThreadPage = 1;
    	valuedThreadPage = 1;
    	int subforumCount = bundle.getInt("subforumcount");
    	// Sets the subforum button from the launcher's count. Later responses reset it from server
    	// data.
    	setSubForumPanelVisible(subforumCount);
    	
    	boolean isValued = false;
    	// Records an analytics event with the unprocessed forum name as its value.
    	MobclickAgent.onEvent(this, Globals.UMENG_EVENT_BBS_LIST, forumName);
    	setThreadList(true, forumID, allThreadPage, isValued, null, null);
    }
    
    private void goPostActivity() {
		// Starts BbsPost in create-thread mode for this forum. RequestCode.nothing makes
		// onActivityResult pass the result to super.
		Intent intent = new Intent(BbsForum.this, BbsPost.class);
		Bundle bundle = new Bundle();
		bundle.putInt("forumid", forumID);
		bundle.putInt("action", BbsPostAction.createThread.getValue());
		intent.putExtras(bundle);
		
		startActivityForResult(intent, RequestCode.nothing.getValue());
    }
    
    @Override
    public void updateData(String attachLoadingMessage) {
    	// The base class handles its own part first. This override then reloads this screen's
    	// data.
    	super.updateData(attachLoadingMessage);
    	updateAllData(attachLoadingMessage);
    }
    
    private void updateAllData(String attachLoadingMessage) {
    	// Clears only the three list flags, so other list tabs reload when next shown. tabIndex 3
    	// has no case here: the forum info is not refetched and hasSetForumInfo keeps its value.
    	visitUserID = UserBO.my.userID;
    	hasSetAllThreadListView = false;
    	hasSetSubforumListView = false;
    	hasSetValuedThreadListView = false;
    	
    	switch (tabIndex) {
		case 0:
			// Both thread reloads start again at page 1, not at the page on screen.
			setThreadList(true, forumID, 1, false, null, attachLoadingMessage);
			break;
		case 1:
			setThreadList(true, forumID, 1, true, null, attachLoadingMessage);
			break;
		case 2:
			setSubforumList(true, forumID, null, attachLoadingMessage);
			break;
		}
    }
    
    private void setSubForumPanelVisible(int subforumCount) {
    	// A count of 0 or less removes the button from the layout with GONE rather than INVISIBLE.
    	if (subforumCount > 0) {
    		btnSubforums.setVisibility(View.VISIBLE);
		} else {
			btnSubforums.setVisibility(View.GONE);
		}
    }
    
    private void setPage(int totalPage, int currentPage) {
		// For example, setPage(12, 3) shows "第 3 页" and "共 12 页".
		txtCurrentPage.setText("第 " + String.valueOf(currentPage) + " 页");
		txtTotalPages.setText("共 " + String.valueOf(totalPage) + " 页");
	}
    
    private void UpdateBtnSelected() {
    	// Exactly one tab button ends up selected for values 0 to 3. Any other value leaves all
    	// four unchanged.
    	switch (tabIndex) {
		case 0:
			btnAll.setSelected(true);
			btnValuedThread.setSelected(false);
			btnSubforums.setSelected(false);
			btnForumInfo.setSelected(false);
			break;
		case 1:
			btnAll.setSelected(false);
			btnValuedThread.setSelected(true);
			btnSubforums.setSelected(false);
			btnForumInfo.setSelected(false);
			break;
		case 2:
			btnAll.setSelected(false);
			btnValuedThread.setSelected(false);
			btnSubforums.setSelected(true);
			btnForumInfo.setSelected(false);
			break;
		case 3:
			btnAll.setSelected(false);
			btnValuedThread.setSelected(false);
			btnSubforums.setSelected(false);
			btnForumInfo.setSelected(true);
			break;
		}
    }
    
    private void UpdateVisibility() {
    	// The tab containers use INVISIBLE, but the pager uses GONE on tabs 2 and 3. On tabs 0 and
    	// 1 the pager text is redrawn from that tab's own counters.
    	switch (tabIndex) {
		case 0:
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.INVISIBLE);
			tab3.setVisibility(View.INVISIBLE);
			tab4.setVisibility(View.INVISIBLE);
			layoutPage.setVisibility(View.VISIBLE);
			setPage(allThreadTotalPage, allThreadPage);
			break;
		case 1:
			tab1.setVisibility(View.INVISIBLE);
			tab2.setVisibility(View.VISIBLE);
			tab3.setVisibility(View.INVISIBLE);
			tab4.setVisibility(View.INVISIBLE);
			layoutPage.setVisibility(View.VISIBLE);
			setPage(valuedThreadTotalPage, valuedThreadPage);
			break;
		case 2:
			tab1.setVisibility(View.INVISIBLE);
			tab2.setVisibility(View.INVISIBLE);
			tab3.setVisibility(View.VISIBLE);
			tab4.setVisibility(View.INVISIBLE);
			layoutPage.setVisibility(View.GONE);
			break;
		case 3:
			tab1.setVisibility(View.INVISIBLE);
			tab2.setVisibility(View.INVISIBLE);
			tab3.setVisibility(View.INVISIBLE);
			tab4.setVisibility(View.VISIBLE);
			layoutPage.setVisibility(View.GONE);
			break;
		}
    }
    
    /**
     * A normal load closes the loading state by its tag. A pull-to-refresh load instead reports
     * success or failure to its callback. Only one of the two happens.
     */
    private void closeLodingStatu(String loadingTag, PullToRefresh.AfterRefreshCallback afterRefresh, boolean success) {
		if (afterRefresh == null) {
			closeLoading(loadingTag);
		} else {
			afterRefresh.refreshSuccess(success);
		}
	}
    
    /**
     * isFirstLoad is passed as the first argument of ThreadGetData.run, and a retry passes false.
     * The page counters are written only in the callbacks, after the result is known.
     */
    private void setThreadList(final boolean isFirstLoad, final int forumID, final int page, final boolean isValued
    		, final PullToRefresh.AfterRefreshCallback afterRefresh, String attachLoadingMessage) {
    	
    	if (!isValued) {
    		// Only all-threads loads move this timestamp. The onResume check depends on it.
    		lastLoadTime = new Date().getTime();
    	}
    	
    	// For example, valued page 3 gives "getValuedThreads3". updateViews and afterInterrupt
    	// close the state with the same final string.
    	final String loadingTag = (isValued ? loadingTag_getValuedThreads : loadingTag_getAllThreads) + String.valueOf(page);
    	// A pull-to-refresh shows its own indicator, so no loading state is opened. A list that
    	// already has rows gets true as the last argument. An empty list hides the page info and
    	// gets false.
    	if (afterRefresh == null) {
    		if (isValued && valuedThreadListView.getCount() > 0) {
	    		showLoading(loadingTag, null, attachLoadingMessage, true);
	    	} else {
	    		if (!isValued && allThreadListView.getCount() > 0) {
	    			showLoading(loadingTag, null, attachLoadingMessage, true);
	    		} else {
	    			layoutPageInfo.setVisibility(View.INVISIBLE);
	    			showLoading(loadingTag, null, attachLoadingMessage, false);
	    		}
	    	}
    	}
    	
    	// getData only fetches. Every view change in updateViews and afterInterrupt is posted to
    	// handler and skipped once isFinishing() is true.
    	ThreadGetData.run(isFirstLoad, new ThreadGetData.WhenRunCallback() {
    		BbsForumData data;
			@Override
			public void getData() {
				Log.d("d1", "getData isValued:" + isValued);
				data = BbsBO.getForumDatas(forumID, page, isValued, BbsForum.this);
			}

			@Override
			public void updateViews() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							Log.d("d1", "updateViews isValued:" + isValued);
							// The loading state closes before the result is checked, with success
							// meaning !data.hasError.
							closeLodingStatu(loadingTag, afterRefresh, !data.hasError);
							if (data.hasError) {
								// A system error offers a retry of the same page. If it is
								// declined, the counter and pager go back to the last loaded page.
								// Example: on page 2 the user taps next, so the counter becomes 3
								// and the pager says 3. The load fails and the retry is declined,
								// so both return to 2.
								if (data.systemErrorTag != null) {
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
										@Override
										public void retry(boolean retry) {
											if (retry) {
												setThreadList(false, forumID, page, isValued, afterRefresh, null);
											} else {
												if (isValued) {
													valuedThreadPage = valuedThreadDataPage;
													setPage(valuedThreadTotalPage, valuedThreadPage);
												} else {
													allThreadPage = allThreadDataPage;
													setPage(allThreadTotalPage, allThreadPage);
												}
											}
										}
									});
								} else {
									// Any other error is final for this screen. Closing the dialog
									// ends the activity with ResultCode.nothing.
									showErrorDialog(data.message, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											setResult(ResultCode.nothing.getValue(), null);
											finish();
										}
									});
								}
							} else {
								// The page counters and the DataPage values change only on
								// success. valuedThreadDataPage and allThreadDataPage always hold the
								// last page whose data is on screen, which is what the
								// retry-decline path above restores.
								if (isValued) {
									valuedThreadTotalPage = data.pageCount;
									valuedThreadPage = page;
									valuedThreadDataPage = page;
								} else {
									allThreadTotalPage = data.pageCount;
									allThreadPage = page;
									allThreadDataPage = page;
								}
								// The pager is set from the response even if the user has since
								// switched tabs.
								setPage(data.pageCount, page);
								
								// Name and subforum button come from the server response,
								// replacing the launcher's extras.
								txtForumName.setText(data.getClearForumName());
								setSubForumPanelVisible(data.subforumCount);
								layoutPageInfo.setVisibility(View.VISIBLE);
								if (!isValued) {
									// The all-threads list always gets a new adapter, even an
									// empty one, and each adapter makes its own image loader.
									allThreadListView.setAdapter(new ThreadListAdapter(BbsForum.this, data.threads, allThreadListView));
									hasSetAllThreadListView = true;
								} else {
									// An empty valued list shows txtNoData and hides the list, and
									// it leaves the old adapter in place. The flag is still set,
									// so the tab does not refetch on return.
									if (data.threads.size() == 0) {
										txtNoData.setVisibility(View.VISIBLE);
										valuedThreadListView.setVisibility(View.GONE);
									} else {
										txtNoData.setVisibility(View.GONE);
										valuedThreadListView.setVisibility(View.VISIBLE);
										valuedThreadListView.setAdapter(new ThreadListAdapter(BbsForum.this, data.threads, valuedThreadListView));
									}
									hasSetValuedThreadListView = true;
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
							// As on a declined retry, the page counter goes back to the page on screen.
							if (isValued) {
								// The list that started the load gets stopRefresh, whether or not
								// the load was a pull.
								valuedThreadListView.stopRefresh();
								valuedThreadPage = valuedThreadDataPage;
							} else {
								allThreadListView.stopRefresh();
								allThreadPage = allThreadDataPage;
							}
							// Redraws the pager for the visible tab from the restored counters.
							UpdateVisibility();
							closeLodingStatu(loadingTag, afterRefresh, false);
						}
					}
				});
			}    		
    	});
    }

    /**
     * stopOtherThread is passed as the first argument of ThreadGetData.run, and a retry passes
     * false. This tab has no page state to restore.
     */
    private void setSubforumList(final boolean stopOtherThread, final int forumID
    		, final PullToRefresh.AfterRefreshCallback afterRefresh, String attachLoadingMessage) {
    	
    	if (afterRefresh == null) {
    		// Uses the same rule as the thread lists: the last argument depends on whether rows
    		// are already shown.
    		if (subforumListView.getCount() > 0) {
    			showLoading(loadingTag_getSubforums, null, attachLoadingMessage, true);
    		} else {
    			showLoading(loadingTag_getSubforums, null, attachLoadingMessage, false);
    		}
    	}
    	
    	ThreadGetData.run(stopOtherThread, new ThreadGetData.WhenRunCallback() {
    		BbsSubForumData data;
			@Override
			public void getData() {
				data = BbsBO.getSubForumDatas(forumID, BbsForum.this);
			}

			@Override
			public void updateViews() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							// The loading state closes before the result is checked.
							closeLodingStatu(loadingTag_getSubforums, afterRefresh, !data.hasError);
							if (data.hasError) {
								if (data.systemErrorTag != null) {
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
										@Override
										public void retry(boolean retry) {
											if (retry) {
												// A declined retry does nothing and leaves the
												// current rows.
												setSubforumList(false, forumID, afterRefresh, null);
											}
										}
									});
								} else {
									// Unlike the thread lists, closing this error dialog keeps the
									// activity open.
									showErrorDialog(data.message, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
										}
									});
								}
							} else {
								// A new adapter replaces the old rows. ForumListAdapter.getItemId
								// supplies the subforum IDs for the click handler.
								subforumListView.setAdapter(new ForumListAdapter(BbsForum.this, data.forums, subforumListView));
								hasSetSubforumListView = true;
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
							// Ends the pull indicator even if the load was not a pull.
							subforumListView.stopRefresh();
							closeLodingStatu(loadingTag_getSubforums, afterRefresh, false);
						}
					}
				});
			}
    	});
    }
    
    /**
     * With isBtnRefresh true no loading state opens; both calls shown pass false. hasSetForumInfo
     * picks the last showLoading argument, as list row counts do elsewhere.
     */
    private void setForumInfo(final boolean stopOtherThread, final int forumID, boolean isBtnRefresh) {
    	if (!isBtnRefresh) {
    		if (hasSetForumInfo) {
	    		showLoading(loadingTag_getForumInfo, null, true);
	    	} else {
	    		showLoading(loadingTag_getForumInfo, null, false);
	    	}
    	}
    	
    	ThreadGetData.run(stopOtherThread, new ThreadGetData.WhenRunCallback() {
    		BbsForumReadmeData data;
			@Override
			public void updateViews() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							// The callback is null, so closeLodingStatu only closes the tag's
							// loading state and does not use the success flag.
							closeLodingStatu(loadingTag_getForumInfo, null, data.hasError);
							if (!data.hasError) {
					        	// An empty readme leaves txtReadme's earlier text as it was.
					        	if (!data.readme.equals("")) {
					        		txtReadme.setText(Html.fromHtml(data.readme));
					                
					                // set link click
					                CharSequence text = txtReadme.getText();
					                // Html.fromHtml builds URLSpans. They are read from the shown
					                // text, then a copy is made and all of its spans are cleared,
					                // which also drops any other formatting. Each link range then
					                // gets a ClickableSpan that sends its URL to showWeb. The
					                // offsets stay valid because the copy has the same characters.
					                if (text instanceof Spannable) {
					                    int end = text.length();
					                    Spannable sp = (Spannable) txtReadme.getText();
					                    URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
					                    SpannableStringBuilder style = new SpannableStringBuilder(text);
					                    style.clearSpans();// should clear old spans
					                    for (URLSpan url : urls) {
					                    	// Each ClickableSpan keeps its own URLSpan in a final
					                    	// local, so every link opens its own URL.
					                    	final URLSpan tempUrl = url;
					                        ClickableSpan clickableSpan = new ClickableSpan() {
					                            @Override
					                            public void onClick(View widget) {
					                                showWeb(tempUrl.getURL());
					                            }
					                        };
					                        style.setSpan(clickableSpan, sp.getSpanStart(url)
					                        		, sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					                    }
					                    txtReadme.setText(style);
					                }
					        	}
					        	// The subforum button follows the readme response too, and the
					        	// info area appears only on success.
					        	setSubForumPanelVisible(data.subforumCount);
					        	layoutTab4.setVisibility(View.VISIBLE);
					        	
					        	// One loader and one in-queue list are shared by all moderator
					        	// avatars in this load.
					        	ArrayList<Integer> inQueueUserIDs = new ArrayList<Integer>();
					    		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
					    		// Old cells are removed first, so a reload does not add a second
					    		// set.
					    		layoutModerators.removeAllViews();
					    	
				    			if (data.moderators.size() == 0) {
				    				layoutModerators.setVisibility(View.GONE);
				    				txtNoModerator.setVisibility(View.VISIBLE);
				    			} else {
				    				layoutModerators.setVisibility(View.VISIBLE);
				    				txtNoModerator.setVisibility(View.GONE);
				    			}
				    			// Cells go into rows of four. Ten moderators give rows of 4, 4 and
				    			// 2; the last partial row is added after the loop.
				    			TableRow tr = null;
				    			int index = 0;
				    			for (final Moderator m : data.moderators) {
				    				if (tr == null) {
				    					tr = (TableRow)LayoutInflater.from(BbsForum.this).inflate(R.layout.bbsforum_moderator_row, null);
				    				}
				    				View view = LayoutInflater.from(BbsForum.this).inflate(R.layout.bbsforum_moderator_item, null);
									ModeratorViewCache viewCache = new ModeratorViewCache(view);
									ImageView img = viewCache.getAvatarView();
									TextView name = viewCache.getUserNameView();
									
									String imageUrl = m.getAvatarUrl();
									String imageTag = String.valueOf(m.userID);
									// The avatar view gets the userID string as its tag only when
									// there is a URL. loadAvatar receives the tag either way.
									if (!imageUrl.equals("")) {
										img.setTag(imageTag);
									}
									
									AvatarManager.loadAvatar(asyncImageLoader, img, view, true, inQueueUserIDs
										, m.userID, imageUrl, imageTag, m.lastAvatarUpdateTime);
									
									String username = m.username;
									// A moderatorType of 1 gets the "(实习)" suffix added to the
									// shown name.
									if (m.moderatorType == 1) {
										username += "(实习)";
									}
									name.setText(username);
									
									// Both the avatar and the whole cell open the same profile.
									img.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											showProfile(m.userID);
										}
									});
									
									view.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											showProfile(m.userID);
										}
									});

									tr.addView(view);
									index++;
									if (index == 4) {
										layoutModerators.addView(tr);
										tr = null;
										index = 0;
									}
				    			}
				    			if (tr != null) layoutModerators.addView(tr);
				    			// Set only on success, so an error leaves the tab to fetch again
				    			// the next time it is chosen.
				    			hasSetForumInfo = true;
					        } else {
					        	if (data.systemErrorTag != null) {
									showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
										@Override
										public void retry(boolean retry) {
											// A declined retry leaves the tab as it was.
											if (retry) {
												setForumInfo(false, forumID, false);
											}
										}
									});
								} else {
									showErrorDialog(data.message, new DialogInterface.OnClickListener() {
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
			public void getData() {
				// The order of the three callback methods in this class does not matter;
				// ThreadGetData decides when each runs.
				data = BbsBO.getForumReadmeDatas(forumID
						, BbsForum.this);
			}

			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							// An interrupt only closes the loading state. layoutTab4 and the
							// moderators stay as they were.
							closeLodingStatu(loadingTag_getForumInfo, null, false);
						}
					}
				});
			}
    	});
    }
    
    /** Threads List **/
    
    private class ThreadListAdapter extends ArrayAdapter<com.evvilio.news.entities.BbsThread> {
		/**
		 * listView and inQueueUserIDs are handed to AvatarManager.loadAvatar for each row.
		 * setThreadList makes a new adapter per load, so the in-queue list starts empty each time.
		 */
		private ListView listView;
		private AsyncImageLoader asyncImageLoader;
		private ArrayList<Integer> inQueueUserIDs;

		public ThreadListAdapter(Activity activity, List<com.evvilio.news.entities.BbsThread> threads, ListView listView) {
    		// The resource ID is 0 because getView inflates its own row layout and never uses the
    		// ArrayAdapter default.
    		super(activity, 0, threads);
    		this.listView = listView;
    		asyncImageLoader = new AsyncImageLoader();
    		this.inQueueUserIDs = new ArrayList<Integer>();
    	}
    	    	
    	@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
    		View rowView = convertView;
			boolean isFirstCreateRow = false;
			ViewCache viewCache;
			// A recycled row already has its ViewCache in the tag. isFirstCreateRow records
			// whether the row was just inflated, and its negation goes to loadAvatar.
			if (rowView == null) {
				isFirstCreateRow = true;
				Activity activity = (Activity) getContext();
				
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.bbsforum_thread_item, null);
				viewCache = new ViewCache(rowView);
				rowView.setTag(viewCache);
			} else {
				viewCache = (ViewCache) rowView.getTag();
			}

			com.evvilio.news.entities.BbsThread bbsThread = getItem(position);
			
			// load avatar
			String imageUrl = bbsThread.getAvatarUrl();
			ImageView avatarView = viewCache.getAvatarView();
			
			String imageTag = null;
			if (!imageUrl.equals("")) {
				// The tag joins position and userID, for example "5|1024". Rows by the same user
				// at different positions therefore get different tags.
				imageTag = String.valueOf(position) + "|" + bbsThread.userID;
				avatarView.setTag(imageTag);
			}
			
			AvatarManager.loadAvatar(asyncImageLoader, avatarView, listView, !isFirstCreateRow, inQueueUserIDs 
												, bbsThread.userID, imageUrl, imageTag, bbsThread.lastAvatarUpdateTime);
	
			TextView subjectView = viewCache.getSubjectView();
			subjectView.setText(bbsThread.subject);
			subjectView.setTextColor(bbsThread.subjectColor);
			
			viewCache.getAuthorView().setText(bbsThread.username);
			viewCache.getCreateDateView().setText(bbsThread.createDate);
			viewCache.getUpdateDateView().setText(bbsThread.updateDate);
			viewCache.getTotalRepliesView().setText(bbsThread.totalReplies);
			viewCache.getTotalViewsView().setText(bbsThread.totalViews);
			
			ImageView threadTypeView = viewCache.getThreadTypeView();				
			
			// attachType 2 wins over threadType, so a poll with attachType 2 shows topic_photo.
			// Only threadType 1, 2 and 4 have icons, and any other value hides the view.
			if (bbsThread.attachType == 2) {
				threadTypeView.setVisibility(View.VISIBLE);
				threadTypeView.setImageResource(R.drawable.topic_photo);
			} else {
				switch (bbsThread.threadType) {
					case 1:
						threadTypeView.setVisibility(View.VISIBLE);
						threadTypeView.setImageResource(R.drawable.topic_poll);
						break;
					case 2:
						threadTypeView.setVisibility(View.VISIBLE);
						threadTypeView.setImageResource(R.drawable.topic_ask);
						break;
					case 4:
						threadTypeView.setVisibility(View.VISIBLE);
						threadTypeView.setImageResource(R.drawable.topic_polemize);
						break;
					default:
						threadTypeView.setVisibility(View.INVISIBLE);
						break;
				}
			}
			
			ImageView topicStickyView = viewCache.getTopicStickyView();	
			// threadStatus 2 shows sticky2 and 3 shows sticky1, and any other value hides the
			// icon. Every case sets visibility, because a recycled row keeps the state of its
			// previous item.
			switch (bbsThread.threadStatus) {
				case 2:
					topicStickyView.setVisibility(View.VISIBLE);
					topicStickyView.setImageResource(R.drawable.sticky2);
					break;
				case 3:
					topicStickyView.setVisibility(View.VISIBLE);
					topicStickyView.setImageResource(R.drawable.sticky1);
					break;
				default:
					topicStickyView.setVisibility(View.INVISIBLE);
					break;
			}
			
			return rowView;
    	}
    }
    
    /**
     * Kept in a thread row's tag. Each getter calls findViewById once on first use and then
     * returns the stored view.
     */
    private class ViewCache {
		private View baseView;
		private TextView subjectView;
		private TextView authorView;
		private TextView createDateView;
		private TextView updateDateView;
		private TextView totalRepliesView;
		private TextView totalViewsView;
		private ImageView threadTypeView;
		private ImageView avatarView;
		private ImageView topicStickyView;
		
		public ViewCache(View baseView) {
			this.baseView = baseView;
		}
		
		public TextView getSubjectView() {
			if (subjectView == null) {
				subjectView = (TextView) baseView.findViewById(R.id.topicHeading);
			}
			return subjectView;
		}
		
		public TextView getAuthorView() {
			if (authorView == null) {
				authorView = (TextView) baseView.findViewById(R.id.author);
			}
			return authorView;
		}
		
		public TextView getCreateDateView() {
			if (createDateView == null) {
				createDateView = (TextView) baseView.findViewById(R.id.published);
			}
			return createDateView;
		}
		
		public TextView getUpdateDateView() {
			if (updateDateView == null) {
				updateDateView = (TextView) baseView.findViewById(R.id.lastupdate);
			}
			return updateDateView;
		}
		
		public TextView getTotalRepliesView() {
			if (totalRepliesView == null) {
				totalRepliesView = (TextView) baseView.findViewById(R.id.totalReplies);
			}
			return totalRepliesView;
		}

		public TextView getTotalViewsView() {
			if (totalViewsView == null) {
				totalViewsView = (TextView) baseView.findViewById(R.id.totalViews);
			}
			return totalViewsView;
		}
		
		public ImageView getAvatarView() {
			if (avatarView == null) {
				avatarView = (ImageView) baseView.findViewById(R.id.avatar);
			}
			return avatarView;
		}
		
		public ImageView getThreadTypeView() {
			if (threadTypeView == null) {
				threadTypeView = (ImageView) baseView.findViewById(R.id.topicType);
			}
			return threadTypeView;
		}
		
		public ImageView getTopicStickyView() {
			if (topicStickyView == null) {
				topicStickyView = (ImageView) baseView.findViewById(R.id.topicSticky);
			}
			return topicStickyView;
		}
	}
    
    /** End Threads List **/
    
    /** SubForum List **/
    
    private class ForumListAdapter extends ArrayAdapter<ForumDetail> {
		/**
		 * Each adapter has its own image loader. listView is where the load callback looks for the
		 * icon by tag.
		 */
		private ListView listView;
		private AsyncImageLoader asyncImageLoader;
		private Activity activity;

		public ForumListAdapter(Activity activity, List<ForumDetail> forums, ListView listView) {
    		super(activity, 0, forums);
    		this.activity = activity;
    		this.listView = listView;
    		asyncImageLoader = new AsyncImageLoader();
    	}
    	    	
    	@Override
    	public long getItemId(int position) {
    		return getItem(position).forumID;
    	}
    	
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		View rowView = convertView;
			ForumViewCache viewCache;
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.bbsindex_forum_item, parent, false);
				viewCache = new ForumViewCache(rowView);
				rowView.setTag(viewCache);
			} else {
				viewCache = (ForumViewCache) rowView.getTag();
			}
			
			ForumDetail forum = getItem(position);
			ImageView forumIconView = viewCache.getForumIconView();
			// An empty logoUrl shows the default icon and sets no tag.
			if (forum.logoUrl.equals("")) {
				forumIconView.setImageResource(R.drawable.forumicon);
			} else {
				String imageUrl = forum.getLogoUrl();
				String filePath = Globals.FILES_DIR + "/" + forum.getLogoFilePath();
				String imageTag = String.valueOf(forum.forumID);
				// The tag is the forumID. The callback looks it up in listView and changes an icon
				// only if a row with that tag still exists.
				forumIconView.setTag(imageTag);
				
				// loadDrawable returns a drawable at once when it has one, and null otherwise. In
				// the null case the default icon shows until the callback sets the loaded image,
				// or the default again if loading gives null.
				Drawable cachedImage = 
					asyncImageLoader.loadDrawable(filePath, true, imageUrl, imageTag, new AsyncImageLoader.ImageCallback() {
		                public void imageLoaded(Drawable imageDrawable, String imageTag) {
		                	ImageView imageViewByTag = (ImageView)listView.findViewWithTag(imageTag);
		                    if (imageViewByTag != null) {
		                        if (imageDrawable != null) {
		                            imageViewByTag.setImageDrawable(imageDrawable);
		                        } else {
		                        	imageViewByTag.setImageResource(R.drawable.forumicon);
		                        }
		                    }
		                }
		            });
		            if (cachedImage != null) {
		            	forumIconView.setImageDrawable(cachedImage);
		            } else {
		            	forumIconView.setImageResource(R.drawable.forumicon);
		            }
			}
			
			TextView forumNameView = viewCache.getForumNameView();
			forumNameView.setText(forum.name);
			forumNameView.setTextColor(forum.nameColor);
			viewCache.getPostCountView().setText(forum.totalPosts);
			viewCache.getThreadCountView().setText(forum.totalThreads);
			
			TextView forumCountView = viewCache.getForumCountView();
			// Today's post count appears only when it is above 0. Otherwise the view is hidden but
			// keeps its space.
			if (forum.todayPosts > 0) {
				forumCountView.setVisibility(View.VISIBLE);
				forumCountView.setText(String.valueOf(forum.todayPosts));
			} else {
				forumCountView.setVisibility(View.INVISIBLE);
			}
			return rowView;
    	}
    }
    
    /** End SubForum List **/
    
    private class ModeratorViewCache {
		private View baseView;
		private TextView userNameView;
		private ImageView avatarView;
		
		/**
		 * Moderator cells use the same lazy lookup as ViewCache, but setForumInfo makes a new
		 * cache for every freshly inflated cell.
		 */
		public ModeratorViewCache(View baseView) {
			this.baseView = baseView;
		}
		
		public TextView getUserNameView() {
			if (userNameView == null) {
				userNameView = (TextView) baseView.findViewById(R.id.userName);
			}
			return userNameView;
		}
		
		public ImageView getAvatarView() {
			if (avatarView == null) {
				avatarView = (ImageView) baseView.findViewById(R.id.avatar);
			}
			return avatarView;
		}
	}
}
