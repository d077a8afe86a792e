/*
 * Lists past launches stored in the local database and refreshes them from the server's "past"
 * data. onViewCreated shows the stored rows and wires the swipe gesture. onResume, a swipe, or a
 * NotificationEvent for the Mission service then calls checkAPI. The isRefresh flag decides
 * whether server trouble is reported with toasts. A full answer stores each launch, reloads the
 * list and stamps "pastCache" in Unix seconds, and that stamp gates later fetches. Requests carry
 * the "past" tag that onPause cancels, and failures are resent up to three times, counted in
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
import com.telrevo.spacexnow.adapters.PastAdapter;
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

public class PastFragment extends Fragment {
    /**
     * Backing list handed to each new PastAdapter. It is cleared and refilled in place by
     * loadFromDB and by a successful fetch.
     */
    List<Mission> data = new ArrayList<>();
    JSONArray content = null;
    /**
     * Counts failures in a row. It is shared by all checkAPI calls and reset to zero by any
     * answer.
     */
    private int connectCount = 0;
    private RecyclerView recView;
    private DatabaseHelper databaseHelper;
    private PastAdapter adapter;
    /**
     * Found in the activity's layout rather than this fragment's view, so it may be null. Each use
     * checks for null first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences prefs;

    public PastFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_past, container, false);

        // Holds the "pastCache" timestamp that decides when a fetch is due.
        prefs = getActivity().getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);

        databaseHelper = new DatabaseHelper(getActivity());
        recView = view.findViewById(R.id.past_list);

        RecyclerView.LayoutManager recLayoutManager = new LinearLayoutManager(getContext());
        DividerItemDecoration divider = new DividerItemDecoration(recView.getContext(),
                ((LinearLayoutManager) recLayoutManager).getOrientation());
        recView.addItemDecoration(divider);
        recView.setLayoutManager(recLayoutManager);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Stored launches show first, before any network answer.
        loadFromDB();
        swipeRefreshLayout = getActivity().findViewById(R.id.swipePast);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Times are in seconds. A missing stamp defaults to exactly 60 s ago, so a
                    // first swipe fetches. A swipe 20 s after a fetch gives a diff of 20 and only
                    // stops the spinner.
                    long curTimeStamp = (System.currentTimeMillis() / 1000);
                    long cacheTimeStamp = prefs.getLong("pastCache", curTimeStamp - 60);
                    long diffTimeStamp = curTimeStamp - cacheTimeStamp;
                    if (diffTimeStamp >= 60) {
                        checkAPI(true);
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Cancels queued requests tagged "past", the tag checkAPI uses.
        AppController.getInstance().cancelPendingRequests("past");
        super.onPause();
    }

    @Override
    public void onResume() {
        // Fetches on resume only when the stamp is at least 3600 s old, and a missing stamp counts
        // as stale through the default. For example, a fetch 10 minutes earlier leaves the
        // database rows as they are.
        long curTimeStamp = (System.currentTimeMillis() / 1000);
        long cacheTimeStamp = prefs.getLong("pastCache", curTimeStamp - 3600);
        long diffTimeStamp = curTimeStamp - cacheTimeStamp;

        if (diffTimeStamp >= 3600) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            checkAPI(false);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only Mission events matter here. They show the spinner and refetch with isRefresh false, so
     * the first attempt reports nothing to the user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(final NotificationEvent event) {
        if (event.service.equalsIgnoreCase("Mission")) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            checkAPI(false);
        }
    }

    /**
     * getAllPast needs no preferences, unlike the notifications query. A new adapter is attached
     * only while an activity is present.
     */
    public void loadFromDB() {
        data.clear();
        data.addAll(databaseHelper.getAllPast());
        if (getActivity() != null) {
            adapter = new PastAdapter(getContext(), data, null);
            recView.setAdapter(adapter);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * isRefresh is true for a swipe and false for resume and event fetches. It controls only the
     * server-trouble toasts, while the offline toast below always shows.
     */
    public void checkAPI(final Boolean isRefresh) {
        if (!isNetworkAvailable()) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            Toast.makeText(getActivity(), "No network connection, data may be incorrect", Toast.LENGTH_LONG).show();
            return;
        }

        String url = new urlBuilder().getURL(getContext(), "past");

        JsonObjectRequest jObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // An answer ends the chain of failures, so a later one retries again.
                        connectCount = 0;

                        try {
                            // A missing key throws JSONException partway through the loop.
                            // Launches already added stay stored, but the list and stamp are left
                            // as they were.
                            content = response.getJSONArray("content");
                            databaseHelper.createPast(null);
                            for (int i = 0; i < content.length(); i++) {
                                JSONObject past = (JSONObject) content.get(i);
                                Mission pastlaunch = new Mission();
                                pastlaunch.setTitle(past.getString("title"));
                                pastlaunch.setCustomer(past.getString("customer"));
                                pastlaunch.setOrbit(past.getString("orbit"));
                                pastlaunch.setVehicle(past.getString("vehicle"));
                                pastlaunch.setBoosterSerial(past.getString("booster_serial"));
                                pastlaunch.setBooster(past.getString("booster"));
                                pastlaunch.setSite(past.getString("site"));
                                pastlaunch.setTimestamp(past.getString("timestamp"));
                                pastlaunch.setNetStatus("net_status"); //stub
                                pastlaunch.setOutcome(past.getString("outcome"));
                                pastlaunch.setPatch(past.getString("patch"));
                                pastlaunch.setPatch_credit(past.getString("patch_credit"));
                                pastlaunch.setLanding_type(past.getString("landing_type"));
                                pastlaunch.setLanding_outcome(past.getString("landing_outcome"));
                                databaseHelper.addPast(pastlaunch);
                            }
                            // A detached fragment keeps the stored rows but skips the stamp, so
                            // the next resume fetches again.
                            if (getActivity() != null) {
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                data.clear();
                                data.addAll(databaseHelper.getAllPast());
                                long curTimeStamp = (System.currentTimeMillis() / 1000);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("pastCache", curTimeStamp);
                                editor.apply();
                                adapter = new PastAdapter(getContext(), data, null);
                                recView.setAdapter(adapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (getActivity() != null) {
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                // Quiet fetches clear the spinner without any message.
                                if (isRefresh) {
                                    Toast.makeText(getActivity(), "Please try again shortly", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("Conn", "Error: " + error.getMessage());
                connectCount++;
                // After the fourth failure in a row, retries stop. The spinner is cleared
                // either way.
                if (connectCount > 3) {
                    if (isRefresh) {
                        Toast.makeText(getActivity(), "Please try again shortly", Toast.LENGTH_LONG).show();
                    }
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    if (isRefresh) {
                        Toast.makeText(getActivity(), "Server busy, trying again (" +
                                connectCount + ")...", Toast.LENGTH_LONG).show();
                    }
                    // Every retry passes true. For example, a quiet resume fetch fails silently
                    // with count 1, and the retry's failure then shows "trying again (2)". A
                    // fourth failure shows "Please try again shortly".
                    checkAPI(true);
                }
            }
        });
        // This tag must match the one in onPause so a pause cancels the request.
        AppController.getInstance().addToRequestQueue(jObjReq, "past");
    }

}
