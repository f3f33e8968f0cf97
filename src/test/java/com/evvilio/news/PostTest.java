/*
 * Drives the forum side under Robolectric against StubServer: the forum list on the second tab,
 * thread pages drawn into a WebView, the pop-up of post actions, the page script's bridge, the
 * post editor and the user centre's lists of one's own threads and replies. Helpers reach screens
 * the way a user does, open each next started intent with App.open, and hand results back with
 * receiveResult. A thread page counts as loaded only after a new loadDataWithBaseURL and a
 * simulated onPageFinished, which loaded() provides. Steps that reload a page capture page() first
 * and pass it in. Users log in either straight through UserBO or through the Login screen.
 */
package com.evvilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evvilio.news.App.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.evvilio.news.activities.BbsForum;
import com.evvilio.news.activities.BbsIndex;
import com.evvilio.news.activities.BbsMyThread;
import com.evvilio.news.activities.BbsPost;
import com.evvilio.news.activities.BbsThread;
import com.evvilio.news.activities.Index;
import com.evvilio.news.activities.Login;
import com.evvilio.news.activities.MoreAction;
import com.evvilio.news.enums.BbsPostAction;
import com.evvilio.news.enums.ResultCode;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * There are no shared fields: each test builds its own screens after App.fresh().
 */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

	@Before
	public void setUp() {
		App.fresh();
	}

	/** From the app's start: the forum tab, then the forum at (group, child) of its list. */
	private static BbsForum forum(int group, int child) {
		// Tab 1 hosts BbsIndex. The (group, child) pair is packed and turned into a flat position,
		// which counts the group rows above it, so the click lands on the intended forum.
		Index index = App.start();
		((TabHost) index.findViewById(R.id.tabhost)).setCurrentTab(1);
		App.waitUntil(() -> index.getCurrentActivity() instanceof BbsIndex);
		Activity bbs = index.getCurrentActivity();
		ExpandableListView list = (ExpandableListView) bbs.findViewById(R.id.forumList);
		App.waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
		BbsForum forum = App.open(BbsForum.class, App.nextStarted());
		App.waitUntil(() -> ((ListView) forum.findViewById(R.id.allThreadList)).getAdapter() != null);
		return forum;
	}

	/** Taps the forum's thread row with this id and opens the thread. */
	private static BbsThread tapThread(BbsForum forum, int threadID) {
		ListView list = (ListView) forum.findViewById(R.id.allThreadList);
		// Rows that are not thread entities are skipped. The click passes position i, and the
		// list's listener uses it to pick the row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof com.evvilio.news.entities.BbsThread && ((com.evvilio.news.entities.BbsThread) row).threadID == threadID) {
				list.performItemClick(null, i, 0);
				return loaded(App.open(BbsThread.class, App.nextStarted()));
			}
		}
		throw new AssertionError("no thread " + threadID);
	}

	/** Starts a thread as the forum list does. */
	private static BbsThread thread(int forumID, int threadID, int type) {
		// Puts in the same extras the forum list does, starting at page 1. The tests below pass
		// type 4 for the debate thread 1203 and 2 for the question thread 1204.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BbsThread.class);
		intent.putExtra("forumid", forumID);
		intent.putExtra("threadID", threadID);
		intent.putExtra("threadtype", type);
		intent.putExtra("page", 1);
		return loaded(App.open(BbsThread.class, intent));
	}

	private static BbsThread loaded(BbsThread thread) {
		return loaded(thread, null);
	}

	/** Waits for a page newer than `before`, then finishes loading it in the WebView as a device does. */
	private static BbsThread loaded(BbsThread thread, Object before) {
		WebView web = web(thread);
		// page() returns Robolectric's record of the last loadDataWithBaseURL call. Comparing it
		// to before by identity lets a reload count even when its HTML is unchanged, and a null
		// before accepts any first page.
		App.waitUntil(() -> page(thread) != null && page(thread) != before);
		// Robolectric's WebView never calls the client back, so the page-finished handling is
		// triggered here by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://bbs.forum.example/");
		App.waitUntil(() -> true);
		return thread;
	}

	private static Object page(Activity thread) {
		return shadowOf(web(thread)).getLastLoadDataWithBaseURL();
	}

	private static WebView web(Activity thread) {
		return (WebView) thread.findViewById(R.id.webviewContent);
	}

	private static String html(Activity thread) {
		return shadowOf(web(thread)).getLastLoadDataWithBaseURL().data;
	}

	private static void link(Activity thread, String path) {
		WebView web = web(thread);
		// The host is added here, so callers pass paths such as /postaction/13. The return value
		// is not checked.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://bbs.forum.example" + path);
		App.waitUntil(() -> true);
	}

	private static PopupWindow pop(BbsThread thread) {
		try {
			// mPop holds the thread screen's pop-up of post actions and is read by reflection.
			java.lang.reflect.Field f = BbsThread.class.getDeclaredField("mPop");
			f.setAccessible(true);
			return (PopupWindow) f.get(thread);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean shown(BbsThread thread, int button) {
		return pop(thread).getContentView().findViewById(button).getVisibility() == View.VISIBLE;
	}

	private static void login(String user) {
		// Uses the same name + "123" password that loginFrom types into the Login screen.
		UserBO.login(user, user + "123", "", RuntimeEnvironment.getApplication());
	}

	/** Logs in on the Login screen the activity started, and hands its result back. */
	private static void loginFrom(Activity from, String user) {
		// Login was started for a result. Its intent is kept so receiveResult reaches the activity
		// that started it.
		Intent intent = App.nextStarted();
		Login login = App.open(Login.class, intent);
		((EditText) login.findViewById(R.id.account)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(user + "123");
		login.findViewById(R.id.login).performClick();
		App.waitUntil(login::isFinishing);
		shadowOf(from).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		App.waitUntil(() -> true);
	}

	/** Calls the page script's bridge on its own thread, as the WebView does: from API 17, for an app that targets
	 * 17 or later, the script reaches only methods marked @JavascriptInterface. */
	private static void js(BbsThread thread, String method, Class<?> type, Object arg) throws Exception {
		// The object registered under the name threadaction is the one the page's script calls.
		Object bridge = shadowOf(web(thread)).getJavascriptInterface("threadaction");
		Method m = bridge.getClass().getMethod(method, type);
		// The check matters because from API 17 a method without the annotation can't be reached
		// by the script. Without it, a call could pass here and still fail on a device.
		assertTrue(thread.getApplicationInfo().targetSdkVersion >= 17 && m.isAnnotationPresent(JavascriptInterface.class));
		m.setAccessible(true);
		Throwable[] error = new Throwable[1];
		// The call runs on its own thread and is joined. The one-slot array carries any error out
		// of the lambda, and invoke wraps errors the method throws in InvocationTargetException.
		Thread t = new Thread(() -> {
			try {
				m.invoke(bridge, arg);
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		t.start();
		t.join();
		if (error[0] != null)
			throw new AssertionError(error[0]);
		App.waitUntil(() -> true);
	}

	private static String dialogText() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Waits for the validate code prompt and types the code the stand-in drew. */
	private static void enterCode() {
		// Waits for the dialog that contains the code field and is showing. It then types
		// StubServer.lastCode() and confirms.
		App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editValidateCode) != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editValidateCode)).setText(StubServer.lastCode());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	/** Opens the post screen of an intent and waits for its page data. */
	private static BbsPost post(Intent intent) {
		BbsPost post = App.open(BbsPost.class, intent);
		// The submit button becomes enabled once the post screen's data has loaded.
		App.waitUntil(() -> post.findViewById(R.id.btnSubmit).isEnabled());
		return post;
	}

	private static Intent newThread(int forumID) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BbsPost.class);
		// Builds an intent to create a thread in the given forum, with no thread or reference post
		// id.
		intent.putExtra("forumid", forumID);
		intent.putExtra("action", BbsPostAction.createThread.getValue());
		return intent;
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}


	/** Submits the post screen, waits until it closes and hands its result to the caller. */
	private static Intent submit(BbsPost post, Activity caller, Intent started, boolean code) {
		// When code is true, a validate code is typed before the screen finishes. A null caller
		// skips delivery. The result intent is returned so callers can read postID, lastPage or
		// attachLoadMessage.
		post.findViewById(R.id.btnSubmit).performClick();
		if (code)
			enterCode();
		App.waitUntil(post::isFinishing);
		Intent data = shadowOf(post).getResultIntent();
		if (caller != null)
			shadowOf(caller).receiveResult(started, shadowOf(post).getResultCode(), data);
		App.waitUntil(() -> true);
		return data;
	}

	private static String subjects(BbsForum forum) {
		ListAdapter a = ((ListView) forum.findViewById(R.id.allThreadList)).getAdapter();
		StringBuilder out = new StringBuilder();
		// Puts one subject per line in list order, so startsWith checks the first thread. Rows
		// that are not threads are skipped.
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof com.evvilio.news.entities.BbsThread)
				out.append(((com.evvilio.news.entities.BbsThread) a.getItem(i)).subject).append('\n');
		return out.toString();
	}

	/** Every row's shown texts (each row built, as scrolling would). */
	private static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		// Every row is built with getView, so rows off screen count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.append(App.texts(list.getAdapter().getView(i, null, list)));
		return out.toString();
	}

	private static void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Sends four events at even steps 10 ms apart, all at y 50. For example, swipe(v, 50, 250)
		// sends x 50, 116.7, 183.3 and 250.
		float[] xs = { from, from + (to - from) / 3, from + (to - from) * 2 / 3, to };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 50, 0));
		App.waitUntil(() -> true);
	}

	private static void clickDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		App.waitUntil(() -> true);
	}

	/** Post actions: a guest's post action asks to log in, then the pop-up comes back; reply/quote/edit/delete by permission. */
	@Test
	public void postActions() {
		BbsThread thread = tapThread(forum(0, 1), 1205);
		// As a guest, tapping post 13's action link shows no pop-up, only the login question.
		link(thread, "/postaction/13");
		assertFalse(pop(thread).isShowing());
		assertEquals("您还未登录,不能进行此操作!是否现在登录?", dialogText());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// Captured before login: the login result reloads the thread, and the pop-up for post 13
		// then shows on its own.
		Object before = page(thread);
		loginFrom(thread, "bob");
		loaded(thread, before);
		assertTrue(pop(thread).isShowing());
		// Post 13 gives bob no edit or delete buttons.
		assertFalse(shown(thread, R.id.btnEdit));
		assertFalse(shown(thread, R.id.btnDelete));
		pop(thread).getContentView().findViewById(R.id.btnReply).performClick();
		Intent reply = App.nextStarted();
		assertEquals(BbsPost.class.getName(), reply.getComponent().getClassName());
		// The reply targets post 13 of thread 1205 in forum 12. isrequote is read with a default
		// of true, so false proves the extra was set.
		assertEquals(12, reply.getIntExtra("forumid", 0));
		assertEquals(1205, reply.getIntExtra("threadid", 0));
		assertEquals(13, reply.getIntExtra("refpostid", 0));
		assertFalse(reply.getBooleanExtra("isrequote", true));
		link(thread, "/postaction/12");
		// Post 12 shows edit and delete to bob. Its quote button sets isrequote to true with
		// refpostid 12.
		assertTrue(shown(thread, R.id.btnEdit));
		assertTrue(shown(thread, R.id.btnDelete));
		pop(thread).getContentView().findViewById(R.id.btnRequote).performClick();
		Intent quote = App.nextStarted();
		assertEquals(12, quote.getIntExtra("refpostid", 0));
		assertTrue(quote.getBooleanExtra("isrequote", false));
	}

	/** Post actions: a reply deleted meanwhile elsewhere shows the server's message and the pop-up again; delete of a reply
	 * reloads the page; delete of the first post closes the thread and refreshes the list. */
	@Test
	public void deletePost() {
		login("alice");
		BbsForum forum = forum(0, 1);
		BbsThread thread = tapThread(forum, 1205);
		link(thread, "/postaction/15");
		// Post 15 is deleted through BbsBO between opening the confirm dialog and confirming. The
		// screen's own delete then finds it gone, shows 帖子不存在, and keeps the pop-up open.
		pop(thread).getContentView().findViewById(R.id.btnDelete).performClick();
		assertFalse(BbsBO.deletePost(15, "已在别处删除", true, thread).hasError);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		App.dialog("帖子不存在");
		assertTrue(pop(thread).isShowing());
		pop(thread).dismiss();
		link(thread, "/postaction/13");
		pop(thread).getContentView().findViewById(R.id.btnDelete).performClick();
		assertEquals("您确认要删除该帖子吗?", dialogText());
		// Deleting reply 13 reloads the page: its text disappears while reply 14's stays.
		Object before = page(thread);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		loaded(thread, before);
		assertEquals("删除回复成功", ShadowToast.getTextOfLatestToast());
		assertFalse(html(thread).contains("早上坐了"));
		assertTrue(html(thread).contains("换乘很方便"));
		// Post 12 opens the thread. Deleting it finishes the thread with ResultCode.refresh, and
		// handing that result to the forum reloads its list without the thread.
		link(thread, "/postaction/12");
		pop(thread).getContentView().findViewById(R.id.btnDelete).performClick();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		App.waitUntil(thread::isFinishing);
		assertEquals(ResultCode.refresh.getValue(), shadowOf(thread).getResultCode());
		shadowOf(forum).receiveResult(thread.getIntent(), shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
		App.waitUntil(() -> !subjects(forum).contains("地铁开通大家怎么看") && subjects(forum).contains("新人报到帖"));
		assertEquals("删除主题成功", ShadowToast.getTextOfLatestToast());
	}

	/** The poll through the page's bridge: an empty vote is refused, the forum asks a validate code, the result reloads. */
	@Test
	public void vote() throws Exception {
		login("alice");
		BbsThread thread = tapThread(forum(0, 0), 1001);
		// An empty choice is refused with a dialog. The choices "1,3" go on to the validate code
		// prompt, after which the page reloads with one vote on each chosen option and the
		// already-voted note.
		js(thread, "submitVote", String.class, "");
		assertEquals("请至少选择一个投票项!", dialogText());
		Object before = page(thread);
		js(thread, "submitVote", String.class, "1,3");
		enterCode();
		loaded(thread, before);
		assertEquals("投票成功", ShadowToast.getTextOfLatestToast());
		assertTrue(html(thread).contains("国内新闻 (1票)"));
		assertTrue(html(thread).contains("科技新闻 (1票)"));
		assertTrue(html(thread).contains("您已投票"));
	}

	/** Debate side through the bridge, question vote (310), and a guest gets the login prompt. */
	@Test
	public void debateAndQuestion() throws Exception {
		BbsThread guest = thread(12, 1203, 4);
		// A guest's bridge calls only ask to log in, and each call has its own message.
		js(guest, "submitPolemize", int.class, 1);
		assertEquals("您还未登录,不能参与辩论,是否现在登录?", dialogText());
		js(guest, "submitVote", String.class, "1");
		assertEquals("您还未登录,不能参与投票,是否现在登录?", dialogText());
		login("bob");
		BbsThread thread = thread(12, 1203, 4);
		Object before = page(thread);
		// Side 1 adds a vote to 反方, while 正方 stays at 0.
		js(thread, "submitPolemize", int.class, 1);
		loaded(thread, before);
		assertEquals("参与辩论成功", ShadowToast.getTextOfLatestToast());
		assertTrue(html(thread).contains("反方: 不能取代 (1票)"));
		assertTrue(html(thread).contains("正方: 能取代 (0票)"));
		// Question thread 1204 takes one rating per user, so the second rating comes back with a
		// message.
		assertFalse(BbsBO.voteQuestion(1204, true, thread).hasError);
		assertEquals("您已经评价过了", BbsBO.voteQuestion(1204, false, thread).message);
		assertTrue(html(thread(12, 1204, 2)).contains("有用 1 · 没用 0"));
	}

	/** New thread: a guest logs in from the post button and continues; category, emoticons from both pages, validate code; the list shows the thread. */
	@Test
	public void newThread() {
		BbsForum forum = forum(0, 0);
		// The post button asks a guest to log in. After the Login result, the forum starts BbsPost
		// itself, so that is the next started intent.
		forum.findViewById(R.id.btnPost).performClick();
		assertEquals("您还未登录,不能进行发表帖子的操作,是否现在登录?", dialogText());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		loginFrom(forum, "bob");
		Intent started = App.nextStarted();
		BbsPost post = post(started);
		assertEquals("发表主题", text(post, R.id.txtTitle));
		Spinner category = (Spinner) post.findViewById(R.id.postCategory);
		assertEquals(View.VISIBLE, category.getVisibility());
		// This forum shows the category spinner, and position 2 is picked.
		category.setSelection(2);
		type(post, R.id.editSubject, "早高峰体验");
		type(post, R.id.editContent, "很挤");
		// The cursor is set at 2, the end of 很挤, and the focus is set on the shadow as well. This
		// is the focused field and cursor that the emoticon codes go into.
		EditText content = (EditText) post.findViewById(R.id.editContent);
		content.requestFocus();
		content.setSelection(2);
		shadowOf(post).setCurrentFocus(content);
		post.findViewById(R.id.btnEmoticon).performClick();
		// Waits for the emoticon pages to be laid out so the swipes have a width to scroll.
		App.waitUntil(() -> post.findViewById(R.id.scrollLayoutEmoticon).getWidth() > 0);
		GridView grid1 = (GridView) post.findViewById(R.id.gridView1), grid2 = (GridView) post.findViewById(R.id.gridView2);
		// Position 2 on page 1 inserts [Chinaz蜗牛3], position 4 on page 2 inserts [Chinaz蜗牛25], and
		// position 0 on page 2 inserts [Chinaz蜗牛21]. So page 1 holds codes 1 to 20 and page 2
		// starts at 21.
		grid1.performItemClick(null, 2, grid1.getItemIdAtPosition(2));
		post.findViewById(R.id.btnEmoctionPage2).performClick();
		assertTrue(post.findViewById(R.id.btnEmoctionPage2).isSelected());
		grid2.performItemClick(null, 4, grid2.getItemIdAtPosition(4));
		View pages = post.findViewById(R.id.scrollLayoutEmoticon);
		// A drag to the right goes back to page 1 and a drag to the left goes forward to page 2;
		// the page buttons follow.
		swipe(pages, 50, 250);
		assertTrue(post.findViewById(R.id.btnEmoctionPage1).isSelected());
		assertFalse(post.findViewById(R.id.btnEmoctionPage2).isSelected());
		swipe(pages, 250, 50);
		assertTrue(post.findViewById(R.id.btnEmoctionPage2).isSelected());
		grid2.performItemClick(null, 0, grid2.getItemIdAtPosition(0));
		assertEquals("很挤[Chinaz蜗牛3][Chinaz蜗牛25][Chinaz蜗牛21]", text(post, R.id.editContent));
		// The post is submitted with a validate code, and the forum reloads with the new subject
		// first.
		submit(post, forum, started, true);
		App.waitUntil(() -> subjects(forum).startsWith("早高峰体验\n"));
		assertEquals("发表主题成功", ShadowToast.getTextOfLatestToast());
	}

	/** New thread rules: empty subject or content and a missing required category are refused; optional and hidden categories; "needs approval". */
	@Test
	public void newThreadRules() {
		login("bob");
		// Forum 11 checks the subject, then the content, then a required category. Each check
		// shows a dialog and leaves the screen open.
		BbsPost post = post(newThread(11));
		post.findViewById(R.id.btnSubmit).performClick();
		assertEquals("标题不能为空!", dialogText());
		type(post, R.id.editSubject, "标题");
		post.findViewById(R.id.btnSubmit).performClick();
		assertEquals("内容不能为空!", dialogText());
		type(post, R.id.editContent, "内容");
		post.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请选择主题分类!", dialogText());
		assertFalse(post.isFinishing());

		// Forum 12 shows a category but accepts a thread without one. Its threads await approval,
		// so the result code is nothing and the message says so.
		post = post(newThread(12));
		assertEquals(View.VISIBLE, post.findViewById(R.id.postCategory).getVisibility());
		type(post, R.id.editSubject, "新手机");
		type(post, R.id.editContent, "刚买的");
		Intent data = submit(post, null, null, false);
		assertEquals(ResultCode.nothing.getValue(), shadowOf(post).getResultCode());
		assertEquals("发表主题成功, 但需要等待审核后才能显示", data.getStringExtra("attachLoadMessage"));

		// Forum 13 hides the category and returns refresh.
		post = post(newThread(13));
		assertEquals(View.GONE, post.findViewById(R.id.postCategory).getVisibility());
		type(post, R.id.editSubject, "晚霞");
		type(post, R.id.editContent, "很美");
		submit(post, null, null, false);
		assertEquals(ResultCode.refresh.getValue(), shadowOf(post).getResultCode());
	}

	/** Reply from the pop-up with its title; the new reply reopens the thread at its last page and post. */
	@Test
	public void reply() {
		login("bob");
		BbsThread thread = tapThread(forum(0, 1), 1205);
		link(thread, "/postaction/13");
		// The pop-up's reply to post 13 titles the editor with that post's floor and author, and
		// hides the subject.
		pop(thread).getContentView().findViewById(R.id.btnReply).performClick();
		Intent started = App.nextStarted();
		BbsPost post = post(started);
		assertEquals("回复2楼(alice)的帖子", text(post, R.id.txtTitle));
		assertEquals(View.GONE, post.findViewById(R.id.layoutSubject).getVisibility());
		type(post, R.id.editContent, "我也觉得人不多");
		Object before = page(thread);
		// The result carries the new postID and lastPage 4. The thread reloads at page 4 with a
		// body onload that jumps to the new post's anchor.
		Intent data = submit(post, thread, started, false);
		loaded(thread, before);
		int postID = data.getIntExtra("postID", 0);
		assertEquals(4, data.getIntExtra("lastPage", 0));
		assertTrue(html(thread).contains("<body onload=\"location.href='#" + postID + "';\">"));
		assertTrue(html(thread).contains("我也觉得人不多"));
		assertEquals("第 4 页", text(thread, R.id.txtCurrentPage));
		assertEquals("发表回复成功", ShadowToast.getTextOfLatestToast());
	}

	/** Quote title; edit thread and edit post open prefilled and save. */
	@Test
	public void quoteAndEdit() {
		login("alice");
		BbsThread thread = thread(12, 1205, 0);
		link(thread, "/postaction/14");
		// Quoting post 14 titles the editor with its floor and author.
		pop(thread).getContentView().findViewById(R.id.btnRequote).performClick();
		assertEquals("引用3楼(carol)的帖子", text(post(App.nextStarted()), R.id.txtTitle));
		link(thread, "/postaction/12");
		// Editing post 12, the first post, edits the thread with its subject and content
		// prefilled. The new subject shows after the reload.
		pop(thread).getContentView().findViewById(R.id.btnEdit).performClick();
		Intent started = App.nextStarted();
		BbsPost post = post(started);
		assertEquals("编辑主题", text(post, R.id.txtTitle));
		assertEquals("地铁开通大家怎么看", text(post, R.id.editSubject));
		assertTrue(text(post, R.id.editContent).startsWith("地铁新线开通了, 聊聊吧。"));
		type(post, R.id.editSubject, "地铁新线开通讨论");
		Object before = page(thread);
		submit(post, thread, started, false);
		loaded(thread, before);
		assertTrue(html(thread).contains("地铁新线开通讨论"));
		link(thread, "/postaction/14");
		// Editing reply 14 shows only its content, with no subject. The saved text appears after
		// the reload.
		pop(thread).getContentView().findViewById(R.id.btnEdit).performClick();
		started = App.nextStarted();
		post = post(started);
		assertEquals("编辑帖子", text(post, R.id.txtTitle));
		assertEquals("换乘很方便。", text(post, R.id.editContent));
		type(post, R.id.editContent, "换乘很方便, 指示牌清楚。");
		before = page(thread);
		submit(post, thread, started, false);
		loaded(thread, before);
		assertTrue(html(thread).contains("换乘很方便, 指示牌清楚。"));
		assertEquals("编辑回复成功", ShadowToast.getTextOfLatestToast());
	}

	/** My threads and my replies from the user centre: two tabs, forum names, a row opens the thread. */
	@Test
	public void myThreads() {
		login("bob");
		Index index = App.start();
		((TabHost) index.findViewById(R.id.tabhost)).setCurrentTab(2);
		App.waitUntil(() -> index.getCurrentActivity() instanceof MoreAction);
		Activity more = index.getCurrentActivity();
		more.findViewById(R.id.layoutMyThread).performClick();
		BbsMyThread mine = App.open(BbsMyThread.class, App.nextStarted());
		ListView threads = (ListView) mine.findViewById(R.id.myThreadList);
		App.waitUntil(() -> threads.getAdapter() != null);
		String shown = rows(threads);
		// The threads tab shows bob's thread subjects with their forum names. 你最关注哪类新闻? appears
		// only on the replies tab.
		assertTrue(shown, shown.contains("地铁开通大家怎么看") && shown.contains("科技数码") && shown.contains("时事讨论"));
		assertFalse(shown.contains("你最关注哪类新闻?"));
		mine.findViewById(R.id.btnMyPosts).performClick();
		ListView replies = (ListView) mine.findViewById(R.id.myPostList);
		App.waitUntil(() -> replies.getAdapter() != null);
		shown = rows(replies);
		assertTrue(shown, shown.contains("你最关注哪类新闻?") && shown.contains("手机充电一夜会伤电池吗?"));
		// The replies list can hold rows that are not threads. The first thread entity is clicked,
		// and its id must reach the started intent.
		int row = 0;
		while (!(replies.getAdapter().getItem(row) instanceof com.evvilio.news.entities.BbsThread))
			row++;
		replies.performItemClick(null, row, 0);
		Intent intent = App.nextStarted();
		com.evvilio.news.entities.BbsThread first = (com.evvilio.news.entities.BbsThread) replies.getAdapter().getItem(row);
		assertEquals(first.threadID, intent.getIntExtra("threadID", 0));
		assertTrue(html(loaded(App.open(BbsThread.class, intent))).contains(first.subject));
	}

	/** My threads: empty texts for a new member, and paging over more threads than a page holds. */
	@Test
	public void myThreadsEmptyAndPaging() {
		// A new user has neither replies nor threads, so each tab shows its empty text.
		UserBO.createUser("erin", "erin123", "erin@mail.example", "", RuntimeEnvironment.getApplication());
		login("erin");
		// With isthread false the screen opens on the replies tab.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BbsMyThread.class).putExtra("isthread", false);
		BbsMyThread mine = App.open(BbsMyThread.class, intent);
		App.waitUntil(() -> mine.findViewById(R.id.txtNoMyPosts).getVisibility() == View.VISIBLE);
		mine.findViewById(R.id.btnMyThreads).performClick();
		App.waitUntil(() -> mine.findViewById(R.id.txtNoMyThreads).getVisibility() == View.VISIBLE);
		// Six threads are created in forum 13 through BbsBO directly, with mine passed as the
		// context.
		for (int i = 1; i <= 6; i++)
			BbsBO.createThread(13, 0, "", "", "随拍" + i, "图", mine);
		// putExtra overwrites isthread on the same intent. Six threads make 2 pages, and page 2
		// holds 随拍1, the first one made, but not 随拍6.
		BbsMyThread paged = App.open(BbsMyThread.class, intent.putExtra("isthread", true));
		App.waitUntil(() -> text(paged, R.id.txtTotalPages).equals("共 2 页"));
		paged.findViewById(R.id.btnNextPage).performClick();
		App.waitUntil(() -> rows((ListView) paged.findViewById(R.id.myThreadList)).contains("随拍1"));
		assertFalse(rows((ListView) paged.findViewById(R.id.myThreadList)).contains("随拍6"));
		assertEquals("第 2 页", text(paged, R.id.txtCurrentPage));
	}
}
