/*
 * Checks the settings screen. The call-log toggle starts off, a click stores the setting, a new
 * screen shows it checked, and the done button closes the screen.
 */
package com.dravilix.fullcaller.ui;

import static com.dravilix.fullcaller.Fixtures.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.dravilix.fullcaller.PreferencesManager;
import com.dravilix.fullcaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void toggleStoresCallLogSettingShownOnEntryAndDoneCloses() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButtonCallLog)).isChecked());
		activity.findViewById(R.id.toggleButtonCallLog).performClick();
		assertTrue(PreferencesManager.isShowCallLog(app()));

		// A fresh activity proves the checked state is read back from the stored preference rather
		// than kept in the old view.
		activity = Robolectric.setupActivity(SettingsActivity.class);
		assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButtonCallLog)).isChecked());
		activity.findViewById(R.id.imageButtonDone).performClick();
		assertTrue(activity.isFinishing());
	}
}
