/*
 * The app's run in its host, Robolectric: launches MainActivity with the user_id and api_base
 * given as system properties, starts the service from the intent that MainActivity started, prints
 * each notification as it is posted, and destroys the service after the given seconds. Its name
 * keeps it out of `mvn test`; the README gives the command that starts it.
 */
package com.selvodor.tournament;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LiveRun {
    @Test
    public void run() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("user_id", System.getProperty("user_id", ""))
                .putExtra("api_base", System.getProperty("api_base", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ServiceController<NotificationSyncService> service = Robolectric
                .buildService(NotificationSyncService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Set<Notification> printed = new HashSet<>();
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            for (Notification n : new ArrayList<>(shadowOf(nm).getAllNotifications())) {
                if (printed.add(n)) {
                    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
                    String screen = tap.getStringExtra("screen");
                    System.out.println("[" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getString(Notification.EXTRA_TEXT)
                            + " | tap opens " + tap.getComponent().getShortClassName()
                            + (screen != null ? " screen=" + screen : ""));
                }
            }
            Thread.sleep(200);
        }
        service.destroy();
    }
}
