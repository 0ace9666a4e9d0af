/*
 * Checks the contact detail screen. It shows the name and uses an HD image from the app folder as
 * a full-width background, or else the contact's photo with a notice. Its options start camera and
 * picker intents, a chosen video replaces the contact's stored one, and a cropped photo becomes
 * the background. setUp gives each test contact 7 with a photo file, plus a media provider whose
 * data column points at a copied clip, so chosen video Uris resolve to a real file. The tests read
 * the background bitmap's width to tell which image is shown.
 */
package com.dravilix.fullcaller.ui;

import static com.dravilix.fullcaller.Fixtures.app;
import static com.dravilix.fullcaller.Fixtures.appFolder;
import static com.dravilix.fullcaller.Fixtures.copy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dravilix.fullcaller.Fixtures;
import com.dravilix.fullcaller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailActivityTest {
	/**
	 * folder is the app's storage folder; clip is the video file that the media fixture's data
	 * column names.
	 */
	private File folder, clip;

	@Before
	public void setUp() throws Exception {
		folder = appFolder();
		Fixtures.RowsProvider.file = copy(R.drawable.background3, new File(app().getCacheDir(), "photo.png"));
		Fixtures.provide("com.android.contacts", new String[] { Contacts._ID, Contacts.PHOTO_URI },
				new Object[] { "7", "content://com.android.contacts/contacts/7/photo" });
		clip = copy(R.raw.vid_eifel_small, new File(app().getCacheDir(), "clip.mp4"));
		Fixtures.provide("media", new String[] { MediaStore.Images.Media.DATA }, new Object[] { clip.getPath() });
	}

	/**
	 * Opens the screen the way the contacts list does: id 7, a lookup key and a name as extras,
	 * then runs it through setup.
	 */
	private static DetailActivity open() {
		return Robolectric.buildActivity(DetailActivity.class, new Intent(app(), DetailActivity.class)
				.putExtra("_ID", "7").putExtra("_KEY", "lk7").putExtra("_NAME", "Dave")).setup().get();
	}

	private static Bitmap background(Activity activity) {
		return ((BitmapDrawable) activity.findViewById(R.id.detailPhoto).getBackground()).getBitmap();
	}

	@Test
	public void showsNameAndHdImageElseContactPhotoWithNotice() throws Exception {
		DetailActivity activity = open();
		assertEquals("Dave", ((TextView) activity.findViewById(R.id.contact_name)).getText().toString());
		TextView notice = (TextView) activity.findViewById(R.id.hdimageavailable);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(activity.getString(R.string.no_hd_image_available), notice.getText().toString());
		// With no 7.jpeg in the folder, the background is the contact photo, which is 90 pixels
		// wide.
		assertEquals(90, background(activity).getWidth());

		// Writing 7.jpeg (the contact id plus .jpeg) makes an HD image available. A new screen
		// then hides the notice and scales the image to the display width.
		copy(R.drawable.background1, new File(folder, "7.jpeg"));
		activity = open();
		assertEquals(View.GONE, activity.findViewById(R.id.hdimageavailable).getVisibility());
		assertEquals(app().getResources().getDisplayMetrics().widthPixels, background(activity).getWidth());
	}

	@Test
	public void optionsStartCameraAndPickers() {
		DetailActivity activity = open();
		// Capture options are matched on their action and pickers on their MIME type. A "/" in the
		// expected entry picks which of the two to compare.
		String[] expected = { MediaStore.ACTION_IMAGE_CAPTURE, "image/*", MediaStore.ACTION_VIDEO_CAPTURE, "video/*" };
		int[] options = { R.id.layout_capture_image, R.id.layout_choose_image, R.id.layout_create_video, R.id.layout_choose_video };
		for (int i = 0; i < options.length; i++) {
			activity.findViewById(options[i]).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(expected[i], expected[i].contains("/") ? started.getType() : started.getAction());
		}
	}

	@Test
	public void chosenVideoReplacesTheOlderOneAndAsksForNotificationAccess() throws Exception {
		// A video with another extension stands in the Videos folder, next to an unrelated file
		// with no extension.
		File older = new File(folder, "Videos/7.3gp");
		older.createNewFile();
		new File(folder, "Videos/notes").createNewFile();

		DetailActivity activity = open();
		activity.findViewById(R.id.layout_choose_video).performClick();
		// The returned Uri resolves through the media fixture to the clip. That is why the saved
		// 7.mp4 must match the clip's length.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/5")));

		assertFalse(older.exists());
		assertEquals(clip.length(), new File(folder, "Videos/7.mp4").length());
		assertTrue(ShadowToast.showedToast("Video is set"));
		// After the video is saved, the screen opens notification listener settings and finishes.
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraWithoutAVideoKeepsTheOlderOne() throws Exception {
		File older = new File(folder, "Videos/7.3gp");
		older.createNewFile();

		DetailActivity activity = open();
		activity.findViewById(R.id.layout_create_video).performClick();
		// A result with no data Uri means the camera returned no video, so the older file stays
		// and the screen stays open.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());

		assertTrue(older.exists());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void croppedPhotoBecomesTheBackground() throws Exception {
		final DetailActivity activity = open();
		activity.findViewById(R.id.layout_capture_image).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		// 7.jpeg is written before the result is delivered, so an image is in place when the
		// screen handles the cropped data.
		copy(R.drawable.background4, new File(folder, "7.jpeg"));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", "cropped"));

		// The update completes asynchronously, so the test polls until its toast appears before
		// checking the background.
		Fixtures.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.showedToast("Contact Updated");
			}
		});
		// The background is then 90 pixels wide, and the screen again asks for notification
		// listener access.
		assertEquals(90, background(activity).getWidth());
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void startedWithoutExtrasShowsAToast() {
		// Without the id, key and name extras, the screen cannot load the contact and reports this
		// with a toast.
		Robolectric.setupActivity(DetailActivity.class);
		assertEquals("Unable to load contact image", ShadowToast.getTextOfLatestToast());
	}
}
