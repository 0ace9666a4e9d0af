/*
 * Tests the auto-answer service against a fake telecom media session. setUp wraps a dynamic proxy
 * of the ISessionController binder in a MediaController, records each KeyEvent sent through
 * sendMediaButton, and registers the controller under the telecom package. answer sets the call
 * state, runs onHandleIntent on a created service, and returns the application's recorded
 * broadcasts. A pass means two MEDIA_BUTTON broadcasts, down then up, plus a HEADSETHOOK key to
 * telecom, and only while ringing.
 */
package com.dravilix.fullcaller.service;

import static com.dravilix.fullcaller.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.dravilix.fullcaller.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AutoAnswerIntentServiceTest {
	/**
	 * Keys the fake telecom session receives, in arrival order.
	 */
	private final List<KeyEvent> telecomKeys = new ArrayList<KeyEvent>();

	@Before
	public void setUp() throws Exception {
		Fixtures.grantNotificationAccess();
		// The telecom session's binder, as the platform would hand it to a MediaController.
		Class<?> binderType = Class.forName("android.media.session.ISessionController");
		Object binder = Proxy.newProxyInstance(binderType.getClassLoader(), new Class<?>[] { binderType },
				(proxy, method, args) -> {
					if (method.getName().equals("sendMediaButton"))
						telecomKeys.add((KeyEvent) args[args.length - 1]);
					// Boolean methods answer true and int methods 0, so the controller's other
					// binder calls succeed; every other return type gets null.
					return method.getReturnType() == boolean.class ? (Object) true : method.getReturnType() == int.class ? (Object) 0 : null;
				});
		MediaController telecom = new MediaController(app(),
				MediaSession.Token.class.getConstructor(int.class, binderType).newInstance(0, binder));
		// This package name marks the controller as the telecom session's.
		shadowOf(telecom).setPackageName("com.android.server.telecom");
		shadowOf((MediaSessionManager) app().getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(telecom);
	}

	private List<Intent> answer(int callState) {
		shadowOf(app()).grantPermissions("android.permission.BLUETOOTH");
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
		// onHandleIntent is called directly on the created service, so it runs on the test thread,
		// not on a worker.
		Robolectric.buildService(AutoAnswerIntentService.class).create().get().onHandleIntent(new Intent());
		// The returned list is the shadow's live record, so broadcasts sent later still appear in
		// it.
		return shadowOf(app()).getBroadcastIntents();
	}

	@Test
	public void ringingCallGetsHeadsetHookPresses() throws Exception {
		final List<Intent> broadcasts = answer(TelephonyManager.CALL_STATE_RINGING);

		// The broadcasts and the telecom key may arrive later through posted work, so the test
		// polls for both.
		Fixtures.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return broadcasts.size() == 2 && !telecomKeys.isEmpty();
			}
		});
		assertEquals(Intent.ACTION_MEDIA_BUTTON, broadcasts.get(0).getAction());
		assertEquals(KeyEvent.ACTION_DOWN,
				((KeyEvent) broadcasts.get(0).getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getAction());
		assertEquals(KeyEvent.ACTION_UP,
				((KeyEvent) broadcasts.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getAction());
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, telecomKeys.get(0).getKeyCode());
	}

	@Test
	public void nothingIsPressedWhenNotRingingOrWithoutTheRequiredHeadset() throws Exception {
		// Off-hook means no ringing call, so nothing is broadcast.
		assertTrue(answer(TelephonyManager.CALL_STATE_OFFHOOK).isEmpty());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("headset_only", true).commit();
		// With headset_only set and no headset connected, there is no broadcast and no telecom
		// key.
		assertTrue(answer(TelephonyManager.CALL_STATE_RINGING).isEmpty());
		assertTrue(telecomKeys.isEmpty());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
				BluetoothProfile.STATE_CONNECTED);
		final List<Intent> broadcasts = answer(TelephonyManager.CALL_STATE_RINGING);
		// The telecom key is already sent when onHandleIntent returns, while the two broadcasts
		// still have to be waited for.
		assertEquals(1, telecomKeys.size());
		Fixtures.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return broadcasts.size() == 2;
			}
		});
	}
}
