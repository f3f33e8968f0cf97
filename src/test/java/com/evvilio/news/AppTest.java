/*
 * Robolectric tests that run the app from its launcher start through device registration, exit,
 * notifications, version updates and crash reporting, then check the shared ActivityBase rules:
 * loading-dialog tags, retry dialogs, link routing in article pages and refresh on return. Each
 * test begins from App.fresh plus cleared CheckNewsService statics and runs the app against
 * StubServer on its own threads. App.waitUntil idles the main looper until the expected intent,
 * dialog or preference appears. Helpers open an article from a screen and call onPageFinished on
 * its WebView client, as a real WebView would, so the screen leaves its loading state.
 */
package com.evvilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evvilio.news.App.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import com.evvilio.news.activities.ActivityBase;
import com.evvilio.news.activities.BbsThread;
import com.evvilio.news.activities.CheckNewsService;
import com.evvilio.news.activities.Index;
import com.evvilio.news.activities.Main;
import com.evvilio.news.activities.NewsComments;
import com.evvilio.news.activities.NewsIndex;
import com.evvilio.news.activities.NewsView;
import com.evvilio.news.activities.Temp;
import com.evvilio.news.activities.Web;
import com.evvilio.news.enums.ErrorTag;
import com.evvilio.news.enums.ResultCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The start and app-level jobs, then the rules of ActivityBase that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The message of the retry dialog that appears when a request to StubServer fails; tests wait
	 * for it after StubServer.stop().
	 */
	private static final String NO_NETWORK = "无法连接网络!是否重试?";

	@Before
	public void setUp() {
		// App.fresh resets the server and the app's statics, but CheckNewsService keeps its own
		// static flag and id sets across tests in the same JVM.
		App.fresh();
		// Without this, a flag left true by an earlier test would make the next start skip its
		// version prompt and reset the flag.
		CheckNewsService.hasTipVersion = false;
		CheckNewsService.newsIDs.clear();
		CheckNewsService.threadIDs.clear();
	}

	// ---- the start and app-level jobs ----

	@Test
	public void startRegistersDeviceSendsInstallInfoAndRetriesWithoutNetwork() {
		// App.start returns only once Index has a current tab activity, so the first tab's screen
		// already exists here.
		Index index = App.start();
		assertTrue(index.getCurrentActivity() instanceof NewsIndex);
		assertTrue(App.texts(index.getCurrentActivity().getWindow().getDecorView()).contains("国产大飞机完成新一轮试飞"));
		assertEquals(3, ((TabHost) index.findViewById(R.id.tabhost)).getTabWidget().getTabCount());
		// Main starts CheckNewsService by its action string rather than by class, so the test
		// reads the action.
		assertEquals("com.evvilio.news.CheckNewsService", shadowOf(app()).getNextStartedService().getAction());
		// Registration and the install report run off the main thread; both preference files are
		// written when each finishes, so the server's records are read only after that.
		App.waitUntil(() -> prefs("sendInstall").getBoolean("hadSended", false) && prefs("lastDeviceInfo").contains("uid"));
		Map<String, String> first = StubServer.devices().get(0);
		// App.fresh installs an empty SimpleUser, which registers as uid 0.
		assertEquals("0", first.get("uid"));
		assertEquals("official", first.get("channelid"));
		assertEquals("1.0", first.get("version"));
		assertFalse(first.get("installtime").isEmpty());
		assertEquals("official", StubServer.installs().get(0).get("channelid"));
		// a start with nothing changed registers nothing; a change of user registers again, same install time
		App.start();
		// Storing uid 7 makes the saved info differ from the current user (0), so the next start
		// registers again and writes 0 back, which the wait below detects: two device records in
		// all, but still one install report.
		prefs("lastDeviceInfo").edit().putInt("uid", 7).commit();
		App.start();
		App.waitUntil(() -> prefs("lastDeviceInfo").getInt("uid", 7) == 0);
		assertEquals(2, StubServer.devices().size());
		assertEquals(first.get("installtime"), StubServer.devices().get(1).get("installtime"));
		assertEquals(1, StubServer.installs().size());
		// the stand-in down: retry once it is back opens Index, cancel closes the start
		StubServer.stop();
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AlertDialog retry = dialog(NO_NETWORK);
		// The server is restarted before the click so the retried request succeeds.
		StubServer.start();
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Index.class.getName(), App.nextStarted(main).getComponent().getClassName());
		StubServer.stop();
		main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Declining the retry finishes Main rather than leaving a blank start screen.
		dialog(NO_NETWORK).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.waitUntil(main::isFinishing);
	}

	@Test
	public void backOnRootTabConfirmsExitAndFinishesEveryScreen() {
		// Back on Index's third tab asks to exit; cancelling leaves Index running.
		Index index = App.start();
		Activity news = index.getCurrentActivity();
		TabHost tabs = (TabHost) index.findViewById(R.id.tabhost);
		tabs.setCurrentTab(2);
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog("确认要退出新闻快报吗?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(index.isFinishing());
		tabs.setCurrentTab(0);
		// The key goes to the news screen itself, which asks the same question, since back on a
		// root tab is handled there too.
		news.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Copied before confirming, because confirming finishes every activity and empties
		// Globals.activityList, which would leave nothing to check.
		List<Activity> open = new ArrayList<Activity>(Globals.activityList);
		dialog("确认要退出新闻快报吗?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitUntil(() -> Globals.activityList.isEmpty());
		assertTrue(open.contains(index) && open.contains(news));
		for (Activity a : open)
			assertTrue(a.isFinishing());
	}

	@Test
	public void serviceNotifiesAndTapRoutesThroughMain() {
		// Only create is called; the service checks the server on its own and posts three notices:
		// tag "news" id 1, tag "bbs" id 1205 and an untagged id 1 for the new version.
		ServiceController<CheckNewsService> service = Robolectric.buildService(CheckNewsService.class).create();
		ShadowNotificationManager nm = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		App.waitUntil(() -> nm.size() == 3);
		// Destroyed once the three are posted so it posts nothing more during the rest of the
		// test.
		service.destroy();
		Notification news = nm.getNotification("news", 1), thread = nm.getNotification("bbs", 1205), version = nm.getNotification(1);
		assertEquals("城市地铁新线今日开通", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("有新版本", version.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// the app not running: Main loads the home, opens Index, then the article
		Main main = App.open(Main.class, shadowOf(news.contentIntent).getSavedIntent());
		App.waitUntil(main::isFinishing);
		// getNextStartedActivity hands back the most recent start first, so the first intent taken
		// is the article and the second is Index.
		Intent article = App.nextStarted(main);
		ActivityBase home = (ActivityBase) App.open(Index.class, App.nextStarted(main)).getCurrentActivity();
		assertEquals(NewsView.class.getName(), article.getComponent().getClassName());
		assertEquals(1, article.getIntExtra("articleID", 0));
		// The id of the tapped article notice is dropped from newsIDs.
		assertFalse(CheckNewsService.newsIDs.contains(1));
		// opening the thread from a list while its notice shows cancels the notice
		home.startBbsThreadActivityForResult(12, 1205, 0, 1);
		App.open(BbsThread.class, App.nextStarted(home));
		assertNull(nm.getNotification("bbs", 1205));
		// running: the thread notice opens the thread at its page
		main = App.open(Main.class, shadowOf(thread.contentIntent).getSavedIntent());
		Intent open = App.nextStarted(main);
		assertEquals(BbsThread.class.getName(), open.getComponent().getClassName());
		assertEquals(1205, open.getIntExtra("threadID", 0));
		assertEquals(2, open.getIntExtra("page", 0));
		assertTrue(CheckNewsService.threadIDs.isEmpty() && main.isFinishing());
		// the version notice downloads the package from the stand-in and asks to install it
		App.open(Main.class, shadowOf(version.contentIntent).getSavedIntent());
		Intent install = App.nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void newVersionDownloadsAndFailedDownloadGoesToBrowser() {
		// a fresh install with a storage card: the package lands in its temp folder
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		App.start();
		// On this prompt the negative button starts the download.
		dialog("新版本2.0: 论坛投票更顺畅, 图片浏览更快, 建议立即升级。").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent install = App.nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Globals.DIR_TEMP + "/chinaz.apk", install.getData().getPath());
		assertTrue(new File(install.getData().getPath()).length() > 0);
		String gone = "http://www.portal.example/download/gone.zip";
		// The server now offers a version whose download URL fails, so the app opens Temp, which
		// hands the URL to a browser and finishes.
		StubServer.setVersion("2.0", 3, gone, "请升级");
		App.start();
		dialog("请升级").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Temp temp = App.open(Temp.class, App.nextStarted());
		Intent browser = App.nextStarted(temp);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(gone, browser.getDataString());
		assertTrue(temp.isFinishing());
	}

	/**
	 * An uncaught exception on any thread, even one the app did not create, is written to the
	 * errorLog preferences; the next start posts it to the server and clears the stored message.
	 */
	@Test
	public void crashIsRecordedAndSentOnNextStart() throws Exception {
		App.start();
		Thread crash = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom in a data thread");
			}
		});
		crash.start();
		// join waits for the thread to end, so the exception handler has run before the preference
		// is read.
		crash.join();
		assertTrue(prefs("errorLog").getString("message", "").contains("IllegalStateException: boom in a data thread"));
		App.start();
		App.waitUntil(() -> StubServer.errorLogs().size() == 1);
		assertTrue(StubServer.errorLogs().get(0).contains("boom in a data thread"));
		assertEquals("", prefs("errorLog").getString("message", ""));
	}

	// ---- rules ----

	@Test
	public void versionPromptTagsAndTwelveHourRule() throws Exception {
		// With tag 1 the prompt's negative button opens the URL in the stock browser package.
		String site = "http://www.portal.example/download/";
		StubServer.setVersion("2.0", 1, site, "到官网下载");
		NewsIndex news = (NewsIndex) App.start().getCurrentActivity();
		AlertDialog prompt = dialog("到官网下载");
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent browser = App.nextStarted(news);
		assertEquals(site, browser.getDataString());
		assertEquals("com.android.browser", browser.getComponent().getPackageName());
		// a reload within 12 hours does not ask again; 13 hours later it does
		reload(news);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Setting the prompt time 13 hours back puts it past the 12-hour window, so the next
		// reload asks again.
		setField(news, "newVersionTipTime", System.currentTimeMillis() - 13 * 3600 * 1000L);
		reload(news);
		// asked again; on a device without the stock browser any browser opens the site
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "org.example.browser";
		other.activityInfo.name = "org.example.browser.Main";
		shadowOf(news.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(site)), other);
		dialog("到官网下载").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent any = App.nextStarted(news);
		assertEquals(site, any.getDataString());
		assertNull(any.getComponent());
		// Turned back off so later starts in this test are not checked for a resolving activity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// tag 2 only tells; nothing shows when the service already told
		StubServer.setVersion("2.0", 2, "", "2.0 已发布");
		App.start();
		AlertDialog told = dialog("2.0 已发布");
		assertEquals("我知道了", told.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, told.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		told.dismiss();
		// When the service has already shown the version, the start skips the prompt and clears
		// the flag.
		CheckNewsService.hasTipVersion = true;
		App.start();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(CheckNewsService.hasTipVersion);
	}

	@Test
	public void loadingDialogTagsAndCancelClosingAScreenWithNoData() {
		NewsIndex news = (NewsIndex) App.start().getCurrentActivity();
		// Cancelling the loading dialog of a screen that has no data yet finishes that screen.
		NewsView empty = article(news, 1);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		first.cancel();
		App.waitUntil(() -> empty.isFinishing());
		NewsView view = loaded(article(news, 2));
		// Each showLoading tag keeps the one dialog open until that tag is closed; here "a" is
		// closed first and the dialog stays up for "b", then closing "b" hides it.
		view.showLoading("a", null, true);
		Dialog loading = ShadowDialog.getLatestDialog();
		// The extra text is shown as a toast at once.
		view.showLoading("b", "正在处理", "已提交", true);
		assertEquals("已提交", ShadowToast.getTextOfLatestToast());
		view.closeLoading("a");
		assertTrue(loading.isShowing());
		view.closeLoading("b");
		assertFalse(loading.isShowing());
		view.showLoading("a", null, true);
		// A null tag counts as a tag of its own, and closeLoading(null) hides the dialog even
		// though "a" is still open.
		view.showLoading(null, null, true);
		view.closeLoading(null);
		assertFalse(loading.isShowing());
		view.showLoading("c", null, true);
		// On a screen that already shows data, cancelling only hides the dialog.
		loading.cancel();
		// Always true, so this only idles the main looper once to run the cancel callbacks.
		App.waitUntil(() -> true);
		assertFalse(loading.isShowing() || view.isFinishing());
	}

	@Test
	public void retryDialogsRetryOrClose() {
		NewsIndex news = (NewsIndex) App.start().getCurrentActivity();
		StubServer.stop();
		// With the server down the article load fails; restarting it and choosing retry loads the
		// page.
		NewsView view = article(news, 1);
		AlertDialog retry = dialog(NO_NETWORK);
		StubServer.start();
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loaded(view);
		StubServer.stop();
		NewsView closed = article(news, 2);
		// Declining the retry on a screen with no data closes it.
		dialog(NO_NETWORK).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.waitUntil(closed::isFinishing);
		final Boolean[] answer = new Boolean[1];
		view.showSystemErrorDialog(ErrorTag.dataError, new ActivityBase.SystemErrorRetryCallback() {
			public void retry(boolean retry) {
				answer[0] = retry;
			}
		});
		// Cancelling the dialog, as back would, reports false to the callback, the same as
		// declining.
		dialog("数据加载失败!是否重试？").cancel();
		App.waitUntil(() -> answer[0] != null);
		assertFalse(answer[0]);
	}

	@Test
	public void pageLinksRouteInAppWifiWarningAndRefreshOnReturn() {
		NewsIndex news = (NewsIndex) App.start().getCurrentActivity();
		NewsView view = loaded(article(news, 1));
		WebView web = (WebView) view.findViewById(R.id.webviewNewsArticle);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The thread URL is parsed into its forum code, thread id 1205 and page 2, then BbsThread
		// opens in the app.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://bbs.forum.example/tech/thread-1205-2.html"));
		Intent thread = App.nextStarted(view);
		assertEquals(BbsThread.class.getName(), thread.getComponent().getClassName());
		assertEquals("tech", thread.getStringExtra("codeName"));
		assertEquals(1205, thread.getIntExtra("threadID", 0));
		assertEquals(2, thread.getIntExtra("page", 0));
		WebView page2 = (WebView) App.open(BbsThread.class, thread).findViewById(R.id.webviewContent);
		// BbsThread renders the thread through loadDataWithBaseURL, so the test waits for that
		// call.
		App.waitUntil(() -> shadowOf(page2).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(page2).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("地铁开通大家怎么看") && html.contains("5楼"));
		// An article URL becomes articleID 3 in NewsView.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.newsportal.example/article/3.html"));
		assertEquals(3, App.nextStarted(view).getIntExtra("articleID", 0));
		String other = "http://www.example.org/page.html";
		// processWebViewUrl returns false for a host the app does not handle;
		// shouldOverrideUrlLoading then sends it to showWeb.
		assertFalse(view.processWebViewUrl(other));
		// other links: the in-app browser, after the Wi-Fi warning when not on Wi-Fi
		client.shouldOverrideUrlLoading(web, other);
		// Not on Wi-Fi, showWeb first asks, so nothing has started yet.
		assertNull(shadowOf(view).getNextStartedActivity());
		dialog(view.getString(R.string.lang_notwifitip)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent page = App.nextStarted(view);
		assertEquals(Web.class.getName(), page.getComponent().getClassName());
		assertEquals(other, page.getStringExtra("url"));
		assertEquals(other, shadowOf((WebView) App.open(Web.class, page).findViewById(R.id.webviewContent)).getLastLoadedUrl());
		// Once the active network is Wi-Fi, showWeb opens Web without asking.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		view.showWeb(other);
		assertEquals(other, App.nextStarted(view).getStringExtra("url"));
		// a screen coming back asking for a refresh reloads with its message; otherwise only the message
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.newsportal.example/newscomment"));
		Intent comments = App.nextStarted(view);
		assertEquals(NewsComments.class.getName(), comments.getComponent().getClassName());
		// A plain OK result only shows the returned message as a toast and reloads nothing.
		shadowOf(view).receiveResult(comments, Activity.RESULT_OK, new Intent().putExtra("attachLoadMessage", "看过了"));
		assertEquals("看过了", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The last load is kept so loaded can wait for a different one by identity.
		Object page1 = shadowOf(web).getLastLoadDataWithBaseURL();
		// A refresh result shows the message and reloads the page behind a loading dialog.
		shadowOf(view).receiveResult(comments, ResultCode.refresh.getValue(), new Intent().putExtra("attachLoadMessage", "发表评论成功"));
		assertEquals("发表评论成功", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		loaded(view, page1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE.
		return app().getSharedPreferences(name, 0);
	}

	/** Waits for the showing alert dialog with this message. */

	private static NewsView article(ActivityBase from, int articleID) {
		// The article opens through ActivityBase's own starter, and the started intent is then
		// built into NewsView.
		from.startNewsActivityForResult(articleID);
		return App.open(NewsView.class, App.nextStarted(from));
	}

	/** Waits until the article's page is (re)loaded in its WebView, and finishes the page as the WebView would. */
	private static NewsView loaded(NewsView view, Object before) {
		WebView web = (WebView) view.findViewById(R.id.webviewNewsArticle);
		// Compared by reference: a null before waits for a first load, any other value waits for a
		// newer one.
		App.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != before);
		// Calling onPageFinished ends the screen's loading state, which hides the loading dialog.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.newsportal.example/");
		return view;
	}

	private static NewsView loaded(NewsView view) {
		return loaded(view, null);
	}

	/**
	 * Reflection reaches private fields such as newVersionTipTime, which the test moves back in
	 * time.
	 */
	private static void setField(Object target, String name, Object value) throws Exception {
		java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static void reload(NewsIndex news) {
		// The latest dialog is read right after updateData, so the loading dialog must already
		// show when it returns.
		news.updateData(null);
		Dialog loading = ShadowDialog.getLatestDialog();
		App.waitUntil(() -> !loading.isShowing());
	}
}
