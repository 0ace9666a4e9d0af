/*
 * Checks the overlay for dialled calls: dial registers a fake contact, sets the state to ringing,
 * sends NEW_OUTGOING_CALL and waits for the overlay window. Each test then moves the call to
 * off-hook or idle through the telephony shadow and checks the in-call layout, the end-call button
 * and the overlay's removal.
 */
package com.dravilix.fullcaller.receiver;

import static com.dravilix.fullcaller.Fixtures.app;
import static com.dravilix.fullcaller.Fixtures.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dravilix.fullcaller.Fixtures;
import com.dravilix.fullcaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {

	private View dial() throws Exception {
		// The rows answer every query, so the dialled number 5550300 resolves to Carol with
		// contact id 8.
		Fixtures.provide("com.android.contacts",
				new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID },
				new Object[] { "Carol", "8" });
		// The listener hears the current state at once; RINGING leaves the overlay as it is.
		IncomingCallReceiverTest.setCallState(TelephonyManager.CALL_STATE_RINGING);
		app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550300"));
		Fixtures.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !windows().isEmpty();
			}
		});
		return windows().get(0);
	}

	@Test
	public void dialledCallShowsOverlayWithInCallControlsAndEndRemovesIt() throws Exception {
		// A file with no extension in Videos is no contact's video.
		new File(Fixtures.appFolder(), "Videos/notes").createNewFile();
		long start = System.currentTimeMillis();
		View overlay = dial();
		IncomingCallReceiverTest.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

		// The assertion expects at least 900 ms to pass between sending the broadcast and the
		// overlay appearing.
		assertTrue(System.currentTimeMillis() - start >= 900);
		assertEquals("Carol Calling", ((TextView) overlay.findViewById(R.id.txtview_contact_name)).getText().toString());
		assertEquals("5550300", ((TextView) overlay.findViewById(R.id.txtview_contact_number)).getText().toString());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.linearLayout_outgoingcall).getVisibility());
		assertEquals(View.GONE, overlay.findViewById(R.id.linearLayout_incomingcall).getVisibility());

		// The end-call button removes the overlay at once, without waiting for an idle call state.
		overlay.findViewById(R.id.button_endcall).performClick();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void idleRemovesOverlay() throws Exception {
		dial();
		IncomingCallReceiverTest.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(windows().isEmpty());
	}
}
