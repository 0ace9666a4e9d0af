/*
 * Checks the gallery screen. Picking a built-in video saves it as the default video and closes the
 * screen. Picking a photo later saves a default photo and deletes the default video, so only one
 * default remains.
 */
package com.dravilix.fullcaller.ui;

import static com.dravilix.fullcaller.Fixtures.app;
import static com.dravilix.fullcaller.Fixtures.appFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.dravilix.fullcaller.PreferencesManager;
import com.dravilix.fullcaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	@Test
	public void choosingAVideoThenAPhotoStoresEachAsTheOnlyDefault() throws Exception {
		File folder = appFolder();
		File video = new File(folder, "Videos/default.mp4"), photo = new File(folder, "default.jpeg");
		// An unrelated file in Videos checks that the gallery copes with other files sitting in
		// that folder.
		new File(folder, "Videos/notes").createNewFile();

		GalleryActivity activity = Robolectric.setupActivity(GalleryActivity.class);
		GridView grid = (GridView) activity.findViewById(R.id.gridViewMain);
		// Three videos are offered. Position 1 is copied from the vid_love2_small resource, so the
		// saved file's length must equal that resource's available byte count.
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);

		assertEquals(app().getResources().openRawResource(R.raw.vid_love2_small).available(), video.length());
		assertTrue(PreferencesManager.isDefaultVideoSet(app()));
		assertTrue(activity.isFinishing());

		activity = Robolectric.setupActivity(GalleryActivity.class);
		grid = (GridView) activity.findViewById(R.id.gridViewMain);
		// The toggle switches the grid from videos to photos, which offer four items.
		activity.findViewById(R.id.toggleButtonTab).performClick();
		assertEquals(4, grid.getAdapter().getCount());
		grid.performItemClick(null, 2, 2);

		assertTrue(photo.length() > 0);
		assertFalse(video.exists());
	}
}
