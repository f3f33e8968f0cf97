/*
 * Runs a settings-style screen that switches between a logged-in panel (profile summary, forum
 * links, logout) and a logged-out panel (login, register, password recovery), depending on whether
 * UserBO.my.userID is above zero. onCreate binds the views, sets which panels are visible through
 * updateVisibile, wires the click handlers and then starts the first load. onResume reloads when
 * the static mustReloadData flag is set or when at least 60 seconds have passed since the last
 * successful load. Each load fetches through BbsBO.getUCenterData inside ThreadGetData.run and
 * posts the results to handler, and the isLoading flag blocks overlapping loads until a posted
 * callback clears it.
 */
package com.evvilio.news.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvilio.news.BbsBO;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.UserBO;
import com.evvilio.news.entities.UCenterData;
import com.evvilio.news.enums.RequestCode;

import java.util.Date;

public class MoreAction extends ActivityBase {
	// Views
	private ImageView imageAvatar;
	private TextView txtUsername;
	private TextView txtRoleTitle;
	private TextView txtPoint;
	private TextView txtTotalTopics;
	private TextView txtTotalReplies;

	// My Info
	private View layoutMyInfo;
	private View layoutAccountLogin;
	private View layoutAccountNotLogin;
	private View layoutBbs;
	private View layoutBbsTitle;

	// Update Profile
	private LinearLayout layoutUpdateProfile;
	// Logout
	private LinearLayout layoutLogout;
	// My Threads
	private LinearLayout layoutMyThread;
	// My Posts
	private LinearLayout layoutMyPost;

	// 为 true 时 onResume 立即重新加载数据
	public static boolean mustReloadData = false;
	// Login
	private View layoutLogin;

	// Register
	private LinearLayout layoutRegister;

	// Find password
	private LinearLayout layoutFindPassword;

	// Weibo
	private LinearLayout layoutWeibo;

	// About
	private LinearLayout layoutAbout;

	// Data
	private boolean isLoading = false;
	/**
	 * Epoch milliseconds of the last successful load, written only in the success branch. It
	 * starts at 0, but onCreate's load has already set isLoading, so the first onResume's loadData
	 * returns early instead of fetching twice.
	 */
	private long lastLoadTime;
	// 离开本页 60 秒内不重新加载
	private static final int waitTime = 60000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.moreaction);

		// My info
		layoutMyInfo = findViewById(R.id.layoutMyInfo);
		txtRoleTitle = (TextView) findViewById(R.id.txtRoleTitle);
		txtPoint = (TextView) findViewById(R.id.txtPoint);
		txtTotalTopics = (TextView) findViewById(R.id.txtTotalTopics);
		txtTotalReplies = (TextView) findViewById(R.id.txtTotalReplies);
		txtUsername = (TextView) findViewById(R.id.txtUsername);
		imageAvatar = (ImageView) findViewById(R.id.imageAvatar);

		// 点击头像
		imageAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the user ID at click time rather than at setup, so it follows later login
				// or logout without rebinding the listener.
				showProfile(UserBO.my.userID);
			}
		});

		layoutAccountLogin = findViewById(R.id.layoutAccountLogin);
		layoutAccountNotLogin = findViewById(R.id.layoutAccountNotLogin);
		layoutBbs = findViewById(R.id.layoutBbs);
		layoutBbsTitle = findViewById(R.id.layoutBbs_Title);
		layoutUpdateProfile = (LinearLayout) findViewById(R.id.layoutUpdateProfile);
		layoutLogout = (LinearLayout) findViewById(R.id.layoutLogout);
		layoutMyThread = (LinearLayout) findViewById(R.id.layoutMyThread);
		layoutMyPost = (LinearLayout) findViewById(R.id.layoutMyPost);
		layoutLogin = findViewById(R.id.layoutLogin);
		layoutRegister = (LinearLayout) findViewById(R.id.layoutRegister);
		layoutFindPassword = (LinearLayout) findViewById(R.id.layoutFindPassword);
		layoutWeibo = (LinearLayout) findViewById(R.id.layoutWeibo);
		layoutAbout = (LinearLayout) findViewById(R.id.layoutAbout);

		// Panels are switched before any data is fetched, so the correct logged-in or logged-out
		// layout shows even while the load is pending or if it fails.
		this.updateVisibile();

		// Update Profile
		layoutUpdateProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreAction.this, EditProfile.class);
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});

		// Logout
		layoutLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logOut(true);
			}
		});

		// My threads
		layoutMyThread.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreAction.this, BbsMyThread.class);
				// Both entries open the same activity, and only this boolean extra tells it
				// whether to list threads (true) or posts (false).
				i.putExtra("isthread", true);
				MoreAction.this.startActivity(i);
			}
		});

		// My posts
		layoutMyPost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreAction.this, BbsMyThread.class);
				i.putExtra("isthread", false);
				MoreAction.this.startActivity(i);
			}
		});

		// Login
		layoutLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreAction.this, Login.class);
				// Login is started for a result with RequestCode.nothing, also used by the login button
				// below.
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});

		// Register
		layoutRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWeb("http://my.portal.example/register.html");
			}
		});

		// Find password
		layoutFindPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWeb("http://my.portal.example/recoverpassword.html");
			}
		});

		// Weibo
		layoutWeibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWeb("http://weibo.com/portalexample");
			}
		});

		// About
		layoutAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreAction.this, About.class);
				startActivity(intent);
			}
		});

		// 点击“登录”
		Button btnLogin = (Button) this.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreAction.this, Login.class);
				startActivityForResult(intent, RequestCode.nothing.getValue());
			}
		});

		// Load data
		this.initDatas();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only logged-in users are refreshed here, and the refresh passes showLoading false so it
		// happens without a loading indicator. Example: last load at 1,000,000 ms and resume at
		// 1,050,000 gives 50,000, which is below 60,000, so nothing happens; resuming at 1,061,000
		// reloads.
		if (UserBO.my.userID > 0) {
			// This flag is static and public, so it is shared by every instance and can be set
			// from outside. It is cleared only when a load succeeds, so a failed load keeps
			// forcing reloads on later resumes.
			if (mustReloadData) {
				this.loadData(true, null, false);
			} else {
				long currentTime = new Date().getTime(); // 得到当前时间
				if (currentTime - lastLoadTime >= waitTime) {
					this.loadData(true, null, false);
				}
			}
		}
	}

	@Override
	protected boolean canExitActivity() {
		return true;
	}

	@Override
	public void updateData(String attachLoadingMessage) {
		// Visibility is refreshed before loading so that a login-state change made elsewhere shows
		// up. The load then goes through the path that redraws the avatar and name and shows a
		// loading indicator.
		super.updateData(attachLoadingMessage);
		this.updateVisibile();
		this.loadData(attachLoadingMessage);
	}

	// Update display
	private void updateVisibile() {
		// visitUserID mirrors the current user, so it becomes 0 or below once the user is logged
		// out.
		this.visitUserID = UserBO.my.userID;

		if (UserBO.my.userID > 0) {
			// 显示“个人信息”区域
			layoutMyInfo.setVisibility(View.VISIBLE);
			layoutLogin.setVisibility(View.GONE);

			// 显示“我的发布”区域
			layoutAccountLogin.setVisibility(View.VISIBLE);
			layoutBbs.setVisibility(View.VISIBLE);
			layoutBbsTitle.setVisibility(View.VISIBLE);

			// 隐藏“未登录时显示区域”
			layoutAccountNotLogin.setVisibility(View.GONE);
		} else {
			// 隐藏“个人信息”区域
			layoutMyInfo.setVisibility(View.GONE);
			layoutLogin.setVisibility(View.VISIBLE);

			// 隐藏“我的发布”区域
			layoutAccountLogin.setVisibility(View.GONE);
			layoutBbs.setVisibility(View.GONE);
			layoutBbsTitle.setVisibility(View.GONE);

			// 显示“未登录时显示区域”
			layoutAccountNotLogin.setVisibility(View.VISIBLE);
		}
	}

	private void initDatas() {
		this.loadData(null);
	}

	// Load data
	private void loadData(String attachLoadingMessage) {
		// The avatar and username come from the cached UserBO.my straight away. Role, points and
		// counts wait for the remote fetch below.
		if (UserBO.my.userID > 0) {
			// Set values
			imageAvatar.setImageBitmap(UserBO.my.avatarBimap);
			txtUsername.setText(UserBO.my.username);
			// 加载接口
			this.loadData(true, attachLoadingMessage, true);
		}
	}

	// Load data
	private void loadData(boolean stopOtherThreads,
			String attachLoadingMessage, final boolean showLoading) {
		// isLoading is reset only inside the posted runnables, and only when the activity is not
		// finishing. A load that is still running makes any later call return here without doing
		// anything.
		if (UserBO.my.userID == 0 || isLoading) {
			return;
		}
		isLoading = true;

		if (showLoading) {
			this.showLoading(null, attachLoadingMessage, true);
		}

		ThreadGetData.run(stopOtherThreads, new ThreadGetData.WhenRunCallback() {
			// Carries the fetched result from getData to the updateViews runnable, which reads it
			// afterwards.
			UCenterData data = null;

			@Override
			public void getData() {
				data = BbsBO.getUCenterData(MoreAction.this);
			}

			@Override
			public void updateViews() {
				handler.post(new Runnable() {
					public void run() {
						if (!MoreAction.this.isFinishing()) {
							MoreAction.this.closeAllLoading();
							isLoading = false;
							// A non-null systemErrorTag gets a dialog with a retry option, and any
							// other error shows data.message in a plain dialog. Retrying passes
							// stopOtherThreads as false and keeps the original showLoading choice.
							if (data.hasError) {
								if (data.systemErrorTag != null) {
									MoreAction.this
											.showSystemErrorDialog(
													data.systemErrorTag,
													new SystemErrorRetryCallback() {

														@Override
														public void retry(
																boolean retry) {
															if (retry) {
																MoreAction.this
																		.loadData(
																				false,
																				null,
																				showLoading);
															}
														}
													});
								} else {
									MoreAction.this.showDialog("提示",
											data.message, null);
								}
							} else {
								// 更新显示
								lastLoadTime = new Date().getTime(); // 得到当前时间
								MoreAction.mustReloadData = false;

								txtRoleTitle.setText(data.roleTitle);
								// The numbers are turned into strings first because
								// TextView.setText(int) would treat an int as a resource ID.
								txtPoint.setText(String.valueOf(data.point));
								txtTotalTopics.setText(String
										.valueOf(data.totalTopics));
								txtTotalReplies.setText(String
										.valueOf(data.totalReplies));
							}
						}
					}
				});
			}

			@Override
			public void afterInterrupt() {
				// An interrupted load only clears the busy flag and the loading UI and leaves the
				// displayed values unchanged, so the next resume or updateData can start a fresh
				// load.
				handler.post(new Runnable() {
					public void run() {
						if (!MoreAction.this.isFinishing()) {
							isLoading = false;
							MoreAction.this.closeAllLoading();
						}
					}
				});
			}
		});
	}
}
