/*
 * Shows the notification history stored in the local database and refreshes it from the server's
 * "history" data. onCreateView sets up the list. onViewCreated fills the list from the database
 * and wires the swipe gesture. onResume, a swipe or an incoming NotificationEvent then calls
 * checkAPI. checkAPI sends a Volley request tagged "notifications", which onPause cancels. A full
 * answer stores each item through databaseHelper, reloads the list and stamps "notificationsCache"
 * in Unix seconds, and that stamp gates the next fetch. Failed requests are resent up to three
 * times, counted in connectCount.
 */
package com.telrevo.spacexnow.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.adapters.NotificationAdapter;
import com.telrevo.spacexnow.models.Notification;
import com.telrevo.spacexnow.util.AppController;
import com.telrevo.spacexnow.util.DatabaseHelper;
import com.telrevo.spacexnow.util.NotificationEvent;
import com.telrevo.spacexnow.util.urlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {
    /**
     * Backing list handed to each new NotificationAdapter. loadFromDB and a successful fetch both
     * clear it and refill it in place rather than replacing it.
     */
    List<Notification> data = new ArrayList<>();
    JSONArray content = null;
    /**
     * Counts failures in a row. All checkAPI calls share it, so retries started by different
     * triggers add to the same count.
     */
    private int connectCount = 0;
    private RecyclerView recView;
    private DatabaseHelper databaseHelper;
    private NotificationAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Looked up in the activity's layout, not in this fragment's view, so it may be null. Every
     * use checks for null first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public NotificationsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        // This preferences file holds the cache timestamp and is also passed to
        // getAllNotifications when rows are read.
        prefs = getActivity().getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);

        databaseHelper = new DatabaseHelper(getActivity());
        recView = view.findViewById(R.id.notification_list);

        RecyclerView.LayoutManager recLayoutManager = new LinearLayoutManager(getContext());
        // The divider takes its orientation from the layout manager, vertical by default for
        // LinearLayoutManager, so the lines fall between rows.
        DividerItemDecoration divider = new DividerItemDecoration(recView.getContext(),
                ((LinearLayoutManager) recLayoutManager).getOrientation());
        recView.addItemDecoration(divider);
        recView.setLayoutManager(recLayoutManager);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Fills the list from the database first, so stored items show before any network answer
        // arrives.
        loadFromDB();
        swipeRefreshLayout = getActivity().findViewById(R.id.swipeNotification);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Times are in Unix seconds. With no stored value the default is exactly 60
                    // seconds ago, so a first swipe fetches. If the last fetch was 30 s ago, the
                    // diff is 30 and the spinner just stops without a request.
                    long curTimeStamp = (System.currentTimeMillis() / 1000);
                    long cacheTimeStamp = prefs.getLong("notificationsCache", curTimeStamp - 60);
                    long diffTimeStamp = curTimeStamp - cacheTimeStamp;

                    if(diffTimeStamp >= 60){
                        checkAPI();
                    }else{
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Drops queued requests that carry the tag checkAPI uses, so no answer comes back to a
        // paused fragment.
        AppController.getInstance().cancelPendingRequests("notifications");
        super.onPause();
    }

    @Override
    public void onResume() {
        // Refetches on resume only when the stamp is an hour or more old. The default of now minus
        // 3600 makes a missing stamp count as stale. For example, a stamp 1800 s old skips the
        // fetch and keeps the rows loaded in onViewCreated.
        long curTimeStamp = (System.currentTimeMillis() / 1000);
        long cacheTimeStamp = prefs.getLong("notificationsCache", (curTimeStamp - 3600));
        long diffTimeStamp = curTimeStamp - cacheTimeStamp;

        if(diffTimeStamp >= 3600){
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            checkAPI();
        }
        super.onResume();
    }


    /**
     * Rebuilds a new adapter over the refilled list. The adapter is attached only while the
     * fragment has an activity.
     */
    public void loadFromDB() {
        data.clear();
        data.addAll(databaseHelper.getAllNotifications(prefs));

        if (getActivity() != null) {
            adapter = new NotificationAdapter(data, getContext());
            recView.setAdapter(adapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so events reach this fragment only while it
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, which the dialog and toasts need. It refetches the history, then
     * shows the event in a dialog that back presses and outside taps can't cancel, so a button
     * must close it. Both buttons cancel the system notification by event.notification_id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(final NotificationEvent event) {
        checkAPI();
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setTitle(event.title);
        alertBox.setMessage(event.message)
                .setCancelable(false)
                .setNegativeButton("Dismiss",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                NotificationManager notificationManager =
                                        (NotificationManager) getContext().getSystemService(Service.NOTIFICATION_SERVICE);
                                notificationManager.cancel(event.notification_id);
                            }
                        });
        // Mission events get only Dismiss. Events from any other service also get Open, which
        // views event.url in whatever app handles that URI.
        if (!event.service.equalsIgnoreCase("Mission")) {
            alertBox.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NotificationManager notificationManager =
                            (NotificationManager) getContext().getSystemService(Service.NOTIFICATION_SERVICE);
                    notificationManager.cancel(event.notification_id);
                    Intent openLink = new Intent(Intent.ACTION_VIEW);
                    openLink.setData(Uri.parse(event.url));
                    getContext().startActivity(openLink);
                }
            });
        }
        AlertDialog alertDialog = alertBox.create();
        alertDialog.show();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void checkAPI() {
        // When offline, this stops the spinner and warns the user without sending anything, and
        // connectCount is left unchanged.
        if(!isNetworkAvailable()){
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            Toast.makeText(getActivity(), "No network connection, data may be incorrect", Toast.LENGTH_LONG).show();
            return;
        }

        String url = new urlBuilder().getURL(getContext(), "history");

        JsonObjectRequest jObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // An answer ends the chain of failures, so a later one retries again.
                        connectCount = 0;

                        try {
                            content = response.getJSONArray("content");
                            // A missing key makes getInt or getString throw JSONException and
                            // jumps to the catch partway through. Rows already added stay in the
                            // database, but the list is not reloaded and the stamp is not written,
                            // so the next resume fetches again.
                            databaseHelper.createNotifications(null);
                            for (int i = 0; i < content.length(); i++) {
                                JSONObject alert = (JSONObject) content.get(i);
                                Notification notification = new Notification();
                                notification.setId(alert.getInt("id"));
                                notification.setType(alert.getString("type"));
                                notification.setService(alert.getString("service"));
                                notification.setScheme(alert.getString("scheme"));
                                notification.setUrl(alert.getString("url"));
                                notification.setMessage(alert.getString("message"));
                                notification.setDate(alert.getString("date"));
                                notification.setLogoURL(alert.getString("logo_url"));
                                databaseHelper.addNotification(notification);
                            }
                            // Only an attached fragment updates the list and the cache stamp. When
                            // detached, the rows are still stored but the old stamp stays, so the
                            // fetch repeats later.
                            if (getActivity() != null) {
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                data.clear();
                                data.addAll(databaseHelper.getAllNotifications(prefs));
                                // The stamp is written only after a full parse, and later onResume
                                // and swipe checks compare against this time.
                                long curTimeStamp = (System.currentTimeMillis() / 1000);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("notificationsCache", curTimeStamp);
                                editor.apply();
                                adapter = new NotificationAdapter(data, getContext());
                                recView.setAdapter(adapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (getActivity() != null) {
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                Toast.makeText(getActivity(), "Please try again shortly", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("Conn", "Error: " + error.getMessage());
                // Retries immediately, with no delay. For example, failures 1 to 3 each show
                // "trying again (n)" and resend, and failure 4 gives up and stops the spinner. The
                // counter carries across these retries until an answer resets it.
                connectCount++;
                if(connectCount > 3) {
                    Toast.makeText(getActivity(), "Please try again shortly", Toast.LENGTH_LONG).show();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    Toast.makeText(getActivity(), "Server busy, trying again (" +
                            connectCount + ")...", Toast.LENGTH_LONG).show();
                    // The retry goes back through checkAPI, so it checks the network again and is
                    // queued under the same tag that onPause cancels.
                    checkAPI();
                }
            }
        });
        // This tag must match the one in onPause for cancellation to reach the request.
        AppController.getInstance().addToRequestQueue(jObjReq, "notifications");
    }
}
