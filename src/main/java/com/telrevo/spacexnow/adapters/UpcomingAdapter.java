/*
 * Binds a list of Mission objects to mission cells in a RecyclerView. It fills in the patch image,
 * the text fields, the coloured badges and a launch date whose format depends on the mission's
 * status and two user preferences. Each ViewHolder owns one CounterRunnable that is posted on the
 * adapter's shared Handler. Before arming a new runnable for the bound mission, bind cancels the
 * cell's previous one, so a recycled cell counts down only for its current mission.
 * onBindViewHolder calls bind first and then sets the static views, with cleanDate turning the raw
 * seconds timestamp into the shown date, while clearAll stops every countdown through that shared
 * Handler.
 */
package com.telrevo.spacexnow.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.models.Mission;
import com.telrevo.spacexnow.util.CounterRunnable;
import com.telrevo.spacexnow.util.CustomTimer;
import com.telrevo.spacexnow.util.counterBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UpcomingAdapter extends RecyclerView.Adapter<UpcomingAdapter.ViewHolder> {

    /**
     * Missions in display order; the RecyclerView's positions index straight into this list, so it
     * must not change without notifying the adapter.
     */
    private List<Mission> list;
    private Context context;
    private AdapterView.OnItemClickListener onItemClickListener;

    // handler that runs the countdown runnables of the cells
    private Handler handler = new Handler();

    // default constructor
    public UpcomingAdapter(Context context, List<Mission> list, AdapterView.OnItemClickListener onItemClickListener){
        this.context = context;
        this.list = list;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * A null token matches every pending callback and message of the shared Handler, so this
     * cancels any countdown runnable of any cell still waiting to run.
     */
    public void clearAll(){
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_mission, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Bind runs before the views are filled so this holder's old countdown is replaced first;
        // it reads the mission from list by position, so no Mission is passed in.
        holder.bind(null, onItemClickListener, position);

        Mission mission = list.get(position);

        String patch = mission.getPatch();

        if(patch != null && !patch.equals("")){
            Glide.with(context)
                    .load(patch)
                    .apply(new RequestOptions().
                            placeholder(R.drawable.default_patch).
                            diskCacheStrategy(DiskCacheStrategy.DATA))
                    .into(holder.patch);
        } else {
            // Clearing cancels any Glide load still running for the mission this recycled view
            // showed before, which could otherwise replace the default image when it finished.
            Glide.with(context).clear(holder.patch);
            holder.patch.setImageResource(R.drawable.default_patch);
        }

        // Every field is set in both branches because a recycled view would otherwise keep the
        // previous mission's text.
        if(mission.getPatch_credit() != null && !mission.getPatch_credit().equalsIgnoreCase("")){
            holder.credit.setText(mission.getPatch_credit());
        } else {
            holder.credit.setText("");
        }

        holder.title.setText(mission.getTitle());

        holder.customer.setText(mission.getCustomer());

        holder.site.setText(mission.getSite());

        String vehicle = mission.getVehicle();

        // getBoosterSerial must not return null here; a non-empty serial is appended, e.g. vehicle
        // "V" with serial "S" shows "V - S".
        if(!mission.getBoosterSerial().equalsIgnoreCase("")){
            vehicle += " - " + mission.getBoosterSerial();
        }

        holder.vehicle.setText(vehicle);

        // cleanDate gives the formatted date, or the timestamp unchanged when it is not ten
        // digits.
        String utcTime = cleanDate(mission.getTimestamp(), mission.getNetStatus());

        holder.date.setText(utcTime);

        holder.countdown.setText("");

        //display the countdown timer

        counterBuilder builder = new counterBuilder();
        final String timestamp = mission.getTimestamp();

        // A timestamp of "0" means no launch time, so no countdown, and neither does one that is
        // not a number. Otherwise time and day statuses show the counter.
        if(timestamp.equalsIgnoreCase("0") || !timestamp.matches("[0-9]+")){
            holder.countdown.setText("");
        } else {
            // Only time and day statuses get a counter string; hold replaces it with a fixed
            // message, and month, year or any other status keep the empty text.
            if(mission.getNetStatus().equalsIgnoreCase("time") || mission.getNetStatus().equalsIgnoreCase("day")){
                holder.countdown.setText(builder.getCounter(Long.parseLong(timestamp)));
            }
            if(mission.getNetStatus().equalsIgnoreCase("hold")){
                holder.countdown.setText("Countdown in hold!");
            }
        }

        // for past activity displays failed in red, partial success as orange, otherwise will display black
        if(mission.getOutcome().equalsIgnoreCase("failure")) {
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.redText));
        } else if (mission.getOutcome().equalsIgnoreCase("partial")) {
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.orangeText));
        } else {
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.blackText));
        }

        // display the orbital information
        if(mission.getOrbit().equalsIgnoreCase("")){
            holder.orbit.setText("");
            // interpreted as a transparent colour and therefore not visible
            holder.orbit.setBackgroundResource(android.R.color.transparent);
        } else {
            // load the orbital information into the orbit badge
            holder.orbit.setText(mission.getOrbit());
            holder.orbit.setTextColor(ContextCompat.getColor(context, R.color.greyText));
            holder.orbit.setBackground(ContextCompat.getDrawable(context, R.drawable.landing_badge_default));
        }

        String landing = mission.getLanding_type();
        String outcome = mission.getLanding_outcome();

        // getLanding_type and getLanding_outcome must be non-null, as both are compared directly;
        // an empty type hides the badge.
        if(landing.equals("")){
            holder.landing.setText("");
            // interpreted as a transparent colour and therefore not visible
            holder.landing.setBackgroundResource(android.R.color.transparent);
        } else {
            // load the landing type into the landing badge
            holder.landing.setText(landing);

            // success is green, failure is red, anything else is grey
            if(outcome.equalsIgnoreCase("success")){
                holder.landing.setTextColor(ContextCompat.getColor(context, R.color.greenText));
                holder.landing.setBackground(ContextCompat.getDrawable(context, R.drawable.landing_badge_success));
            } else if(outcome.equalsIgnoreCase("failure")) {
                holder.landing.setTextColor(ContextCompat.getColor(context, R.color.redText));
                holder.landing.setBackground(ContextCompat.getDrawable(context, R.drawable.landing_badge_failure));
            } else {
                holder.landing.setTextColor(ContextCompat.getColor(context, R.color.greyText));
                holder.landing.setBackground(ContextCompat.getDrawable(context, R.drawable.landing_badge_default));
            }
        }

        // Only the booster field is null-checked; a null value logs a warning and falls through to
        // the hidden badge below.
        if(mission.getBooster() == null){
            Log.w("Booster" , "null value");
        }

        // Only the value "reused" shows the badge, with that text; any other value hides it.
        if(mission.getBooster() != null && mission.getBooster().equalsIgnoreCase("reused")){
            holder.booster.setText(mission.getBooster());
            holder.booster.setTextColor(ContextCompat.getColor(context, R.color.greyText));
            holder.booster.setBackground(ContextCompat.getDrawable(context, R.drawable.landing_badge_default));
        } else {
            holder.booster.setText("");
            // removes the background so the badge is not visible
            holder.booster.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Inner, not static, because bind uses the adapter's handler and list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * One runnable per holder, reused across binds so that removeCallbacks in bind finds and
         * cancels the one already queued.
         */
        CounterRunnable customRunnable;
        private View container;
        private ImageView patch;
        private TextView credit;
        private TextView title;
        private TextView customer;
        private TextView site;
        private TextView vehicle;
        private TextView date;
        private TextView countdown;
        private TextView orbit;
        private TextView landing;
        private TextView booster;

        public ViewHolder(View itemView) {
            super(itemView);
            // Built with 100000, "none" and "upcoming"; bind overwrites its view, remaining time
            // and status before any post.
            customRunnable = new CounterRunnable(handler, countdown,100000,"none","upcoming");
            patch = itemView.findViewById(R.id.patch);
            credit = itemView.findViewById(R.id.credit);
            title = itemView.findViewById(R.id.title);
            customer = itemView.findViewById(R.id.customer);
            site = itemView.findViewById(R.id.site);
            vehicle = itemView.findViewById(R.id.vehicle);
            date = itemView.findViewById(R.id.date);
            countdown = itemView.findViewById(R.id.countdown);
            orbit = itemView.findViewById(R.id.orbit);
            landing = itemView.findViewById(R.id.landing);
            booster = itemView.findViewById(R.id.booster);
            container = itemView.findViewById(R.id.cont_item_root);
        }

        /**
         * Rearms this cell's countdown for the mission at position, reading the mission from the
         * adapter's list.
         */
        public void bind(final CustomTimer timer, final AdapterView.OnItemClickListener listener, int position) {

            // Removing first stops a recycled holder from counting down for the mission it showed
            // before, and keeps at most one copy of its runnable queued.
            handler.removeCallbacks(customRunnable);

            // A timestamp that is not a number, which cleanDate shows as it is, gets no countdown.
            if(!list.get(position).getTimestamp().matches("[0-9]+")){
                return;
            }

            // Points the runnable at this holder's countdown view before each post.
            customRunnable.holder = countdown;
            // Timestamps are in seconds, so they are turned into milliseconds before the current
            // time is subtracted, e.g. 1000 becomes 1000000 ms minus now; a launch in the past
            // gives a negative value.
            customRunnable.millisUntilFinished = Long.parseLong(list.get(position).getTimestamp()) * 1000 - System.currentTimeMillis();
            customRunnable.netStatus = list.get(position).getNetStatus();

            // The first tick runs 100 ms after binding.
            handler.postDelayed(customRunnable, 100);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Builds the launch date text for a seconds timestamp and a status, reading the 24-hour and
     * UTC preferences afresh on each call.
     */
    private String cleanDate(String timestamp, String netStatus){

        SharedPreferences sharedPrefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // Only a ten-digit number is formatted; any other value, such as "0" or text, is returned
        // as it is.
        if(timestamp.matches("[0-9]+") && timestamp.length() == 10){

            long unixSeconds = Long.parseLong(timestamp);

            Date date = new Date(unixSeconds * 1000L);

            // This is the second of the minute (0–59). Seconds are added to the time only when
            // non-zero, e.g. 14:30:05 gives "2:30:05 PM -" and 14:30:00 gives "2:30 PM -".
            SimpleDateFormat secondFormat = new SimpleDateFormat("s");
            int second = Integer.parseInt(secondFormat.format(date));

            String seconds = "";

            if(second != 0){
                seconds = ":ss";
            }


            String timeFormat = "";
            String dateFormat = "";
            String format = "";

            // 12-hour clock with AM/PM by default; militarySetting switches it to 24-hour "HH:mm".
            timeFormat = "h:mm" + seconds + " a -";

            if(sharedPrefs.getBoolean("militarySetting", false)){
                timeFormat = "HH:mm" + seconds + " -";
            }

            // Time and hold join clock and date, e.g. "h:mm a - E, d MMM yyyy"; day, month and
            // year show only the date, at falling precision.
            if(netStatus.equalsIgnoreCase("time") || netStatus.equalsIgnoreCase("hold")){
                dateFormat = " E, d MMM yyyy";
                format = timeFormat + dateFormat;
            } else if (netStatus.equalsIgnoreCase("day")){
                dateFormat = "E, d MMM yyyy";
                format = dateFormat;
            } else if(netStatus.equalsIgnoreCase("month")){
                dateFormat = "MMM yyyy";
                format = dateFormat;
            } else if (netStatus.equalsIgnoreCase("year")){
                dateFormat = "yyyy";
                format = dateFormat;
            }

            SimpleDateFormat UTCformat = new SimpleDateFormat(format);
            // "ZZZZZ" prints the zone offset; it gets the same zone as the main format so the
            // offset matches the shown time.
            SimpleDateFormat localFormat = new SimpleDateFormat("ZZZZZ");

            if(sharedPrefs.getBoolean("missionUTCSetting", false)){
                UTCformat.setTimeZone(TimeZone.getTimeZone("UTC"));
                localFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                UTCformat.setTimeZone(TimeZone.getDefault());
                localFormat.setTimeZone(TimeZone.getDefault());
            }

            // Every status other than time and hold gets the prefix "NET ".
            if(netStatus.equalsIgnoreCase("time") || netStatus.equalsIgnoreCase("hold")){
                timestamp = UTCformat.format(date);
            } else {
                timestamp = "NET " + UTCformat.format(date);
            }

            // Only time, day and hold add a zone suffix: "(UTC)" when missionUTCSetting is on,
            // otherwise "(UTC " plus the local offset and ")"; month and year have none.
            if(netStatus.equalsIgnoreCase("time") || netStatus.equalsIgnoreCase("day") || netStatus.equalsIgnoreCase("hold")){

                if(sharedPrefs.getBoolean("missionUTCSetting", false)){
                    timestamp += " (UTC)";
                } else {
                    timestamp += " (UTC " + localFormat.format(date) + ")";
                }

            }
        }
        return timestamp;
    }

}
