/*
 * Hosts the app under Robolectric with native graphics. It steps the tab host through its first
 * three tabs and, for each one, prints the current tab activity's class name and the texts of both
 * that activity and the tab bar. It then draws the whole window into a bitmap and saves it as a
 * PNG.
 */
package com.evvilio.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import com.evvilio.news.activities.Index;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, `mvn test -Pstart`), not a test: Robolectric hosts the app as Android
 * would, the backend stand-in answers it; prints what each tab shows and writes target/tab-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		App.fresh();
		Index index = App.start();
		TabHost tabs = (TabHost) index.findViewById(R.id.tabhost);
		for (int i = 0; i < 3; i++) {
			tabs.setCurrentTab(i);
			// Both waits pass a condition that is already true. The 1.5 s sleep between them gives
			// work started by the tab switch time to finish.
			App.waitUntil(() -> true);
			Thread.sleep(1500);
			App.waitUntil(() -> true);
			Activity tab = index.getCurrentActivity();
			System.out.println("=== tab " + (i + 1) + ": " + tab.getClass().getSimpleName() + " ===");
			System.out.print(App.texts(tab.getWindow().getDecorView()));
			System.out.print(App.texts(tabs.getTabWidget()));
			View screen = index.getWindow().getDecorView();
			// If the decor view has not been laid out, its width or height is 0, and
			// Bitmap.createBitmap throws.
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			// Paths resolve against the working directory and are named tab-1 to tab-3. The target
			// folder must already exist, or the FileOutputStream constructor throws.
			File file = new File(System.getProperty("user.dir"), "target/tab-" + (i + 1) + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: " + file);
		}
	}
}
