/*
 * Checks the mission cards of UpcomingAdapter and PastAdapter. Each test stores rows through
 * DatabaseHelper, launches MainActivity and runs the looper until the list has rows. Tests that
 * depend on the clock style or the zone set the default time zone and the missionUTCSetting or
 * militarySetting preferences before show builds the activity. The last test calls the adapters
 * directly to check that rebinding a holder replaces its patch image.
 */
package com.telrevo.spacexnow.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevo.spacexnow.MainActivity;
import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.Screens;
import com.telrevo.spacexnow.models.Mission;
import com.telrevo.spacexnow.util.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * The rules of the mission cards, shown from stored rows with fresh caches, so nothing is fetched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class MissionAdaptersTest {
    /**
     * The zone in effect when the test object is built is kept, so restoreZone can put it back.
     * TimeZone.setDefault is JVM-wide and would otherwise leak into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;

    @Before
    public void freshCaches() {
        // Both cache stamps are set to the current Unix seconds. No ApiServer is started in these
        // tests, so the lists must come from the stored rows alone.
        long now = System.currentTimeMillis() / 1000;
        Screens.prefs().edit().putLong("upcomingCache", now).putLong("pastCache", now).commit();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Adds every mission to the table of the given list: upcoming_list goes to the upcoming table,
     * and any other id goes to the past table. A fresh activity is built only after the rows are
     * stored. Rows from earlier calls in the same test stay stored.
     */
    private RecyclerView show(int listId, Mission... missions) throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (Mission mission : missions) {
            if (listId == R.id.upcoming_list) {
                db.addUpcoming(mission);
            } else {
                db.addPast(mission);
            }
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(listId);
        // Waits up to ten seconds for the first row to be laid out. A false return fails the test
        // here, so later holder lookups do not hit null.
        assertTrue(Screens.runUntil(() -> list.getChildCount() > 0));
        return list;
    }

    /**
     * findViewHolderForAdapterPosition only finds laid-out rows. The h3000dp qualifier gives a
     * screen tall enough for every row these tests add.
     */
    private static TextView view(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void upcomingDateAndCountdownFollowTheNetStatus() throws Exception {
        // With missionUTCSetting on, upcoming dates read in UTC with a "(UTC)" suffix, whatever
        // the JVM zone is.
        Screens.prefs().edit().putBoolean("missionUTCSetting", true).commit();
        RecyclerView list = show(R.id.upcoming_list,
                Screens.mission("Time", "2051222415", "time", "", "", "", "", ""),
                Screens.mission("Hold", "2051222416", "hold", "", "", "", "", ""),
                Screens.mission("Day", "2051222417", "day", "", "", "", "", ""),
                Screens.mission("Month", "2051222418", "month", "", "", "", "", ""),
                Screens.mission("Year", "2051222419", "year", "", "", "", "", ""),
                Screens.mission("No date", "0", "year", "", "", "", "", ""));

        // Each row holds the title, the date text and a countdown regex. "No date", with timestamp
        // 0, comes first and shows "0" with no countdown; the rest follow timestamp order.
        // Timestamp 2051222400 is expected as Mon 1 Jan 2035 00:00 UTC, so 2051222415 reads
        // 12:00:15 AM. "time" and "hold" show the full time, "day" shows NET with the day, and
        // "month" and "year" drop the day. Only "time" and "day" get a running countdown.
        String[][] expected = {
                {"No date", "0", ""},
                {"Time", "12:00:15 AM - Mon, 1 Jan 2035 (UTC)", "\\d+d \\d\\dh \\d\\dm \\d\\ds"},
                {"Hold", "12:00:16 AM - Mon, 1 Jan 2035 (UTC)", "Countdown in hold!"},
                {"Day", "NET Mon, 1 Jan 2035 (UTC)", "\\d+d \\d\\dh \\d\\dm \\d\\ds"},
                {"Month", "NET Jan 2035", ""},
                {"Year", "NET 2035", ""},
        };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], view(list, i, R.id.title).getText().toString());
            assertEquals(expected[i][1], view(list, i, R.id.date).getText().toString());
            String countdown = view(list, i, R.id.countdown).getText().toString();
            // Putting the title in the failure message shows which row failed. An empty pattern
            // matches only an empty countdown.
            assertTrue(expected[i][0] + ": " + countdown, countdown.matches(expected[i][2]));
        }
    }

    @Test
    public void upcomingShowsTwentyFourHourTimeInTheLocalZone() throws Exception {
        // Asia/Kolkata is UTC+05:30 with no daylight saving. So 2051222400, midnight UTC, should
        // read 05:30 in 24-hour form, with the offset written as "+0530".
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Screens.prefs().edit().putBoolean("militarySetting", true).commit();
        RecyclerView list = show(R.id.upcoming_list,
                Screens.mission("Time", "2051222400", "time", "", "", "", "", ""));

        assertEquals("05:30 - Mon, 1 Jan 2035 (UTC +0530)", view(list, 0, R.id.date).getText().toString());
    }

    @Test
    public void pastDateIgnoresTheNetStatusAndFollowsBothSettings() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        RecyclerView list = show(R.id.past_list,
                Screens.mission("Local", "1709507520", "month", "", "", "", "", ""));
        // The past card is expected to show the full time even though the net status is "month".
        // 1709507520 is 23:12 UTC on Sun 3 Mar 2024; 5:30 later that is 4:42 AM Mon 4 Mar in
        // Kolkata. No zone suffix is shown.
        assertEquals("4:42 AM - Mon, 4 Mar 2024", view(list, 0, R.id.date).getText().toString());

        // The "Local" row stays stored, so the second list holds two rows. The later timestamp,
        // 1709507580, is expected at position 0.
        Screens.prefs().edit().putBoolean("militarySetting", true).putBoolean("missionUTCSetting", true).commit();
        list = show(R.id.past_list, Screens.mission("UTC", "1709507580", "time", "", "", "", "", ""));
        // With both settings on, the time reads in the 24-hour clock in UTC: 23:13 on Sun 3 Mar.
        // There is still no zone suffix.
        assertEquals("23:13 - Sun, 3 Mar 2024", view(list, 0, R.id.date).getText().toString());
    }

    @Test
    public void titleAndBadgeColoursFollowTheOutcomes() throws Exception {
        // The mission arguments are title, timestamp, netStatus, outcome, orbit, landingType,
        // landingOutcome and booster. The timestamps increase, so positions follow argument order.
        RecyclerView list = show(R.id.upcoming_list,
                Screens.mission("Failed", "2051222401", "month", "failure", "LEO", "ASDS", "failure", "reused"),
                Screens.mission("Partial", "2051222402", "month", "partial", "GTO", "RTLS", "success", "new"),
                Screens.mission("Other", "2051222403", "month", "success", "", "ASDS", "unknown", "new"),
                Screens.mission("Bare", "2051222404", "month", "", "", "", "", ""));

        int red = ContextCompat.getColor(activity, R.color.redText);
        int orange = ContextCompat.getColor(activity, R.color.orangeText);
        int black = ContextCompat.getColor(activity, R.color.blackText);
        int green = ContextCompat.getColor(activity, R.color.greenText);
        int grey = ContextCompat.getColor(activity, R.color.greyText);
        // Title colour: a failure outcome is red, partial is orange, and success or empty is
        // black. Landing colour: failure is red, success is green, and anything else is grey. Row
        // 3 has no landing type, so only its empty landing text is checked.
        int[] titles = {red, orange, black, black};
        int[] landings = {red, green, grey};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], view(list, i, R.id.title).getCurrentTextColor());
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(landings[i], view(list, i, R.id.landing).getCurrentTextColor());
        }
        assertEquals("", view(list, 3, R.id.landing).getText().toString());
        // Orbit and booster text are expected exactly as given, and empty stays empty.
        assertEquals("LEO", view(list, 0, R.id.orbit).getText().toString());
        assertEquals("", view(list, 2, R.id.orbit).getText().toString());
        assertEquals("reused", view(list, 0, R.id.booster).getText().toString());
        assertEquals("", view(list, 1, R.id.booster).getText().toString());
    }

    @Test
    public void aTimestampThatIsNoNumberShowsAsItIsWithNoCountdown() throws Exception {
        // "TBD" cannot be parsed as a number, and both adapters are expected to show it as it is.
        // Each show call builds its own activity, and each list stays bound to the activity it
        // came from.
        RecyclerView upcoming = show(R.id.upcoming_list, Screens.mission("Soon", "TBD", "time", "", "", "", "", ""));
        RecyclerView past = show(R.id.past_list, Screens.mission("Once", "TBD", "net_status", "", "", "", "", ""));
        // Runs the looper one more second, so any countdown update that had been posted would
        // already have changed the text before the check.
        Screens.settle();

        for (RecyclerView list : new RecyclerView[]{upcoming, past}) {
            assertEquals("TBD", view(list, 0, R.id.date).getText().toString());
            assertEquals("", view(list, 0, R.id.countdown).getText().toString());
        }
    }

    /** Binds rows that no list lays out, so they have no adapter position, as after a change of the data. */
    @Test
    public void aRecycledRowShowsOnlyTheMissionItIsBoundTo() throws Exception {
        // No rows are stored for this test. The activity is only the context that the adapters
        // inflate with.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Mission patched = Screens.mission("Patched", "1709507520", "time", "", "", "", "", "");
        Mission bare = Screens.mission("Bare", "1709507580", "time", "", "", "", "", "");
        List<Mission> missions = Arrays.asList(patched, bare);
        // Both adapters get the same two-mission list and null as their third argument. The loop
        // runs the same steps on each.
        RecyclerView.Adapter[] adapters = {new UpcomingAdapter(activity, missions, null), new PastAdapter(activity, missions, null)};
        String[] images = {"ic_stats.png", "ic_settings.png"};
        for (int i = 0; i < adapters.length; i++) {
            // The patch path points at a real drawable file, a different one for each adapter.
            // This lets the load end with a drawable other than the placeholder.
            patched.setPatch(new File("src/main/res/drawable/" + images[i]).getAbsolutePath());
            // Calling createViewHolder and bindViewHolder directly, with a bare FrameLayout as
            // parent, leaves the holder with no adapter position.
            RecyclerView.ViewHolder holder = adapters[i].createViewHolder(new FrameLayout(activity), 0);
            adapters[i].bindViewHolder(holder, 0);
            ImageView patch = holder.itemView.findViewById(R.id.patch);
            Drawable placeholder = patch.getDrawable();
            // The image arrives through the looper, not during bind, so the looper runs until the
            // ImageView's drawable differs from the one set at bind.
            assertTrue(Screens.runUntil(() -> patch.getDrawable() != placeholder));
            Drawable loaded = patch.getDrawable();

            // Rebinding the same holder to the bare mission, whose patch is empty, must replace
            // the loaded image. assertNotSame fails if the first mission's drawable stays.
            adapters[i].bindViewHolder(holder, 1);
            assertEquals("Bare", ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
            assertNotSame(loaded, patch.getDrawable());
        }
    }
}
