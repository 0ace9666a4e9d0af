/*
 * Drives the incoming-call overlay: setUp grants notification access and sets the telephony state
 * to ringing, and ring sends PHONE_STATE_CHANGED and waits for a view to be added to the window
 * manager. Contacts come from a fake provider, and videos and HD images are files written into the
 * app folder. Later state changes, set through the telephony shadow, switch the overlay to its
 * in-call layout or remove it.
 */
package com.dravilix.fullcaller.receiver;

import static com.dravilix.fullcaller.Fixtures.app;
import static com.dravilix.fullcaller.Fixtures.appFolder;
import static com.dravilix.fullcaller.Fixtures.copy;
import static com.dravilix.fullcaller.Fixtures.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dravilix.fullcaller.Fixtures;
import com.dravilix.fullcaller.PreferencesManager;
import com.dravilix.fullcaller.R;
import com.dravilix.fullcaller.service.AutoAnswerIntentService;
import com.dravilix.fullcaller.ui.CallLogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallReceiverTest {
	/**
	 * Columns of the fake contacts rows: the display name, then the contact id that names the
	 * caller's video and image files.
	 */
	private static final String[] LOOKUP = { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.Contacts._ID };
	private File videos;

	@Before
	public void setUp() {
		videos = new File(appFolder(), "Videos");
		Fixtures.grantNotificationAccess();
		// Set before each broadcast, so the state the receiver's listener first hears is ringing
		// and not idle, which would remove the overlay.
		setCallState(TelephonyManager.CALL_STATE_RINGING);
	}

	static void setCallState(int state) {
		// The shadow calls the registered phone-state listeners directly on the calling thread,
		// which is why tests can assert straight after a state change.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
	}

	private View ring(String number) throws Exception {
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// The overlay is added by work posted to the main looper, so this idles the looper and
		// polls until a window appears, for up to five seconds.
		Fixtures.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !windows().isEmpty();
			}
		});
		return windows().get(0);
	}

	private static String text(View overlay, int id) {
		return ((TextView) overlay.findViewById(id)).getText().toString();
	}

	private static String video(View overlay) {
		return shadowOf((VideoView) overlay.findViewById(R.id.videoview)).getVideoURIString();
	}

	@Test
	public void ringingShowsCallerVideoAndAcceptStartsAutoAnswer() throws Exception {
		// The fake provider answers every query with this row, so any ringing number resolves to
		// Alice, contact id 5.
		Fixtures.provide("com.android.contacts", LOOKUP, new Object[] { "Alice", "5" });
		// A caller's video is Videos/<contact id>.mp4, so 5.mp4 belongs to Alice.
		copy(R.raw.vid_taj_small, new File(videos, "5.mp4"));

		View overlay = ring("5550101");

		assertEquals("Alice Calling", text(overlay, R.id.txtview_contact_name));
		assertEquals("5550101", text(overlay, R.id.txtview_contact_number));
		assertTrue(video(overlay).endsWith("5.mp4"));
		// Accept starts the auto-answer service instead of answering directly, and switches the
		// overlay to the in-call layout at once.
		overlay.findViewById(R.id.button_accept).performClick();
		assertEquals(AutoAnswerIntentService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.linearLayout_outgoingcall).getVisibility());
		assertEquals(View.GONE, overlay.findViewById(R.id.linearLayout_incomingcall).getVisibility());
	}

	@Test
	public void unknownCallerGetsDefaultVideoWhenSetElseABackground() throws Exception {
		// No contacts provider is registered in this test, so the lookup finds no contact and the
		// caller shows as Unknown.
		View overlay = ring("5550199");
		assertEquals("Unknown Calling", text(overlay, R.id.txtview_contact_name));
		assertEquals(View.GONE, overlay.findViewById(R.id.videoview).getVisibility());
		assertNotNull(overlay.findViewById(R.id.contact_image_view).getBackground());
		overlay.findViewById(R.id.imageButton_showdialpad).performClick();
		assertTrue(windows().isEmpty());

		copy(R.raw.vid_love2_small, new File(videos, "default.mp4"));
		// With default.mp4 present and the flag set, a second ring from the same unknown number
		// plays that file.
		PreferencesManager.setDefaultVideo(app(), true);
		assertTrue(video(ring("5550199")).endsWith("default.mp4"));
	}

	@Test
	public void contactWithoutVideoShowsHdImageScaledToScreen() throws Exception {
		Fixtures.provide("com.android.contacts", LOOKUP, new Object[] { "Bob", "6" });
		// HD images are named by contact id and lie in the app folder itself, not in Videos.
		copy(R.drawable.background2, new File(appFolder(), "6.jpeg"));

		View overlay = ring("5550102");

		ImageView image = (ImageView) overlay.findViewById(R.id.contact_image_view);
		assertEquals(View.VISIBLE, image.getVisibility());
		// A drawable width equal to the display width shows the image was scaled to the screen,
		// not shown at its own size.
		assertEquals(app().getResources().getDisplayMetrics().widthPixels, image.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void rejectEndsCallRemovesOverlayAndOpensCallLogWhenSet() throws Exception {
		PreferencesManager.setShowCallLog(app(), true);
		ring("5550103").findViewById(R.id.button_reject).performClick();

		assertTrue(windows().isEmpty());
		assertEquals(CallLogActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void speakerAndMuteToggleTheAudio() throws Exception {
		View overlay = ring("5550104");
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);

		overlay.findViewById(R.id.imageButton_speaker_state).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		overlay.findViewById(R.id.imageButton_speaker_state).performClick();
		assertFalse(audio.isSpeakerphoneOn());

		overlay.findViewById(R.id.imageButton_mute_state).performClick();
		// Mute changes the ringer mode, not the microphone; a second press restores normal mode.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		overlay.findViewById(R.id.imageButton_mute_state).performClick();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		// Muted while ringing: the ringer comes back when the call ends.
		overlay.findViewById(R.id.imageButton_mute_state).performClick();
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void offhookShowsInCallControlsAndIdleRemovesOverlay() throws Exception {
		PreferencesManager.setShowCallLog(app(), true);
		View overlay = ring("5550105");

		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.linearLayout_outgoingcall).getVisibility());
		assertEquals(View.GONE, overlay.findViewById(R.id.linearLayout_incomingcall).getVisibility());
		// Going off-hook opens nothing; the call log waits for the call to end.
		assertNull(shadowOf(app()).getNextStartedActivity());

		setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(windows().isEmpty());
		assertEquals(CallLogActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nothingShowsWithoutNotificationAccess() throws Exception {
		// Clearing the enabled-listeners setting removes the access that setUp granted.
		Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", null);
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		// No window is expected, so there is nothing to poll for; a short sleep gives background
		// work time to post before the looper is idled.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(windows().isEmpty());
	}
}
