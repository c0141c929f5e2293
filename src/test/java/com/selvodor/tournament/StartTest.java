/*
 * Checks how setup reaches NotificationSyncService under Robolectric: MainActivity must forward
 * its launch extras to the service intent, and the service must store user_id and api_base in the
 * "selvodor_prefs" shared preferences on its first start. Later starts that carry no extras, or a
 * null intent, must leave those stored values unchanged, and a null-intent start must return
 * START_STICKY.
 */
package com.selvodor.tournament;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String BASE = "http://127.0.0.1:9/api";

    @Test
    public void launchStartsServiceWithItsExtras() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("user_id", "u1").putExtra("api_base", BASE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The shadow records the intent passed to startService instead of running the service, so
        // this reads back exactly what MainActivity forwarded.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NotificationSyncService.class.getName(), started.getComponent().getClassName());
        assertEquals("u1", started.getStringExtra("user_id"));
        assertEquals(BASE, started.getStringExtra("api_base"));
    }

    @Test
    public void startStoresExtrasAndKeepsThemOnLaterStarts() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, NotificationSyncService.class)
                .putExtra("user_id", "u1").putExtra("api_base", BASE);
        ServiceController<NotificationSyncService> controller =
                Robolectric.buildService(NotificationSyncService.class, intent).create().startCommand(0, 1);
        try {
            NotificationSyncService service = controller.get();
            SharedPreferences prefs = app.getSharedPreferences("selvodor_prefs", Context.MODE_PRIVATE);
            assertEquals("u1", prefs.getString("user_id", null));
            assertEquals(BASE, prefs.getString("api_base", null));

            // A start whose intent has no extras, then a null intent, the form Android uses when
            // it restarts a sticky service; neither may overwrite what the first start stored.
            service.onStartCommand(new Intent(app, NotificationSyncService.class), 0, 2);
            assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 3));
            assertEquals("u1", prefs.getString("user_id", null));
            assertEquals(BASE, prefs.getString("api_base", null));
        } finally {
            // Destroyed in finally so a failed assertion still tears the service down before the
            // next test.
            controller.destroy();
        }
    }
}
