/*
 * Runs NotificationSyncService against an in-process backend built on the JDK HttpServer, bound to
 * loopback. The stream endpoint turns each string taken from the events queue into one server-sent
 * "data:" event until it takes DROP, which ends the response and simulates a dropped connection.
 * The notifications endpoint answers each poll with the current notifications JSON and records the
 * path. The streams and polls counters let waitFor observe connects, reconnects and catch-up
 * polls, while alerts() reads only the alert channel. Other tests cover the foreground
 * notification, both channels, self-stop on create, the restart alarm and wake-lock release.
 */
package com.selvodor.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String DROP = "DROP";

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Shared by every stream connection: whichever handler is blocked in take() receives the next
     * event.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Counts stream connections opened; reaching 2 shows the service reconnected after a DROP.
     */
    private final AtomicInteger streams = new AtomicInteger();
    /**
     * Request paths in arrival order; handler threads add while the test thread reads, hence the
     * copy-on-write list.
     */
    private final List<String> polls = new CopyOnWriteArrayList<>();
    /**
     * JSON array text served by the next poll, replaced by tests between polls, volatile so
     * handler threads see the change.
     */
    private volatile String notifications = "[]";
    private HttpServer server;
    private ServiceController<NotificationSyncService> controller;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the OS pick a free port, which start() reads back to build api_base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a long-lived stream and polls run at once; daemon threads keep a
        // handler stuck in take() from holding the JVM open.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/api/realtime/stream", exchange -> {
            streams.incrementAndGet();
            // Length 0 selects a chunked response of unknown length, so each event can be flushed
            // as it is queued.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (String e = events.take(); !DROP.equals(e); e = events.take()) {
                    out.write(("data: " + e + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (InterruptedException ignored) {}
        });
        server.createContext("/api/notifications", exchange -> {
            polls.add(exchange.getRequestURI().getPath());
            // Same envelope on every poll: {"success":true,"notifications":[...]}.
            byte[] body = ("{\"success\":true,\"notifications\":" + notifications + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
        events.add(DROP);
        // DROP was queued first so a handler still waiting in take() finishes; stop(0) then closes
        // without a grace period.
        server.stop(0);
    }

    private NotificationSyncService start() {
        Intent intent = new Intent(app, NotificationSyncService.class)
                .putExtra("user_id", "u1")
                .putExtra("api_base", "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        // Kept in the field so @After destroys the service even when a test fails.
        controller = Robolectric.buildService(NotificationSyncService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times at 50 ms, about 10 s, then asserts once more so a late success
        // still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out", condition.getAsBoolean());
    }

    private List<Notification> alerts() {
        List<Notification> alerts = new ArrayList<>(shadowOf(nm).getAllNotifications());
        // Drops the foreground sync notification, which sits on ff_esports_background_channel.
        alerts.removeIf(n -> !"ff_esports_channel".equals(n.getChannelId()));
        return alerts;
    }

    private List<String> alertTitles() {
        return alerts().stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE)).toList();
    }

    private void send(String type, String payload) throws InterruptedException {
        events.add("{\"type\":\"" + type + "\",\"payload\":" + payload + "}");
        Thread.sleep(10);
    }

    /**
     * createdAt is an ISO-8601 Instant ageMs in the past; ageMs 60_000 makes an item one minute
     * old.
     */
    private static String item(String id, String title, long ageMs) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"message\":\"m\",\"createdAt\":\""
                + Instant.now().minusMillis(ageMs) + "\"}";
    }

    @Test
    public void streamEventsAlertOncePerTargetIdAndMinute() throws Exception {
        // Room and rewards events are bucketed by wall-clock minute: keep them inside one.
        while (System.currentTimeMillis() % 60000 > 50000) Thread.sleep(200);
        start();
        waitFor(() -> streams.get() == 1);

        // Expected five alerts: n1 once (the repeat with "ALL" shares its id), n2 skipped as it
        // targets u2, n3 for u1, one passcode alert for both m1 room events, one rewards alert for
        // both payout events, none for SOMETHING_ELSE or bad JSON, and End, which has no target.
        send("BROADCAST_NOTIFICATION", "{\"id\":\"n1\",\"title\":\"Finals\",\"message\":\"Starts at 8\",\"targetUserId\":\"all\"}");
        send("BROADCAST_NOTIFICATION", "{\"id\":\"n2\",\"title\":\"Other\",\"targetUserId\":\"u2\"}");
        send("BROADCAST_NOTIFICATION", "{\"id\":\"n1\",\"title\":\"Finals\",\"targetUserId\":\"ALL\"}");
        send("BROADCAST_NOTIFICATION", "{\"id\":\"n3\",\"title\":\"Yours\",\"message\":\"Check in\",\"targetUserId\":\"u1\"}");
        send("ROOM_PUBLISHED", "{\"matchId\":\"m1\"}");
        send("ROOM_CREDENTIALS_UPDATED", "{\"matchId\":\"m1\"}");
        send("RESULTS_DISBURSED", "{}");
        send("MASS_BONUS", "{}");
        send("SOMETHING_ELSE", "{\"title\":\"x\"}");
        // Malformed event; End still arriving after it shows the stream keeps running past a parse
        // failure.
        events.add("{not json");
        Thread.sleep(10);
        send("BROADCAST_NOTIFICATION", "{\"id\":\"n4\",\"title\":\"End\"}");
        waitFor(() -> alertTitles().contains("End"));

        List<String> titles = alertTitles();
        assertEquals(titles.toString(), 5, titles.size());
        assertTrue(titles.containsAll(List.of("Finals", "Yours", "🔑 Custom Room Passcode Ready!",
                "🏆 Match Rewards & Cash Credited!")));
        Notification finals = alerts().get(titles.indexOf("Finals"));
        assertEquals("Starts at 8", finals.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void catchUpPollAlertsOnlyUnseenRecentItems() throws Exception {
        // The first poll should alert only Recent: Old is 16 minutes old and NoId has an empty id.
        notifications = "[" + item("p1", "Recent", 60_000) + "," + item("p2", "Old", 16 * 60_000) + ","
                + item("", "NoId", 0) + "]";
        start();
        waitFor(() -> alertTitles().contains("Recent"));
        // The poll URL is api_base followed by /notifications/ and the user id.
        assertEquals("/api/notifications/u1", polls.get(0));

        send("BROADCAST_NOTIFICATION", "{\"id\":\"s1\",\"title\":\"Live\"}");
        waitFor(() -> alertTitles().contains("Live"));
        // The second poll repeats p1 and s1, both already alerted, so neither may alert again;
        // total stays Recent, Live, End.
        notifications = "[" + item("p1", "Recent", 60_000) + "," + item("s1", "Live", 0) + "]";
        events.add(DROP);
        waitFor(() -> streams.get() == 2);
        send("BROADCAST_NOTIFICATION", "{\"id\":\"s2\",\"title\":\"End\"}");
        waitFor(() -> alertTitles().contains("End"));

        // One poll at start and one after the reconnect.
        assertEquals(2, polls.size());
        List<String> titles = alertTitles();
        assertEquals(titles.toString(), 3, titles.size());
    }

    @Test
    public void droppedStreamIsPolledAndReconnected() throws Exception {
        start();
        // Each connection, the first included, comes with one poll.
        waitFor(() -> streams.get() == 1 && polls.size() == 1);
        events.add(DROP);
        waitFor(() -> streams.get() == 2 && polls.size() == 2);
    }

    @Test
    public void alertOpensNotificationsScreen() throws Exception {
        start();
        waitFor(() -> streams.get() == 1);
        send("BROADCAST_NOTIFICATION", "{\"id\":\"a1\",\"title\":\"Tap me\"}");
        waitFor(() -> alertTitles().contains("Tap me"));

        Notification alert = alerts().get(0);
        // Tapping the alert must open MainActivity with screen=NotificationsScreen, and its small
        // icon is the launcher mipmap.
        assertEquals(R.mipmap.ic_launcher, alert.getSmallIcon().getResId());
        Intent target = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("NotificationsScreen", target.getStringExtra("screen"));
    }

    @Test
    public void startRunsInForegroundWithBothChannels() {
        NotificationSyncService service = start();
        assertNotNull(nm.getNotificationChannel("ff_esports_channel"));
        assertNotNull(nm.getNotificationChannel("ff_esports_background_channel"));
        // Foreground notification id 9001 is on the background channel, apart from alerts.
        assertEquals(9001, shadowOf(service).getLastForegroundNotificationId());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("FF Esports Live Sync", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ff_esports_background_channel", ongoing.getChannelId());
    }

    @Test
    public void createStopsItselfAndCancelsServiceNotification() {
        // Posts a notification under 9001 beforehand so the null assertion proves create() cancels
        // it.
        nm.notify(9001, new Notification.Builder(app, "any").setSmallIcon(R.mipmap.ic_launcher).build());
        // Only create() with no start intent, so nothing has been set up; the service must stop
        // itself.
        controller = Robolectric.buildService(NotificationSyncService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(9001));
    }

    @Test
    public void taskRemovalSchedulesRestartInOneSecond() {
        controller = Robolectric.buildService(NotificationSyncService.class).create();
        controller.get().onTaskRemoved(new Intent());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // Trigger about 1000 ms after now on the elapsed clock, with 100 ms tolerance.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs(), 100);
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(NotificationSyncService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * After destroy the wake lock must be released and the loop must not reconnect: DROP ends the
     * still-open stream, and after 3.5 s the count must still be 1.
     */
    @Test
    public void destroyEndsLoopAndReleasesWakeLock() throws Exception {
        start();
        waitFor(() -> streams.get() == 1);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        waitFor(wakeLock::isHeld);
        controller.destroy();
        controller = null;
        assertFalse(wakeLock.isHeld());
        events.add(DROP);
        Thread.sleep(3500);
        assertEquals(1, streams.get());
    }
}
