package com.dravilix.fullcaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: providers that answer from the test's rows, storage, notification access, waiting. */
public class Fixtures {

	/** A content provider answering every query with the rows that the test gives. */
	public static class RowsProvider extends ContentProvider {
		public interface Rows {
			Object[][] answer(Uri uri, String sortOrder);
		}

		Rows rows;
		String[] columns;
		public static String lastSortOrder;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			lastSortOrder = sortOrder;
			List<String> names = Arrays.asList(columns);
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows.answer(uri, sortOrder)) {
				// Rows whose first value is the selection argument, when the query selects by id.
				if (args != null && !String.valueOf(row[0]).equals(args[0]))
					continue;
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = names.contains(projection[i]) ? row[names.indexOf(projection[i])] : null;
				cursor.addRow(values);
			}
			return cursor;
		}

		/** Serves this file for any Uri, as the contacts provider serves a contact's photo. */
		public static File file;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/** The media provider's scan of a file handed to another app: nothing to add. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			return new Bundle();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public static void provide(String authority, String[] columns, RowsProvider.Rows rows) {
		RowsProvider provider = Robolectric.buildContentProvider(RowsProvider.class).create(authority).get();
		provider.columns = columns;
		provider.rows = rows;
	}

	public static void provide(String authority, String[] columns, final Object[]... rows) {
		provide(authority, columns, new RowsProvider.Rows() {
			@Override
			public Object[][] answer(Uri uri, String sortOrder) {
				return rows;
			}
		});
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void grantNotificationAccess() {
		Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
				new ComponentName(app(), NotificationReceiverService.class).flattenToString());
	}

	/** Mounts external storage and returns the app folder; videos lie in its Videos folder. */
	public static File appFolder() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "dexati/fullcaller");
		new File(folder, "Videos").mkdirs();
		return folder;
	}

	/** Writes a bundled resource (a PNG or a video) to file. */
	public static File copy(int resource, File file) throws IOException {
		InputStream in = app().getResources().openRawResource(resource);
		FileOutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		out.close();
		return file;
	}

	/** Runs the main looper until condition holds, for work that other threads post to it. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}

	/** The views that the app has added to the window manager, such as the call overlay. */
	public static List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}
}
