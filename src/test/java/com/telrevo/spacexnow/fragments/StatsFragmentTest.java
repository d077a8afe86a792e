/*
 * Checks that the stats tab fetches its list from the ApiServer and shows each entry as a row of
 * label and value, ordered by id. Rows are read back through the Screens helpers after the list
 * reaches four rows.
 */
package com.telrevo.spacexnow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.telrevo.spacexnow.MainActivity;
import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.Screens;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {

    @Test
    public void statsAreFetchedAndShownInIdOrder() throws Exception {
        ApiServer server = new ApiServer(Paths.get("stubs/data"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final RecyclerView list = Screens.openTab(activity, R.id.nav_stats, R.id.stats_list);
            // Four stats rows must come into view before any row is read.
            assertTrue(Screens.runUntil(() -> Screens.shows(list, 4)));

            assertEquals(Arrays.asList("Launches this year", "134"), Screens.row(list, 0));
            // Row 3 is the fourth and last row, so both ends of the id order are checked.
            assertEquals(Arrays.asList("Days since last launch", "2"), Screens.row(list, 3));
        } finally {
            server.stop();
        }
    }
}
