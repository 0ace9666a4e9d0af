/*
 * Shows the contacts list and, when launched by a search intent, passes the query to the
 * ContactsListFragment and titles the screen with it. Picking a contact opens DetailActivity with
 * the contact's id, lookup key and name as extras. An ad is shown on creation when the ad manager
 * reports ready, and Back then shows one too and closes the screen.
 */
package com.dravilix.fullcaller.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravilix.fullcaller.ApplicationController;
import com.dravilix.fullcaller.R;

/**
 * Displays a list of contacts.
 */
public class ContactsListActivity extends FragmentActivity implements ContactsListFragment.OnContactsInteractionListener {
  @SuppressWarnings("unused")
private static final String TAG = "ContactsListActivity";

  /**
   * True only for instances launched by ACTION_SEARCH; onSearchRequested reads it to block a
   * search started from the results screen.
   */
  private boolean isSearchResultView = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
      final String searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
      // The fragment must be declared in activity_main under R.id.contact_list, or the
      // setSearchQuery call below fails.
      final ContactsListFragment mContactsListFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.contact_list);
      isSearchResultView = true;
      mContactsListFragment.setSearchQuery(searchQuery);
      String title = getString(R.string.contacts_list_search_results_title, searchQuery);
      setTitle(title);

    }
    
    //Code for google analytics
    Tracker t = ((ApplicationController) getApplication()).getTracker();
    t.setScreenName("ContactListActivity");
    t.send(new HitBuilders.AppViewBuilder().build());
    /*
     *  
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
	        // When an ad is ready, Back shows it, finishes and consumes the key; otherwise the
	        // default Back handling runs.
	        if(AdMobManager.isReady(this.getApplication())){
	          AdMobManager.show();
	          finish();
	          return true;
	        }
	      }
	    return super.onKeyDown(keyCode, event);
  }
  @Override
  public void onContactSelected(Uri contactUri, String contactId, String lookupKey, String contactName) {

    Intent i=new Intent(ContactsListActivity.this, DetailActivity.class);
    i.setData(contactUri);
    // The keys _ID, _KEY and _NAME match the ones DetailActivity.loadContactImage reads.
    i.putExtra("_ID", contactId);
    i.putExtra("_KEY", lookupKey);
    i.putExtra("_NAME", contactName);
    startActivity(i);
  }

  @Override
  public void onSelectionCleared() {
  }

  @Override
  public boolean onSearchRequested() {
    // Short-circuits: in a search-result view it returns false without calling the superclass, so
    // no search UI opens.
    return !isSearchResultView && super.onSearchRequested();
  }
}
