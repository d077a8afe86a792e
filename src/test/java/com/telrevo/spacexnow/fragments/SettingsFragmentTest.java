/*
 * Checks that switching a notification type off in settings is stored in preferences, hides that
 * type in the notifications list, and survives the activity being recreated. The settings and
 * notifications tabs are reached through the Screens helpers, and rows are read back with
 * Screens.row. An ApiServer on its fixed loopback port supplies the list data during the test.
 */
package com.telrevo.spacexnow.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;

import com.telrevo.spacexnow.MainActivity;
import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.Screens;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;

/**
 * The h3000dp qualifier gives a 3000dp tall screen, so more list rows fit on screen at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class SettingsFragmentTest {

    /**
     * Opens the settings tab, then finds the switch whose view tag is the preference key. A
     * missing tag gives null, and a view of another type fails the cast.
     */
    private static CompoundButton openSetting(MainActivity activity, String key) {
        return Screens.openTab(activity, R.id.nav_settings, R.id.settings_list).findViewWithTag(key);
    }

    @Test
    public void switchTurnsATypeOffInNotificationsAndKeepsItsState() throws Exception {
        // The server must be stopped in the finally block, because it binds a fixed port and the
        // next test's server could not bind it otherwise.
        ApiServer server = new ApiServer(Paths.get("stubs/data"));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            CompoundButton twitter = openSetting(controller.get(), "twitterSetting");
            assertTrue(twitter.isChecked());
            twitter.performClick();
            // The default passed here is true, so this only reads false if the click stored false.
            assertFalse(Screens.prefs().getBoolean("twitterSetting", true));

            final RecyclerView list = Screens.openTab(controller.get(), R.id.nav_notifications, R.id.notification_list);
            assertTrue(Screens.runUntil(() -> Screens.shows(list, 6)));
            for (int i = 0; i < 6; i++) {
                // None of the six rows may have "tweet" in its first cell.
                assertFalse(Screens.row(list, i).get(0).contains("tweet"));
            }

            // After recreation the switches must take their state from preferences.
            // redditNewSetting is also expected off, since its default is off.
            controller.recreate();
            assertFalse(openSetting(controller.get(), "twitterSetting").isChecked());
            assertFalse(openSetting(controller.get(), "redditNewSetting").isChecked());
        } finally {
            server.stop();
        }
    }
}
