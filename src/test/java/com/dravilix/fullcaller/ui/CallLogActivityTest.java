/*
 * Checks under Robolectric that the call-log screen lists calls newest first. The first line of
 * each row shows the cached name, or the number when no name is cached. The second line shows the
 * call type and then the date.
 */
package com.dravilix.fullcaller.ui;

import static org.junit.Assert.assertEquals;

import android.provider.CallLog.Calls;
import android.widget.ListView;
import android.widget.TextView;

import com.dravilix.fullcaller.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CallLogActivityTest {

	@Test
	public void listsRecentCallsNewestFirstWithNameOrNumberTypeAndDate() {
		// Two calls are provided. The newer one (date 2000000) is missed and has a cached name;
		// the older one (1000000) is outgoing with a null name. Together they cover both the
		// ordering and the fallback to the number.
		Fixtures.provide("call_log", new String[] { Calls._ID, Calls.CACHED_NAME, Calls.NUMBER, Calls.TYPE, Calls.DATE },
				new Object[] { 1, "Erin", "5550401", Calls.MISSED_TYPE, 2000000L },
				new Object[] { 2, null, "5550402", Calls.OUTGOING_TYPE, 1000000L });

		ListView list = Robolectric.setupActivity(CallLogActivity.class).getListView();

		assertEquals(Calls.DEFAULT_SORT_ORDER, Fixtures.RowsProvider.lastSortOrder);
		assertEquals("Erin", text(list, 0, android.R.id.text1));
		// The expected date comes from the same default DateFormat, so the check holds in any
		// locale and time zone of the test machine.
		assertEquals("Missed, " + DateFormat.getDateTimeInstance().format(new Date(2000000L)), text(list, 0, android.R.id.text2));
		assertEquals("5550402", text(list, 1, android.R.id.text1));
		assertEquals("Outgoing, " + DateFormat.getDateTimeInstance().format(new Date(1000000L)), text(list, 1, android.R.id.text2));
	}

	/**
	 * Asks the adapter for a fresh row view, with no view to recycle, and reads the text of the
	 * given child id.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
