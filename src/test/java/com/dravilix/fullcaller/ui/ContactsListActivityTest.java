/*
 * Checks the contacts screen in four ways: it lists contacts sorted by display name, a tapped row
 * opens the detail screen with its id, lookup key and name as extras, the options menu reaches the
 * gallery and settings, and search mode lists only matching names. setUp registers a fake contacts
 * provider whose answer depends on the queried Uri. That lets one fixture serve both the full list
 * and the filtered search.
 */
package com.dravilix.fullcaller.ui;

import static com.dravilix.fullcaller.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.widget.ListView;
import android.widget.TextView;

import com.dravilix.fullcaller.Fixtures;
import com.dravilix.fullcaller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

	@Before
	public void setUp() {
		// The contacts provider: all contacts, or those whose name holds the filter Uri's query.
		Fixtures.provide("com.android.contacts", new String[] { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME },
				new Fixtures.RowsProvider.Rows() {
					@Override
					public Object[][] answer(Uri uri, String sortOrder) {
						List<Object[]> rows = new ArrayList<Object[]>();
						for (Object[] row : new Object[][] { { 1, "lk1", "Alice" }, { 2, "lk2", "Bob" } }) {
							// A Uri whose path holds "filter" counts as a search, and its last
							// segment is the search text. For example, "Ali" keeps Alice and drops
							// Bob, while any other Uri returns both rows.
							if (!uri.getPath().contains("filter") || ((String) row[2]).contains(uri.getLastPathSegment()))
								rows.add(row);
						}
						return rows.toArray(new Object[0][]);
					}
				});
	}

	/**
	 * Each adapter view here is itself the TextView, so its text is the shown name.
	 */
	private static List<String> names(ContactsListActivity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return names;
	}

	@Test
	public void listsContactsAndOpensTheTappedOne() {
		ContactsListActivity activity = Robolectric.setupActivity(ContactsListActivity.class);
		assertEquals("[Alice, Bob]", names(activity).toString());
		// The fixture rows are already in name order, so only the recorded sort order proves the
		// query sorts by display name.
		assertEquals(Contacts.DISPLAY_NAME, Fixtures.RowsProvider.lastSortOrder);

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Position 1 with id 2 is Bob's row. The extras below must come from that row, with the
		// numeric id arriving as the string "2".
		list.performItemClick(null, 1, 2);

		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("_ID"));
		assertEquals("lk2", detail.getStringExtra("_KEY"));
		assertEquals("Bob", detail.getStringExtra("_NAME"));
	}

	@Test
	public void optionsMenuReachesGalleryAndSettings() {
		ContactsListActivity activity = Robolectric.setupActivity(ContactsListActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_gallery);
		assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchListsMatchesUnderItsTitleAndRefusesANewSearch() {
		// A search intent carrying "Ali" puts the screen in search mode: the title carries the
		// query and the list holds only Alice.
		ContactsListActivity activity = Robolectric.buildActivity(ContactsListActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Ali")).setup().get();
		assertEquals("Search results for Ali", activity.getTitle().toString());
		assertEquals("[Alice]", names(activity).toString());
		// Returning false shows that a search results screen refuses to start another search.
		assertFalse(activity.onSearchRequested());
	}
}
