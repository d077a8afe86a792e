/*
 * Shows the Upcoming and Past tabs in a ViewPager and TabLayout taken from the activity layout,
 * and turns notification events into dialogs. onCreateView stores the Firebase instance token in
 * the "MyPreferences" file. onViewCreated shows a one-time power-saving notice and sets up the
 * pager. The fragment listens on the default EventBus only between onStart and onStop, and each
 * NotificationEvent becomes a dialog whose buttons cancel the matching system notification; for
 * services other than Mission, the dialog can also open the event's URL.
 */
package com.telrevo.spacexnow.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.util.NotificationEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MissionsFragment extends Fragment{

    ViewPager viewPager;
    TabLayout tabLayout;

    /**
     * Both tab fragments are created once with this fragment and are handed to a new pager adapter
     * each time the view is set up.
     */
    private Fragment upcomingFragment = new UpcomingFragment();
    private Fragment pastFragment = new PastFragment();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_missions, container, false);

        SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Written under "deviceToken" each time the view is created, with whatever getToken
        // returns at that moment.
        editor.putString("deviceToken", FirebaseInstanceId.getInstance().getToken());
        editor.apply();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Looked up in the activity, not in rootView, so both must be in the activity's layout; if
        // the pager is absent, setup is skipped below.
        viewPager = getActivity().findViewById(R.id.viewPager);
        tabLayout = getActivity().findViewById(R.id.tabLayout);

        SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean alertDisplayed = sharedPref.getBoolean("alertDisplayed", false);

        // The flag is saved as soon as the dialog is shown, so the notice appears once even if the
        // app closes before the button is pressed.
        if (!alertDisplayed){

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Push Notifications");
            builder.setMessage("Some devices require SpaceXNow be added to the Protected Apps list in the power saving settings in order to receive push notifications while your device is locked.")
                    .setCancelable(false)
                    .setPositiveButton("Never show again", new DialogInterface.OnClickListener() {
                        // Empty handler: the button only closes the dialog, which cannot be
                        // cancelled any other way.
                        public void onClick(DialogInterface dialog, int id) {}
                    });
            AlertDialog alert = builder.create();
            alert.show();

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("alertDisplayed", true);
            editor.apply();

        }

        if (viewPager != null) {
            setupViewPager(viewPager);
            // tabLayout is assumed present whenever the pager is found.
            tabLayout.setupWithViewPager(viewPager);
        }

    }

    private void setupViewPager(ViewPager viewPager) {

        // The child fragment manager is used because the pages live inside this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(upcomingFragment, "Upcoming");
        adapter.addFragment(pastFragment, "Past");
        viewPager.setAdapter(adapter);

    }

    /**
     * Fragments and titles sit in two parallel lists at the same index; addFragment appends to
     * both so getItem and getPageTitle stay in step.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragmentList = new ArrayList<>();
        List<String> fragmentTitles = new ArrayList<>();

        // default constructor
        public ViewPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitles.get(position);
        }

        public void addFragment(Fragment fragment, String title){

            fragmentList.add(fragment);
            fragmentTitles.add(title);

        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop must stay paired, as EventBus rejects
        // a second registration of the same subscriber; events posted while stopped are not shown
        // here.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

    }

    /**
     * MAIN delivers the event on the UI thread, where the dialog must be built, even when it was
     * posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onNotificationEvent(final NotificationEvent event) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(event.title);
        builder.setMessage(event.message)
                .setCancelable(false)
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    // Dismiss also cancels the system notification with the event's id, so it does
                    // not remain in the tray.
                    public void onClick(DialogInterface dialog, int id) {
                        // User dismissed the dialog
                        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(event.notification_id);
                    }
                });

        // Events from the "Mission" service get only Dismiss; any other service also gets Open,
        // which cancels the notification and views event.url through an ACTION_VIEW intent.
        if(!event.service.equalsIgnoreCase("Mission")){
            builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked Open button
                    NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(event.notification_id);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(event.url));
                    getContext().startActivity(i);
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();

    }

}
