package com.dravilix.fullcaller;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener the user grants access to; that access lets the app show its call
 * overlay and reach the telecom media session. It handles no notification itself.
 */
public class NotificationReceiverService extends NotificationListenerService {
}
