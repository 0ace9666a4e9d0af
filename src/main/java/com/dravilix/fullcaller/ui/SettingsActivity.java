/*
 * Binds one toggle to the show-call-log preference, reading it once at creation and writing it
 * back on each change. It also logs a screen view to the analytics tracker and shows an ad when
 * one is ready.
 */
package com.dravilix.fullcaller.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravilix.fullcaller.ApplicationController;
import com.dravilix.fullcaller.PreferencesManager;
import com.dravilix.fullcaller.R;

public class SettingsActivity extends Activity implements View.OnClickListener {
	private ToggleButton toggleCallLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		toggleCallLog = (ToggleButton) findViewById(R.id.toggleButtonCallLog);
		// The saved state is applied before the listener is attached, so loading it does not write
		// it back.
		toggleCallLog.setChecked(PreferencesManager.isShowCallLog(getBaseContext()));
		toggleCallLog
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						PreferencesManager.setShowCallLog(getBaseContext(), isChecked);

					}
				});
		Tracker t = ((ApplicationController) getApplication()).getTracker();
		t.setScreenName("SettingsActivity");
		t.send(new HitBuilders.AppViewBuilder().build());
		if (AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}
	}

	/**
	 * The back key, while an ad is ready, shows the ad and closes the screen, consuming the event;
	 * otherwise default handling runs.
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

	@Override
	public void onClick(View view) {
		// Only the done button is handled, closing the screen; any other id is ignored.
		switch (view.getId()) {
		case R.id.imageButtonDone:
			finish();
			break;
		default:
			break;
		}
	}

}
