/*
 * Hosts the main screen: one content frame whose fragment is swapped from a bottom navigation bar,
 * with the action bar title kept in step with the shown fragment. onCreate starts crash reporting,
 * flattens the action bar, wires the navigation listener and shows the missions screen first.
 * Every switch, at start or from a tap, goes through replaceFragment, which reuses a fragment
 * already registered under the same class-name tag instead of the new instance.
 */
package com.telrevo.spacexnow;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.telrevo.spacexnow.fragments.MissionsFragment;
import com.telrevo.spacexnow.fragments.NotificationsFragment;
import com.telrevo.spacexnow.fragments.SettingsFragment;
import com.telrevo.spacexnow.fragments.StatsFragment;
import com.telrevo.spacexnow.util.BottomNavigationViewHelper;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Fabric.with starts Crashlytics crash reporting before the rest of the screen is set up.
        Fabric.with(this, new Crashlytics());

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("Missions");

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNav);
        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The first screen is missions, matching the "Missions" title set above.
        replaceFragment(new MissionsFragment());
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Each known item swaps the fragment and then sets the matching title, and returning
            // true lets the bar show that item as selected. An unknown id returns false and
            // nothing changes.
            switch (item.getItemId()) {
                case R.id.nav_missions:
                    replaceFragment(new MissionsFragment());
                    getSupportActionBar().setTitle("Missions");
                    return true;
                case R.id.nav_notifications:
                    replaceFragment(new NotificationsFragment());
                    getSupportActionBar().setTitle("Notifications");
                    return true;
                case R.id.nav_settings:
                    replaceFragment(new SettingsFragment());
                    getSupportActionBar().setTitle("Settings");
                    return true;
                case R.id.nav_stats:
                    replaceFragment(new StatsFragment());
                    getSupportActionBar().setTitle("Stats");
                    return true;
            }
            return false;
        }
    };

    public void replaceFragment(Fragment fragment) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // The tag is the fragment's fully qualified class name. If a fragment of this class is
        // already registered, it replaces the freshly built one, which is then dropped, so the
        // existing instance and its state are shown again.
        Fragment tempFrag = fm.findFragmentByTag(fragment.getClass().getName());
        if (tempFrag != null) {
            fragment = tempFrag;
        }

        fragmentTransaction.replace(R.id.content_frame, fragment, fragment.getClass().getName());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commitAllowingStateLoss still commits after the activity has saved its state, where
        // commit() would throw an IllegalStateException. The change can then be lost if the
        // activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
