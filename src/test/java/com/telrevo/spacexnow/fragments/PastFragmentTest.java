/*
 * Fetches past missions from an ApiServer serving stubs/data, then checks the Past tab's cards and
 * the copy kept in the database. missionUTCSetting is set before launch, so the expected date text
 * does not depend on the JVM's zone.
 */
package com.telrevo.spacexnow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telrevo.spacexnow.MainActivity;
import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.Screens;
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
public class PastFragmentTest {

    @Test
    public void pastIsFetchedStoredAndShownWithTheAgoCounter() throws Exception {
        Screens.prefs().edit().putBoolean("missionUTCSetting", true).commit();
        ApiServer server = new ApiServer(Paths.get("stubs/data"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
            final RecyclerView list = activity.findViewById(R.id.past_list);
            // The wait covers both the row count and the counter text of row 0. This keeps the
            // checks below from running against a row whose counter is not yet filled in.
            assertTrue(Screens.runUntil(() -> Screens.shows(list, 4)
                    && Screens.row(list, 0).get(5).endsWith(" ago")));

            // Screens.texts skips empty and hidden views. Index 4 is therefore the date and index
            // 5 the counter only while the card shows this same set of texts.
            List<String> starlink = Screens.row(list, 0);
            assertEquals("Starlink Group 9-3", starlink.get(0));
            assertEquals("12:00 AM - Fri, 12 Jul 2024", starlink.get(4));
            assertTrue(starlink.get(5), starlink.get(5).matches("\\d+d \\d\\dh \\d\\dm \\d\\ds ago"));
            TextView title = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.title);
            assertEquals("Amos-6", title.getText());
            // Row 3's title is expected in redText, the colour MissionAdaptersTest expects for a
            // failure outcome.
            assertEquals(ContextCompat.getColor(activity, R.color.redText), title.getCurrentTextColor());
            // Four rows from getAllPast show that the fetched missions were stored as well as
            // shown.
            assertEquals(4, new DatabaseHelper(RuntimeEnvironment.getApplication()).getAllPast().size());
        } finally {
            server.stop();
        }
    }
}
