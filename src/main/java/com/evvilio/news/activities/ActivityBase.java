/*
 * Base activity that gives screens shared lifecycle bookkeeping, navigation helpers, dialogs and
 * loading handling. onCreate registers the instance in Globals.activityList, takes a snapshot of
 * the current user ID and installs a process-wide crash recorder, and onDestroy closes any loading
 * dialog and unregisters the instance. Loads are tracked by string tags, so several loads share
 * one ProgressDialog that closes only after each tag is released. Background work goes through
 * ThreadGetData callbacks whose view changes are posted to handler and dropped once the activity
 * is finishing. Results from started screens come back through onActivityResult, which either
 * calls the overridable updateData or toasts an attached message.
 */
package com.evvilio.news.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.UserBO;
import com.evvilio.news.Util;
import com.evvilio.news.entities.ActionResult;
import com.evvilio.news.entities.NeedVCodeActionResult;
import com.evvilio.news.enums.ActionResultTag;
import com.evvilio.news.enums.ErrorTag;
import com.evvilio.news.enums.RequestCode;
import com.evvilio.news.enums.ResultCode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 所有界面(Index除外)的基类
 */
public class ActivityBase extends Activity {

	/**
	 * Matches forum thread links. Group 1 is the forum code name, group 2 the thread ID and group
	 * 3 the page, so a path like board/thread-12-3.html gives board, 12 and 3.
	 */
	private static final Pattern BBS_THREAD_PATTERN = Pattern.compile(
			"^http://bbs\\.forum\\.example/([^/]+)/thread-(\\d+)-(\\d+)\\.html", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches news article links, with group 1 as the article ID. Both patterns are anchored with
	 * ^, so the link must start with them, but find lets text such as a query follow .html.
	 */
	private static final Pattern NEWS_ARTICLE_PATTERN = Pattern.compile(
			"^http://www\\.newsportal\\.example/article/(\\d+)\\.html", Pattern.CASE_INSENSITIVE);

	/**
	 * CrashRecorder is static and has no activity of its own, so it writes through this context.
	 * The application context outlives any single activity, so it can still be used when a crash
	 * is recorded.
	 */
	private static Context crashContext;

	/**
	 * Bound to the main looper, so runnables posted from worker threads run on the UI thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Snapshot of UserBO.my.userID taken in onCreate.
	 */
	protected int visitUserID;
	/**
	 * Set on submit to the validate code's action type, which is also the name of the temporary
	 * cookie.
	 */
	protected String validateCodeCookieName;

	private boolean isLoginActivity;
	/**
	 * Created on the first showLoading call and reused for every later load of this activity.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Tags of loads still running. Duplicates are not added, so one closeLoading per tag is
	 * enough, and the dialog stays up until this list is empty.
	 */
	private ArrayList<String> loadingTags = new ArrayList<String>();
	/**
	 * Holds the hasData of the latest showLoading call only. The cancel listener reads it to
	 * decide whether to close the screen.
	 */
	private boolean loadingHasData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every activity creation. The instanceof check inside keeps the default handler
		// from being wrapped twice.
		installCrashRecorder(this);
		Globals.activityList.add(this);
		visitUserID = UserBO.my.userID;
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps a dialog from outliving its window.
		closeAllLoading();
		Globals.activityList.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled here, and repeats from a held key fall through.
		// Returning true consumes the press, so the default finish does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Subclasses whose canExitActivity returns true leave the app through Util.exit
			// instead of going back.
			if (canExitActivity())
				Util.exit(this);
			else
				backAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 按返回键时是否提示退出程序
	 */
	protected boolean canExitActivity() {
		return false;
	}

	/**
	 * Default Back behaviour, which subclasses can override.
	 */
	protected void backAction() {
		finish();
	}

	public void setIsLoginAtivity(boolean isLoginActivity) {
		this.isLoginActivity = isLoginActivity;
	}

	/**
	 * 重新加载数据,子类覆盖;visitUserID由子类在重建界面时记录
	 */
	public void updateData(String attachLoadingMessage) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refresh result code, or a refresh extra set to true, reloads the screen. Otherwise any
		// attached message is only toasted. When data is null, getAttachLoadMessage gives null and
		// ShowTip does nothing.
		if (resultCode == ResultCode.refresh.getValue()
				|| (data != null && data.getBooleanExtra("refresh", false)))
			updateData(getAttachLoadMessage(data));
		else
			ShowTip(getAttachLoadMessage(data));
	}

	/**
	 * Pairs with getAttachLoadMessage. A finishing screen stores a message in its result Intent,
	 * and the caller's onActivityResult shows it.
	 */
	public void addAttachLoadMessage(String message, Intent data) {
		data.putExtra("attachLoadMessage", message);
	}

	public String getAttachLoadMessage(Intent data) {
		if (data == null)
			return null;
		return data.getStringExtra("attachLoadMessage");
	}

	public void ShowTip(String message) {
		// Null and empty messages are ignored, so callers can pass an optional message straight
		// through.
		if (message != null && !message.equals(""))
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showProfile(int uid) {
		Intent intent = new Intent(this, Profile.class);
		intent.putExtra("uid", uid);
		startActivity(intent);
	}

	/**
	 * Starting for a result lets the opened screen ask this one to refresh or show a message
	 * through onActivityResult.
	 */
	public void startNewsActivityForResult(int articleID) {
		Intent intent = new Intent(this, NewsView.class);
		intent.putExtra("articleID", articleID);
		startActivityForResult(intent, RequestCode.nothing.getValue());
	}

	public void startBbsThreadActivityForResult(int forumID, int threadID, int threadType, int page) {
		Intent intent = new Intent(this, BbsThread.class);
		intent.putExtra("forumid", forumID);
		intent.putExtra("threadID", threadID);
		intent.putExtra("threadtype", threadType);
		intent.putExtra("page", page);
		startActivityForResult(intent, RequestCode.nothing.getValue());
	}

	public void showWeb(String url) {
		showWeb(url, true);
	}

	public void showWeb(String url, boolean tipWifi) {
		final Intent intent = new Intent(this, Web.class);
		intent.putExtra("url", url);
		// When a wifi notice is wanted and the device is not on wifi, Web starts only if the user
		// picks continue. Cancel drops the intent.
		if (tipWifi && !Util.isWifi(this)) {
			showDialogWhenIsNotWifi(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(intent);
				}
			});
		} else {
			startActivity(intent);
		}
	}

	/**
	 * 本站的帖子和文章链接在程序内打开
	 * 
	 * @return 已处理返回true
	 */
	public boolean processWebViewUrl(String url) {
		// Thread links are checked before article links, and the first match wins.
		Matcher matcher = BBS_THREAD_PATTERN.matcher(url);
		if (matcher.find()) {
			Intent intent = new Intent(this, BbsThread.class);
			// Unlike startBbsThreadActivityForResult, this passes the forum code name instead of a
			// numeric forumid, and no threadtype.
			intent.putExtra("codeName", matcher.group(1));
			// The digit groups are not bounded, so a number too large for int makes
			// Integer.parseInt throw NumberFormatException.
			intent.putExtra("threadID", Integer.parseInt(matcher.group(2)));
			intent.putExtra("page", Integer.parseInt(matcher.group(3)));
			startActivityForResult(intent, RequestCode.nothing.getValue());
			return true;
		}
		matcher = NEWS_ARTICLE_PATTERN.matcher(url);
		if (matcher.find()) {
			startNewsActivityForResult(Integer.parseInt(matcher.group(1)));
			return true;
		}
		// False means neither pattern matched and nothing was started.
		return false;
	}

	public void showLoading(String tag, String message, boolean hasData) {
		showLoading(tag, message, null, hasData);
	}

	/**
	 * 显示加载框
	 * 
	 * @param hasData
	 *            界面上是否已有数据,没有时取消加载则关闭界面
	 */
	public void showLoading(String tag, String message, String attachMessage, boolean hasData) {
		if (!loadingTags.contains(tag))
			loadingTags.add(tag);
		// Only the latest call's hasData counts. A later call with true keeps a cancel from
		// closing the screen.
		loadingHasData = hasData;
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			// Cancelling stops every ThreadGetData thread and forgets every tag, not only the
			// latest one.
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					loadingTags.clear();
					ThreadGetData.stopAllThread();
					// Closes the screen when the latest load had no data on screen yet. Screens
					// whose canExitActivity returns true stay open.
					if (!loadingHasData && !canExitActivity())
						finish();
				}
			});
		}
		loadingDialog.setMessage(message == null ? "正在加载数据,请稍候..." : message);
		// When the dialog is already showing, only its text changes, so a second load does not
		// stack another dialog.
		if (!loadingDialog.isShowing())
			loadingDialog.show();
		ShowTip(attachMessage);
	}

	public void closeLoading(String tag) {
		// A null tag closes every load at once instead of one.
		if (tag == null) {
			closeAllLoading();
			return;
		}
		loadingTags.remove(tag);
		// The dialog is dismissed only when the last tag is gone. Removing a tag that is not in
		// the list changes nothing.
		if (loadingTags.size() == 0 && loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	public void closeAllLoading() {
		loadingTags.clear();
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	public void showDialog(String title, String message) {
		showDialog(title, message, null);
	}

	public void showDialog(String title, String message, DialogInterface.OnClickListener onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null onOk still shows the button, and clicking it only closes the dialog.
		builder.setPositiveButton("确定", onOk);
		builder.create().show();
	}

	public void showErrorDialog(String message) {
		showErrorDialog(message, null);
	}

	public void showErrorDialog(String message, DialogInterface.OnClickListener onOk) {
		showDialog("错误", message, onOk);
	}

	/**
	 * The callback gets one answer per dialog: true from retry, false from cancel or from
	 * dismissing with Back.
	 */
	public void showErrorDialogWithRetryCallback(String message, final SystemErrorRetryCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.retry(true);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.retry(false);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.retry(false);
			}
		});
		builder.create().show();
	}

	public void showSystemErrorDialog(ErrorTag tag, SystemErrorRetryCallback callback) {
		String message;
		// Only noNetwork gets its own text, and every other tag uses the generic load-failure
		// text.
		if (tag == ErrorTag.noNetwork)
			message = "无法连接网络!是否重试?";
		else
			message = "数据加载失败!是否重试？";
		showErrorDialogWithRetryCallback(message, callback);
	}

	public void showNotLoginDialog(String message, final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The given requestCode comes back to this activity's onActivityResult once Login
				// finishes.
				startActivityForResult(new Intent(ActivityBase.this, Login.class), requestCode);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	public void showDialogWhenIsNotWifi(DialogInterface.OnClickListener onContinue) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(getString(R.string.lang_notwifitip));
		builder.setPositiveButton("继续", onContinue);
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	/**
	 * 显示验证码输入框
	 */
	public void showValidateCode(final NeedVCodeActionResult result, final String vcodeUrl, final ValidateCodeCallback callback) {
		View view = getLayoutInflater().inflate(R.layout.validatecode, null);
		final ImageView imgValidateCode = (ImageView) view.findViewById(R.id.imgValidateCode);
		TextView txtTip = (TextView) view.findViewById(R.id.txtValidateCodeTip);
		TextView txtError = (TextView) view.findViewById(R.id.txtValidateCodeError);
		final EditText editValidateCode = (EditText) view.findViewById(R.id.editValidateCode);

		// The error line shows only when the previous submit returned errorValidateCode, so a
		// first prompt has no error.
		txtTip.setText(result.validateCode.tip);
		if (result.actionResult == ActionResultTag.errorValidateCode)
			txtError.setVisibility(View.VISIBLE);
		else
			txtError.setVisibility(View.GONE);

		// The image is fetched off the main thread with the current cookies, and the bitmap is
		// posted back through handler. A null bitmap leaves the image empty, but the dialog still
		// works.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = Util.getBitMap(vcodeUrl, Util.getCookies(ActivityBase.this), 10);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null)
							imgValidateCode.setImageBitmap(bitmap);
					}
				});
			}
		}).start();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入验证码");
		builder.setView(view);
		builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cookie is added before callback.submit is called, so it is already in place
				// when the callback runs.
				validateCodeCookieName = result.validateCode.actionType;
				Globals.addTempCookie(validateCodeCookieName, result.validateCode.id);
				callback.submit(editValidateCode.getText().toString());
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.cancel();
			}
		});
		builder.create().show();
	}

	public void popupSoftKeyboard() {
		// Sets the window's soft input mode rather than calling the input method directly.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void hideSoftKeyboard() {
		// With no focused view there is no window token, so nothing is hidden.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void startRefresh(ImageButton button) {
		// Spins the button around its own centre once per second with no end, until stopRefresh
		// clears the animation.
		RotateAnimation animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		button.startAnimation(animation);
	}

	public void stopRefresh(ImageButton button) {
		button.clearAnimation();
	}

	/**
	 * 注销
	 * 
	 * @param confirm
	 *            是否先确认
	 */
	public void logOut(boolean confirm) {
		// With confirm set, only a dialog is shown. Its OK button calls logOut(false), which does
		// the real request.
		if (confirm) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("确定要注销吗?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logOut(false);
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
			return;
		}
		// The logout tag is released in updateViews and in afterInterrupt, so it is released
		// whether the work ends or is interrupted.
		showLoading("logout", "正在注销", true);
		// The first argument matches the stopOldThread flag that MultiPictureView passes to the
		// same call.
		ThreadGetData.run(true, new ThreadGetData.WhenRunCallback() {
			ActionResult result;

			@Override
			public void getData() {
				// Runs on the worker thread, and the result field carries the answer over to
				// updateViews.
				result = UserBO.loginOut(ActivityBase.this);
			}

			@Override
			public void updateViews() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Late results for a finishing activity are dropped, so no dialog is shown
						// on a closing screen.
						if (isFinishing())
							return;
						closeLoading("logout");
						// System errors offer a retry that runs the logout again without
						// confirmation. Other errors only show the server's message.
						if (result.hasError) {
							if (result.systemErrorTag != null) {
								showSystemErrorDialog(result.systemErrorTag, new SystemErrorRetryCallback() {
									@Override
									public void retry(boolean retry) {
										if (retry)
											logOut(false);
									}
								});
							} else {
								showErrorDialog(result.message);
							}
						} else {
							// On success the message goes to updateData, which subclasses override
							// to reload.
							updateData("注销成功");
						}
					}
				});
			}

			@Override
			public void afterInterrupt() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing())
							closeLoading("logout");
					}
				});
			}
		});
	}

	/**
	 * 记录未捕获的异常,下次启动时由Main发送
	 */
	private static void installCrashRecorder(Context context) {
		// Each activity creation refreshes this context, and it is always the application context.
		crashContext = context.getApplicationContext();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// This check keeps a single recorder in the chain however many activities are created.
		if (!(previous instanceof CrashRecorder))
			Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(previous));
	}

	private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler previous;

		CrashRecorder(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// The full stack trace is stored as text under message in the errorLog preferences.
			// commit, unlike apply, writes before it returns, so the trace is saved before the
			// previous handler runs.
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			crashContext.getSharedPreferences("errorLog", Context.MODE_PRIVATE).edit()
					.putString("message", writer.toString()).commit();
			// Passing the exception on keeps the handling that was in place before.
			if (previous != null)
				previous.uncaughtException(thread, ex);
		}
	}

	/**
	 * retry(true) asks to try again, and retry(false) covers both cancel and dismissal.
	 */
	public interface SystemErrorRetryCallback {
		void retry(boolean retry);
	}

	public interface ValidateCodeCallback {
		void submit(String vcode);

		void cancel();
	}
}
