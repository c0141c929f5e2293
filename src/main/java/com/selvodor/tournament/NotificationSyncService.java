/*
 * Keeps tournament alerts flowing from a backend to the system notification shade by reading a
 * server-sent event stream and posting local notifications. onStartCommand stores the user id and
 * API base from the start intent in shared preferences, and getApiBase and getStoredUserId read them
 * back for every connection. runSyncLoop holds the stream open and hands each data line to
 * handleStreamEvent; after connecting, and after any failure, it calls pollRecentNotifications to
 * catch up over plain HTTP. Both paths funnel into postSystemAlert and share processedNotifIds, so
 * the same notification id seen on the stream and in a poll alerts only once. onCreate removes the
 * service notification and asks the service to stop itself.
 */
package com.selvodor.tournament;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSyncService extends Service {
    private static final String TAG = "NotificationSyncService";
    private static final String PREFS_NAME = "selvodor_prefs";
    private static final String ALERTS_CHANNEL_ID = "ff_esports_channel";
    private static final String SERVICE_CHANNEL_ID = "ff_esports_background_channel";
    /**
     * Must be the same id passed to startForeground and to cancel in onCreate, or the ongoing
     * service notification would be left on screen.
     */
    private static final int SERVICE_NOTIFICATION_ID = 9001;
    private static final String DEFAULT_API_BASE = "https://www.esports-backend.example/api";

    /**
     * A single worker thread, so at most one sync loop or poll runs on it at a time; shutdownNow
     * in onDestroy interrupts that thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private PowerManager.WakeLock wakeLock;
    /**
     * Volatile because it is written from onDestroy on the main thread and read on each pass of
     * runSyncLoop on another thread.
     */
    private volatile boolean isRunning = false;

    /**
     * Dedup keys shared by stream handling and polling: notification ids, plus minute-bucketed
     * keys for room and reward events. Keys are only added, never removed, so a key stays
     * suppressed for the life of this instance.
     */
    private final Set<String> processedNotifIds = Collections.synchronizedSet(new HashSet<>());

    @Override
    public void onCreate() {
        super.onCreate();
        // Stop the persistent background service entirely
        try {
            // Removes any foreground status and its notification before stopSelf; failures are
            // swallowed so stopSelf is always reached.
            stopForeground(true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(SERVICE_NOTIFICATION_ID);
            }
        } catch (Exception ignored) {}
        stopSelf();
    }

    /**
     * Channels exist only from API level O, so older devices skip this and the builders use the
     * channel-less constructor. Creating a channel whose id already exists updates its name and
     * description, but the system keeps any importance the user has changed.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Low importance background service channel
                NotificationChannel svcChan = new NotificationChannel(
                        SERVICE_CHANNEL_ID,
                        "FF Esports Background Service",
                        NotificationManager.IMPORTANCE_LOW
                );
                svcChan.setDescription("Keeps live sync active for instant tournament alerts & room codes");
                svcChan.setShowBadge(false);
                svcChan.enableLights(false);
                svcChan.enableVibration(false);
                nm.createNotificationChannel(svcChan);

                // High importance alerts channel for incoming alerts
                NotificationChannel alertChan = new NotificationChannel(
                        ALERTS_CHANNEL_ID,
                        "Free Fire Esports Alerts",
                        NotificationManager.IMPORTANCE_HIGH
                );
                alertChan.setDescription("Custom room passwords, tournament announcements, and prize notifications");
                alertChan.enableLights(true);
                alertChan.enableVibration(true);
                alertChan.setShowBadge(true);
                nm.createNotificationChannel(alertChan);
            }
        }
    }

    /**
     * Builds the low-priority ongoing notification on the service channel and promotes the service
     * to the foreground; any failure is logged rather than thrown, so the service continues
     * without foreground status.
     */
    private void startInForeground() {
        try {
            Intent launch = new Intent(this, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(this, SERVICE_CHANNEL_ID);
            } else {
                b = new Notification.Builder(this);
            }

            // An application with no icon reports 0, which is not a usable small icon, so a
            // platform drawable is used instead.
            int iconRes = getApplicationInfo().icon;
            if (iconRes == 0) iconRes = android.R.drawable.ic_dialog_info;

            b.setContentTitle("FF Esports Live Sync")
             .setContentText("Listening for tournament updates & room passwords")
             .setSmallIcon(iconRes)
             .setContentIntent(pi)
             .setOngoing(true);
            b.setPriority(Notification.PRIORITY_LOW);

            // From UPSIDE_DOWN_CAKE the call takes an explicit foreground service type; the return
            // keeps the second startForeground call from running as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(SERVICE_NOTIFICATION_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                return;
            }
            startForeground(SERVICE_NOTIFICATION_ID, b.build());
        } catch (Exception e) {
            Log.e(TAG, "Error starting foreground notification: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the stored base, or DEFAULT_API_BASE if onStartCommand never saved one.
     */
    private String getApiBase() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("api_base", DEFAULT_API_BASE);
    }

    /**
     * Returns an empty string when no id was saved, which callers treat as no user.
     */
    private String getStoredUserId() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("user_id", "");
    }

    /**
     * Runs until isRunning is false or the thread is interrupted while sleeping. Each pass opens
     * one stream connection, reads it until it closes or fails, releases it in finally, then waits
     * before the next attempt.
     */
    private void runSyncLoop() {
        int reconnectDelayMs = 3000; // start retry delay at 3 seconds

        while (isRunning) {
            HttpURLConnection conn = null;
            BufferedReader reader = null;

            try {
                // Keep the WakeLock held while syncing
                if (wakeLock != null && !wakeLock.isHeld()) {
                    // The wake lock is only acquired when not already held, with a 10 minute
                    // timeout (600000 ms), so it expires on its own even if never released.
                    try {
                        wakeLock.acquire(10 * 60 * 1000L); // Renew 10mins
                    } catch (Exception ignored) {}
                }

                // Strips a trailing "/api" or "/api/" before appending, so both "X/api" and
                // "X/api/" become "X/api/realtime/stream" instead of doubling the segment.
                String streamUrl = getApiBase().replaceAll("/api/?$", "") + "/api/realtime/stream";
                Log.d(TAG, "Connecting to live SSE stream: " + streamUrl);

                URL url = new URL(streamUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "text/event-stream");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setConnectTimeout(15000);
                // A stream silent for 45 s throws a timeout, which lands in the catch block and
                // triggers a reconnect and a catch-up poll.
                conn.setReadTimeout(45000); // 45 secs

                // A non-200 reply is only logged: no catch-up poll runs, the delay is not reset,
                // and the loop sleeps and retries.
                int response = conn.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "SSE returned response code: " + response);
                } else {
                    // Only a 200 reply resets the backoff, so the next failure waits 3 s again.
                    reconnectDelayMs = 3000; // reset backoff on success
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // Immediate catch-up fallback check on connection
                    pollRecentNotifications();

                    String line;
                    // Each data line is handled on its own; lines with other event-stream fields
                    // and blank separator lines are ignored.
                    while (isRunning && (line = reader.readLine()) != null) {
                        if (line.startsWith("data:")) {
                            // Drops the five-character "data:" prefix, so "data: {...}" yields
                            // "{...}"; an empty payload is skipped.
                            String rawData = line.substring(5).trim();
                            if (!rawData.isEmpty()) {
                                handleStreamEvent(rawData);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Timeouts, IO errors and malformed URLs all end here, and a poll fills in
                // anything missed while disconnected.
                Log.w(TAG, "SSE stream connection lost (" + e.getMessage() + "), retrying in " + (reconnectDelayMs / 1000) + "s");
                // Run a one-off poll to catch anything missed during downtime
                pollRecentNotifications();
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (Exception ignored) {}
                }
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }

            // Wait before reconnecting, backing off up to 30 seconds
            if (isRunning) {
                try {
                    // The delay doubles after each wait and is capped at 30000 ms: 3000, 6000,
                    // 12000, 24000, then 30000 on every later attempt. An interrupt during the
                    // sleep ends the loop.
                    Thread.sleep(reconnectDelayMs);
                    reconnectDelayMs = Math.min(reconnectDelayMs * 2, 30000);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }
    }

    /**
     * Parses one JSON event and dispatches on its "type". Broadcasts are deduplicated by id and
     * filtered by target user; room and reward events post fixed texts and are deduplicated per
     * wall-clock minute. Unknown types and parse errors produce no alert.
     */
    private void handleStreamEvent(String rawData) {
        try {
            JSONObject eventJson = new JSONObject(rawData);
            String type = eventJson.optString("type", "");
            JSONObject payload = eventJson.optJSONObject("payload");
            // A missing payload becomes an empty object, so every optString below falls back to
            // its default.
            if (payload == null) payload = new JSONObject();

            Log.d(TAG, "Received live event: " + type);

            if ("BROADCAST_NOTIFICATION".equals(type)) {
                // Without an id the key is time-based and almost never repeats, so such events are
                // never deduplicated.
                String notifId = payload.optString("id", "notif_" + System.currentTimeMillis());
                if (processedNotifIds.contains(notifId)) return;
                // The id is recorded before the target check, so a broadcast for another user is
                // also marked and later ignored by polling.
                processedNotifIds.add(notifId);

                String targetUserId = payload.optString("targetUserId", "ALL");
                String currentUserId = getStoredUserId();

                // A target of "ALL" in any case matches everyone; otherwise the stored id must
                // equal it exactly. With no stored user id only "ALL" broadcasts alert.
                boolean isTargetMatch = "ALL".equalsIgnoreCase(targetUserId) ||
                                        (currentUserId != null && !currentUserId.isEmpty() && currentUserId.equals(targetUserId));

                if (isTargetMatch) {
                    String title = payload.optString("title", "Platform Announcement");
                    String msg = payload.optString("message", "");
                    String nType = payload.optString("type", "ANNOUNCEMENT");
                    postSystemAlert(title, msg, nType);
                }
            } else if ("ROOM_PUBLISHED".equals(type) || "ROOM_CREDENTIALS_UPDATED".equals(type)) {
                // If we processed it in the same minute, skip
                String matchId = payload.optString("matchId", "");
                // The key uses the minute bucket currentTimeMillis / 60000, so two events for
                // match "m1" within one bucket alert once, while events one second apart across a
                // bucket boundary alert twice.
                String roomDedup = "room_" + matchId + "_" + (System.currentTimeMillis() / 60000);
                if (processedNotifIds.contains(roomDedup)) return;

                processedNotifIds.add(roomDedup);
                postSystemAlert(
                    "🔑 Custom Room Passcode Ready!",
                    "Room ID and Password are now available. Check your registered match to join in time!",
                    "ROOM_DETAILS"
                );
            } else if ("RESULTS_DISBURSED".equals(type) || "MASS_BONUS".equals(type)) {
                // The key ignores the payload, so every results or bonus event in the same minute
                // bucket collapses into a single alert.
                String resDedup = "res_" + (System.currentTimeMillis() / 60000);
                if (processedNotifIds.contains(resDedup)) return;

                processedNotifIds.add(resDedup);
                postSystemAlert(
                    "🏆 Match Rewards & Cash Credited!",
                    "Winning balances and kill rewards from recent tournaments have been credited to player wallets.",
                    "PRIZE_WON"
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing stream event: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches the notification list once over plain HTTP with 8 s timeouts and alerts for unseen,
     * recent items. Every failure, including a bad response body, is logged at debug level and
     * swallowed.
     */
    private void pollRecentNotifications() {
        try {
            String uid = getStoredUserId();
            String baseUrl = getApiBase().replaceAll("/api/?$", "");
            // With user id "u1" this requests "X/api/notifications/u1"; with an empty id it
            // requests "X/api/notifications".
            String activeUrl = baseUrl + "/api/notifications" + (uid != null && !uid.isEmpty() ? "/" + uid : "");

            URL url = new URL(activeUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                JSONObject resJson = new JSONObject(sb.toString());
                // Expects a body shaped like {"success": true, "notifications": [...]}; anything
                // else posts nothing.
                if (resJson.optBoolean("success", false)) {
                    JSONArray arr = resJson.optJSONArray("notifications");
                    if (arr != null && arr.length() > 0) {
                        long now = System.currentTimeMillis();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject n = arr.getJSONObject(i);
                            String id = n.optString("id", "");
                            if (id.isEmpty() || processedNotifIds.contains(id)) continue;

                            // Ids are marked before the age check, so an item older than 15
                            // minutes is suppressed now and on every later poll or stream event.
                            processedNotifIds.add(id);

                            // Only fire alerts for items created in the last 15 mins
                            String createdAtStr = n.optString("createdAt", "");
                            if (!createdAtStr.isEmpty()) {
                                try {
                                    // Older than 900000 ms means skipped. A missing or unparseable
                                    // createdAt does not skip, so such items always alert.
                                    long creationMs = Instant.parse(createdAtStr).toEpochMilli();
                                    if (now - creationMs > 15 * 60 * 1000L) {
                                        continue;
                                    }
                                } catch (Throwable ignored) {}
                            }

                            String title = n.optString("title", "Announcement");
                            String message = n.optString("message", "");
                            String type = n.optString("type", "ANNOUNCEMENT");

                            postSystemAlert(title, message, type);
                        }
                    }
                }
            }
            // Reached only when no exception was thrown earlier in this method.
            conn.disconnect();
        } catch (Exception e) {
            Log.d(TAG, "Polling fallback check skipped: " + e.getMessage());
        }
    }

    /**
     * Posts a high-priority, auto-cancelling notification on the alerts channel. Tapping it opens
     * MainActivity with the extra screen=NotificationsScreen, and BigTextStyle shows the full
     * message when expanded.
     */
    private void postSystemAlert(String title, String message, String type) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent target = new Intent(this, MainActivity.class);
            target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            target.putExtra("screen", "NotificationsScreen");

            // The truncated millisecond time gives each alert its own request code, so
            // FLAG_UPDATE_CURRENT does not overwrite an earlier alert's intent.
            PendingIntent pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), target,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(this, ALERTS_CHANNEL_ID);
            } else {
                b = new Notification.Builder(this);
            }

            int iconRes = getApplicationInfo().icon;
            if (iconRes == 0) iconRes = android.R.drawable.ic_dialog_info;

            b.setContentTitle(title)
             .setContentText(message)
             .setSmallIcon(iconRes)
             .setAutoCancel(true)
             .setContentIntent(pi);

            b.setPriority(Notification.PRIORITY_HIGH);
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
            b.setStyle(new Notification.BigTextStyle().bigText(message));

            // Ids fall in 0 to 99999; alerts posted at 250000 ms and 350000 ms share id 50000, and
            // the later one replaces the earlier.
            nm.notify((int) (System.currentTimeMillis() % 100000), b.build());
            Log.d(TAG, "Posted background system notification: " + title);
        } catch (Exception e) {
            Log.e(TAG, "Failed to post system alert: " + e.getMessage(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY means a restart after the process is killed delivers a null intent, which is
     * why the extras are only read when the intent is non-null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uid = intent.getStringExtra("user_id");
            String base = intent.getStringExtra("api_base");
            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
            boolean changed = false;
            // Only non-empty extras overwrite stored values, so a start without extras keeps the
            // previous user and base.
            if (uid != null && !uid.isEmpty()) {
                editor.putString("user_id", uid);
                changed = true;
            }
            if (base != null && !base.isEmpty()) {
                editor.putString("api_base", base);
                changed = true;
            }
            if (changed) {
                // apply writes asynchronously, while getSharedPreferences readers see the new
                // values in memory at once.
                editor.apply();
            }
        }

        createNotificationChannels();
        startInForeground();
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":sync");
        }
        // A later start only refreshes the stored values; the running loop reads them back.
        if (!isRunning) {
            isRunning = true;
            executor.execute(this::runSyncLoop);
        }

        return START_STICKY; // auto-restarts if killed by Android OS
    }

    /**
     * Sets a one-shot alarm that starts this service again one second after the app's task is
     * removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved triggered (app swiped away). Rescheduling persistent sync...");
        try {
            // Schedule autonomous restart so it keeps running in background
            Intent restartIntent = new Intent(getApplicationContext(), NotificationSyncService.class);
            restartIntent.setPackage(getPackageName());
            PendingIntent pi = PendingIntent.getService(
                    getApplicationContext(), 1, restartIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            // ELAPSED_REALTIME does not wake the device, so while it sleeps the restart fires only
            // once the device is awake again.
            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Wait 1 second after task is removed to restart the persistent process
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pi);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onTaskRemoved restart: " + e.getMessage());
        }
    }

    /**
     * Clearing isRunning first lets the loop exit at its next check; shutdownNow interrupts a
     * sleeping loop, while a blocked read ends at the latest after the 45 s read timeout.
     */
    @Override
    public void onDestroy() {
        isRunning = false;
        try {
            executor.shutdownNow();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
