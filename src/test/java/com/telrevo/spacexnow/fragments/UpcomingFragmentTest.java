/*
 * Tests the upcoming list: fetching and storing missions, showing a fresh cache without fetching,
 * the 60-second limit on pull-to-refresh, the no-network toast, and the three retries after server
 * errors. Each test builds MainActivity, whose first screen holds the upcoming list. Cached rows
 * are written through DatabaseHelper, and the cache time is written to the "upcomingCache"
 * preference in seconds. The server field is shared with the @After method, which stops it.
 */
package com.telrevo.spacexnow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.telrevo.spacexnow.MainActivity;
import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.Screens;
import com.telrevo.spacexnow.util.DatabaseHelper;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class UpcomingFragmentTest {
    /**
     * Left null by the no-network test, which is why stopServer checks it.
     */
    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private RecyclerView launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The upcoming list is on the first screen, so no tab has to be opened.
        return activity.findViewById(R.id.upcoming_list);
    }

    /**
     * SwipeRefreshLayout only calls its listener after a swipe gesture, so the private listener is
     * read by reflection and called directly. The spinner is switched on first, as a real swipe
     * would do, so that callers can check whether the fragment turned it off.
     */
    private static void refresh(RecyclerView list) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void storeCachedMission(String title) {
        // Writes one mission row straight to the database, so each test can tell cached rows from
        // the six fetched ones.
        new DatabaseHelper(RuntimeEnvironment.getApplication())
                .addUpcoming(Screens.mission(title, "2051222400", "month", "", "", "", "", ""));
    }

    @Test
    public void upcomingIsFetchedStoredAndShownAsCards() throws Exception {
        server = new ApiServer(Paths.get("stubs/data"));
        final RecyclerView list = launch();
        assertTrue(Screens.runUntil(() -> Screens.shows(list, 6)));

        // Row 1 is the second card. Its cells are the title, the vehicle, a countdown at index 5,
        // and three tags at indexes 6 to 8.
        List<String> crs = Screens.row(list, 1);
        assertEquals("CRS-40", crs.get(0));
        assertTrue(crs.contains("Falcon 9 - B1081"));
        // The countdown must look like "3d 04h 05m 06s". The row is passed as the message so a
        // failure shows every cell.
        assertTrue(crs.toString(), crs.get(5).matches("\\d+d \\d\\dh \\d\\dm \\d\\ds"));
        assertEquals(List.of("LEO", "ASDS", "reused"), crs.subList(6, 9));
        assertTrue(Screens.row(list, 2).contains("Countdown in hold!"));
        // All six fetched missions must be stored, and the cache time must be set.
        assertEquals(6, new DatabaseHelper(RuntimeEnvironment.getApplication()).getAllUpcoming().size());
        assertTrue(Screens.prefs().getLong("upcomingCache", 0) > 0);
    }

    @Test
    public void freshCacheShowsStoredRowsWithoutFetching() throws Exception {
        server = new ApiServer(Paths.get("stubs/data"));
        storeCachedMission("Cached mission");
        // The cache is stamped with the current time in seconds, so it counts as fresh.
        Screens.prefs().edit().putLong("upcomingCache", System.currentTimeMillis() / 1000).commit();

        RecyclerView list = launch();
        Screens.settle();

        // A single item shows the stored row was kept. A fetch would have given six.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Cached mission", Screens.row(list, 0).get(0));
    }

    @Test
    public void pullToRefreshFetchesOnlyAfterSixtySeconds() throws Exception {
        server = new ApiServer(Paths.get("stubs/data"));
        storeCachedMission("Cached mission");
        long now = System.currentTimeMillis() / 1000;
        // The cache is 30 seconds old, so the refresh below must not fetch and must switch the
        // spinner off.
        Screens.prefs().edit().putLong("upcomingCache", now - 30).commit();
        final RecyclerView list = launch();

        refresh(list);
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
        Screens.settle();
        assertEquals(1, list.getAdapter().getItemCount());

        // At 60 seconds old, a refresh fetches and the six served missions replace the cached one.
        Screens.prefs().edit().putLong("upcomingCache", now - 60).commit();
        refresh(list);
        assertTrue(Screens.runUntil(() -> Screens.shows(list, 6)));
    }

    @Test
    public void noNetworkShowsTheToastAndKeepsStoredRows() {
        storeCachedMission("Cached mission");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        RecyclerView list = launch();

        assertEquals("No network connection, data may be incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals("Cached mission", Screens.row(list, 0).get(0));
    }

    @Test
    public void serverErrorRetriesThreeTimesThenGivesUp() throws Exception {
        // An empty data folder makes every list answer 404.
        server = new ApiServer(Files.createTempDirectory("empty"));
        launch();

        assertTrue(Screens.runUntil(() -> ShadowToast.showedToast("Please try again shortly")));
        // Each retry toast, numbered 1 to 3, must have been shown before the final toast.
        for (int n = 1; n <= 3; n++) {
            assertTrue(ShadowToast.showedToast("Server busy, trying again (" + n + ")..."));
        }
    }
}
