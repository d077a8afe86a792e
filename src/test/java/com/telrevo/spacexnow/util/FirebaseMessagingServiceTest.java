/*
 * Checks how FirebaseMessagingService handles a push. It builds the system notification (title,
 * text, channel, icon, defaults chosen by the sound and vibrate settings, and a tap target),
 * backdates the upcoming and notifications caches, and shows an in-app dialog when MainActivity is
 * running. Each test serves copies of the four lists from its own temp folder, so a test can edit
 * or delete a list. Pushes are delivered by resolving the messaging action to the manifest's
 * service and starting it with the push fields as extras.
 */
package com.telrevo.spacexnow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telrevo.spacexnow.MainActivity;
import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.Screens;

import apiserver.ApiServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class FirebaseMessagingServiceTest {
    /**
     * The action the messaging service handles.
     */
    private static final String ACTION = "com.google.firebase.MESSAGING_EVENT";
    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
    private Path data;
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Copies are used so that a test can rewrite or delete a list without touching the shared
        // data folder.
        data = Files.createTempDirectory("data");
        for (String list : new String[]{"upcoming", "past", "history", "stats"}) {
            Files.copy(Paths.get("stubs/data", list + ".json"), data.resolve(list + ".json"));
        }
        server = new ApiServer(data);
        // Activities of earlier tests are never destroyed, so their fragments stay subscribed.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Screens.prefs().edit().putBoolean("alertDisplayed", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Delivers a push as the device does, to the service that the manifest names for it. */
    private Notification push(String service, String url) {
        // setPackage keeps the lookup to this app's own services.
        Intent intent = new Intent(ACTION).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(intent, 0).serviceInfo.name;
        // Fails if the manifest maps the action to any other service.
        assertEquals(FirebaseMessagingService.class.getName(), name);
        intent.putExtra("title", service + " news");
        intent.putExtra("service", service);
        intent.putExtra("channel_id", "news");
        intent.putExtra("channel_name", "News");
        intent.putExtra("message", "Something happened");
        intent.putExtra("url", url);
        // Clearing first means that exactly one notification afterwards must come from this push.
        notifications.cancelAll();
        // startCommand passes the intent with flags 0 and startId 1. The base service copies every
        // extra into a RemoteMessage and calls onMessageReceived.
        Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);
        assertEquals(1, shadowOf(notifications).size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void pushBackdatesCachesAndPostsTheSystemNotification() {
        long now = System.currentTimeMillis() / 1000;
        Notification notification = push("Mission", "");

        // Both caches must be stamped 3660 seconds before now. Two seconds of slack allow for the
        // clock moving between reading now and the push.
        assertTrue(Math.abs(now - 3660 - Screens.prefs().getLong("upcomingCache", 0)) <= 2);
        assertTrue(Math.abs(now - 3660 - Screens.prefs().getLong("notificationsCache", 0)) <= 2);
        assertEquals("Mission news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Something happened", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", notification.getChannelId());
        assertEquals("News", notifications.getNotificationChannel("news").getName());
        assertEquals(R.mipmap.notification, notification.getSmallIcon().getResId());
        // With the "Mission" service, tapping opens MainActivity and passes the message as the
        // "notification" extra.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("Something happened", content.getStringExtra("notification"));
        // Sound and vibrate are both on by default, which gives DEFAULT_ALL.
        assertEquals(Notification.DEFAULT_ALL, notification.defaults);
    }

    @Test
    public void otherServicesViewTheirUrlAndMissionMatchesInAnyCase() {
        Intent view = shadowOf(push("Twitter", "https://twitter.com/").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://twitter.com/", view.getDataString());

        // An upper-case "MISSION" still opens the app, so the service name is matched without
        // regard to case.
        Intent app = shadowOf(push("MISSION", "").contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
    }

    @Test
    public void soundAndVibrationSettingsPickTheDefaults() {
        // Each pair is sound then vibrate. Sound only gives DEFAULT_SOUND, vibrate only gives
        // DEFAULT_VIBRATE, and neither gives 0.
        boolean[][] settings = {{true, false}, {false, true}, {false, false}};
        int[] defaults = {Notification.DEFAULT_SOUND, Notification.DEFAULT_VIBRATE, 0};
        for (int i = 0; i < settings.length; i++) {
            Screens.prefs().edit().putBoolean("soundSetting", settings[i][0])
                    .putBoolean("vibrateSetting", settings[i][1]).commit();
            assertEquals(defaults[i], push("Mission", "").defaults);
        }
    }

    @Test
    public void missionPushShowsDismissOnlyAndRefetchesUpcoming() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView upcoming = activity.findViewById(R.id.upcoming_list);
        assertTrue(Screens.runUntil(() -> Screens.shows(upcoming, 6)));
        // Takes the second line of the file, which is taken here to be the first mission. Its
        // trailing comma is dropped, and it is written back as a one-item array, so a refetch must
        // show one row.
        String first = Files.readAllLines(Paths.get("stubs/data/upcoming.json")).get(1);
        Files.write(data.resolve("upcoming.json"), ("[" + first.substring(0, first.length() - 1) + "]").getBytes());

        push("Mission", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mission news", shadowOf(dialog).getTitle());
        // The mission dialog hides its positive button, leaving only dismiss.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the click before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // After the dismiss, the upcoming list must be fetched again and show the single remaining
        // mission.
        assertTrue(Screens.runUntil(() -> Screens.shows(upcoming, 1)));
    }

    @Test
    public void otherPushOffersOpenOnNotificationsAndStats() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView history = Screens.openTab(activity, R.id.nav_notifications, R.id.notification_list);
        assertTrue(Screens.runUntil(() -> Screens.shows(history, 7)));
        // With history.json gone, the next history fetch gets 404.
        Files.delete(data.resolve("history.json"));

        push("Twitter", "https://twitter.com/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Something happened", shadowOf(dialog).getMessage());
        // The positive button must cancel the notification and start a view of the push URL. The
        // failing history fetch then shows the first retry toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("https://twitter.com/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(Screens.runUntil(() -> ShadowToast.showedToast("Server busy, trying again (1)...")));

        // The dialog is also shown while the stats tab is open, and its negative button still
        // cancels the notification.
        Screens.openTab(activity, R.id.nav_stats, R.id.stats_list);
        push("Reddit", "https://www.reddit.com/");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reddit news", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }
}
