package com.evvilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.evvilio.news.activities.BbsForum;
import com.evvilio.news.activities.BbsThread;
import com.evvilio.news.activities.MultiPictureView;
import com.evvilio.news.activities.PictureView;
import com.evvilio.news.activities.Profile;
import com.evvilio.news.customview.TouchView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stub.StubServer;

/** Thread and picture jobs, driven through the thread page's links as the WebView hands them over. */
@RunWith(RobolectricTestRunner.class)
public class ThreadTest {

	@Before
	public void setUp() {
		App.fresh();
	}

	/** From the app's start: forum home, the forum, a tap on the thread's row; its first page loaded. */
	static BbsThread thread(String forumName, String subject) {
		BbsForum forum = ForumTest.forum(forumName);
		ForumTest.tap((ListView) forum.findViewById(R.id.allThreadList), subject);
		BbsThread thread = App.open(BbsThread.class, App.nextStarted());
		App.waitUntil(() -> page(thread) != null);
		return thread;
	}

	static WebView web(BbsThread thread) {
		return (WebView) thread.findViewById(R.id.webviewContent);
	}

	/** The page the WebView was last given (null before any). */
	static String page(BbsThread thread) {
		return shadowOf(web(thread)).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web(thread)).getLastLoadDataWithBaseURL().data;
	}

	/** Follows a link of the page, as the WebView hands it to the app's client. */
	static void link(BbsThread thread, String url) {
		assertTrue(shadowOf(web(thread)).getWebViewClient().shouldOverrideUrlLoading(web(thread), url));
	}

	static Intent continueOffWifi(BbsThread thread) {
		App.dialog(thread.getString(R.string.lang_notwifitip)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return App.nextStarted();
	}

	static void waitPage(BbsThread thread, String current, String text) {
		App.waitUntil(() -> App.text(thread, R.id.txtCurrentPage).equals(current) && page(thread).contains(text));
	}

	/** Thread: first page shown at the forum host, next and previous page, a profile link. */
	@Test
	public void threadPagesAndProfileLink() {
		BbsThread thread = thread("科技数码", "地铁开通大家怎么看");
		assertEquals("http://bbs.forum.example", shadowOf(web(thread)).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(page(thread).contains("地铁新线开通了, 聊聊吧。"));
		assertEquals("共 4 页", App.text(thread, R.id.txtTotalPages));
		thread.findViewById(R.id.btnNextPage).performClick();
		waitPage(thread, "第 2 页", "票价和原来一样。");
		thread.findViewById(R.id.btnPrePage).performClick();
		waitPage(thread, "第 1 页", "早上坐了, 人不多。");
		link(thread, "http://bbs.forum.example/profile/2");
		Intent open = App.nextStarted();
		assertEquals(Profile.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("uid", 0));
		// the forum's home page, a link with no path, opens in the in-app browser
		link(thread, "http://bbs.forum.example/");
		assertEquals("http://bbs.forum.example/", continueOffWifi(thread).getStringExtra("url"));
	}

	/** Thread rules: seek bar only from 4 pages; only-this-author and back; a declined retry puts the page back; /attach/ notice. */
	@Test
	public void seekBarOnlyAuthorRetryAndAttachNotice() {
		BbsThread thread = thread("科技数码", "地铁开通大家怎么看");
		SeekBar seek = (SeekBar) thread.findViewById(R.id.seekBar);
		assertEquals(View.VISIBLE, seek.getVisibility());
		seek.setProgress(250);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		waitPage(thread, "第 3 页", "听说末班车到23点。");

		link(thread, "http://bbs.forum.example/lookuser/3");
		waitPage(thread, "第 1 页", "换乘很方便。");
		assertFalse(page(thread).contains("站台很干净。"));
		assertEquals("只看楼主", App.text(thread, R.id.txtTitle));
		assertEquals("共 1 页", App.text(thread, R.id.txtTotalPages));
		assertEquals(View.GONE, seek.getVisibility());
		link(thread, "http://bbs.forum.example/lookuser/0");
		App.waitUntil(() -> App.text(thread, R.id.txtTotalPages).equals("共 4 页") && page(thread).contains("站台很干净。"));
		assertEquals("查看帖子", App.text(thread, R.id.txtTitle));

		StubServer.stop();
		thread.findViewById(R.id.btnNextPage).performClick();
		assertEquals("第 2 页", App.text(thread, R.id.txtCurrentPage));
		App.dialog("无法连接网络!是否重试?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.waitUntil(() -> App.text(thread, R.id.txtCurrentPage).equals("第 1 页"));
		assertEquals(0, seek.getProgress());
		StubServer.start();

		link(thread, "http://bbs.forum.example/attach/3");
		App.dialog("您需要在电脑端登陆才能下载该附件");
	}

	/** An attachment image link opens the viewer over all the thread's attachments; next / previous. */
	@Test
	public void multiPictureViewFromAttachmentLink() {
		BbsThread thread = thread("摄影", "初雪随拍");
		link(thread, "http://bbs.forum.example/attachimg/1");
		MultiPictureView view = App.open(MultiPictureView.class, continueOffWifi(thread));
		ViewGroup picture = (ViewGroup) view.findViewById(R.id.layoutPicture);
		App.waitUntil(() -> picture.getChildCount() == 1);
		assertEquals("1楼(carol)的图片", App.text(view, R.id.txtTitle));
		View next = view.findViewById(R.id.btnNext), previous = view.findViewById(R.id.btnPrevious);
		next.performClick();
		App.waitUntil(() -> picture.getChildCount() == 1);
		assertEquals("2楼(alice)的图片", App.text(view, R.id.txtTitle));
		assertFalse(next.isEnabled());
		previous.performClick();
		previous.performClick();
		App.waitUntil(() -> picture.getChildCount() == 1);
		assertEquals("1楼(carol)的图片", App.text(view, R.id.txtTitle));
		assertFalse(previous.isEnabled());
	}

	/** A remote image link opens the picture view: load, zoom with two fingers and lift (it stays zoomed), save (refused without a storage card). */
	@Test
	public void pictureViewLoadsZoomsAndSaves() {
		BbsThread thread = thread("摄影", "初雪随拍");
		link(thread, "remoteurl:http://upload.newsportal.example/pic/remote-snow.png");
		Intent intent = continueOffWifi(thread);
		assertEquals("http://upload.newsportal.example/pic/remote-snow.png", intent.getStringExtra("url"));
		PictureView view = App.open(PictureView.class, intent);
		View save = view.findViewById(R.id.btnSave);
		App.waitUntil(save::isEnabled);
		View image = ((ViewGroup) view.findViewById(R.id.layoutPicture)).getChildAt(0);
		int width = image.getWidth();
		pinch(image, 40, 80);
		assertTrue(image.getWidth() > width);
		App.waitUntil(() -> ((TouchView) image).enableTouch);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(image.getWidth() > width);
		save.performClick();
		App.dialog("sd卡不可用,请检查sd卡");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		save.performClick();
		App.dialog("保存图片成功");
		assertTrue(new File(Globals.DIR + "/download/picture/remote-snow.png").length() > 0);
	}

	/** Two fingers spread from the given distance apart to the other, then lift. */
	static void pinch(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = c[1].x = c[0].y = 50;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		c[1].x = 50 + from;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		c[1].x = 50 + to;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
