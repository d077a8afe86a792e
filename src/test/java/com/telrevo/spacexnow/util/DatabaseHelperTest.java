/*
 * Tests how getAllNotifications filters stored notifications by the "...Setting" preference keys.
 * Before each test, one notification of each of fourteen types is stored, and the tests compare
 * the types returned with various settings. The expected lists keep the array's order. A last test
 * checks that the connection from open is closed by close.
 */
package com.telrevo.spacexnow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.telrevo.spacexnow.Screens;
import com.telrevo.spacexnow.models.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The filter of getAllNotifications, by the settings keys.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Fourteen types, in mixed case, including the four lounge and masterrace types.
     */
    private static final String[] TYPES = {"manifest", "launch_window", "Launch", "twitter", "redditnew",
            "reddit", "youtube", "webcast", "flickr", "r_spacexlounge_new", "r_spacexlounge_popular",
            "r_spacexmasterrace_new", "R_SPACEXMASTERRACE_POPULAR", "press"};
    private DatabaseHelper db;

    @Before
    public void storeOneOfEachType() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < TYPES.length; i++) {
            Notification notification = new Notification();
            // Ids fall from 14 down to 1 in array order.
            notification.setId(TYPES.length - i);
            notification.setType(TYPES[i]);
            notification.setService("");
            notification.setScheme("");
            notification.setUrl("");
            notification.setMessage("");
            // Every field is set, even to empty or "0", so each row can be stored.
            notification.setDate("0");
            notification.setLogoURL("");
            db.addNotification(notification);
        }
    }

    private List<String> shownTypes(SharedPreferences prefs) {
        List<String> types = new ArrayList<>();
        for (Notification notification : db.getAllNotifications(prefs)) {
            types.add(notification.getType());
        }
        return types;
    }

    @Test
    public void defaultsDropTheFourLoungeTypesAndNewRedditPosts() {
        // With default settings, nine of the fourteen types remain. The default leaves out
        // redditnew and the four lounge and masterrace types.
        assertEquals(Arrays.asList("manifest", "launch_window", "Launch", "twitter", "reddit", "youtube",
                "webcast", "flickr", "press"), shownTypes(Screens.prefs()));
    }

    @Test
    public void eachSettingTurnsItsTypeOffOrOn() {
        SharedPreferences.Editor editor = Screens.prefs().edit();
        // Seven keys are turned off. Expected result: "Launch" stays while launch_window goes, and
        // press has no key here.
        for (String key : new String[]{"manifestSetting", "launchSetting", "twitterSetting", "redditSetting",
                "youtubeSetting", "webcastSetting", "flickrSetting"}) {
            editor.putBoolean(key, false);
        }
        // One commit writes all eight puts together.
        editor.putBoolean("redditNewSetting", true).commit();

        assertEquals(Arrays.asList("Launch", "redditnew", "press"), shownTypes(Screens.prefs()));
    }

    @Test
    public void openGivesAConnectionThatCloseCloses() {
        // The connection is taken from the helper that open returns, so the test can check that
        // close reaches that same connection.
        SQLiteDatabase connection = db.open().getWritableDatabase();
        assertTrue(connection.isOpen());
        db.close();
        assertFalse(connection.isOpen());
    }
}
