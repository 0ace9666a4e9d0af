/*
 * Checks the manifest registrations. BootUpReceiver must be the first receiver resolved for
 * BOOT_COMPLETED and must start no activity when that broadcast arrives.
 * NotificationReceiverService must be the package's notification listener, guarded by the bind
 * permission so that only the system can bind it.
 */
package com.dravilix.fullcaller.receiver;

import static com.dravilix.fullcaller.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.NotificationListenerService;

import com.dravilix.fullcaller.NotificationReceiverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

	@Test
	public void bootReceiverAndNotificationListenerAreRegistered() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(boot, 0);
		// get(0) assumes at least one receiver matches; an empty list fails the test with
		// IndexOutOfBoundsException rather than an assertion.
		assertEquals(BootUpReceiver.class.getName(), receivers.get(0).activityInfo.name);
		app().sendBroadcast(boot);
		// Idling the main looper delivers the queued broadcast before the test checks for a
		// started activity.
		shadowOf(app().getMainLooper()).idle();
		assertEquals(null, shadowOf(app()).getNextStartedActivity());

		ResolveInfo listener = app().getPackageManager().resolveService(
				new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app().getPackageName()), 0);
		assertEquals(NotificationReceiverService.class.getName(), listener.serviceInfo.name);
		assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", listener.serviceInfo.permission);
	}
}
