/*
 * Shows a list of name/value stats, first from the local database and then from a remote JSON feed
 * whose entries are written into the database. checkAPI sends a GET request; its listener stores
 * each entry, reads every row back into the shared data list, rebuilds the adapter and stamps
 * "statsCache" with the time in seconds. That stamp limits fetches to one per hour on resume and
 * one per minute on swipe. Failed requests retry by calling checkAPI again, counted by
 * connectCount. While started, the fragment also turns posted NotificationEvent objects into a
 * dialog.
 */
package com.telrevo.spacexnow.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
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
import com.telrevo.spacexnow.adapters.StatsAdapter;
import com.telrevo.spacexnow.models.Stat;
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

// ***   Fragment for Stats tab
public class StatsFragment extends Fragment {
    /**
     * Looked up in the activity's layout, not this fragment's view, so it can be null; every use
     * checks for that.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds "statsCache", the seconds timestamp of the last stored response, which both refresh
     * paths compare against.
     */
    private SharedPreferences prefs;
    /**
     * Counts failed requests in a row, and an answer resets it. The fourth failure in a row stops
     * the retries.
     */
    private int connectCount = 0;
    private DatabaseHelper databaseHelper;

    /**
     * One list instance is kept; it is cleared and refilled in place, and a new adapter is built
     * over it each time.
     */
    List<Stat> data = new ArrayList<>();
    private RecyclerView recView;
    private StatsAdapter adapter;
    /**
     * Holds the "content" array of the latest response; it is replaced on each successful parse.
     */
    JSONArray content = null;


    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onCreateView sets prefs, databaseHelper and recView, which onViewCreated, onResume and
        // checkAPI all rely on, so it must run first.
        final View v = inflater.inflate(R.layout.fragment_stats, container, false);

        prefs = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // Init table interface
        databaseHelper = new DatabaseHelper(getActivity());

        recView = v.findViewById(R.id.stats_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
        // The divider follows the layout manager's orientation, so the two stay in step if one is
        // changed.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recView.getContext(),
                mLayoutManager.getOrientation());
        recView.addItemDecoration(dividerItemDecoration);
        recView.setLayoutManager(mLayoutManager);
        return v;
    }


// ***   Initializes swipe refresh and loads page on load
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // Stored rows are shown at once, before any network fetch, so the list is filled even
        // offline.
        loadFromDB();
        swipeRefreshLayout = getActivity().findViewById(R.id.swipeStats);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Seconds since the last stored response; with no stamp saved, the
                            // default makes the difference exactly 60, so a first swipe fetches.
                            // Example: stamp 1000, now 1030 gives 30, so the spinner just stops.
                            long now = System.currentTimeMillis() / 1000;
                            if((now - prefs.getLong("statsCache", (now-60))) >= 60) {
                                checkAPI();
                            } else {
                                // The swipe shows the spinner itself, so it must be stopped here
                                // when no fetch is made.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
            );
        }
        super.onViewCreated(v, savedInstanceState);
    }

// ***   Cancels all network requests on app pause
    @Override
    public void onPause() {
        // The tag must match the one used in addToRequestQueue; cancelled Volley requests deliver
        // to neither listener.
        AppController.getInstance().cancelPendingRequests("stats");
        super.onPause();
    }

// ***   Runs on fragment load, loads data from API
    @Override
    public void onResume() {
        long now = System.currentTimeMillis() / 1000;
        // Same test as the swipe but with a one hour window; a missing stamp gives a difference of
        // 3600 and so a fetch. Example: stamp 1000, now 4000 gives 3000, so nothing is fetched.
        if((now - prefs.getLong("statsCache", (now-3600))) >= 3600) {
            if(swipeRefreshLayout != null) {
                // Shows the spinner for a fetch the user did not start by swiping; each outcome of
                // checkAPI stops it again.
                swipeRefreshLayout.setRefreshing(true);
            }
            checkAPI();
        }
        super.onResume();
    }


// ***   Query local db table and get data
    public void loadFromDB() {
        data.clear();
        data.addAll(databaseHelper.getAllStats());
        // The adapter needs a context, so with no attached activity the list is filled but not
        // shown.
        if(getActivity() != null) {
            adapter = new StatsAdapter(data, this.getContext());
            recView.setAdapter(adapter);
        }
    }

// ***   Check network
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both checks are needed.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

// ***   Fetch data from API and create db items
    private void checkAPI() {
        // Offline, nothing is queued; the spinner stops and the stored rows stay on screen.
        if(!isNetworkAvailable()) {
            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            Toast toast = Toast.makeText(getActivity(), "No network connection, data may be incorrect", Toast.LENGTH_LONG);
            toast.show();
        } else {
            // The address comes from urlBuilder for the "stats" key; the request sends no body.
            String strURI = new urlBuilder().getURL(this.getContext(),"stats");
            // Check network response
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, strURI, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // An answer ends the chain of failures, so a later one retries again.
                            connectCount = 0;

                            try {
                                // Response is valid
                                content = response.getJSONArray("content");
                                // Runs once per response, before any row is added.
                                databaseHelper.createStats(null);
                                for (int i = 0; i < content.length(); i++) {
                                    // Each array element is expected to be an object; a missing
                                    // "id", "name" or "value" key throws JSONException and ends
                                    // the loop at that entry.
                                    JSONObject jsonObject = (JSONObject) content.get(i);
                                    Stat stat = new Stat();

                                    stat.setId(jsonObject.getInt("id"));

                                    stat.setName(jsonObject.getString("name"));
                                    stat.setValue(jsonObject.getString("value"));

                                    databaseHelper.addStat(stat);
                                }
                                // The database is written even when the fragment has been
                                // detached, but the views, spinner and stamp are only touched
                                // while an activity is attached.
                                if (getActivity() != null) {
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                    // The list is reloaded from the database rather than from the
                                    // parsed objects, so it shows what was actually stored.
                                    data.clear();
                                    data.addAll(databaseHelper.getAllStats());

                                    long timestamp = System.currentTimeMillis() / 1000;

                                    // apply writes in the background; the stamp is only saved
                                    // after a full parse, so a broken response leaves the next
                                    // resume or swipe free to fetch.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("statsCache", timestamp);
                                    editor.apply();

                                    adapter = new StatsAdapter(data, getContext());
                                    recView.setAdapter(adapter);
                                }
                            } catch (JSONException e) {
                                // A response without a valid "content" array, or with a bad entry,
                                // ends here without a retry.
                                e.printStackTrace();
                                if (getActivity() != null) {
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                    Toast toast = Toast.makeText(getActivity(), "Please try again shortly", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Connection error
                    Log.w("Conn", "Error: " + volleyError.getMessage());
                    // With the cap, at most three retries follow a failure: counts 1 to 3 retry,
                    // and the fourth failure shows the final message.
                    connectCount++;
                    // Past three the count keeps growing until an answer resets it, so failures
                    // after that only show the message and never retry.
                    if(connectCount > 3) {
                        Toast toast = Toast.makeText(getActivity(), "Please try again shortly", Toast.LENGTH_LONG);
                        toast.show();
                        if(swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        // Example: the second failure in a row shows "Server busy, trying again
                        // (2)...".
                        String message = "Server busy, trying again (" + connectCount + ")...";
                        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                        toast.show();
                        // The retry goes back through checkAPI, so it tests the network again and
                        // queues a fresh request.
                        checkAPI();
                    }
                }
            });
            // Add the request to the RequestQueue
            AppController.getInstance().addToRequestQueue(jsonObjectRequest, "stats");
        }
    }

// ***   Event bus stuff
    @Override
    public void onStart(){
        // Events are delivered only between onStart and onStop, while registered.
        super.onStart();
        // Register class to event bus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Unregister class to event bus
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so building and showing the dialog here is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(final NotificationEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(event.title);
        // Not cancelable, so the dialog closes only through one of its buttons.
        builder.setMessage(event.message).setCancelable(false)
                .setNegativeButton("Dismiss",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NotificationManager notificationManager
                                = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Clears the status bar notification that matches the event's id.
                        notificationManager.cancel(event.notification_id);
                    }
                });
        // Events from the "Mission" service get no Open button, only Dismiss.
        if (!event.service.equalsIgnoreCase("Mission")) {
            builder.setPositiveButton("Open",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    NotificationManager notificationManager
                            = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(event.notification_id);

                    // Hands the event's URL to whichever app handles ACTION_VIEW for it.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(event.url));
                    getContext().startActivity(i);
                }
            });
        }
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
