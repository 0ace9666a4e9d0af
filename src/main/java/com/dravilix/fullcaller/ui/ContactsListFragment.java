/*
 * Lists the names from the contacts provider, sorted by display name: all contacts, or the filter
 * Uri built from mSearchTerm. A tap reads that row's id, lookup key and name back from the
 * adapter's cursor and passes them, with a lookup Uri, to the hosting activity. The options menu
 * either starts the activity's search or opens the gallery or settings screens.
 */
package com.dravilix.fullcaller.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dravilix.fullcaller.R;

/**
 * Lists the phone's contacts by display name, or only those matching the search query.
 */
public class ContactsListFragment extends ListFragment {
	/**
	 * Column order matters: onListItemClick reads the id, lookup key and name at indexes 0, 1 and
	 * 2.
	 */
	private static final String[] PROJECTION = { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME };

	private OnContactsInteractionListener mOnContactSelectedListener;
	private String mSearchTerm;

	/**
	 * Implemented by the hosting activity, which opens the tapped contact.
	 */
	public interface OnContactsInteractionListener {
		void onContactSelected(Uri contactUri, String contactId, String lookupKey, String contactName);

		void onSelectionCleared();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// OnContactsInteractionListener.
		mOnContactSelectedListener = (OnContactsInteractionListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Uri.encode percent-encodes the term so that spaces or slashes stay within one path
		// segment; for example "Ann Lee" becomes "Ann%20Lee".
		Uri uri = mSearchTerm == null ? Contacts.CONTENT_URI
				: Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchTerm));
		Cursor cursor = getActivity().managedQuery(uri, PROJECTION, null, null, Contacts.DISPLAY_NAME);
		setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, cursor,
				new String[] { Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }, 0));
	}

	/**
	 * Lists only the contacts matching query; set before the list is loaded.
	 */
	public void setSearchQuery(String query) {
		// Only onActivityCreated reads this, so a call after the list is shown does not requery
		// it.
		mSearchTerm = query;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = ((SimpleCursorAdapter) getListAdapter()).getCursor();
		cursor.moveToPosition(position);
		String lookupKey = cursor.getString(1);
		// getLookupUri joins the id and lookup key into a Uri that still finds the contact if its
		// row id changes later.
		Uri contactUri = Contacts.getLookupUri(cursor.getLong(0), lookupKey);
		mOnContactSelectedListener.onContactSelected(contactUri, cursor.getString(0), lookupKey, cursor.getString(2));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_list_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			getActivity().onSearchRequested();
			return true;
		case R.id.menu_gallery:
			startActivity(new Intent(getActivity(), GalleryActivity.class));
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
