/*
 * Shows upcoming missions, first from the local database and then from a remote JSON feed whose
 * entries are written into the database. checkAPI sends a GET request; its listener parses every
 * mission field, stores each mission, reads all rows back into the shared list, rebuilds the
 * adapter and stamps "upcomingCache" with the time in seconds. That stamp limits fetches to one
 * per hour on resume and one per minute on swipe. A "Mission" notification event bypasses the
 * stamp and fetches at once. Failed requests retry by calling checkAPI again, counted by
 * connectCount.
 */
package com.telrevo.spacexnow.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.telrevo.spacexnow.adapters.UpcomingAdapter;
import com.telrevo.spacexnow.models.Mission;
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

// ***   Fragment for Upcoming tab
public class UpcomingFragment extends Fragment {
    /**
     * Looked up in the activity's layout, so it may be null; every use checks it.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences prefs;
    /**
     * Counts failed requests in a row, and an answer resets it. The fourth failure in a row stops
     * the retries.
     */
    private int connectCount = 0;
    private DatabaseHelper databaseHelper;

    /**
     * One list instance, cleared and refilled in place and wrapped in a new adapter each time.
     */
    List<Mission> data = new ArrayList<>();
    private RecyclerView recView;
    private UpcomingAdapter adapter;
    JSONArray content = null;


    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_upcoming, container, false);

        // Holds "upcomingCache", the seconds timestamp of the last stored response.
        prefs = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // Init table interface
        databaseHelper = new DatabaseHelper(getActivity());

        // onCreateView sets recView, databaseHelper and prefs, which the later lifecycle methods
        // use, so it must run first.
        recView = v.findViewById(R.id.upcoming_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recView.getContext(),
                mLayoutManager.getOrientation());
        recView.addItemDecoration(dividerItemDecoration);
        recView.setLayoutManager(mLayoutManager);
        return v;
    }


// ***   Initializes swipe refresh and loads page on load
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // Stored missions are shown before any fetch, so the tab is filled even offline.
        loadFromDB();
        swipeRefreshLayout = getActivity().findViewById(R.id.swipeUpcoming);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            long now = System.currentTimeMillis() / 1000;
                            // With no stamp saved the difference is exactly 60, so the first swipe
                            // fetches. Example: stamp 500, now 540 gives 40, so the spinner is
                            // just stopped.
                            if((now - prefs.getLong("upcomingCache", (now-60))) >= 60) {
                                checkAPI();
                            } else {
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
        // The tag matches the one in addToRequestQueue; cancelled requests call neither listener.
        AppController.getInstance().cancelPendingRequests("upcoming");
        super.onPause();
    }

// ***   Runs on fragment load, loads data from API
    @Override
    public void onResume() {
        long now = System.currentTimeMillis() / 1000;
        // One hour window; a missing stamp gives 3600 and so a fetch. Example: stamp 500, now 4200
        // gives 3700, so it fetches.
        if((now - prefs.getLong("upcomingCache", (now-3600))) >= 3600) {
            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            checkAPI();
        }
        super.onResume();
    }


// ***   EventBus methods
    @Override
    public void onStart(){
        // Registered only while started, so mission events are handled only while the tab is
        // visible.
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
     * Delivered on the main thread, so the spinner and list can be touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(final NotificationEvent event) {
        // Other services are ignored here; the match ignores case.
        if (event.service.equalsIgnoreCase("Mission")) {
            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            // Fetches without checking "upcomingCache", so a mission notification always refreshes
            // the list.
            checkAPI();
        }
    }


// ***   Query local db table and get data
    public void loadFromDB() {
        // Reads the stored rows; a new adapter is built only while an activity is attached.
        data.clear();
        data.addAll(databaseHelper.getAllUpcoming());
        if(getActivity() != null) {
            adapter = new UpcomingAdapter(getContext(), data, null);
            recView.setAdapter(adapter);
        }
    }

// ***   Check network
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, so both checks are needed.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

// ***   Fetch data from API and create db items
    public void checkAPI() {
        // Offline, no request is queued; the spinner stops and stored missions stay on screen.
        if(!isNetworkAvailable()) {
            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            Toast toast = Toast.makeText(getActivity(), "No network connection, data may be incorrect", Toast.LENGTH_LONG);
            toast.show();
        } else {
            String strURI = new urlBuilder().getURL(this.getContext(),"upcoming");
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
                                // Runs once per response, before any mission is added.
                                databaseHelper.createUpcoming(null);
                                for (int i = 0; i < content.length(); i++) {
                                    // Every listed key must be present; getString throws
                                    // JSONException on a missing key, which stops the loop at that
                                    // entry and leaves the earlier ones stored.
                                    JSONObject jsonObject = (JSONObject) content.get(i);
                                    Mission mission = new Mission();

                                    mission.setId(jsonObject.getInt("id"));

                                    mission.setTitle(jsonObject.getString("title"));
                                    mission.setCustomer(jsonObject.getString("customer"));
                                    mission.setOrbit(jsonObject.getString("orbit"));
                                    mission.setVehicle(jsonObject.getString("vehicle"));
                                    mission.setBoosterSerial(jsonObject.getString("booster_serial"));
                                    mission.setBooster(jsonObject.getString("booster"));
                                    mission.setSite(jsonObject.getString("site"));
                                    mission.setTimestamp(jsonObject.getString("timestamp"));
                                    mission.setNetStatus(jsonObject.getString("net_status"));
                                    mission.setOutcome(jsonObject.getString("outcome"));
                                    mission.setPatch(jsonObject.getString("patch"));
                                    mission.setPatch_credit(jsonObject.getString("patch_credit"));
                                    mission.setLanding_type(jsonObject.getString("landing_type"));
                                    mission.setLanding_outcome(jsonObject.getString("landing_outcome"));

                                    // Each mission is stored as soon as it is parsed.
                                    databaseHelper.addUpcoming(mission);
                                }
                                // The database is written even when detached, but views, spinner
                                // and stamp are only touched while an activity is attached.
                                if (getActivity() != null) {
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                    // Reloading from the database makes the list show the stored
                                    // rows and their stored order.
                                    data.clear();
                                    data.addAll(databaseHelper.getAllUpcoming());

                                    long timestamp = System.currentTimeMillis() / 1000;

                                    // The stamp is saved only after a full parse, so a failed
                                    // response leaves the next resume or swipe free to fetch.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("upcomingCache", timestamp);
                                    editor.apply();

                                    adapter = new UpcomingAdapter(getContext(), data, null);
                                    recView.setAdapter(adapter);
                                }
                            } catch (JSONException e) {
                                // A broken response gets no retry; only Volley errors count toward
                                // connectCount.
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
                    // Counts 1 to 3 retry; the fourth failure in a row shows the final message
                    // instead.
                    connectCount++;
                    // The count keeps rising past three until a response resets it, so later
                    // failures do not retry.
                    if(connectCount > 3) {
                        Toast toast = Toast.makeText(getActivity(), "Please try again shortly", Toast.LENGTH_LONG);
                        toast.show();
                        if(swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        // Example: the third failure in a row shows "Server busy, trying again
                        // (3)...".
                        String message = "Server busy, trying again (" + connectCount + ")...";
                        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                        toast.show();
                        // The retry runs checkAPI again, so the network is tested once more and a
                        // new request is queued under the same tag.
                        checkAPI();
                    }
                }
            });
            // Add the request to the RequestQueue
            AppController.getInstance().addToRequestQueue(jsonObjectRequest, "upcoming");
        }
    }
}
