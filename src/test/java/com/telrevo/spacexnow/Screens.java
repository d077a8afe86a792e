package com.telrevo.spacexnow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrevo.spacexnow.models.Mission;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the start share: running the main looper while Volley's threads answer, and
 * reading the texts that a screen shows.
 */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper, with its clock, until done holds or ten seconds have passed. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        return runUntil(done, 10_000);
    }

    /** Runs the main looper for a second, long enough for a fetch from the stand-in to land. */
    public static void settle() throws InterruptedException {
        runUntil(() -> false, 1_000);
    }

    private static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Taps a tab of the bottom navigation and returns the view of the list or screen with listId. */
    public static <T extends View> T openTab(MainActivity activity, int tabId, int listId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNav)).setSelectedItemId(tabId);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(listId);
    }

    /** The app's "MyPreferences" file. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /** A mission with the given fields and empty text in the others. */
    public static Mission mission(String title, String timestamp, String netStatus, String outcome,
                                  String orbit, String landingType, String landingOutcome, String booster) {
        Mission mission = new Mission();
        mission.setTitle(title);
        mission.setCustomer("");
        mission.setOrbit(orbit);
        mission.setVehicle("Falcon 9");
        mission.setBoosterSerial("");
        mission.setBooster(booster);
        mission.setSite("");
        mission.setTimestamp(timestamp);
        mission.setNetStatus(netStatus);
        mission.setOutcome(outcome);
        mission.setPatch("");
        mission.setPatch_credit("");
        mission.setLanding_type(landingType);
        mission.setLanding_outcome(landingOutcome);
        return mission;
    }

    /** Whether the list shows count rows, all laid out. */
    public static boolean shows(RecyclerView list, int count) {
        return list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count;
    }

    /** The texts of the list's row at position. */
    public static List<String> row(RecyclerView list, int position) {
        return texts(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** The texts of the TextViews under view that are on the screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
