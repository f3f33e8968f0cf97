/*
 * Robolectric tests of the forum screens, reached as a user would: Index's forum tab, a tap on a
 * forum row, then BbsForum's tabs. Static helpers find a list row by its visible text, scrolling
 * until it shows, and wait for loads through App.waitUntil. Other helpers read the drawable
 * resource an icon was built from and check the class and one extra of the app's next started
 * intent. The last test passes DataContainer rows straight to entity constructors, with no screen.
 */
package com.evvilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.evvilio.news.App.dialog;
import static com.evvilio.news.App.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evvilio.news.activities.BbsForum;
import com.evvilio.news.activities.BbsIndex;
import com.evvilio.news.activities.BbsThread;
import com.evvilio.news.activities.Index;
import com.evvilio.news.activities.Profile;
import com.evvilio.news.activities.Web;
import com.evvilio.news.customview.ChinazExpandableListView;
import com.evvilio.news.customview.ChinazListView;
import com.evvilio.news.entities.BbsForumReadmeData;
import com.evvilio.news.entities.BbsThreadData;
import com.evvilio.news.entities.DataContainer;
import com.evvilio.news.entities.Forum;
import com.evvilio.news.entities.PushMessageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** Forum jobs: forum home, a forum's threads, sub-forums and forum info. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Before
	public void setUp() {
		// Each test restarts the server and clears the app's static state, so forum data starts
		// from the same seed.
		App.fresh();
	}

	/** From the app's start: Index's forum tab, loaded. */
	static BbsIndex home() {
		// Tab 1 is the forum tab; more than three children means the group and forum rows have
		// arrived, not just a loading row.
		Index index = App.start();
		((TabHost) index.findViewById(R.id.tabhost)).setCurrentTab(1);
		BbsIndex home = (BbsIndex) index.getCurrentActivity();
		ListView list = (ListView) home.findViewById(R.id.forumList);
		App.waitUntil(() -> list.getChildCount() > 3);
		return home;
	}

	/** The list row showing the text, scrolling down to it. */
	static View row(ListView list, String text) {
		App.waitUntil(() -> list.getChildCount() > 0);
		while (true) {
			for (int i = 0; i < list.getChildCount(); i++)
				if (App.texts(list.getChildAt(i)).contains(text))
					return list.getChildAt(i);
			// Selecting the last visible row scrolls down; if the first visible position does not
			// move, the list has ended and the test fails, listing what was shown.
			int first = list.getFirstVisiblePosition();
			list.setSelection(list.getLastVisiblePosition());
			App.waitUntil(() -> true);
			if (list.getFirstVisiblePosition() == first)
				fail("no row " + text + " in\n" + App.texts(list));
		}
	}

	/** Taps the list row showing the text. */
	static void tap(ListView list, String text) {
		View row = row(list, text);
		// The position comes from the row itself, so the click reaches the adapter item that view
		// shows.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	/** The drawable resource an image of the row shows (none for a downloaded logo). */
	static int icon(View row, int id) {
		// getCreatedFromResId gives the resource the drawable was made from, which tells the
		// placeholder from a downloaded logo.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** From the app's start: the forum home, then a tap on the forum's row. */
	static BbsForum forum(String name) {
		return forum(home(), name);
	}

	static BbsForum forum(BbsIndex home, String name) {
		tap((ListView) home.findViewById(R.id.forumList), name);
		BbsForum forum = App.open(BbsForum.class, App.nextStarted());
		// The pattern matches either an empty text or the zero-page text, so the wait ends only
		// once a real page count from the server is shown.
		App.waitUntil(() -> !text(forum, R.id.txtTotalPages).matches("|共 0 页"));
		return forum;
	}


	static String screen(Activity a) {
		return App.texts(a.getWindow().getDecorView());
	}


	/**
	 * The extra is compared with equals, so an int value like 111 must match the boxed Integer in
	 * the intent.
	 */
	static void assertOpens(Class<?> type, String key, Object value) {
		Intent intent = App.nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(value, intent.getExtras().get(key));
	}

	/** Forum home: groups with their forums (counts, today's badge), pull to refresh, a tap opens the forum. */
	@Test
	public void forumHomeListsGroupsAndOpensForum() {
		BbsIndex home = home();
		String shown = screen(home);
		// Checked as one joined text, so the groups, forums, counts and their order must all
		// match.
		assertTrue(shown, shown.contains("新闻论坛\n时事讨论\n主题: \n2\n  帖子: \n4\n2\n科技数码\n主题: \n7\n  帖子: \n21\n13\n摄影"));
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.forumList);
		assertEquals("社区服务", ((Forum) list.getExpandableListAdapter().getGroup(1)).name);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
		View news = row(list, "时事讨论");
		assertEquals(0xffcc0000, ((TextView) news.findViewById(R.id.forumName)).getCurrentTextColor());
		// The forum logo downloads in the background; until then the row shows the forumicon
		// placeholder, which a forum without a logo keeps.
		App.waitUntil(() -> icon(news, R.id.forumIcon) != R.drawable.forumicon);
		assertEquals(R.drawable.forumicon, icon(row(list, "摄影"), R.id.forumIcon));
		((ChinazExpandableListView) list).setLoading();
		assertTrue(screen(home).contains("正在加载数据"));
		App.waitUntil(() -> screen(home).contains("下拉可以更新"));
		tap(list, "科技数码");
		Intent open = App.nextStarted();
		assertEquals(BbsForum.class.getName(), open.getComponent().getClassName());
		assertEquals(12, open.getIntExtra("forumid", 0));
		assertEquals("科技数码", open.getStringExtra("forumname"));
	}

	/** A forum: first page with sticky and type icons, pull to refresh, next page, digest tab, a row opens the thread. */
	@Test
	public void forumThreadsPageDigestAndOpenThread() {
		BbsForum forum = forum("科技数码");
		// The first page is shown with its total, here 2.
		assertEquals("第 1 页", text(forum, R.id.txtCurrentPage));
		assertEquals("共 2 页", text(forum, R.id.txtTotalPages));
		ListView all = (ListView) forum.findViewById(R.id.allThreadList);
		assertEquals(R.drawable.sticky1, icon(row(all, "新人报到帖"), R.id.topicSticky));
		assertEquals(R.drawable.topic_polemize, icon(row(all, "电子书能否取代纸质书"), R.id.topicType));
		// The sub-forums button is hidden for a forum without sub-forums.
		assertEquals(View.GONE, forum.findViewById(R.id.btnSubforums).getVisibility());
		((ChinazListView) all).setLoading();
		App.waitUntil(() -> App.texts(all).contains("下拉可以更新"));
		forum.findViewById(R.id.btnNextPage).performClick();
		App.waitUntil(() -> text(forum, R.id.txtCurrentPage).equals("第 2 页") && App.texts(all).contains("笔记本散热垫有用吗"));
		forum.findViewById(R.id.btnValued).performClick();
		ListView valued = (ListView) forum.findViewById(R.id.valuedThreadList);
		App.waitUntil(() -> App.texts(valued).contains("新人报到帖"));
		// The digest tab keeps its own page count, 1 here against 2 for all threads.
		assertEquals("共 1 页", text(forum, R.id.txtTotalPages));
		tap(valued, "电子书能否取代纸质书");
		Intent open = App.nextStarted();
		assertEquals(BbsThread.class.getName(), open.getComponent().getClassName());
		assertEquals(1203, open.getIntExtra("threadID", 0));
		assertEquals(4, open.getIntExtra("threadtype", 0));
	}

	/** Sub-forums tab opens its forum; info tab: readme link opens Web, moderators ("(实习)") open the profile. */
	@Test
	public void subforumsAndForumInfo() {
		BbsForum forum = forum("时事讨论");
		// Here the forum has sub-forums, so the button shows.
		assertEquals(View.VISIBLE, forum.findViewById(R.id.btnSubforums).getVisibility());
		forum.findViewById(R.id.btnSubforums).performClick();
		ListView subs = (ListView) forum.findViewById(R.id.subforumList);
		tap(subs, "国际观察");
		assertOpens(BbsForum.class, "forumid", 111);
		forum.findViewById(R.id.btnForumInfo).performClick();
		TextView readme = (TextView) forum.findViewById(R.id.txtReadme);
		App.waitUntil(() -> readme.getText().toString().contains("版规"));
		ViewGroup mods = (ViewGroup) forum.findViewById(R.id.layoutModerators);
		assertEquals("alice\ncarol(实习)\n", App.texts(mods));
		Spanned text = (Spanned) readme.getText();
		// The readme link is a ClickableSpan; its click goes through showWeb, which asks first
		// when not on Wi-Fi.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(readme);
		dialog(forum.getString(R.string.lang_notwifitip)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertOpens(Web.class, "url", "http://bbs.forum.example/news/rules.html");
		((ViewGroup) ((ViewGroup) mods.getChildAt(0)).getChildAt(1)).performClick();
		assertOpens(Profile.class, "uid", 3);
	}

	/** Forum rules: a failed page load declined at retry puts the page number back; empty digest and no-moderator texts. */
	@Test
	public void declinedRetryRestoresPageAndEmptyTexts() {
		BbsIndex home = home();
		BbsForum forum = forum(home, "科技数码");
		StubServer.stop();
		forum.findViewById(R.id.btnNextPage).performClick();
		// The page number moves ahead before the load finishes, so a failed load leaves page 2
		// showing until the retry is declined.
		assertEquals("第 2 页", text(forum, R.id.txtCurrentPage));
		dialog("无法连接网络!是否重试?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining sets the number back to the page still displayed, page 1.
		App.waitUntil(() -> text(forum, R.id.txtCurrentPage).equals("第 1 页"));
		StubServer.start();
		forum.findViewById(R.id.btnNextPage).performClick();
		App.waitUntil(() -> App.texts(forum.findViewById(R.id.allThreadList)).contains("笔记本散热垫有用吗"));
		assertEquals("第 2 页", text(forum, R.id.txtCurrentPage));

		// A second forum from the same home shows the empty-digest and no-moderator texts.
		BbsForum site = forum(home, "站务公告");
		site.findViewById(R.id.btnValued).performClick();
		App.waitUntil(() -> site.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
		assertTrue(screen(site).contains("本版块暂无精华帖"));
		site.findViewById(R.id.btnForumInfo).performClick();
		App.waitUntil(() -> site.findViewById(R.id.txtNoModerator).getVisibility() == View.VISIBLE);
		assertTrue(screen(site).contains("本版块暂无版主"));
	}

	/** Forum info, thread and push notice data: a list field that does not parse gives an empty list, not a failed page. */
	@Test
	public void unparsableListFieldsGiveEmptyLists() {
		DataContainer page = new DataContainer();
		// hasError is false so each constructor goes on to parse listData.
		page.hasError = false;
		// In each row, the field holding "x" is where that entity reads a list; it does not parse,
		// yet the constructor returns an empty list instead of failing.
		page.listData = new StringList(new String[] { "1,0|1", "科技数码", "", "x", "0" });
		assertEquals(0, new BbsForumReadmeData(page).moderators.size());
		page.listData = new StringList(new String[] { "1,0|1", "1", "<p>帖子</p>", "", "", "", "12", "12", "1", "2", "x" });
		assertEquals(0, new BbsThreadData(page).attachmentImages.size());
		page.listData = new StringList(new String[] { "1", "x" });
		assertEquals(0, new PushMessageData(page).messages.size());
	}
}
