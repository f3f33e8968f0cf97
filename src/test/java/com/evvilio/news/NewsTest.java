/*
 * Drives the news side of the app under Robolectric, from App.start() through NewsIndex, NewsView,
 * NewsComments and NewsReply, with StubServer answering every request. Each test reaches its
 * screen the way a user does: home() opens the first tab, article() taps a list row, and
 * comments() and reply() press buttons. App.open then builds the next activity from each started
 * intent. Results from finished screens are handed to their callers by hand with receiveResult,
 * and App.waitUntil holds the test until the background loads land. The later tests cover reload
 * timing, font size, link routing and error dialogs.
 */
package com.evvilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.evvilio.news.App.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvilio.news.activities.BbsThread;
import com.evvilio.news.activities.Index;
import com.evvilio.news.activities.Login;
import com.evvilio.news.activities.MultiPictureView;
import com.evvilio.news.activities.NewsComments;
import com.evvilio.news.activities.NewsIndex;
import com.evvilio.news.activities.NewsReply;
import com.evvilio.news.activities.NewsView;
import com.evvilio.news.activities.Web;
import com.evvilio.news.customview.ChinazListView3;
import com.evvilio.news.customview.PullToRefresh;
import com.evvilio.news.customview.PullToRefreshView;
import com.evvilio.news.enums.ResultCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The news jobs from the app's start through its own screens against the stand-in, then their rules and error paths. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Set by home(). awayFor switches this host's tabs, so a test must call home() before it calls
	 * awayFor.
	 */
	private Index index;

	@Before
	public void setUp() {
		// Every test starts from App.fresh() and the same StubServer.setVersion arguments, so no
		// result depends on which test ran before.
		App.fresh();
		StubServer.setVersion("1.0", 0, "", "");
	}

	// ---- the news jobs ----

	@Test
	public void homeShowsSlideshowAndLatestListAndRefreshes() {
		NewsIndex news = home();
		ListView list = (ListView) news.findViewById(R.id.listIndex);
		// Rows are found by article id, not by position. Each row's texts come out one per line,
		// so each check matches the tag, title and summary of one article in order.
		assertTrue(row(list, 1).startsWith("头条\n城市地铁新线今日开通\n全长32公里, 设站21座, 早晚高峰最小间隔3分钟。\n"));
		assertTrue(row(list, 12).startsWith("图片\n组图: 初雪中的古城\n"));
		assertTrue(row(list, 6).startsWith("视频\n"));
		assertTrue(row(list, 3).startsWith("年终消费季开启\n"));
		// Article 3 has no picture, so its row removes the picture block entirely (GONE, not
		// INVISIBLE).
		assertEquals(View.GONE, rowView(list, 3).findViewById(R.id.layoutPicture).getVisibility());
		ImageView thumb = (ImageView) list.getChildAt(1).findViewById(R.id.newsPicture);
		// Robolectric reports -1 for a drawable that was not built from a resource id. This waits
		// until the thumbnail is a loaded image rather than one of the app's resources.
		App.waitUntil(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() == -1);

		ViewFlipper flipper = (ViewFlipper) news.findViewById(R.id.slideShow);
		ViewGroup dots = (ViewGroup) news.findViewById(R.id.slideShowPagination);
		// There are three slides with one pagination dot per slide, and the first dot starts
		// selected.
		assertEquals(3, flipper.getChildCount());
		assertEquals(3, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isSelected());
		App.waitUntil(() -> shadowOf(((ImageView) flipper.getChildAt(0)).getDrawable()).getCreatedFromResId() == -1);
		// A drag of -100 px (finger moving left) advances to slide 1 and moves the selection to
		// its dot.
		touch(flipper, -100);
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
		// Two rightward drags from slide 1 bring the first slide back.
		touch(flipper, 100);
		touch(flipper, 100);
		assertEquals(0, flipper.getDisplayedChild());
		// Back on slide 1, a tap (dx 0) opens that slide's article, which is article 5.
		touch(flipper, -100);
		touch(flipper, 0);
		assertEquals(5, started(NewsView.class).getIntExtra("articleID", 0));

		// A refresh builds a new adapter, so comparing by identity shows that the pull reloaded
		// the rows rather than keeping the old ones.
		ListAdapter before = list.getAdapter();
		pull(list);
		App.waitUntil(() -> list.getAdapter() != before && ids(list).size() == 10);
	}

	@Test
	public void categoryTabPagesWithMoreAndLatestReturns() {
		NewsIndex news = home();
		ListView latest = (ListView) news.findViewById(R.id.listIndex), category = (ListView) news.findViewById(R.id.listCategory);
		View more = news.findViewById(R.id.btnMore);
		// The tab strip's third child is the 科技 category. Its list replaces the latest list on
		// screen rather than sharing the view.
		TextView tech = (TextView) ((ViewGroup) news.findViewById(R.id.categoryTab)).getChildAt(2);
		assertEquals("科技", tech.getText().toString());
		tech.performClick();
		App.waitUntil(() -> category.getVisibility() == View.VISIBLE && category.getAdapter() != null);
		assertEquals(View.GONE, latest.getVisibility());
		// The ids are sorted because articles of the same minute may swap. Five rows fill the
		// first page, and the more button stays visible.
		assertEquals(List.of(5, 6, 7, 8, 9), sorted(category));
		assertEquals(View.VISIBLE, more.getVisibility());
		// More appends the next page of two, so 5..9 becomes 5..11, and the button hides once the
		// last page is in.
		more.performClick();
		App.waitUntil(() -> ids(category).size() == 7);
		assertEquals(List.of(5, 6, 7, 8, 9, 10, 11), sorted(category));
		assertEquals(View.GONE, more.getVisibility());
		// The latest-news button swaps the lists back, and article 1 from the first load is there
		// again.
		news.findViewById(R.id.btnLastnews).performClick();
		App.waitUntil(() -> latest.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, category.getVisibility());
		assertTrue(ids(latest).contains(1));
	}

	@Test
	public void articleFromListRowShowsPageAndLinksToComments() {
		NewsView view = article(1);
		String page = html(view);
		assertTrue(page, page.contains("<h1>城市地铁新线今日开通</h1>"));
		assertTrue(page.contains("来源: 新华网"));
		// The page carries the comment count 7 as a link to /newscomment. Tapping it as a full URL
		// opens NewsComments for the same article.
		assertTrue(page.contains("<a href=\"/newscomment\">7</a>"));
		assertTrue(page.contains("<article><p>今天上午, 城市地铁新线正式开通运营"));
		link(view, "http://www.newsportal.example/newscomment");
		assertEquals(1, started(NewsComments.class).getIntExtra("articleID", 0));
	}

	@Test
	public void commentsListPagesRefreshesAndOpensReply() {
		NewsComments comments = comments(1);
		ListView list = (ListView) comments.findViewById(R.id.listComments);
		// The header repeats the article's title and its full comment count of 7, while the first
		// page holds only 5 comments.
		assertEquals("城市地铁新线今日开通", text(comments, R.id.txtTitle));
		assertEquals("7", text(comments, R.id.txtCommentCount));
		List<String> rows = rows(list);
		assertEquals(5, rows.size());
		// Each row starts with the author and ends with the comment text.
		assertTrue(rows.get(0).startsWith("游客\n") && rows.get(0).endsWith("\n希望早点延伸到郊区。\n"));
		assertTrue(rows.get(2).endsWith("\n周末去坐一坐 | 顺便拍照。\n"));
		View more = comments.findViewById(R.id.btnMore);
		// More loads the last 2 comments (5 + 2 = 7) and hides itself. The pull below reloads page
		// one, which brings back 5 rows and shows more again.
		more.performClick();
		App.waitUntil(() -> rows(list).size() == 7);
		assertTrue(rows(list).get(6).startsWith("bob\n"));
		assertEquals(View.GONE, more.getVisibility());
		pull(list);
		App.waitUntil(() -> rows(list).size() == 5);
		assertEquals(View.VISIBLE, more.getVisibility());
		comments.findViewById(R.id.btnComment).performClick();
		assertEquals(1, started(NewsReply.class).getIntExtra("articleID", 0));
	}

	@Test
	public void replyPostsAsGuestThenLogsInAndPostsNamedAndAnonymous() {
		NewsComments comments = comments(2);
		ListView list = (ListView) comments.findViewById(R.id.listComments);
		// Article 2 has no comments, so the list holds a single row with the no-comments text.
		assertEquals(List.of("该文章暂时还没有评论\n"), rows(list));
		NewsReply reply = reply(comments);
		// A guest can't post anonymously, so the checkbox keeps its space but stays invisible
		// until login.
		assertEquals(View.INVISIBLE, reply.findViewById(R.id.cbAnonymous).getVisibility());
		post(comments, reply, "天冷了多穿衣", ResultCode.refresh, "发表评论成功");
		assertTrue(rows(list).get(0).startsWith("游客\n"));

		reply = reply(comments);
		reply.findViewById(R.id.btnLogin).performClick();
		// Login is started for a result. Its intent is kept so that the same intent goes back with
		// receiveResult.
		Intent toLogin = App.nextStarted();
		Login login = App.open(Login.class, toLogin);
		((EditText) login.findViewById(R.id.account)).setText("alice");
		((EditText) login.findViewById(R.id.password)).setText("alice123");
		login.findViewById(R.id.login).performClick();
		App.waitUntil(login::isFinishing);
		// Handing Login's result to the reply screen is what switches it to the logged-in layout:
		// the avatar shows and the login block is removed.
		shadowOf(reply).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals(View.VISIBLE, reply.findViewById(R.id.layoutAvatar).getVisibility());
		assertEquals(View.GONE, reply.findViewById(R.id.layoutLogin).getVisibility());
		// A value of -1 means the avatar drawable was loaded rather than taken from a resource.
		assertEquals(-1, shadowOf(((ImageView) reply.findViewById(R.id.btnUser)).getDrawable()).getCreatedFromResId());
		post(comments, reply, "记得带伞", ResultCode.refresh, "发表评论成功");
		assertTrue(rows(list).get(0).startsWith("alice\n"));

		reply = reply(comments);
		// Ticking anonymous makes the same logged-in user show as 匿名网友. Three posts in this test
		// give the count 3.
		reply.findViewById(R.id.cbAnonymous).performClick();
		post(comments, reply, "路上小心", ResultCode.refresh, "发表评论成功");
		assertTrue(rows(list).get(0).startsWith("匿名网友\n"));
		assertEquals("3", text(comments, R.id.txtCommentCount));
	}

	// ---- rules and error paths ----

	@Test
	public void homeReloadsOnResumeOnlyAfterThreeHours() {
		NewsIndex news = home();
		ListView list = (ListView) news.findViewById(R.id.listIndex);
		ListAdapter first = list.getAdapter();
		// awayFor backdates lastLoadTime. At 179 minutes the list neither shows the loading text
		// nor gets a new adapter; at 180 minutes it reloads with a fresh 10-row adapter.
		awayFor(news, 3 * 60 - 1);
		assertFalse(App.texts(list).contains("正在加载数据"));
		assertSame(first, list.getAdapter());
		awayFor(news, 3 * 60);
		App.waitUntil(() -> list.getAdapter() != first && ids(list).size() == 10);
	}

	/** The two pull-to-refresh views no screen uses: a pull past the release height refreshes until the listener ends it. */
	@Test
	public void otherPullViewsRefreshOnAPull() {
		// These views sit in a bare Activity because no layout contains them.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The one-element arrays let the listener lambdas hand their callback out to the test.
		PullToRefresh.AfterRefreshCallback[] done = new PullToRefresh.AfterRefreshCallback[1];
		PullToRefreshView view = new PullToRefreshView(host);
		view.setOnRefreshListener(after -> done[0] = after);
		FrameLayout parent = new FrameLayout(host);
		parent.addView(view);
		// The views are measured and laid out at 480 x 800 so the view has a size to pull against.
		// pull() is sent to the parent, whose dispatch passes the touches down to the view.
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 480, 800);
		pull(parent);
		// layoutHeight stays above 0 while the refresh runs and drops to 0 once the callback
		// reports success.
		assertTrue(done[0] != null && view.layoutHeight > 0);
		done[0].refreshSuccess(true);
		assertEquals(0, view.layoutHeight);

		ChinazListView3.AfterRefreshCallback[] listDone = new ChinazListView3.AfterRefreshCallback[1];
		ChinazListView3 list = new ChinazListView3(host);
		list.setOnRefreshListener(after -> listDone[0] = after);
		// ChinazListView3 gets no layout, and the only check is that the pull reaches its
		// listener.
		pull(list);
		assertTrue(listDone[0] != null);
	}

	@Test
	public void fontSizeStepsWithin14To18AndPersists() {
		NewsView view = article(2);
		View smaller = view.findViewById(R.id.btnSmallFont), larger = view.findViewById(R.id.btnLargeFont);
		// Article pages start at 14px, and the smaller button is disabled at that floor.
		assertTrue(html(view).contains("article{font-size:14px;}"));
		assertFalse(smaller.isEnabled());
		// Each tap on larger adds 2px, so the size goes 14 → 16 → 18, and at 18 larger is disabled
		// too.
		larger.performClick();
		assertTrue(html(view).contains("article{font-size:16px;}"));
		assertTrue(smaller.isEnabled() && larger.isEnabled());
		larger.performClick();
		larger.performClick();
		assertTrue(html(view).contains("article{font-size:18px;}"));
		assertFalse(larger.isEnabled());
		// Zeroing Util.newsFontSize drops the size held in memory. The reopened article must
		// therefore read 18 back from the NewsFontSize preferences.
		App.setStatic(Util.class, "newsFontSize", 0);
		NewsView again = App.open(NewsView.class, new Intent(view, NewsView.class).putExtra("articleID", 2));
		App.waitUntil(() -> html(again) != null);
		assertTrue(html(again).contains("article{font-size:18px;}"));
		assertFalse(again.findViewById(R.id.btnLargeFont).isEnabled());
		again.findViewById(R.id.btnSmallFont).performClick();
		// One tap on smaller stores 18 − 2 = 16 under the key size.
		assertEquals(16, view.getSharedPreferences("NewsFontSize", 0).getInt("size", 0));
		// a tap while the article still loads is kept for the page that comes
		NewsView loading = App.whileServerWaits(() -> {
			// The screen opens while the server's answer is held back, so the tap lands before any
			// HTML exists. The page that arrives then uses 16 − 2 = 14px.
			NewsView v = App.open(NewsView.class, new Intent(view, NewsView.class).putExtra("articleID", 2));
			v.findViewById(R.id.btnSmallFont).performClick();
			return v;
		});
		App.waitUntil(() -> html(loading) != null);
		assertTrue(html(loading).contains("article{font-size:14px;}"));
	}

	@Test
	public void articleLinksRouteToPicturesSitePagesAndBrowser() {
		NewsView view = article(1);
		// A picture link /newsimg/<tag>/ asks first. The positive button opens MultiPictureView
		// with that tag and the article's two images.
		link(view, "http://www.newsportal.example/newsimg/0/");
		button(AlertDialog.BUTTON_POSITIVE);
		Intent pictures = started(MultiPictureView.class);
		assertEquals("0", pictures.getStringExtra("tag"));
		assertEquals(2, pictures.getParcelableArrayListExtra("images").size());

		// A picture link with a URL after its tag asks which to do. Neutral opens the URL in Web;
		// positive opens the picture viewer with tag 1.
		link(view, "http://www.newsportal.example/newsimg/1/http://www.newsportal.example/special/metro.html");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("当前图片带有链接.请选择操作"));
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("http://www.newsportal.example/special/metro.html", started(Web.class).getStringExtra("url"));
		link(view, "http://www.newsportal.example/newsimg/1/http://www.newsportal.example/special/metro.html");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", started(MultiPictureView.class).getStringExtra("tag"));

		// Links to site articles open NewsView inside the app. A forum thread URL is split into
		// its code name tech and thread id 1205.
		link(view, "http://www.newsportal.example/article/4.html");
		assertEquals(4, started(NewsView.class).getIntExtra("articleID", 0));
		link(view, "http://bbs.forum.example/tech/thread-1205-1.html");
		Intent thread = started(BbsThread.class);
		assertEquals(1205, thread.getIntExtra("threadID", 0));
		assertEquals("tech", thread.getStringExtra("codeName"));
		// A link to any other host asks first, then opens Web with the URL unchanged.
		link(view, "http://www.example.org/coupon");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://www.example.org/coupon", started(Web.class).getStringExtra("url"));
	}

	@Test
	public void noNetworkOffersRetryThatLoadsOnceTheServerIsBack() {
		NewsIndex news = home();
		ListView list = (ListView) news.findViewById(R.id.listIndex);
		ListAdapter first = list.getAdapter();
		// With StubServer stopped, a pull ends in the retry dialog and the old adapter stays.
		// After start(), the positive button reloads the full 10 rows.
		StubServer.stop();
		pull(list);
		App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("无法连接网络!是否重试?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertSame(first, list.getAdapter());
		StubServer.start();
		button(AlertDialog.BUTTON_POSITIVE);
		App.waitUntil(() -> list.getAdapter() != first && ids(list).size() == 10);
	}

	@Test
	public void dataErrorOfAMissingArticleIsShownAndClosesIt() {
		NewsView view = article(1);
		// Article 99 isn't among the articles StubServer serves. Its data-format dialog closes the
		// screen when the user presses OK.
		link(view, "http://www.newsportal.example/article/99.html");
		NewsView missing = App.open(NewsView.class, App.nextStarted());
		App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "数据格式错误".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(missing.isFinishing());
	}

	@Test
	public void emptyCommentIsRefusedRefusedCommentKeepsTextAndReviewedCommentWaits() {
		NewsComments comments = comments(3);
		NewsReply reply = reply(comments);
		// An empty box shows the dialog straight away.
		reply.findViewById(R.id.btnPostSubmit).performClick();
		assertEquals("评论内容不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) reply.findViewById(R.id.editContent)).setText("   ");
		reply.findViewById(R.id.btnPostSubmit).performClick();
		// Whitespace-only text gets the same message once the submit button is usable again, and
		// the screen stays open.
		App.waitUntil(() -> reply.findViewById(R.id.btnPostSubmit).isEnabled());
		assertEquals("评论内容不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(reply.isFinishing());
		// ResultCode.nothing carries the awaiting-review message. post() checks the toast but
		// waits for no reload, so the list keeps its single row.
		post(comments, reply, "值得一试", ResultCode.nothing, "发表评论成功,需要审核后才能显示");
		assertEquals(1, rows((ListView) comments.findViewById(R.id.listComments)).size());
	}

	// ---- helpers ----

	private NewsIndex home() {
		// The Index is kept for awayFor. The news screen is the first tab's current activity, and
		// it is ready once its latest list has an adapter.
		index = App.start();
		NewsIndex news = (NewsIndex) index.getCurrentActivity();
		App.waitUntil(() -> ((ListView) news.findViewById(R.id.listIndex)).getAdapter() != null);
		return news;
	}

	/** Opens an article from its row on the home list. */
	private NewsView article(int id) {
		ListView list = (ListView) home().findViewById(R.id.listIndex);
		// ids() skips header rows, so adding the header count turns the article's index into its
		// list position. getView supplies the row view that a real click would pass.
		int position = ids(list).indexOf(id) + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, id);
		// The click only records a started intent, and App.open builds the NewsView from it.
		NewsView view = App.open(NewsView.class, App.nextStarted());
		App.waitUntil(() -> html(view) != null);
		return view;
	}

	/** Opens an article's comments with its "view comments" button. */
	private NewsComments comments(int id) {
		NewsView view = article(id);
		// Starts NewsComments from the article screen, then waits until the first page of comments
		// has an adapter.
		view.findViewById(R.id.btnViewComments).performClick();
		NewsComments comments = App.open(NewsComments.class, App.nextStarted());
		App.waitUntil(() -> ((ListView) comments.findViewById(R.id.listComments)).getAdapter() != null);
		return comments;
	}

	private NewsReply reply(NewsComments comments) {
		// btnComment starts NewsReply. post() reuses that starting intent when it delivers the
		// result.
		comments.findViewById(R.id.btnComment).performClick();
		return App.open(NewsReply.class, App.nextStarted());
	}

	/** Posts a comment, hands the reply's result back to the comments screen and waits for its reload. */
	private void post(NewsComments comments, NewsReply reply, String text, ResultCode code, String message) {
		// receiveResult matches the result against the intent the reply was started with, so that
		// intent is read before the reply finishes.
		Intent sent = reply.getIntent();
		((EditText) reply.findViewById(R.id.editContent)).setText(text);
		reply.findViewById(R.id.btnPostSubmit).performClick();
		App.waitUntil(reply::isFinishing);
		// The reply finishes with the expected code and an attachLoadMessage extra. The comments
		// screen shows that message as a toast once the result arrives.
		assertEquals(code.getValue(), shadowOf(reply).getResultCode());
		Intent result = shadowOf(reply).getResultIntent();
		assertEquals(message, result.getStringExtra("attachLoadMessage"));
		// The adapter is saved before delivery so a refresh shows up as a new adapter. For
		// ResultCode.nothing there is no reload to wait for.
		ListAdapter before = ((ListView) comments.findViewById(R.id.listComments)).getAdapter();
		shadowOf(comments).receiveResult(sent, code.getValue(), result);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		if (code == ResultCode.refresh)
			App.waitUntil(() -> ((ListView) comments.findViewById(R.id.listComments)).getAdapter() != before);
	}

	/** Leaves the news tab for the user centre and comes back the given minutes after the last load. */
	private void awayFor(NewsIndex news, int minutes) {
		TabHost tabs = (TabHost) index.findViewById(R.id.tabhost);
		// Tab 2 takes the news screen away. The field is backdated while it is gone, so the return
		// to tab 0 sees the age. For example, 180 minutes gives now − 10,801,000 ms, just over
		// three hours, while 179 gives 10,741,000 ms, just under.
		tabs.setCurrentTab(2);
		try {
			java.lang.reflect.Field last = NewsIndex.class.getDeclaredField("lastLoadTime");
			last.setAccessible(true);
			last.set(news, System.currentTimeMillis() - minutes * 60000L - 1000);
		} catch (ReflectiveOperationException e) {
			// A reflection failure is turned into a test failure.
			throw new AssertionError(e);
		}
		tabs.setCurrentTab(0);
		App.waitUntil(() -> true);
	}

	private static String html(NewsView view) {
		WebView web = (WebView) view.findViewById(R.id.webviewNewsArticle);
		// Returns null until the activity has loaded HTML into the WebView, and callers wait on
		// that.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static void link(NewsView view, String url) {
		WebView web = (WebView) view.findViewById(R.id.webviewNewsArticle);
		// Feeds the URL to the activity's WebViewClient as a tapped link would. The assert
		// requires the app to handle it itself (true) rather than let the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	private static Intent started(Class<? extends Activity> type) {
		// Takes the next started intent from App and fails unless it targets the given activity.
		Intent intent = App.nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void button(int which) {
		// Acts on the most recent dialog Robolectric recorded, so it must run right after the
		// action that opened that dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		App.waitUntil(() -> true);
	}


	private static View rowView(ListView list, int id) {
		return list.getAdapter().getView(ids(list).indexOf(id) + list.getHeaderViewsCount(), null, list);
	}

	private static String row(ListView list, int id) {
		return App.texts(rowView(list, id));
	}

	/** The item ids of a list's rows (article or comment ids) in order. */
	private static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// Only rows between the headers and the footers count. For example, one header, ten
		// articles and one footer give getCount() 12, so i runs 1..10. A list with no adapter
		// yields an empty list.
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount() - list.getFooterViewsCount(); i++)
			ids.add((int) a.getItemId(i));
		return ids;
	}

	/** The ids sorted: articles of the same minute may come in either order. */
	private static List<Integer> sorted(ListView list) {
		List<Integer> ids = ids(list);
		Collections.sort(ids);
		return ids;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// Every row is built with getView, so rows off screen count too.
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++)
			rows.add(App.texts(a.getView(i, null, list)));
		return rows;
	}

	/** A finger drag by dx on a view (0 = a tap). */
	private static void touch(View view, int dx) {
		long t = SystemClock.uptimeMillis();
		// The gesture is DOWN at x 200, then MOVE and UP at 200 + dx, 30 ms apart. With dx 0 the
		// MOVE is left out, which makes it a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
		if (dx != 0)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200 + dx, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200 + dx, 50, 0));
		App.waitUntil(() -> true);
	}

	/** Pulls a list down from its top far enough to release into a refresh. */
	private static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// The finger goes DOWN at y 10, MOVEs to 40 and then 340, and lifts at 340: a 330 px
		// downward drag over 60 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 40, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 340, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 340, 0));
	}
}
