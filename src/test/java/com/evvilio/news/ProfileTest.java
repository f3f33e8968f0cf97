/*
 * Robolectric tests that drive the profile and edit-profile screens through their real intents and
 * dialogs, then check the views and the stored user data. ownProfile logs in as alice and opens
 * her profile from the news bar. Each edit test opens EditProfile with the intent it was asked to
 * start, waits in loaded until Save is enabled, answers the avatar's camera or gallery and crop
 * intents with results it builds itself, and saves. returnResult then carries the finished
 * screen's result back to the screen that started it. MediaScanner is a content provider
 * registered under the media authority so the camera path receives a known item URI and a file
 * path to write.
 */
package com.evvilio.news;

import static com.evvilio.news.AccountTest.returnResult;
import static com.evvilio.news.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evvilio.news.activities.BbsThread;
import com.evvilio.news.activities.EditProfile;
import com.evvilio.news.activities.Index;
import com.evvilio.news.activities.Login;
import com.evvilio.news.activities.MoreAction;
import com.evvilio.news.activities.NewsIndex;
import com.evvilio.news.activities.Profile;
import com.evvilio.news.entities.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Account jobs: profile and edit profile, with the edit button and avatar rules. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() {
		// Every test below starts from App.fresh, then logs in and reads shared static state such
		// as UserBO.my.
		App.fresh();
	}

	// Profile: the own avatar in the news bar opens the own profile, every field shown, online, with the edit button.
	@Test
	public void ownProfileFromAvatar() {
		// ownProfile has already waited for the user name to load, so these field reads need no
		// further wait.
		Profile profile = ownProfile(App.start());
		assertEquals("版主", text(profile, R.id.txtUserRole));
		assertEquals("1", text(profile, R.id.txtUserIDValue));
		assertEquals("女", text(profile, R.id.txtGenderValue));
		assertEquals("1990-4-12", text(profile, R.id.txtBirthdayValue));
		assertEquals("牡羊座", text(profile, R.id.txtAtomValue));
		assertEquals("6", text(profile, R.id.txtOnlineLevelValue));
		assertEquals("5210", text(profile, R.id.txtTotalOnlineTimeValue));
		assertEquals("2024-03-01", text(profile, R.id.txtCreateDateValue));
		assertEquals("版主,注册会员", text(profile, R.id.txtRoleNamesValue));
		// The online mark and the edit layout are both VISIBLE only because this is the logged-in
		// user's own profile; the next test checks the opposite case.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.imageOnline).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutEdit).getVisibility());
	}

	// Profile rule: another user's profile (a thread's author link) has no edit button; gender text and offline mark.
	@Test
	public void otherProfileHasNoEditButton() {
		Index index = App.start();
		ownProfile(index);
		// the thread as the forum's list opens it (startBbsThreadActivityForResult)
		Intent intent = new Intent(index, BbsThread.class);
		intent.putExtra("forumid", 11);
		intent.putExtra("threadID", 1002);
		intent.putExtra("threadtype", 0);
		intent.putExtra("page", 1);
		BbsThread thread = App.open(BbsThread.class, intent);
		android.webkit.WebView web = thread.findViewById(R.id.webviewContent);
		// Waits for the thread HTML itself, not just any load, so that the author link to profile
		// 2 is present before it is followed.
		App.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("href=\"/profile/2\""));
		// Calls the web view client's URL override directly, as a tap on the author link would, so
		// the thread starts a Profile for user 2.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://bbs.forum.example/profile/2");
		Profile bob = App.open(Profile.class, App.nextStarted());
		App.waitUntil(() -> text(bob, R.id.txtUserName).equals("bob"));
		assertEquals("男", text(bob, R.id.txtGenderValue));
		// The other user's offline mark is INVISIBLE and keeps its space, while the edit layout is
		// GONE.
		assertEquals(View.INVISIBLE, bob.findViewById(R.id.imageOnline).getVisibility());
		assertEquals(View.GONE, bob.findViewById(R.id.layoutEdit).getVisibility());
	}

	// Edit profile from the user centre: fields from 206, gender and birthday pickers, camera avatar through the crop,
	// saved with upload (313); the new avatar shows in the bars.
	@Test
	public void editProfileFromUserCentre() throws Exception {
		// The camera choice is tested with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaScanner under MediaStore.AUTHORITY, so the media provider calls made for
		// the camera land in it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		Index index = App.start();
		MoreAction more = AccountTest.loggedInCentre(index, "alice", "alice123");
		more.findViewById(R.id.layoutUpdateProfile).performClick();
		Intent asked = App.nextStarted();
		EditProfile edit = loaded(App.open(EditProfile.class, asked));
		assertEquals("女", field(edit, R.id.editGender));
		assertEquals("1990-4-12", field(edit, R.id.editBirthday));
		assertEquals("10001", field(edit, R.id.editQQ));
		assertEquals("alice@msn.example", field(edit, R.id.editMsn));
		assertEquals("13800000001", field(edit, R.id.editPhone));

		edit.findViewById(R.id.editGender).performClick();
		// Item 1 of the gender list gives gender value 1, checked on the saved user below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("男", field(edit, R.id.editGender));
		edit.findViewById(R.id.editBirthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker opens on the loaded birthday's year.
		assertEquals(1990, picker.getDatePicker().getYear());
		// DatePicker months count from zero, so month index 5 shows as 6 in the birthday field.
		picker.updateDate(1991, 5, 20);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		App.waitUntil(() -> field(edit, R.id.editBirthday).equals("1991-6-20"));
		((EditText) edit.findViewById(R.id.editQQ)).setText("12345");
		((EditText) edit.findViewById(R.id.editPhone)).setText("13700000000");

		edit.findViewById(R.id.imageAvatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// MediaScanner.scanned is only set once the camera intent is built, so the photo URI below
		// is read after this step.
		Intent camera = App.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = Uri.fromFile(new File(MediaScanner.scanned));
		// The camera is told to write to the item URI that MediaScanner returned, not to a plain
		// file URI.
		assertEquals(MediaScanner.ITEM, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writes a real PNG at the scanned path, as the camera would, before the result is
		// delivered.
		try (FileOutputStream out = new FileOutputStream(MediaScanner.scanned)) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		// The crop must be asked for the file URI of the scanned path.
		Bitmap cropped = crop(edit, photo);
		save(edit);
		App.waitUntil(edit::isFinishing);

		User saved = UserBO.getUserData(1, more).user;
		assertEquals(1, saved.gender);
		assertEquals("1991-6-20", saved.birthday);
		// A new avatar path shows that the crop was uploaded with the save.
		assertNotEquals("/a1.png", saved.avatarPath);
		assertEquals("12345", UserBO.getEditUserPageData(more).qq);
		returnResult(more, asked, edit);
		NewsIndex news = (NewsIndex) AccountTest.tab(index, 0);
		Bitmap bar = ((BitmapDrawable) ((ImageButton) news.findViewById(R.id.btnUser)).getDrawable()).getBitmap();
		// The news bar's button shows the very bitmap held in UserBO.my, at the cropped 120-pixel
		// width rather than the 640-pixel photo.
		assertEquals(UserBO.my.avatarBimap, bar);
		assertEquals(cropped.getWidth(), bar.getWidth());
	}

	// Edit profile rules, from the own profile: a gallery avatar on a fresh install is uploaded; the profile shows the
	// saved values and the saved MSN shows when editing again.
	@Test
	public void galleryAvatarAndMsnFromProfile() {
		// Removes the app's folder so the gallery avatar is saved as on a fresh install.
		deleteAll(new File(Globals.DIR));
		Profile profile = ownProfile(App.start());
		profile.findViewById(R.id.btnEdit).performClick();
		Intent asked = App.nextStarted();
		// Only an edit opened from Profile carries fromProfile set to true.
		assertTrue(asked.getBooleanExtra("fromProfile", false));
		EditProfile edit = loaded(App.open(EditProfile.class, asked));
		((EditText) edit.findViewById(R.id.editMsn)).setText("new@msn.example");
		edit.findViewById(R.id.editGender).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		edit.findViewById(R.id.imageAvatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = App.nextStarted();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		crop(edit, picked);
		save(edit);
		App.waitUntil(edit::isFinishing);
		assertNotEquals("/a1.png", UserBO.getUserData(1, edit).user.avatarPath);

		returnResult(profile, asked, edit);
		// Gender item 0 shows as this text on the profile; waiting for it and for loading to stop
		// proves the profile reloaded after the result.
		App.waitUntil(() -> text(profile, R.id.txtGenderValue).equals("保密") && !AccountTest.loading());
		profile.findViewById(R.id.btnEdit).performClick();
		EditProfile again = loaded(App.open(EditProfile.class, App.nextStarted()));
		assertEquals("new@msn.example", field(again, R.id.editMsn));
	}

	// Edit profile rules: a first load cut short leaves the inputs off; a crop that could not be written is not saved as
	// the avatar.
	@Test
	public void inputsWaitForTheLoadAndAnUnwrittenCropIsNotTheAvatar() throws Exception {
		MoreAction more = AccountTest.loggedInCentre(App.start(), "alice", "alice123");
		more.findViewById(R.id.layoutUpdateProfile).performClick();
		Intent asked = App.nextStarted();
		Thread[] load = new Thread[1];
		// Opens the screen inside App.whileServerWaits and cancels the latest dialog there, so the
		// first load is cut short.
		EditProfile cut = App.whileServerWaits(() -> {
			EditProfile e = App.open(EditProfile.class, asked);
			// Takes the first thread in ThreadGetData's static threads list, which is the load
			// just started, so it can be joined later.
			load[0] = ReflectionHelpers.<List<Thread>>getStaticField(ThreadGetData.class, "threads").get(0);
			ShadowDialog.getLatestDialog().cancel();
			App.waitUntil(() -> true);
			return e;
		});
		// Joining lets the load thread end before the checks, so Save and the inputs are seen
		// after the load has done all it will.
		load[0].join();
		App.waitUntil(() -> true);
		assertFalse(cut.findViewById(R.id.btnSave).isEnabled());
		assertFalse(cut.findViewById(R.id.editMsn).isEnabled());

		// Creating a plain file named uploadAvatar means no folder of that name can be made, so
		// the crop cannot be written there.
		File folder = new File(Globals.DIR_TEMP, "uploadAvatar");
		deleteAll(folder);
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		EditProfile edit = loaded(App.open(EditProfile.class, asked));
		Bitmap before = UserBO.my.avatarBimap;
		edit.findViewById(R.id.imageAvatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = App.nextStarted();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		crop(edit, picked);
		save(edit);
		App.waitUntil(edit::isFinishing);
		// assertSame proves the avatar bitmap object was not replaced when the crop could not be
		// written.
		assertSame(before, UserBO.my.avatarBimap);
		// Removes the blocking file so it cannot affect other runs.
		folder.delete();
	}

	/** Logs in from the news tab and opens the own profile from the bar's avatar. */
	static Profile ownProfile(Index index) {
		// The news tab must be the current activity for the bar's login and avatar buttons used
		// here.
		NewsIndex news = (NewsIndex) index.getCurrentActivity();
		// openLogin fills this one-element array with the intent that started Login, which
		// returnResult needs.
		Intent[] asked = new Intent[1];
		Login login = AccountTest.openLogin(news, "alice", "alice123", asked);
		login.findViewById(R.id.login).performClick();
		App.waitUntil(login::isFinishing);
		returnResult(news, asked[0], login);
		// The avatar layout turns visible once the login result is handled; also waiting for
		// loading to stop keeps the next click off a half-loaded bar.
		App.waitUntil(() -> news.findViewById(R.id.layoutAvatar).getVisibility() == View.VISIBLE && !AccountTest.loading());
		news.findViewById(R.id.btnUser).performClick();
		Intent intent = App.nextStarted();
		// The own profile is asked for uid 1, which is alice.
		assertEquals(1, intent.getIntExtra("uid", 0));
		Profile profile = App.open(Profile.class, intent);
		App.waitUntil(() -> text(profile, R.id.txtUserName).equals("alice"));
		return profile;
	}

	/**
	 * Save stays disabled until the first load is done, so its enabled state marks a loaded
	 * screen.
	 */
	static EditProfile loaded(EditProfile edit) {
		App.waitUntil(() -> edit.findViewById(R.id.btnSave).isEnabled());
		return edit;
	}

	/**
	 * Reads an EditText's current text; it throws ClassCastException if the id is not an EditText.
	 */
	static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Hands back the system crop of the image as a 120x120 picture, as the crop screen returns it. */
	static Bitmap crop(EditProfile edit, Uri image) {
		// Takes the next started intent, which must be the crop the screen asked for after the
		// camera or gallery result.
		Intent crop = App.nextStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(image, crop.getData());
		// A filled 120x120 bitmap gives a crop result that differs in size from the 640x480 camera
		// photo.
		Bitmap cropped = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The screen must show the very bitmap handed back in the data extra.
		assertEquals(cropped, ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.imageAvatar)).getDrawable()).getBitmap());
		return cropped;
	}

	/**
	 * Clicking Save starts the save with upload; callers wait for the screen to finish.
	 */
	static void save(EditProfile edit) {
		edit.findViewById(R.id.btnSave).performClick();
	}

	/** The device's media provider: Android has it scan the file a camera intent names and passes on its item. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * The fixed item URI returned for every call, which the camera intent must carry as its
		 * output.
		 */
		static final Uri ITEM = Uri.parse("content://media/external/images/media/1");
		/**
		 * Holds the path from the last call and stays null until the app calls the provider.
		 */
		static String scanned;

		public boolean onCreate() { return true; }
		/**
		 * Records arg as the file path and answers with ITEM under EXTRA_STREAM, whatever the
		 * method name.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ITEM);
			return out;
		}
		/**
		 * The remaining provider operations do nothing and return null or zero.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Deletes depth first, since a folder can only be deleted once empty.
	 */
	static void deleteAll(File f) {
		// listFiles returns null for a plain file or a missing path, so those go straight to
		// delete.
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in)
				deleteAll(c);
		// delete on a missing path just returns false, so removing an absent folder is harmless.
		f.delete();
	}
}
