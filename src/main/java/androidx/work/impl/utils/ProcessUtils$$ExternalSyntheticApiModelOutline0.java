/*
 * Starts the given service in the foreground with a notification id, its notification and a
 * foreground service type.
 */
package androidx.work.impl.utils;

import android.app.Notification;

import androidx.work.impl.foreground.SystemForegroundService;

public final class ProcessUtils$$ExternalSyntheticApiModelOutline0 {
    public static void m(SystemForegroundService systemForegroundService, int i, Notification notification, int i2) {
        systemForegroundService.startForeground(i, notification, i2);
    }
}
