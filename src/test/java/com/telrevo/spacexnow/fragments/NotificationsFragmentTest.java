/*
 * Checks the notifications tab in two ways. One test fetches the history from an ApiServer serving
 * stubs/data, then checks which entries appear and what a click starts. The other stores rows and
 * a fresh cache stamp, so nothing is fetched, and checks how each entry's age is worded. The
 * h3000dp screen keeps every row laid out, which Screens.row needs.
 */
package com.telrevo.spacexnow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.telrevo.spacexnow.MainActivity;
import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.Screens;
import com.telrevo.spacexnow.models.Notification;
import com.telrevo.spacexnow.util.DatabaseHelper;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class NotificationsFragmentTest {

    @Test
    public void historyIsFetchedFilteredAndOpensNonMissionUrls() throws Exception {
        ApiServer server = new ApiServer(Paths.get("stubs/data"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final RecyclerView list = Screens.openTab(activity, R.id.nav_notifications, R.id.notification_list);
            // The fetch answers on Volley's threads, so the looper runs until both the adapter
            // count and the laid-out rows reach seven.
            assertTrue(Screens.runUntil(() -> Screens.shows(list, 7)));

            assertEquals("New launch photos", Screens.row(list, 0).get(0));
            // The texts in a row are the message first and the age second. A fetched entry's age
            // is expected to end with " ago".
            assertTrue(Screens.row(list, 0).get(1).endsWith(" ago"));
            assertEquals("Launch thread is up", Screens.row(list, 3).get(0));
            assertEquals("CRS-40 moved to a new date", Screens.row(list, 6).get(0));

            // Clicking row 6 must start nothing, and getNextStartedActivity returns null when no
            // activity was started. Row 4 must open its url with ACTION_VIEW.
            list.findViewHolderForAdapterPosition(6).itemView.performClick();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            list.findViewHolderForAdapterPosition(4).itemView.performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://twitter.com/", opened.getDataString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void ageReadsInTheCoarsestUnit() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Ages are in seconds, and each lands in a coarser unit. 10 reads "Just now", 60 reads one
        // minute, 14 × 86400 reads two weeks, and 2 × 31449600 (52 weeks of seconds) reads two
        // years.
        long[] ages = {10, 60, 3 * 3600, 86400, 14 * 86400, 2 * 31449600L};
        String[] expected = {"Just now", "1 minute ago", "3 hours ago", "1 day ago", "2 weeks ago", "2 years ago"};
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < ages.length; i++) {
            Notification notification = new Notification();
            // Ids count down from 6 to 1 while the ages grow, so id order and date order agree and
            // row i is expected to read "Age i".
            notification.setId(ages.length - i);
            notification.setType("twitter");
            notification.setService("Twitter");
            notification.setScheme("");
            notification.setUrl("");
            notification.setMessage("Age " + i);
            notification.setDate(Long.toString(now - ages[i]));
            notification.setLogoURL("");
            db.addNotification(notification);
        }
        // A notificationsCache stamp of the current seconds keeps the fragment on the stored rows.
        // No server runs in this test.
        Screens.prefs().edit().putLong("notificationsCache", now).commit();

        final RecyclerView list = Screens.openTab(Robolectric.buildActivity(MainActivity.class).setup().get(),
                R.id.nav_notifications, R.id.notification_list);
        assertTrue(Screens.runUntil(() -> Screens.shows(list, ages.length)));
        for (int i = 0; i < ages.length; i++) {
            List<String> row = Screens.row(list, i);
            assertEquals("Age " + i, row.get(0));
            assertEquals(expected[i], row.get(1));
        }
    }
}
