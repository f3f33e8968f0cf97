package com.evvilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.evvilio.news.App.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.evvilio.news.activities.About;
import com.evvilio.news.activities.BbsIndex;
import com.evvilio.news.activities.BbsPost;
import com.evvilio.news.activities.Index;
import com.evvilio.news.activities.Login;
import com.evvilio.news.activities.MoreAction;
import com.evvilio.news.activities.NewsIndex;
import com.evvilio.news.activities.Web;
import com.evvilio.news.entities.NeedVCodeActionResult;
import com.evvilio.news.entities.UserData;
import com.evvilio.news.enums.ActionResultTag;
import com.evvilio.news.enums.BbsPostAction;

import java.util.Arrays;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Account jobs: login, logout, user centre, in-app browser, About, user calls without a screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		App.fresh();
	}

	// Login from the news tab's button; the tab rebuilds for the user with the avatar, the user centre is filled.
	@Test
	public void loginFromNewsTab() {
		Index index = App.start();
		NewsIndex news = (NewsIndex) index.getCurrentActivity();
		Intent[] asked = new Intent[1];
		Login login = openLogin(news, "alice", "alice123", asked);
		login.findViewById(R.id.login).performClick();
		App.waitUntil(login::isFinishing);
		returnResult(news, asked[0], login);
		App.waitUntil(() -> news.findViewById(R.id.layoutAvatar).getVisibility() == View.VISIBLE);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, news.findViewById(R.id.layoutLogin).getVisibility());
		assertNotNull(UserBO.my.avatarBimap);
		assertEquals(UserBO.my.avatarBimap, ((BitmapDrawable) ((ImageButton) news.findViewById(R.id.btnUser)).getDrawable()).getBitmap());
		MoreAction more = (MoreAction) tab(index, 2);
		App.waitUntil(() -> text(more, R.id.txtRoleTitle).equals("版主"));
		assertEquals("alice", text(more, R.id.txtUsername));
	}

	// Login rules: empty fields, wrong password unlocks the form, then a validate code; a wrong code asks again.
	@Test
	public void loginChecksFieldsPasswordAndCode() {
		Index index = App.start();
		BbsIndex bbs = (BbsIndex) tab(index, 1);
		Intent[] asked = new Intent[1];
		Login login = openLogin(bbs, "", "", asked);
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入用户名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) login.findViewById(R.id.account)).setText("bob");
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入密码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.login).performClick();
		assertFalse(login.findViewById(R.id.login).isEnabled());
		App.waitUntil(() -> login.findViewById(R.id.login).isEnabled());
		assertEquals("用户名或密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText) login.findViewById(R.id.password)).setText("bob123");
		login.findViewById(R.id.login).performClick();
		AlertDialog code = codeDialog(null);
		assertEquals(View.GONE, code.findViewById(R.id.txtValidateCodeError).getVisibility());
		((EditText) code.findViewById(R.id.editValidateCode)).setText("x");
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog again = codeDialog(code);
		assertEquals(View.VISIBLE, again.findViewById(R.id.txtValidateCodeError).getVisibility());
		((EditText) again.findViewById(R.id.editValidateCode)).setText(StubServer.lastCode());
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitUntil(login::isFinishing);
		assertEquals(2, UserBO.my.userID);
		returnResult(bbs, asked[0], login);
		App.waitUntil(() -> bbs.findViewById(R.id.layoutAvatar).getVisibility() == View.VISIBLE);
		// a session cookie (no expiry) in an answer is not kept; the login's cookie still goes out
		Util.saveCookies(Arrays.<Cookie>asList(new BasicClientCookie("ASP.NET_SessionId", "s1")), bbs);
		assertTrue(Util.getCookies(bbs).contains("bbsmax_user="));
		assertFalse(Util.getCookies(bbs).contains("ASP.NET_SessionId"));
	}

	// Logout from the user centre, confirmed; the server ends the session and every tab is a guest's again.
	@Test
	public void logoutFromUserCentre() {
		Index index = App.start();
		MoreAction more = loggedInCentre(index, "alice", "alice123");
		assertTrue(UserBO.getUserData(1, more).user.isOnline);
		more.findViewById(R.id.layoutLogout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要注销吗?", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitUntil(() -> more.findViewById(R.id.layoutLogin).getVisibility() == View.VISIBLE);
		assertEquals(0, UserBO.my.userID);
		assertEquals(View.GONE, more.findViewById(R.id.layoutMyInfo).getVisibility());
		assertFalse(UserBO.getUserData(1, more).user.isOnline);
		NewsIndex news = (NewsIndex) tab(index, 0);
		App.waitUntil(() -> news.findViewById(R.id.layoutLogin).getVisibility() == View.VISIBLE);
		BbsIndex bbs = (BbsIndex) tab(index, 1);
		App.waitUntil(() -> bbs.findViewById(R.id.layoutLogin).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, bbs.findViewById(R.id.layoutAvatar).getVisibility());
	}

	// The user centre logged out (rows open Web) and logged in (role, points, topics, replies from 109).
	@Test
	public void userCentre() {
		Index index = App.start();
		MoreAction more = (MoreAction) tab(index, 2);
		assertEquals(View.VISIBLE, more.findViewById(R.id.layoutAccountNotLogin).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.layoutBbs).getVisibility());
		assertEquals("http://my.portal.example/register.html", webUrl(more, R.id.layoutRegister));
		assertEquals("http://my.portal.example/recoverpassword.html", webUrl(more, R.id.layoutFindPassword));
		assertEquals("http://weibo.com/portalexample", webUrl(more, R.id.layoutWeibo));

		loggedInCentre(index, "alice", "alice123");
		assertEquals("320", text(more, R.id.txtPoint));
		assertEquals("4", text(more, R.id.txtTotalTopics));
		assertEquals("5", text(more, R.id.txtTotalReplies));
		assertEquals(View.GONE, more.findViewById(R.id.layoutAccountNotLogin).getVisibility());
		assertEquals(View.VISIBLE, more.findViewById(R.id.layoutBbs).getVisibility());
	}

	// User centre rule: a new thread makes the user centre reload on its next showing, before its 60 s are over.
	@Test
	public void userCentreReloadsAfterNewThread() {
		Index index = App.start();
		MoreAction more = loggedInCentre(index, "alice", "alice123");
		assertEquals("4", text(more, R.id.txtTotalTopics));
		Intent intent = new Intent(index, BbsPost.class); // as the forum's new-thread button starts it
		intent.putExtra("forumid", 21);
		intent.putExtra("action", BbsPostAction.createThread.getValue());
		BbsPost post = App.open(BbsPost.class, intent);
		App.waitUntil(() -> !loading());
		((EditText) post.findViewById(R.id.editSubject)).setText("夜间模式");
		((EditText) post.findViewById(R.id.editContent)).setText("希望增加夜间模式");
		post.findViewById(R.id.btnSubmit).performClick();
		App.waitUntil(post::isFinishing);
		tab(index, 0);
		tab(index, 2);
		App.waitUntil(() -> text(more, R.id.txtTotalTopics).equals("5"));
	}

	// About from the user centre shows the name and version.
	@Test
	public void aboutFromUserCentre() {
		Index index = App.start();
		MoreAction more = (MoreAction) tab(index, 2);
		more.findViewById(R.id.layoutAbout).performClick();
		About about = App.open(About.class, App.nextStarted());
		String shown = App.texts(about.getWindow().getDecorView());
		assertTrue(shown, shown.contains("新闻快报"));
		assertTrue(shown, shown.contains("版本: " + Globals.VERSIONNAME));
		about.findViewById(R.id.btnBack).performClick();
		assertTrue(about.isFinishing());
	}

	// Web loads its URL, follows links in place, back / forward / refresh / close and hardware Back.
	@Test
	public void webBrowser() {
		Index index = App.start();
		MoreAction more = (MoreAction) tab(index, 2);
		more.findViewById(R.id.layoutRegister).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Web web = App.open(Web.class, App.nextStarted());
		WebView view = web.findViewById(R.id.webviewContent);
		WebViewClient client = shadowOf(view).getWebViewClient();
		String first = "http://my.portal.example/register.html", next = "http://my.portal.example/recoverpassword.html";
		assertEquals(first, shadowOf(view).getLastLoadedUrl());
		loaded(view, client, first);
		assertFalse(web.findViewById(R.id.btnGoBack).isEnabled());
		assertTrue(client.shouldOverrideUrlLoading(view, next));
		assertEquals(next, shadowOf(view).getLastLoadedUrl());
		loaded(view, client, next);
		assertTrue(web.findViewById(R.id.btnGoBack).isEnabled());
		web.findViewById(R.id.btnGoBack).performClick();
		assertEquals(first, view.getUrl());
		assertTrue(web.findViewById(R.id.btnGoForward).isEnabled());
		web.findViewById(R.id.btnGoForward).performClick();
		assertEquals(next, view.getUrl());
		web.findViewById(R.id.btnRefresh).performClick();
		assertEquals(1, shadowOf(view).getReloadInvocations());
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(first, view.getUrl());
		assertFalse(web.isFinishing());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	// createUser (314) then the new user can log in; getUserData (106); a taken name is refused.
	@Test
	public void userCallsWithoutScreen() {
		App.start();
		Activity context = Globals.activityList.get(Globals.activityList.size() - 1);
		NeedVCodeActionResult created = UserBO.createUser("erin", "erin123", "erin@mail.example", "", context);
		assertEquals(ActionResultTag.success, created.actionResult);
		NeedVCodeActionResult taken = UserBO.createUser("erin", "x", "erin@mail.example", "", context);
		assertTrue(taken.hasError);
		assertEquals("该用户名已被注册", taken.message);
		assertEquals(ActionResultTag.success, UserBO.login("erin", "erin123", "", context).actionResult);
		assertEquals("erin", UserBO.my.username);
		UserData data = UserBO.getUserData(2, context);
		assertEquals("bob", data.user.username);
		assertEquals(1, data.user.gender);
		assertTrue(UserBO.getUserData(999, context).hasError);
	}

	/** The page engine's part of a load: the page enters the history and is reported finished. */
	static void loaded(WebView view, WebViewClient client, String url) {
		shadowOf(view).pushEntryToHistory(url);
		client.onPageFinished(view, url);
	}

	/** Switches Index to tab i and returns its activity once its loading is over. */
	static Activity tab(Index index, int i) {
		((TabHost) index.findViewById(R.id.tabhost)).setCurrentTab(i);
		App.waitUntil(() -> index.getCurrentActivity() != null && !loading());
		return index.getCurrentActivity();
	}

	static boolean loading() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof android.app.ProgressDialog && d.isShowing();
	}


	/** Clicks the caller's login button and fills the Login screen it opens. */
	static Login openLogin(Activity caller, String user, String pwd, Intent[] asked) {
		App.waitUntil(() -> !loading());
		caller.findViewById(R.id.btnLogin).performClick();
		asked[0] = App.nextStarted();
		Login login = App.open(Login.class, asked[0]);
		((EditText) login.findViewById(R.id.account)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		return login;
	}

	/** Hands the finished screen's result to the one that asked and resumes it (with its tab group), as Android does. */
	static void returnResult(Activity caller, Intent asked, Activity done) {
		Activity top = caller.getParent() != null ? caller.getParent() : caller;
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(top);
		shadowOf(caller).receiveResult(asked, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		instrumentation.callActivityOnResume(top);
	}

	/** Logs in from the user centre tab; returns it once it shows the user's data. */
	static MoreAction loggedInCentre(Index index, String user, String pwd) {
		MoreAction more = (MoreAction) tab(index, 2);
		Intent[] asked = new Intent[1];
		Login login = openLogin(more, user, pwd, asked);
		login.findViewById(R.id.login).performClick();
		App.waitUntil(login::isFinishing);
		returnResult(more, asked[0], login);
		App.waitUntil(() -> text(more, R.id.txtRoleTitle).length() > 0 && !loading());
		return more;
	}

	/** Waits for a validate-code dialog other than the given one. */
	static AlertDialog codeDialog(AlertDialog old) {
		AlertDialog[] d = new AlertDialog[1];
		App.waitUntil(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != old && d[0].isShowing()
				&& d[0].findViewById(R.id.editValidateCode) != null);
		return d[0];
	}

	/** Clicks a user-centre row, continues past the not-on-wifi notice and returns the URL Web is given. */
	static String webUrl(MoreAction more, int row) {
		more.findViewById(row).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent web = App.nextStarted();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		return web.getStringExtra("url");
	}
}
