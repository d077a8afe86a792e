/*
 * Checks MainActivity under Robolectric in two parts: what a fresh launch shows, and how the
 * bottom navigation swaps fragments in content_frame. Both tests read the real "MyPreferences"
 * file, the same one SettingsFragment reads and writes. Robolectric gives each test a fresh file,
 * so nothing stored by one test reaches the other.
 */
package com.telrevo.spacexnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;

import com.telrevo.spacexnow.fragments.MissionsFragment;
import com.telrevo.spacexnow.fragments.NotificationsFragment;
import com.telrevo.spacexnow.fragments.SettingsFragment;
import com.telrevo.spacexnow.fragments.StatsFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOpensMissionsWithTabsAlertAndToken() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets work posted during setup run, so the alert and the stored
        // preferences exist before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Missions", activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Upcoming", tabs.getTabAt(0).getText());
        assertEquals("Past", tabs.getTabAt(1).getText());
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        assertEquals(4, nav.getMenu().size());
        // mShiftingMode is a private field of the support library's menu view, so it is read by
        // reflection. The cast inside getBoolean needs the navigation's first child to be that
        // menu view. False means shifting mode is off.
        Field shiftingMode = BottomNavigationMenuView.class.getDeclaredField("mShiftingMode");
        shiftingMode.setAccessible(true);
        assertFalse(shiftingMode.getBoolean(nav.getChildAt(0)));

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Push Notifications", shadowOf(alert).getTitle());
        SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The launch is expected to have set alertDisplayed to true and stored some deviceToken.
        // Only the token's presence is checked, not its value.
        assertTrue(prefs.getBoolean("alertDisplayed", false));
        assertNotNull(prefs.getString("deviceToken", null));
    }

    @Test
    public void bottomNavigationSwitchesTabsAndKeepsOneInstancePerTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);

        // Each row holds a menu item id, the expected action bar title and the expected fragment
        // class. Missions comes last, so the loop also checks returning to the first tab.
        Object[][] tabs = {
                {R.id.nav_notifications, "Notifications", NotificationsFragment.class},
                {R.id.nav_stats, "Stats", StatsFragment.class},
                {R.id.nav_settings, "Settings", SettingsFragment.class},
                {R.id.nav_missions, "Missions", MissionsFragment.class},
        };
        for (Object[] tab : tabs) {
            nav.setSelectedItemId((Integer) tab[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tab[1], activity.getSupportActionBar().getTitle());
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertSame(tab[2], shown.getClass());
        }

        // Selecting Settings twice and comparing with assertSame checks that re-selecting the
        // shown tab keeps the same fragment instance.
        nav.setSelectedItemId(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        nav.setSelectedItemId(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(settings, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // SettingsFragment falls back to the switch's checked state in the layout when no value is
        // stored, and none is stored here. So this asserts that the layout default for
        // soundSetting is on.
        CompoundButton sound = activity.findViewById(R.id.content_frame).findViewWithTag("soundSetting");
        assertTrue(sound.isChecked());
    }
}
