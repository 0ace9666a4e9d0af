/*
 * Queries the call log provider with a fixed projection in the provider's default sort order and
 * binds each row to a two-line list item through a custom binder. The first line gets the cached
 * name or the number, and the second gets the call type and date. managedQuery ties the cursor's
 * lifetime to the activity.
 */
package com.dravilix.fullcaller.ui;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lists the phone's recent calls, newest first: the name (or the number when none is cached), the
 * call type and the date.
 */
public class CallLogActivity extends ListActivity {
	private static final String[] PROJECTION = { Calls._ID, Calls.CACHED_NAME, Calls.NUMBER, Calls.TYPE, Calls.DATE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor cursor = managedQuery(Calls.CONTENT_URI, PROJECTION, null, null, Calls.DEFAULT_SORT_ORDER);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { Calls.CACHED_NAME, Calls.DATE }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Index 1 is CACHED_NAME, bound to text1; the only other bound column, DATE, goes
				// to the else branch, which reads TYPE and DATE by their fixed projection
				// positions 3 and 4.
				if (columnIndex == 1) {
					String name = cursor.getString(1);
					((TextView) view).setText(TextUtils.isEmpty(name) ? cursor.getString(2) : name);
				} else {
					((TextView) view).setText(getType(cursor.getInt(3)) + ", "
							+ DateFormat.getDateTimeInstance().format(new Date(cursor.getLong(4))));
				}
				// Returning true tells the adapter the view is already bound, so its default text
				// binding is skipped.
				return true;
			}
		});
		setListAdapter(adapter);
	}

	private static String getType(int type) {
		switch (type) {
		case Calls.INCOMING_TYPE:
			return "Incoming";
		case Calls.OUTGOING_TYPE:
			return "Outgoing";
		case Calls.MISSED_TYPE:
			return "Missed";
		default:
			return "Other";
		}
	}
}
