package com.dravilix.fullcaller;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a contact's picture: its HD image from the app folder (the parent of the Videos folder),
 * else the contact's own photo.
 */
public class NewThumbnailLoader {
	private final Context context;
	private final int width, height;
	private final File photoDir;

	/**
	 * width and height are the screen size that HD images are scaled to.
	 */
	public NewThumbnailLoader(Context context, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
		this.photoDir = new File(Environment.getExternalStorageDirectory(), "/dexati/fullcaller");
	}

	public boolean hasHDImage(String id) {
		return new File(photoDir, id + ".jpeg").exists();
	}

	/**
	 * Returns fileName from the app folder scaled to the screen, else the photo of the contact with
	 * this id, else defaultBitmap.
	 */
	public Bitmap getBitmap(Bitmap defaultBitmap, String id, String fileName) {
		File file = new File(photoDir, fileName);
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null)
				return Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		Bitmap photo = loadContactPhoto(id);
		return photo != null ? photo : defaultBitmap;
	}

	private Bitmap loadContactPhoto(String id) {
		// The id is matched as a value, so ids such as "default" or "" simply find no contact.
		Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts.PHOTO_URI }, Contacts._ID + " = ?", new String[] { id }, null);
		String photoUri = null;
		if (cursor != null) {
			if (cursor.moveToFirst())
				photoUri = cursor.getString(0);
			cursor.close();
		}
		if (photoUri == null)
			return null;
		try {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(photoUri));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
