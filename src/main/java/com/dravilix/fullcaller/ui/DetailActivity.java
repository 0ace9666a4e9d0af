/*
 * Shows a contact's full-screen picture and lets the user attach a new photo or video to it.
 * onCreate runs init, which reads the screen size into outputX and outputY and picks cacheDir,
 * then loadContactImage, which reads the id, lookup key and name extras, names the temp files
 * after the id and loads the picture through NewThumbnailLoader. The four buttons start camera or
 * picker activities. onActivityResult copies a chosen video into cacheDir as the id plus its
 * extension, or decodes the cropped photo from the id plus ".jpeg" in cacheDir's parent on an
 * AsyncTask. Either way the user is then sent to notification-listener settings if this package is
 * not enabled there.
 */
package com.dravilix.fullcaller.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravilix.fullcaller.ApplicationController;
import com.dravilix.fullcaller.NewThumbnailLoader;
import com.dravilix.fullcaller.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DetailActivity extends Activity implements View.OnClickListener{

	private String LookupKey;
	/**
	 * Read from the "_ID" extra; it names the temp files and is the key getVideo matches file
	 * names against.
	 */
	private String contactID;
	private String contactName, contactNumber;

	/**
	 * Directory for contact videos, with photos kept in its parent; init sets it, so it is null
	 * until onCreate has run init.
	 */
	private File cacheDir;

	/*
	 * PURPOSE: Layout whose background shows the full screen image
	 */
	LinearLayout layout;
	/*
	 * PURPOSE: TextViews for the HD image notice and the contact name
	 */
	private TextView mhdimage, mContactName;

	/**
	 * Request codes matched in onActivityResult: the video pair also needs RESULT_OK, while the
	 * photo pair needs only a non-null result intent.
	 */
	private static final int PHOTO_PICKED = 104;
	protected static final int VIDEO_PICK = 102;
	protected static final int VIDEO_CAPTURE = 101;
	protected static final int PHOTO_CAPTURE = 103;
	/*
	 *  Base name of the temporary image file
	 */
	private String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	/*
	 *  The preferred dimensions of the image 
	 */
	protected int outputX = 400, outputY = 600;
	/**
	 * Not read; pickImage and captureImage pass outputX and outputY as the aspect values.
	 */
	protected int aspectX = 1, aspectY = 2;
	/*
	 *  Whether to return the image as data in an intent 
	 */
	protected boolean return_data = false;
	/*
	 * Scales the image  
	 */
	protected boolean scale = true;
	/*
	 * Performs face detection to center the crop on the face
	 */
	protected boolean faceDetection = true;
	/*
	 * Crops the image to a circular shape. 
	 */
	protected boolean circleCrop = false;
	/*
	 *  For Debugging Purpose
	 */
	@SuppressWarnings("unused")
	private String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactdetail);

		// init must run first: it sets outputX and outputY for the loader and cacheDir for the
		// temp-file paths used by loadContactImage.
		init();        
		loadContactImage();
		//Code for google analytics
		Tracker t = ((ApplicationController) getApplication()).getTracker();
		t.setScreenName("DetailActivity");
		t.send(new HitBuilders.AppViewBuilder().build());

		/*
		 *  Show ad
		 */
		if(AdMobManager.isReady(this.getApplication())){
			AdMobManager.show();
		}  
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Code for Ads 
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(AdMobManager.isReady(this.getApplication())){
				AdMobManager.show();
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void init(){
		/*
		 * PURPOSE: Screen size sets the output dimensions, the SD card directory holds the videos
		 */
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = getDisplaySize(display);
		// Screen pixels replace the 400x600 defaults, so a 1080x1920 screen gives outputX 1080 and
		// outputY 1920, later sent as both crop aspect and output size.
		outputX = point.x;
		outputY = point.y;


		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Videos go under external storage when it is mounted, otherwise under the app cache
			// dir, where getVideo looks too.
			this.cacheDir = new File(Environment.getExternalStorageDirectory(), "/dexati/fullcaller/Videos");
		} else{
			this.cacheDir=getCacheDir();
		}
		// mkdirs also creates any missing parent directories.
		if(!cacheDir.exists())
			cacheDir.mkdirs();
	}

	private String getExt(String name){
		// Takes everything from the last dot on, so "clip.final.3gp" gives ".3gp"; a name without
		// a dot gets ".mp4".
		String ext=".mp4";
		if(name.contains(".")){
			ext=name.substring(name.lastIndexOf("."));
		}
		return ext;
	}
	public String getPathFromURI(Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		// Returns the first row's file path, or null when there is no uri, row or path column;
		// the cursor comes from managedQuery, so the activity manages its lifecycle.
		if(contentUri == null)
			return null;
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if(column_index < 0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}
	private File getTempFile(String ext,boolean isVideo){
		File file=null;
		if(isVideo){
			// Videos go in cacheDir and photos one level up, both named TEMP_PHOTO_FILE plus the
			// extension, so with id 42 they are "42.mp4" and "42.jpeg".
			file = new File(cacheDir, TEMP_PHOTO_FILE+ext);  
		}else{
			file = new File(cacheDir.getParent(), TEMP_PHOTO_FILE+ext);  
		}

		try {
			// createNewFile leaves an existing file untouched; only an exception shows the toast,
			// and the File is returned either way.
			file.createNewFile();
		}catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Unable to process", Toast.LENGTH_LONG).show();
		}

		return file;
	}
	private void copyFile(File src, File dst) throws IOException {
		if(src.exists()){
			// A missing src does nothing; FileOutputStream truncates any old dst, so a shorter new
			// video fully replaces the previous one.
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();

			try {
				if (outChannel != null && inChannel != null) { 
					outChannel.transferFrom(inChannel, 0, inChannel.size());
				}
			} finally {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Video results need RESULT_OK and a path resolvable through the media DATA column; an
		// unresolved path or a missing file is ignored without a message.
		if((requestCode == VIDEO_CAPTURE || requestCode == VIDEO_PICK) && resultCode == Activity.RESULT_OK && intent != null){
			String videoPath = getPathFromURI(intent.getData());
			File videoFile = videoPath == null ? null : new File(videoPath);
			if(videoFile != null && videoFile.exists()){
				// When no file matches, getVideo returns the bare id, which is tested as a
				// relative path.
				String existingVideo = getVideo(contactID);
				if(!TextUtils.isEmpty(existingVideo)){
					if(new File(existingVideo).exists()){
						File existingVideoFile=new File(existingVideo);
						existingVideoFile.delete();
					}
				}
				String ext = getExt(videoFile.getName());
				File destFile=getTempFile(ext,true);
				try {
					copyFile(videoFile, destFile);
					Toast.makeText(getBaseContext(), "Video is set", Toast.LENGTH_SHORT).show();
					// The settings screen is started before finish, so it is opened before this
					// screen closes.
					startEnableNotificationAccessScreen();
					finish();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Unable to process", Toast.LENGTH_LONG).show();
				}
			}
		}else if((requestCode == PHOTO_CAPTURE || requestCode == PHOTO_PICKED) && intent != null){
			Bundle extras = intent.getExtras();
			intent.getData();

			if (extras != null) {
				// Get the image from the temp file
				File imgfile = getTempFile(".jpeg",false);
				// getTempFile builds the same path getTempUri gave the picker, since both use
				// TEMP_PHOTO_FILE, ".jpeg" and cacheDir's parent.
				processPhotoUpdate(imgfile);
			}
		}


	}
	
	public String getVideo(String contactID){
		// Falls back to the bare contact id when the directory can't be listed or nothing matches.
		String path=contactID;
		File[] files = cacheDir.listFiles();
		if(files!=null){
			for (File file : files) {
				// The name is cut at its first dot, so "42.mp4" matches id "42"; a file name with
				// no dot is no stored video, so it is skipped.
				if(!file.getName().contains("."))
					continue;
				String baseName = file.getName().substring(0, file.getName().indexOf(".")).trim();
				// Case-insensitive and trimmed on both sides, so "ABC.mp4" matches the id " abc".
				if(baseName.equalsIgnoreCase(contactID.trim())){
					path=file.getAbsolutePath();
					break;
				}
			}
		}
		return path;
	}

	private void processPhotoUpdate(File photoTempFile) {

		// onPostExecute runs on the main thread, so it may touch the layout; the notification
		// prompt starts even when decoding returned null.
		ProcessProfilePhotoTask task = new ProcessProfilePhotoTask() {
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					// A null bitmap from a failed decode leaves the background unchanged, and no
					// "Contact Updated" toast shows.
					layout.setBackgroundDrawable(new BitmapDrawable(bitmap));
					Toast.makeText(getApplicationContext(), "Contact Updated", Toast.LENGTH_SHORT).show();
				}
				startEnableNotificationAccessScreen();
			}

		};
		task.execute(photoTempFile);
	}
	/**
	 * Decodes the image file in the background.
	 */
	public class ProcessProfilePhotoTask extends AsyncTask<File, Void, Bitmap> {

		public static final String TAG = "ProcessProfilePhotoTask";

		@Override
		protected Bitmap doInBackground(File... params) {
			Bitmap bitmap=null;
			// Zero files or more than one throw IllegalArgumentException on the background thread.
			if (params.length != 1) {
				throw new IllegalArgumentException("We expect to process only one file");
			}

			// Read the file
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(params[0]);
				// decodeStream returns null for data it can't decode; a missing file is logged and
				// also leaves the result null.
				bitmap = BitmapFactory.decodeStream(fileInputStream);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}


			return bitmap;
		}

	}
	protected void startEnableNotificationAccessScreen() {
		// Only API 21 and up; a null setting or one whose text does not contain the package name
		// opens the listener settings and shows the hint.
		if (Build.VERSION.SDK_INT >= 21) {
			String notificationListenerString = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
			if (notificationListenerString == null || !notificationListenerString.contains(getPackageName())) {
				Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				startActivity(i);
				Toast.makeText(this, "Please enable notification options for " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
			}
		}
	}

	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			// Display.getSize is missing on older APIs, where the call throws NoSuchMethodError
			// and the older width and height getters fill the point.
			display.getSize(point);
		} catch (NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}
	private void loadContactImage(){
		try {


			// If the intent has no extras, this throws NullPointerException, which the catch below
			// turns into the "Unable to load contact image" toast.
			contactID = getIntent().getExtras().getString("_ID");
			LookupKey = getIntent().getExtras().getString("_KEY");
			contactName = getIntent().getExtras().getString("_NAME");

			// With an id, temp file names become the id; without one they stay "tempPhoto.jpg"
			// plus the extension.
			if(contactID!=null)
				TEMP_PHOTO_FILE=contactID;

			layout = (LinearLayout)findViewById(R.id.detailPhoto);
			mContactName=(TextView) findViewById(R.id.contact_name);
			mhdimage=(TextView) findViewById(R.id.hdimageavailable);

			mContactName=(TextView) findViewById(R.id.contact_name);
			if(!TextUtils.isEmpty(contactName))
				mContactName.setText(contactName);

			/*
			 * PURPOSE - Alert the user if HD Image is available or not
			 */
			NewThumbnailLoader mloader = new NewThumbnailLoader(getApplicationContext(), outputX, outputY);

			// The no-HD notice shows only when the loader reports no HD image for this id;
			// otherwise the view is removed from layout.
			if(!mloader.hasHDImage(contactID)){
				mhdimage.setVisibility(View.VISIBLE);
				mhdimage.setText(getString(R.string.no_hd_image_available));
			} else {
				mhdimage.setVisibility(View.GONE);
			}
			// Asks for the photo file named after the id plus ".jpeg", the same name
			// processPhotoUpdate reads back after a crop.
			Bitmap bitmap = mloader.getBitmap(null, contactID, (TEMP_PHOTO_FILE+".jpeg"));
			layout.setBackgroundDrawable(new BitmapDrawable(bitmap));

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Unable to load contact image", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	public void onClick(View v) {

		// Dispatches on the clicked view's id; ids other than the four buttons are ignored.
		switch (v.getId()) {
		case R.id.layout_capture_image:
			captureImage();
			break;
		case R.id.layout_choose_image:
			pickImage();
			break;
		case R.id.layout_create_video:
			captureVideo();
			break;
		case R.id.layout_choose_video:
			pickVideos();
			break;

		default:
			break;
		}
	}
	private void captureVideo(){
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// A quality of 1 requests the high-quality recording, where 0 would be low.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, VIDEO_CAPTURE);
	}
	private void pickVideos(){
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("video/*");
			startActivityForResult(intent,VIDEO_PICK);
		} catch (ActivityNotFoundException e) {

			Toast.makeText(getApplicationContext(), "Unable to process", Toast.LENGTH_LONG).show();
		}
	}
	private void pickImage(){
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			// Crop extras go to whatever app answers the picker; with return-data false the
			// cropped image is expected only at the EXTRA_OUTPUT uri.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", outputX);
			intent.putExtra("aspectY", outputY);
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
			intent.putExtra("scale", scale);
			intent.putExtra("return-data", return_data);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", !faceDetection);
			if (circleCrop) {
				intent.putExtra("circleCrop", true);
			}
			startActivityForResult(intent, PHOTO_PICKED);
		} catch (ActivityNotFoundException e) {

			Toast.makeText(getApplicationContext(), "Unable to process", Toast.LENGTH_LONG).show();
		}
	}
	private void captureImage(){
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", outputX);
			intent.putExtra("aspectY", outputY);
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
			intent.putExtra("scale", scale);
			// Unlike pickImage, return-data is true here, while the output is still requested at
			// the same temp uri.
			intent.putExtra("return-data", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", !faceDetection);
			if (circleCrop) {
				intent.putExtra("circleCrop", true);
			}
			startActivityForResult(intent, PHOTO_CAPTURE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Unable to process", Toast.LENGTH_LONG).show();
		}
	}
	private Uri getTempUri(){
		// Creating the uri also creates the empty temp photo file through getTempFile.
		return Uri.fromFile(getTempFile(".jpeg",false));
	}
	private boolean isSDCARDMounted(){
		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}
}
