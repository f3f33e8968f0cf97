package com.evvilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvilio.news.activities.Index;
import com.evvilio.news.activities.Main;
import com.evvilio.news.entities.SimpleUser;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/** Test support: the backend stand-in, the app's start as Android runs it, and waiting for its threads. */
public class App {

	/** Starts the stand-in seeded fresh and clears the app's static state left by an earlier test. */
	public static void fresh() {
		StubServer.start();
		StubServer.reset();
		Globals.activityList.clear();
		Globals.tempNewsIndexData = null;
		UserBO.my = new SimpleUser();
		setStatic(Util.class, "allcookies", null);
		setStatic(Util.class, "hasRemoveUserCookie", false);
		setStatic(Util.class, "newsFontSize", 0);
	}

	public static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the steps while the stand-in holds back its answers: the app's requests wait until they are done. */
	public static <T> T whileServerWaits(Supplier<T> steps) {
		try {
			Field lock = StubServer.class.getDeclaredField("LOCK");
			lock.setAccessible(true);
			synchronized (lock.get(null)) {
				return steps.get();
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper and waits for the app's threads until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the given activity starts another one, and returns that intent. */
	public static Intent nextStarted(Activity from) {
		final Intent[] found = new Intent[1];
		waitUntil(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
		return found[0];
	}

	/** Waits until the app (any activity) starts one, and returns that intent. */
	public static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		final Intent[] found = new Intent[1];
		waitUntil(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
		return found[0];
	}

	/** Builds, creates and shows the activity of an intent the app started. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The launcher start: Main loads the news home and opens Index with its tabs. */
	public static Index start() {
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Index index = open(Index.class, nextStarted(main));
		waitUntil(() -> index.getCurrentActivity() != null);
		return index;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until an alert dialog with this message shows, and returns it. */
	public static AlertDialog dialog(String message) {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Every shown text under a view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
