/*
 * Lets the user pick a bundled video or photo from a two-tab grid and stores it as the default
 * file. The grid starts on the video adapter, and the toggle swaps between the video and photo
 * adapters. Both adapters size their rows from mGridHeight, which is only known after the first
 * layout pass. A tap deletes any stored default in the video folder and in its parent, then either
 * copies the chosen raw video or decodes and saves the chosen drawable. It then sets the
 * default-video preference, prompts for notification-listener access and closes the screen.
 */
package com.dravilix.fullcaller.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravilix.fullcaller.ApplicationController;
import com.dravilix.fullcaller.PreferencesManager;
import com.dravilix.fullcaller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GalleryActivity extends Activity {

	private GridView gridView;
	private ImageAdapter imageAdapter;
	private PhotoAdapter photoAdapter;
	private File cacheDir;
	/**
	 * Base name, without extension, of the stored default file; onCreate sets it, and both
	 * getTempFile and deleteVideoForThisContact key on it.
	 */
	private String TEMP_PHOTO_FILE;
	/**
	 * Row height in pixels for both adapters; it stays zero until the first global layout sets it.
	 */
	private int mGridHeight;
	private boolean isAlbumView;

	/**
	 * Raw videos shown by ImageAdapter; a grid position indexes this array directly, so array
	 * order is display order.
	 */
	private int[] rawvideoid = new int[] { R.raw.vid_taj_small,
			R.raw.vid_love2_small, R.raw.vid_eifel_small };

	/**
	 * Drawables shown by PhotoAdapter, indexed by grid position in the same way.
	 */
	private int[] rawphotoid = new int[] { R.drawable.background1,
			R.drawable.background2, R.drawable.background3,
			R.drawable.background4 };

	public static final int REQUEST_FULL_IMAGE = 2;

	public static final int REQUEST_MULTI_IMAGE = 3;

	private ToggleButton mToggleTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_layout);
		TEMP_PHOTO_FILE = "default";
		// Uses a Videos folder on external storage when it is mounted, else the app's cache
		// directory; photos are stored one level up, in this folder's parent.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"/dexati/fullcaller/Videos");
		} else {
			cacheDir = getCacheDir();
		}
		// Creating the folder here lets the later listFiles calls and file writes find it.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		isAlbumView = false;

		mToggleTab = (ToggleButton) findViewById(R.id.toggleButtonTab);
		gridView = (GridView) findViewById(R.id.gridViewMain);
		imageAdapter = new ImageAdapter(this);
		photoAdapter = new PhotoAdapter(this);
		gridView.setAdapter(imageAdapter);
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutContainerMain);

		ViewTreeObserver vto = layout.getViewTreeObserver();

		// Once laid out, size the grid rows from the actual grid height
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes this run once. For example, a grid 1100 px
				// tall gives rows of 1100 / 2.2 = 500 px, and setting the adapter again makes the
				// grid rebuild its cells at that height.
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mGridHeight = (int) (gridView.getHeight() / 2.2f);
				gridView.setAdapter(imageAdapter);

			}
		});

		mToggleTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Chooses by the adapter currently shown, not by isChecked, so each change simply
				// swaps to the other tab.
				if (gridView.getAdapter() instanceof PhotoAdapter)
					gridView.setAdapter(imageAdapter);
				else
					gridView.setAdapter(photoAdapter);

			}
		});

		fillGallery();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int rawid;

				// The same position means a photo or a video depending on which adapter is
				// showing.
				if (gridView.getAdapter() instanceof PhotoAdapter) {
					// The flag is set before writing and cleared in the catch if the write fails.
					PreferencesManager.setDefaultVideo(getBaseContext(), true);
					rawid = rawphotoid[position];
					File destFile = getTempFile(".jpeg", false);
					// Removes every stored default, video or photo, so only the new choice
					// remains; this also removes the empty file getTempFile just created, which
					// the write then recreates.
					deleteVideoForThisContact(TEMP_PHOTO_FILE);
					// Decoded without scaling; a null result makes saveOutput throw, and the catch
					// below handles it.
					Bitmap defaultBitmap = getBitmap(rawid, false);
					try {
						saveOutput(defaultBitmap, destFile.getAbsolutePath());
						Toast.makeText(GalleryActivity.this,
								"Default photo is set.", Toast.LENGTH_SHORT)
								.show();
						startEnableNotificationAccessScreen();
					} catch (Exception e) {
						e.printStackTrace();
						PreferencesManager.setDefaultVideo(getBaseContext(), false);
					}
					// The screen closes even when saving failed; the old default is gone by then.
					finish();
				} else {
					PreferencesManager.setDefaultVideo(getBaseContext(), true);
					rawid = rawvideoid[position];

					File destFile = getTempFile(".mp4", true);
					deleteVideoForThisContact(TEMP_PHOTO_FILE);
					try {
						// Copies the raw resource byte for byte; an IOException clears the
						// preference flag again.
						copyRAWtoSDCard(rawid, destFile.getAbsolutePath());
						Toast.makeText(GalleryActivity.this,
								"Default video is set.", Toast.LENGTH_SHORT)
								.show();
						startEnableNotificationAccessScreen();
					} catch (IOException e) {
						e.printStackTrace();
						PreferencesManager.setDefaultVideo(getBaseContext(), false);
					}
					finish();
				}
			}

		});

		Tracker t = ((ApplicationController) getApplication()).getTracker();
		t.setScreenName("GalleryActivity");
		t.send(new HitBuilders.AppViewBuilder().build());
		if (AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}
	}

	/**
	 * The back key, while an ad is ready, shows the ad and closes the screen, consuming the event;
	 * otherwise default back handling runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	protected void startEnableNotificationAccessScreen() {
		// Access is checked only on API 21 and above; earlier versions skip the prompt.
		if (Build.VERSION.SDK_INT >= 21) {
			String enabledListeners = Settings.Secure.getString(getContentResolver(),
					"enabled_notification_listeners");
			// The secure setting holds all enabled listeners as one string; a null value, or one
			// not containing this package name, opens the system settings screen.
			if (enabledListeners == null
					|| !enabledListeners.contains(getPackageName())) {
				startActivity(new Intent(
						Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
				Toast.makeText(this,
						"Please enable notification options for "+getString(R.string.app_name),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of stream; the output file is
	 * created or truncated, and both streams are closed in finally even when a write fails.
	 */
	private void copyRAWtoSDCard(int id, String path) throws IOException {
		InputStream in = getResources().openRawResource(id);
		FileOutputStream out = null;
		byte[] buff = new byte[1024];
		int read = 0;

		try {
			out = new FileOutputStream(path);
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillGallery();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public class Album {
		private String albumName;
		private String imageUrl;
		public String albumId;

		public void setAlbumName(String albumName) {
			this.albumName = albumName;
		}

		public String getAlbumName() {
			return this.albumName;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getImageUrl() {
			return this.imageUrl;
		}
	}

	/**
	 * Keeps the cell's ImageView in the view tag so recycled cells skip findViewById.
	 */
	public class ViewHolder {
		public ImageView icon;

		public void resetViews() {
			// Clears the image left from the cell's previous position before the new one is set.
			icon.setImageDrawable(null);
		}
	}

	public class ImageAdapter extends BaseAdapter {
		int[] rawids;
		Context mContext;
		LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// rawids and getCount both read rawvideoid, so the count and the indexes match.
			rawids = rawvideoid;
		}

		@Override
		public int getCount() {
			return rawvideoid.length;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// New cells take their height from mGridHeight at inflation; recycled cells keep the
			// height they were created with.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_gallery_item, null);
				mHolder = new ViewHolder();
				mHolder.icon = (ImageView) convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(mHolder);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
						mGridHeight);
				convertView.setLayoutParams(param);

			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.resetViews();
			// Thumbnail is a frame taken from the bundled raw video
			Uri videoURI = Uri.parse("android.resource://" + getPackageName()
					+ "/" + rawids[position]);
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(getBaseContext(), videoURI);
			// Takes the sync frame at or before 100000 microseconds, 0.1 s into the video; the
			// decode runs on the UI thread for each bound cell.
			Bitmap bitmap = retriever.getFrameAtTime(100000,
					MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
			try {
				// Releasing frees the retriever; its IOException is only logged.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Drawable drawable = new BitmapDrawable(getResources(), bitmap);
			mHolder.icon.setImageDrawable(drawable);

			return convertView;
		}

	}

	public class PhotoAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater mInflater;

		public PhotoAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return rawphotoid.length;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_gallery_item, null);
				mHolder = new ViewHolder();
				mHolder.icon = (ImageView) convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(mHolder);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
						mGridHeight);
				convertView.setLayoutParams(param);

			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.resetViews();

			// Loads the drawable at display density for the thumbnail, while getBitmap decodes
			// without scaling for saving.
			Drawable drawable = getResources().getDrawable(
					rawphotoid[position]);
			mHolder.icon.setImageDrawable(drawable);

			return convertView;
		}

	}

	private void fillGallery() {
		// Replaces the adapter rather than reusing it, so every resume switches the grid back to
		// the video tab whatever the toggle shows.
		imageAdapter = new ImageAdapter(this);
		gridView.setAdapter(imageAdapter);
		imageAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Builds the base name plus the extension, in cacheDir for videos or in its parent for photos,
	 * e.g. default.mp4 or default.jpeg; if createNewFile fails it only logs and toasts, and the
	 * File is still returned.
	 */
	private File getTempFile(String ext, boolean isVideo) {
		File tempFile = null;
		if (isVideo)
			tempFile = new File(cacheDir, TEMP_PHOTO_FILE + ext);
		else
			tempFile = new File(cacheDir.getParent(), TEMP_PHOTO_FILE + ext);
		try {
			tempFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Unable to process",
					Toast.LENGTH_LONG).show();
		}
		return tempFile;
	}

	public void deleteVideoForThisContact(String contactID) {
		// listFiles returns null when the folder cannot be read; there is nothing to delete then.
		File[] listVideos = cacheDir.listFiles();
		File[] listPhotos = cacheDir.getParentFile().listFiles();
		if (listVideos == null)
			listVideos = new File[0];
		if (listPhotos == null)
			listPhotos = new File[0];

		// For example, with contactID default, default.mp4 and Default.JPEG are deleted but
		// default2.mp4 is kept.
		for (File file : listVideos) {
			if (file.isFile() && file.getName().contains(".")) {
				// Compares only the part before the first dot; a file name with no dot is no
				// stored default and is skipped.
				String trimName = file.getName()
						.substring(0, file.getName().indexOf(".")).trim();
				if (trimName.equalsIgnoreCase(contactID.trim())) {
					file.delete();
				}
			}
		}

		// The parent listing also holds the Videos folder itself, which the isFile check skips.
		for (File file : listPhotos) {
			if (file.isFile() && file.getName().contains(".")) {
				String trimName = file.getName()
						.substring(0, file.getName().indexOf(".")).trim();
				if (trimName.equalsIgnoreCase(contactID.trim())) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Makes the parent folders, opens the path as a file URI through the content resolver and
	 * writes the bitmap as PNG at quality 100; an open failure is logged and rethrown, and errors
	 * on close are swallowed.
	 */
	private void saveOutput(Bitmap croppedImage, String saveUri) throws IOException {
		File file = new File(saveUri);

		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();

		Uri mSaveUri = Uri.fromFile(new File(saveUri));
		if (mSaveUri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = getContentResolver().openOutputStream(mSaveUri);
				if (outputStream != null) {
					croppedImage.compress(Bitmap.CompressFormat.PNG, 100,
							outputStream);
				}
			} catch (IOException ex) {
				Log.e("KM", "Cannot open file: " + mSaveUri, ex);
				throw ex;
			} finally {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private Bitmap getBitmap(int id, boolean scaled) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = true;
			// RGB_565 stores two bytes per pixel and no alpha, with dithering to soften banding;
			// inScaled false keeps the resource's stored pixel size rather than scaling to screen
			// density.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			if (scaled)
				opts.inScaled = true;
			else
				opts.inScaled = false;
			bmp = BitmapFactory.decodeResource(getResources(), id, opts);
		} catch (Exception e) {
			// Any exception is logged and null is returned.
			Log.v("ERROR", e.toString());
		}
		return bmp;
	}
}
