/*
 * Shows one forum thread as HTML in a WebView, with paging, voting, debate, reply, edit and delete
 * actions. setList fetches a page through ThreadGetData and BbsBO off the main thread. It then
 * posts back through the shared Handler, which stores the page's metadata and loads the HTML.
 * Links the page emits are caught in shouldOverrideUrlLoading and dispatched by path in
 * processUrlLoading, which opens the post-action popup, profiles, image viewers or reloads
 * filtered by user. currentPage, dataPage, totalPages and the seek-bar scaling flag must stay in
 * step, because the pager labels, the seek bar and every reload all read them.
 */
package com.evvilio.news.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvilio.news.BbsBO;
import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.UserBO;
import com.evvilio.news.Util;
import com.evvilio.news.entities.ActionResult;
import com.evvilio.news.entities.AttachmentImage;
import com.evvilio.news.entities.BbsThreadData;
import com.evvilio.news.entities.MultiImageItem;
import com.evvilio.news.entities.NeedVCodeActionResult;
import com.evvilio.news.enums.ActionResultTag;
import com.evvilio.news.enums.BbsPostAction;
import com.evvilio.news.enums.RequestCode;
import com.evvilio.news.enums.ResultCode;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for a single thread; fields below hold the last successfully loaded page's data and the
 * state of the pager and post-action popup.
 */
public class BbsThread extends ActivityBase {
	private ImageButton btnNextPage;
	private ImageButton btnPrePage;

	private TextView txtTitle;
	private TextView txtPageTip;

	private TextView txtCurrentPage;
	private TextView txtTotalPages;

	private TextView txtCurrentPage2;
	private TextView txtTotalPages2;

	private WebView webViewContent;
	private SeekBar seekBar;
	private LinearLayout layoutPager1;
	private LinearLayout layoutPager2;

	private Button btnPopReply;
	private Button btnPopRequote;
	private Button btnPopEdit;
	private Button btnPopDelete;

	/**
	 * Scale factor giving each page a wider band of seek-bar progress when there are fewer pages
	 * than this value.
	 */
	private static final int seekBarMultiple = 100;

	private PopupWindow mPop;

	/**
	 * Filled from the last successful load; canEditIDs and canDeleteIDs decide which popup buttons
	 * appear for actionPostID, so they must be set before the popup is first shown.
	 */
	private ArrayList<AttachmentImage> attachmentImages;
	private ArrayList<Integer> canEditIDs;
	private ArrayList<Integer> canDeleteIDs;
	private int threadUserID;

	int forumID;
	int threadType;
	int threadID;
	int contentID;
	int actionPostID;
	int currentPage;
	int lookUserID;

	Handler handler = new Handler();

	/**
	 * False until the first page has been loaded into the WebView; passed to showLoading so later
	 * loads know content is already on screen.
	 */
	private boolean webViewHasData;

	/**
	 * Y of the latest touch-down, recorded in dispatchTouchEvent; lastShow_y is that value plus
	 * 20, used to place the popup just below the tapped link.
	 */
	private float touch_y;
	private int lastShow_y;

	/**
	 * Page count reported by the server for the current thread and user filter; bounds the
	 * next/previous buttons.
	 */
	private int totalPages;

	/**
	 * Page of the last successful load; used to roll currentPage back when a failed load is
	 * abandoned.
	 */
	private int dataPage = 1;

	/**
	 * Each load uses this prefix plus the page number as its loading tag, so loads of different
	 * pages get distinct tags.
	 */
	private final String loadingTag_getThread = "getThread"
			 ;
	private final String loadingTag_vote = "vote";
	private final String loadingTag_polemize = "polemize";

	private final String loadingTag_deletePost = "deletePost"
			 ;
	/**
	 * Set when a returned BbsPost result reports the thread itself was edited; backAction then
	 * returns the refresh code to the caller.
	 */
	private boolean mustRefreshThreadList = false;
	/**
	 * Asks for the popup to be shown again at lastShow_y once the next page load finishes; it is
	 * cleared as soon as it is used.
	 */
	private boolean showPopAtLastLocation = false;
	/**
	 * True when the seek bar's max was multiplied by seekBarMultiple; every page/progress
	 * conversion must use the same mode that seekbar_setMax chose.
	 */
	private boolean seekba_hasMultiple = false;

	/**
	 * Matches absolute links to the forum host so they can be stripped to a path and routed
	 * internally.
	 */
	private static final Pattern BBS_DOMAIN_PATTERN = Pattern.compile(
			"^http://bbs.forum.example", Pattern.CASE_INSENSITIVE);

	/**
	 * initViews must run before initData, because initData starts a load whose callback writes to
	 * the views and seek bar.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbsthread);
		initViews();
		initData();
	}

	/**
	 * Handles results from login, BbsPost and other screens. A loadLastPage result clears the user
	 * filter and jumps to the returned last page, scrolling to postID, and skips the rest. After a
	 * login triggered from the post button, the post screen is opened. After a login triggered
	 * from a post action, the popup is re-shown once the page reloads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			int action = data.getIntExtra("action", -1);
			if (action == BbsPostAction.editThread.getValue()) {
				mustRefreshThreadList = true;
			}
			if (resultCode == ResultCode.loadLastPage.getValue()) {
				int lastPage = data.getIntExtra("lastPage", 1);
				int postID = data.getIntExtra("postID", 0);
				lookUserID = 0;
				seekbar_setProgess(lastPage);
				setList(true, forumID, null, threadID, threadType, false,
						lastPage, 0, getAttachLoadMessage(data), postID);
				return;
			}
		}
		if (requestCode == RequestCode.post.getValue()
				&& UserBO.my.userID > 0) {
			goPostActivity();
		} else if (requestCode == RequestCode.postAction.getValue()) {
			super.onActivityResult(requestCode, resultCode, data);
			if (UserBO.my.userID > 0) {
				showPopAtLastLocation = true;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Returns refresh only if the thread was edited during this visit, so the caller can reload
	 * its list; otherwise nothing.
	 */
	@Override
	protected void backAction() {
		ResultCode code = ResultCode.nothing;
		if (mustRefreshThreadList) {
			code = ResultCode.refresh;
		}
		setResult(code.getValue(), null);
		finish();
	}

	/**
	 * Reads forum, thread, type and optional codeName and page from the launch extras, then loads.
	 * A forumID above zero selects loading by forum ID; otherwise codeName is used, and it may be
	 * null.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		forumID = bundle.getInt("forumid");
		threadID = bundle.getInt("threadID");
		threadType = bundle.getInt("threadtype");
		String codeName = null;
		if (bundle.containsKey("codeName")) {
			codeName = bundle.getString("codeName");
		}
		int page = 1;
		if (bundle.containsKey("page")) {
			page = bundle.getInt("page");
		}

		// Opening the thread clears its pending notification, posted under tag "bbs" with the
		// thread ID as id.
		if (CheckNewsService.threadIDs.contains(threadID)) {
			// Integer.valueOf makes this remove the element equal to threadID rather than the
			// element at index threadID.
			CheckNewsService.threadIDs.remove(Integer.valueOf(threadID));
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel("bbs", threadID);
		}

		webViewHasData = false;
		currentPage = 1;

		if (forumID > 0) {
			MobclickAgent.onEvent(this, Globals.UMENG_EVENT_BBS_VIEW, String.valueOf(forumID));
			setList(true, forumID, null, threadID, threadType, false, page,
					lookUserID, null, 0);
		} else {
			if (codeName != null) {
				MobclickAgent.onEvent(this, Globals.UMENG_EVENT_BBS_VIEW, codeName);
			}
			setList(true, 0, codeName, threadID, threadType, false, page,
					lookUserID, null, 0);
		}

	}

	/**
	 * Binds views and wires every listener; the JavaScript bridge is added last so the early
	 * return for old Android versions skips only the bridge.
	 */
	private void initViews() {

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtPageTip = (TextView) findViewById(R.id.txtPageTip);
		webViewContent = (WebView) findViewById(R.id.webviewContent);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		layoutPager1 = (LinearLayout) findViewById(R.id.layoutPager1);
		layoutPager2 = (LinearLayout) findViewById(R.id.layoutPager2);
		btnNextPage = (ImageButton) findViewById(R.id.btnNextPage);
		btnPrePage = (ImageButton) findViewById(R.id.btnPrePage);
		txtCurrentPage = (TextView) findViewById(R.id.txtCurrentPage);
		txtTotalPages = (TextView) findViewById(R.id.txtTotalPages);
		txtCurrentPage2 = (TextView) findViewById(R.id.txtCurrentPage2);
		txtTotalPages2 = (TextView) findViewById(R.id.txtTotalPages2);

		// Form data and passwords are not saved; JavaScript is enabled because vote and debate
		// buttons in the page call the "threadaction" bridge.
		webViewContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webViewContent.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backAction();

			}
		});

		Button btnPost = (Button) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UserBO.my.userID > 0) {
					goPostActivity();
				} else {
					showNotLoginDialog("您还未登录,没有发表帖子的权限,是否现在登录?",
							RequestCode.post.getValue());
				}
			}
		});

		// Shows the page tip on any touch of the seek bar; returning false lets the seek bar still
		// handle the drag.
		seekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int progress = seekBar.getProgress();
				txtPageTip.setVisibility(View.VISIBLE);
				txtPageTip.setText(String.valueOf(seekbar_getPage(progress)));
				return false;
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A load starts only when the drag ends on a different page; ending on the same
				// page just restores the labels.
				int page = seekbar_getPage(seekBar.getProgress());
				if (page != currentPage) {
					setList(true, forumID, null, threadID, threadType, false,
							page, lookUserID, null, 0);
				} else {
					setPage(totalPages, page);
				}
				txtPageTip.setVisibility(View.GONE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Updates the page labels live while dragging, without loading.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int page = seekbar_getPage(progress);
				setPage(totalPages, page);

			}
		});

		// Moves one page and syncs the seek bar and labels before the load; if the load fails and
		// is not retried, the error callback rolls them back to dataPage.
		btnPrePage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentPage > 1) {
					currentPage--;
					seekbar_setProgess(currentPage);
					setPage(totalPages, currentPage);
					setList(true, forumID, null, threadID, threadType, false,
							currentPage, lookUserID, null, 0);
				}
			}
		});
		btnNextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentPage < totalPages) {
					currentPage++;
					seekbar_setProgess(currentPage);
					setPage(totalPages, currentPage);
					setList(true, forumID, null, threadID, threadType, false,
							currentPage, lookUserID, null, 0);
				}
			}
		});
		// Routes the page's link clicks to app actions and closes loading indicators when
		// rendering ends.
		webViewContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("d1", "onPageFinished:" + url);
				super.onPageFinished(view, url);
				// For non-refresh loads, the loading indicator shown in setList is closed here,
				// after rendering rather than when the data arrives.
				closeAllLoading();
				if (showPopAtLastLocation) {
					showPopAtLastLocation(webViewContent);
					showPopAtLastLocation = false;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("d1", "shouldOverrideUrlLoading:" + url);
				// processWebViewUrl from the base activity gets the first chance. Forum-host links
				// are stripped to their path, and "remoteurl:" links open the picture viewer.
				// Anything else is shown in the app's web view.
				if (!processWebViewUrl(url)) {
					Matcher matcher = BBS_DOMAIN_PATTERN.matcher(url);
					if (matcher.find()) {
						String tempUrl = url.substring("http://bbs.forum.example"
								.length());
						processUrlLoading(view, tempUrl);
					} else if (url.startsWith("remoteurl:")) {
						String imgUrl = url.substring("remoteurl:".length());
						final Intent intent = new Intent(BbsThread.this,
								PictureView.class);
						intent.putExtra("url", imgUrl);
						intent.putExtra("attachid", 0);
						if (!Util.isWifi(BbsThread.this)) {
							showDialogWhenIsNotWifi(new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(intent);
								}
							});
						} else {
							startActivity(intent);
						}
					} else {
						showWeb(url);
					}
				}
				// Always true, so the WebView itself never navigates away from the rendered
				// thread.
				return true;
			}

		});

		// From Android 4.2 (API 17) the page's script reaches only the methods marked
		// @JavascriptInterface; before that it could reach every method of the object, so no bridge
		// is offered there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return;
		webViewContent.addJavascriptInterface(new Object() {
			// Bridge methods are called by the page script off the UI thread, so both the login
			// prompt and the action are posted to the handler.
			@JavascriptInterface
			public void submitVote(final String voteItemIDs) {
				if (UserBO.my.userID == 0) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							showNotLoginDialog("您还未登录,不能参与投票,是否现在登录?",
									RequestCode.nothing.getValue());
						}
					});
				} else {
					handler.post(new Runnable() {

						@Override
						public void run() {
							vote(voteItemIDs);
						}
					});
				}
			}

			@JavascriptInterface
			public void submitPolemize(final int code) {
				if (UserBO.my.userID == 0) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							showNotLoginDialog("您还未登录,不能参与辩论,是否现在登录?",
									RequestCode.nothing.getValue());
						}
					});
				} else {
					handler.post(new Runnable() {

						@Override
						public void run() {
							polemize(true, code);
						}
					});
				}
			};
		}, "threadaction");
	}

	// With few pages, each page gets a wider range on the seek bar
	private void seekbar_setMax(int max) {
		// For example 5 pages gives max 500 with the multiple; 150 pages gives max 150 without it.
		if (max < seekBarMultiple) {
			seekBar.setMax(max * seekBarMultiple);
			seekba_hasMultiple = true;
		} else {
			seekba_hasMultiple = false;
			seekBar.setMax(max);
		}
	}

	/**
	 * Maps progress to a 1-based page. With max 500, progress 0 gives 1, 450 gives 5, and 500
	 * gives 6 minus 1, which is 5. The final-position adjustment keeps the top end inside the page
	 * count.
	 */
	private int seekbar_getPage(int progess) {
		int page;
		if (seekba_hasMultiple) {
			page = progess / seekBarMultiple + 1;
		} else {
			page = progess + 1;
		}
		if (progess == seekBar.getMax()) {
			page = page - 1;
		}
		return page;
	}

	/**
	 * Inverse of seekbar_getPage. With max 500, page 3 maps to 250, the middle of its band
	 * (200–299), so reading it back yields 3 again.
	 */
	private void seekbar_setProgess(int page) {
		if (seekba_hasMultiple) {
			if (page == 1) {
				seekBar.setProgress(0);
			} else if (page >= seekBar.getMax() / seekBarMultiple) {
				seekBar.setProgress(seekBar.getMax());
			} else {
				seekBar.setProgress((page - 1) * seekBarMultiple
						+ seekBarMultiple / 2);
			}
		} else {
			int progress;
			// Without scaling, the last page uses max, which seekbar_getPage maps back to the last
			// page.
			if (page >= seekBar.getMax()) {
				progress = seekBar.getMax();
			} else {
				progress = page - 1;
			}
			seekBar.setProgress(progress);
		}
	}

	/**
	 * Opens BbsPost for a new reply to the thread with no referenced post.
	 */
	private void goPostActivity() {
		Intent intent = new Intent(this, BbsPost.class);
		Bundle bundle = new Bundle();
		bundle.putInt("forumid", forumID);
		bundle.putInt("action", BbsPostAction.createPost.getValue());
		bundle.putInt("threadid", threadID);
		bundle.putInt("refpostid", 0);
		bundle.putBoolean("isrequote", false);
		intent.putExtras(bundle);
		startActivityForResult(intent, RequestCode.nothing.getValue());
	}

	/**
	 * Records each touch-down's Y before the event reaches the WebView, so a tapped postaction
	 * link can place the popup there. Any tap also closes an open popup.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touch_y = ev.getY();
			if (mPop != null && mPop.isShowing()) {
				mPop.dismiss();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Reloads the current page with the user filter cleared and the popup closed.
	 */
	@Override
	public void updateData(String attachLoadingMessage) {
		super.updateData(attachLoadingMessage);
		closePop();
		lookUserID = 0;
		setList(true, forumID, null, threadID, threadType, false, currentPage,
				lookUserID, attachLoadingMessage, 0);
	}

	private void setPage(int totalPage, int currentPage) {
		txtCurrentPage.setText("第 " + String.valueOf(currentPage) + " 页");
		txtCurrentPage2.setText("第 " + String.valueOf(currentPage) + " 页  ");
		txtTotalPages.setText("共 " + String.valueOf(totalPage) + " 页");
		txtTotalPages2.setText("共 " + String.valueOf(totalPage) + " 页");
	}

	/**
	 * Only the tag is used; isBtnRefresh is accepted to match call sites.
	 */
	final void closeLoadingStatus(String tag, boolean isBtnRefresh) {
		closeLoading(tag);
	}

	/**
	 * Loads one page of the thread and renders it. stopOtherThread is passed to ThreadGetData.run.
	 * All other arguments become the request and are reused unchanged on retry. locatePostID above
	 * zero scrolls the rendered page to that post's anchor.
	 */
	final void setList(final boolean stopOtherThread, final int forumID,
			final String codeName, final int threadID, final int threadType,
			final boolean isBtnRefresh, final int page, final int lookUserID,
			final String attachLoadingMessage, final int locatePostID) {
		// The filter is stored before the request, so pager clicks during the load keep the same
		// filter.
		this.lookUserID = lookUserID;
		final String loadingTag = loadingTag_getThread + page;
		if (!isBtnRefresh) {
			showLoading(loadingTag, null, attachLoadingMessage, webViewHasData);
		}
		ThreadGetData.run(stopOtherThread,
				new ThreadGetData.WhenRunCallback() {
					BbsThreadData data;

					@Override
					public void getData() {
						if (forumID > 0) {
							data = BbsBO.getThreadDatas(forumID, threadID,
									threadType, page, lookUserID,
									BbsThread.this);
						} else {
							data = BbsBO.getThreadDatas(codeName, threadID,
									threadType, page, lookUserID,
									BbsThread.this);
						}
					}

					@Override
					public void updateViews() {
						// Runs on the handler after ThreadGetData calls back; isFinishing stops
						// work on a closing activity.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								if (data.hasError) {
									closeLoadingStatus(loadingTag,
											isBtnRefresh);
									if (data.systemErrorTag != null) {
										showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {

											@Override
											public void retry(boolean retry) {
												if (retry) {
													setList(false, forumID,
															codeName, threadID,
															threadType,
															isBtnRefresh,
															page, lookUserID,
															null, locatePostID);
												} else {
													// Declining the retry restores the last good page.
													// For example, on page 3 a failed jump to 7 resets
													// labels and seek bar to 3.
													currentPage = dataPage;
													setPage(totalPages,
															dataPage);
													seekbar_setProgess(currentPage);
												}
												
											}
										});
									} else {
										showErrorDialog(data.message);
									}

								} else {
									// Successful data replaces the per-thread state used by the
									// popup, the edit and delete flows, and the attachment image
									// list.
									threadUserID = data.userID;
									attachmentImages = data.attachmentImages;
									contentID = data.contentID;
									canEditIDs = data.canEditPostIDs;
									canDeleteIDs = data.canDeletePostIDs;

									BbsThread.this.forumID = data.forumID;
									BbsThread.this.threadID = threadID;
									BbsThread.this.threadType = threadType;

									StringBuilder html = new StringBuilder();
									html.append("<!DOCTYPE html><html><head>");
									html.append("<link rel=\"stylesheet\" href=\"file:///android_asset/forumthread.css\"></head>");
									// An onload jump to "#postID" scrolls to the anchor of that
									// post in the content.
									if (locatePostID > 0) {
										html.append("<body onload=\"location.href='#"+locatePostID+"';\">");
									} else {
										html.append("<body>");
									}
									html.append(data.content);
									html.append("</body></html>");

									// Forum cookies are copied into the WebView before loading, so
									// requests the page makes to the forum host carry the session.
									CookieSyncManager
											.createInstance(BbsThread.this);
									CookieManager cookieManager = CookieManager
											.getInstance();
									cookieManager.setCookie(
											"http://bbs.forum.example",
											Util.getCookies(BbsThread.this));
									CookieSyncManager.getInstance().sync();
									// The forum host as base URL makes relative links resolve to
									// it, which lets shouldOverrideUrlLoading recognise them by
									// BBS_DOMAIN_PATTERN.
									webViewContent.loadDataWithBaseURL(
											"http://bbs.forum.example",
											html.toString(), "text/html",
											"utf-8", null);
									webViewHasData = true;

									// seekbar_setMax must run before seekbar_setProgess, since the
									// progress mapping depends on the scaling mode it chooses.
									totalPages = data.totalPages;
									seekbar_setMax(data.totalPages);
									setPage(totalPages, page);
									seekbar_setProgess(page);
									currentPage = page;
									dataPage = page;
									// With fewer than four pages the seek bar is hidden and the
									// compact pager is shown; its page label appears only when
									// there are at least two pages.
									if (totalPages < 4) {
										seekBar.setVisibility(View.GONE);
										layoutPager1.setVisibility(View.GONE);
										layoutPager2
												.setVisibility(View.VISIBLE);
										if (totalPages > 1) {
											txtCurrentPage2
													.setVisibility(View.VISIBLE);
										} else {
											txtCurrentPage2
													.setVisibility(View.GONE);
										}
									} else {
										seekBar.setVisibility(View.VISIBLE);
										layoutPager1
												.setVisibility(View.VISIBLE);
										layoutPager2.setVisibility(View.GONE);
									}
									// Refresh loads skip showLoading, so their tag is closed here
									// and any pending popup is shown at once.
									if (isBtnRefresh) {
										closeLoadingStatus(loadingTag,
												isBtnRefresh);
										if (showPopAtLastLocation) {
											showPopAtLastLocation(webViewContent);
											showPopAtLastLocation = false;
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
								if (isFinishing()) {
									return;
								}
								closeLoadingStatus(loadingTag, isBtnRefresh);
							}
						});
					}
				});

	}

	/**
	 * Sends a debate choice for the thread. On success it reloads the current page with a success
	 * message; on a system error the user may retry.
	 */
	private void polemize(boolean isStopOtherThread, final int code) {
		showLoading(loadingTag_polemize, "正在发送请求", true);
		ThreadGetData.run(isStopOtherThread,
				new ThreadGetData.WhenRunCallback() {
					ActionResult result;

					@Override
					public void getData() {
						result = BbsBO.polemize(threadID, code == 1,
								BbsThread.this);
					}

					@Override
					public void updateViews() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								closeLoadingStatus(loadingTag_polemize, false);
								if (result.hasError) {
									if (result.systemErrorTag != null) {
										showSystemErrorDialog(result.systemErrorTag, new SystemErrorRetryCallback() {
											
											@Override
											public void retry(boolean retry) {
												if (retry) {
													polemize(false, code);
												}
											}
										});
									} else {
										showErrorDialog(result.message);
									}
								} else {
									setList(true, forumID, null, threadID,threadType, false, currentPage, lookUserID, "参与辩论成功", 0);
								}
							}
						});
					}

					@Override
					public void afterInterrupt() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								closeLoadingStatus(loadingTag_polemize, false);
							}
						});
					}
				});
	}

	

	/**
	 * Parses a comma-separated ID list from the page, for example "3,7" into [3, 7]. A null, empty
	 * or unparsable list shows an error instead of voting.
	 */
	private void vote(String ids) {
		if (ids == null || ids.equals("")) {
			showErrorDialog("请至少选择一个投票项!");
		} else {
			ArrayList<Integer> itemIDs = Util.splitForInt(ids, ",");
			if (itemIDs.size() == 0) {
				showErrorDialog("请至少选择一个投票项!");
			} else {
				vote(true, itemIDs, "");
			}
		}

	}

	/**
	 * Submits a vote with an optional validation code, starting with an empty one. When the server
	 * asks for a code, or rejects it, the code image is shown and the vote is resent with the
	 * typed code. Cancelling does nothing.
	 */
	private void vote(boolean stopOldThread,
			final ArrayList<Integer> itemIDs, final String vcode) {
		showLoading(loadingTag_vote, "正在投票中", true);
		ThreadGetData.run(stopOldThread,
				new ThreadGetData.WhenRunCallback() {
					NeedVCodeActionResult result;

					@Override
					public void getData() {
						result = BbsBO.vote(threadID, itemIDs, vcode,
								BbsThread.this);
						// After the request, the temporary cookie named by the inherited
						// validateCodeCookieName is removed, when one is set.
						if (validateCodeCookieName != null) {
							Globals.removeTempCookie(validateCodeCookieName);
						}
					}

					@Override
					public void updateViews() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								closeLoadingStatus(loadingTag_vote, false);
								if (result.hasError) {
									if (result.systemErrorTag != null) {
										showSystemErrorDialog(result.systemErrorTag, new SystemErrorRetryCallback() {
											
											@Override
											public void retry(boolean retry) {
												if (retry) {
													vote(false, itemIDs, vcode);
												}
											}
										});
									} else {
										showErrorDialog(result.message);
									}
								} else if (result.actionResult == ActionResultTag.needValidateCode
										|| result.actionResult == ActionResultTag.errorValidateCode) {
									// The image path in the result is relative to the forum host.
									String vcodeUrl = "http://bbs.forum.example"
											+ result.validateCode.imgSrc;

									showValidateCode(result, vcodeUrl,
											new ValidateCodeCallback() {

												@Override
												public void submit(String vcode) {
													vote(false, itemIDs, vcode);
												}

												@Override
												public void cancel() {

												}
											});
								} else {
									setList(true, forumID, null, threadID,
											threadType, false, currentPage,
											lookUserID, "投票成功", 0);
								}

							}
						});
					}

					@Override
					public void afterInterrupt() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								closeLoadingStatus(loadingTag_vote, false);
							}
						});
					}
				});
	}

	/**
	 * Creates the popup and binds its buttons only once. Each call closes it, then shows Delete
	 * and Edit only when actionPostID is in the lists from the last load.
	 */
	private void initPopWindow() {
		if (mPop == null) {
			mPop = new PopupWindow(
					getLayoutInflater().inflate(R.layout.bbsthread_action_pop,
							null), ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			View popView = mPop.getContentView();
			initPopButtons(popView);
		}
		if (mPop.isShowing()) {
			mPop.dismiss();
		}
		if (canDeleteIDs.contains(actionPostID)) {
			btnPopDelete.setVisibility(View.VISIBLE);
		} else {
			btnPopDelete.setVisibility(View.GONE);
		}
		if (canEditIDs.contains(actionPostID)) {
			btnPopEdit.setVisibility(View.VISIBLE);
		} else {
			btnPopEdit.setVisibility(View.GONE);
		}
	}

	private void closePop() {
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();
		}
	}

	/**
	 * Re-shows the popup at the last recorded Y after refreshing button visibility; it does
	 * nothing if the popup was never created.
	 */
	final void showPopAtLastLocation(View view) {
		if (mPop != null) {
			if (canDeleteIDs.contains(actionPostID)) {
				btnPopDelete.setVisibility(View.VISIBLE);
			} else {
				btnPopDelete.setVisibility(View.GONE);
			}
			if (canEditIDs.contains(actionPostID)) {
				btnPopEdit.setVisibility(View.VISIBLE);
			} else {
				btnPopEdit.setVisibility(View.GONE);
			}
			if (mPop.isShowing()) {
				mPop.dismiss();
			}
			mPop.showAtLocation(view, Gravity.TOP | Gravity.CENTER, 0,
					lastShow_y);
		}
	}

	/**
	 * Receives a host-relative path such as "/postaction/123". Splitting on "/" gives "",
	 * "postaction" and "123", so the action is at index 1 and the ID at index 2. Actions that read
	 * an ID need that segment present and numeric.
	 */
	private void processUrlLoading(WebView view, String url) {
		String[] urlDatas = url.split("/");
		// 论坛首页等没有路径段的链接交给内置浏览器
		String action = urlDatas.length > 1 ? urlDatas[1] : "";
		if (action.equals("postaction")) {
			actionPostID = Integer.parseInt(urlDatas[2]);
			initPopWindow();
			// Twenty pixels below the tap, so the popup sits under the link instead of covering
			// it.
			lastShow_y = (int) touch_y + 20;
			// initPopWindow runs first even when logged out, so the popup exists for re-showing
			// after login through onActivityResult.
			if (UserBO.my.userID == 0) {
				showNotLoginDialog("您还未登录,不能进行此操作!是否现在登录?",
						RequestCode.postAction.getValue());
			} else {
				mPop.showAtLocation(view, Gravity.TOP | Gravity.CENTER, 0,
						lastShow_y);
			}
		} else if (action.equals("profile")) {
			int uid = Integer.parseInt(urlDatas[2]);
			showProfile(uid);
		} else if (action.equals("lookuser")) {
			// A positive user ID shows only that user's posts; zero clears the filter. Either way
			// loading restarts at page 1, since page counts differ between the two views.
			int userID = Integer.parseInt(urlDatas[2]);
			if (userID > 0) {
				txtTitle.setText("只看楼主");
			} else {
				txtTitle.setText("查看帖子");
			}
			setList(true, forumID, null, threadID, threadType, false, 1, userID,
					null, 0);
		} else if (action.equals("attach")) {
			showDialog("提示", "您需要在电脑端登陆才能下载该附件");
		} else if (action.equals("attachimg")) {
			// Index of the tapped image; it matches the item tag assigned below, since tags are
			// list positions from 0.
			int attachIndex = Integer.parseInt(urlDatas[2]);
			final Intent intent = new Intent(this, MultiPictureView.class);
			intent.putExtra("tag", String.valueOf(attachIndex));
			ArrayList<MultiImageItem> images = new ArrayList<MultiImageItem>();
			// Every attachment of the loaded page is passed to the viewer, so the user can swipe
			// between them starting from the tapped one.
			int i = 0;
			for (AttachmentImage attach : attachmentImages) {
				MultiImageItem item = new MultiImageItem(
						attach.getPostIndexAlias() + "("+attach.getUsername()+")" + "的图片",
						"http://bbs.forum.example/handler.aspx?max_handler=down&action=attach&mode=image&id="
								+ attach.getAttachmentID() + "&s=2",
						String.valueOf(i));

				images.add(item);
				i++;
			}
			intent.putExtra("images", images);

			// On non-Wi-Fi connections the viewer opens only after the user confirms the dialog.
			if (!Util.isWifi(this)) {
				showDialogWhenIsNotWifi(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(intent);
					}
				});
			} else {
				startActivity(intent);
			}
		} else {
			// Unknown forum paths open in the app's web view with the host restored.
			showWeb("http://bbs.forum.example" + url);
		}
	}

	/**
	 * Binds the four popup buttons. Reply and Requote both open BbsPost referencing actionPostID
	 * and differ only in the isrequote flag.
	 */
	private void initPopButtons(final View view) {
		btnPopReply = (Button) view.findViewById(R.id.btnReply);
		btnPopReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BbsThread.this, BbsPost.class);
				Bundle bundle = new Bundle();
				bundle.putInt("forumid", forumID);
				bundle.putInt("action", BbsPostAction.createPost.getValue());
				bundle.putInt("threadid", threadID);
				bundle.putInt("refpostid", actionPostID);
				bundle.putBoolean("isrequote", false);
				intent.putExtras(bundle);
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});

		btnPopRequote = (Button) view.findViewById(R.id.btnRequote);
		btnPopRequote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BbsThread.this, BbsPost.class);
				Bundle bundle = new Bundle();
				bundle.putInt("forumid", forumID);
				bundle.putInt("action", BbsPostAction.createPost.getValue());
				bundle.putInt("threadid", threadID);
				bundle.putInt("refpostid", actionPostID);
				bundle.putBoolean("isrequote", true);
				intent.putExtras(bundle);
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});

		// The thread's own post (contentID) is edited as the whole thread by thread ID; any other
		// post is edited by post ID.
		btnPopEdit = (Button) view.findViewById(R.id.btnEdit);
		btnPopEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BbsThread.this, BbsPost.class);
				Bundle bundle = new Bundle();
				bundle.putInt("forumid", forumID);
				if (actionPostID == contentID) {
					bundle.putInt("action", BbsPostAction.editThread.getValue());
					bundle.putInt("threadid", threadID);
				} else {
					bundle.putInt("action", BbsPostAction.editPost.getValue());
					bundle.putInt("postid", actionPostID);
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});

		// Deletion runs only after the user confirms in a dialog.
		btnPopDelete = (Button) view.findViewById(R.id.btnDelete);
		btnPopDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BbsThread.this);
				builder.setMessage("您确认要删除该帖子吗?");
				builder.setTitle("确认删除");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deletePost(true, view);
							}
						});

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				builder.create().show();
			}
		});
	}

	/**
	 * Deletes the thread when actionPostID is the thread's own post, otherwise just that reply.
	 * The popup must already exist, since it is dismissed first. The request runs in getData, and
	 * the outcome is handled in updateViews on the handler.
	 */
	final void deletePost(boolean stopOldThread, final View view) {
		final String loadingTag = loadingTag_deletePost + contentID;
		mPop.dismiss();
		if (actionPostID == contentID) {
			showLoading(loadingTag, "正在删除主题", true);
		} else {
			showLoading(loadingTag, "正在删除回复", true);
		}
		ThreadGetData.run(stopOldThread,
				new ThreadGetData.WhenRunCallback() {
					ActionResult data;

					@Override
					public void updateViews() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								closeLoadingStatus(loadingTag, false);
								if (data.hasError) {
									if (data.systemErrorTag != null) {
										showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback() {
											
											@Override
											public void retry(boolean retry) {
												if (retry) {
													deletePost(false, view);
												}
											}
										});
									} else {
										// On an ordinary failure the popup is shown again so the
										// user can retry the action.
										showPopAtLastLocation(webViewContent);
										showErrorDialog(data.message);
									}
								} else {
									// Deleting the thread ends this screen and returns refresh
									// with a message for the list; deleting a reply reloads the
									// current page.
									if (contentID == actionPostID) {
										Intent resultData = new Intent();
										addAttachLoadMessage("删除主题成功", resultData);
										setResult(ResultCode.refresh.getValue(),
												resultData);
										finish();
									} else {
										setList(true, forumID, null, threadID,
												threadType, false, currentPage,
												lookUserID, "删除回复成功", 0);
									}
								}
							}
						});
					}

					@Override
					public void getData() {
						if (actionPostID == contentID) {
							data = BbsBO.deleteThread(threadID, "通过android客户端删除",
									true, BbsThread.this);
						} else {
							data = BbsBO.deletePost(actionPostID,
									"通过android客户端删除", true, BbsThread.this);
						}
					}

					// On interruption only the loading indicator is closed, using the same tag
					// that showLoading got.
					@Override
					public void afterInterrupt() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								closeLoadingStatus(loadingTag, false);
							}
						});
					}
				});
	}
}
