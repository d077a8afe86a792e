/*
 * Binds past mission records into RecyclerView cells. Each cell shows a patch image and its
 * credit, a title coloured by outcome, the customer, the site, the vehicle with its booster
 * serial, a formatted date, countdown text, and badges for orbit, landing and booster reuse. Each
 * bind also re-posts the holder's CounterRunnable on one Handler shared by all holders, filled
 * with the time left until the mission timestamp. clearAll cancels every pending post. Date
 * formatting reads the 24-hour and UTC choices from the "MyPreferences" store on each bind.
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

public class PastAdapter extends RecyclerView.Adapter<PastAdapter.ViewHolder> {
    private Context context;
    private List<Mission> list;
    /**
     * Handed to each holder's bind call.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Created with no arguments, so it posts to the Looper of the thread that builds the adapter.
     * It is shared by every holder's countdown runnable.
     */
    private Handler handler = new Handler();

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public PastAdapter(Context context, List<Mission> list, AdapterView.OnItemClickListener onItemClickListener) {
        this.context = context;
        this.list = list;
        this.onItemClickListener = onItemClickListener;
    }

    public void clearAll() {
        // A null token removes every callback and message on this handler. This stops the pending
        // countdown updates for all holders at once.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_mission, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // bind runs first, so a recycled holder's earlier countdown post is cancelled before the
        // cell takes the new item's data.
        holder.bind(null, onItemClickListener, position);

        Mission current = list.get(position);
        String patchURL = current.getPatch();
        // With no patch URL, any Glide request still aimed at this recycled ImageView is cleared,
        // so an older load cannot replace the default image.
        if (patchURL != null && !patchURL.equals("")) {
            Glide.with(context).load(patchURL)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.default_patch)
                            .diskCacheStrategy(DiskCacheStrategy.DATA))
                    .into(holder.patch);
        } else {
            Glide.with(context).clear(holder.patch);
            holder.patch.setImageResource(R.drawable.default_patch);
        }

        // Every field is written in both branches, because a recycled holder would otherwise keep
        // the previous mission's text or styling.
        if (current.getPatch_credit() != null && !current.getPatch_credit().equalsIgnoreCase("")) {
            holder.credit.setText(current.getPatch_credit());
        } else {
            holder.credit.setText("");
        }
        holder.title.setText(current.getTitle());
        holder.customer.setText(current.getCustomer());
        holder.site.setText(current.getSite());

        String vehicleText = current.getVehicle();
        // The serial is added only when it is not empty. For example, vehicle "V" with serial "S"
        // shows "V - S".
        if (!current.getBoosterSerial().equalsIgnoreCase("")) {
            vehicleText += " - " + current.getBoosterSerial();
        }
        holder.vehicle.setText(vehicleText);

        String date = cleanDate(current.getTimestamp());
        holder.date.setText(date);

        // The countdown is cleared first. A timestamp of "0", or one that is not a number, leaves
        // it blank. Status "time" or "day" shows the counter, "hold" shows a fixed message, and
        // any other status stays blank.
        holder.countdown.setText("");

        counterBuilder cb = new counterBuilder();
        String timestamp = current.getTimestamp();

        if (timestamp.equalsIgnoreCase("0") || !timestamp.matches("[0-9]+")) {
            holder.countdown.setText("");
        } else {
            if (current.getNetStatus().equalsIgnoreCase("time") || current.getNetStatus().equalsIgnoreCase("day")) {
                String stringUntil = cb.getCounter(Long.parseLong(timestamp));
                holder.countdown.setText(stringUntil);
            }
            if (current.getNetStatus().equalsIgnoreCase("hold")) {
                holder.countdown.setText("Countdown in hold!");
            }
        }

        // Outcome matching ignores case. "failure" gives red, "partial" gives orange, and anything
        // else, including an empty outcome, gives black.
        if (current.getOutcome().equalsIgnoreCase("failure")) {
            holder.title.setTextColor(ContextCompat.getColor(this.context, R.color.redText));
        } else if (current.getOutcome().equalsIgnoreCase("partial")) {
            holder.title.setTextColor(ContextCompat.getColor(this.context, R.color.orangeText));
        } else {
            holder.title.setTextColor(ContextCompat.getColor(this.context, R.color.blackText));
        }

        // An empty orbit hides the badge by clearing its text and making its background
        // transparent.
        if (current.getOrbit().equalsIgnoreCase("")) {
            holder.orbit.setText("");
            holder.orbit.setBackgroundResource(android.R.color.transparent);
        } else {
            holder.orbit.setText(current.getOrbit());
            holder.orbit.setTextColor(ContextCompat.getColor(this.context, R.color.greyText));
            holder.orbit.setBackground(ContextCompat.getDrawable(this.context, R.drawable.landing_badge_default));
        }

        String type = current.getLanding_type();
        String success = current.getLanding_outcome();
        // An empty landing type hides the badge. Otherwise the badge is green for "success", red
        // for "failure" and grey for any other outcome.
        if (type.equals("")) {
            holder.landing.setText("");
            holder.landing.setBackgroundResource(android.R.color.transparent);
        } else {
            holder.landing.setText(type);
            if (success.equalsIgnoreCase("success")) {
                holder.landing.setTextColor(ContextCompat.getColor(this.context, R.color.greenText));
                holder.landing.setBackground(ContextCompat.getDrawable(this.context, R.drawable.landing_badge_success));
            } else if (success.equalsIgnoreCase("failure")) {
                holder.landing.setTextColor(ContextCompat.getColor(this.context, R.color.redText));
                holder.landing.setBackground(ContextCompat.getDrawable(this.context, R.drawable.landing_badge_failure));
            } else {
                holder.landing.setTextColor(ContextCompat.getColor(this.context, R.color.greyText));
                holder.landing.setBackground(ContextCompat.getDrawable(this.context, R.drawable.landing_badge_default));
            }
        }

        // A null booster is only logged here. The next test checks for null before comparing.
        if (current.getBooster() == null) {
            Log.w("Booster", "null value");
        }

        // Only "reused", in any case, shows the badge. Otherwise setBackgroundResource(0) removes
        // the badge background.
        if (current.getBooster() != null && current.getBooster().equalsIgnoreCase("reused")) {
            holder.booster.setText(current.getBooster());
            holder.booster.setTextColor(ContextCompat.getColor(this.context, R.color.greyText));
            holder.booster.setBackground(ContextCompat.getDrawable(this.context, R.drawable.landing_badge_default));
        } else {
            holder.booster.setText("");
            holder.booster.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Each holder owns one CounterRunnable that is created once and refilled on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView patch;
        private TextView credit, title, customer, site, vehicle, date, countdown, orbit, landing, booster;
        private View container;
        CounterRunnable customRunnable;

        public ViewHolder(View view) {
            super(view);
            // The runnable's target view, remaining time and status are set again in bind before
            // each post.
            customRunnable = new CounterRunnable(
                    handler,
                    countdown,
                    100000L,
                    "none",
                    "past"
            );
            patch = view.findViewById(R.id.patch);
            credit = view.findViewById(R.id.credit);
            title = view.findViewById(R.id.title);
            customer = view.findViewById(R.id.customer);
            site = view.findViewById(R.id.site);
            vehicle = view.findViewById(R.id.vehicle);
            date = view.findViewById(R.id.date);
            countdown = view.findViewById(R.id.countdown);
            orbit = view.findViewById(R.id.orbit);
            landing = view.findViewById(R.id.landing);
            booster = view.findViewById(R.id.booster);
            container = view.findViewById(R.id.cont_item_root);
        }

        public void bind(final CustomTimer timer, final AdapterView.OnItemClickListener listener, int position) {
            // The holder's pending post is cancelled first, so a recycled holder stops counting
            // for its previous item. A timestamp that is not a number returns early and leaves
            // nothing posted.
            handler.removeCallbacks(customRunnable);
            // A timestamp that is not a number, which cleanDate shows as it is, gets no countdown.
            if (!list.get(position).getTimestamp().matches("[0-9]+")) {
                return;
            }
            customRunnable.holder = countdown;
            // Time left in milliseconds is the timestamp in seconds times 1000 minus the current
            // time. For example, a timestamp of 1000 with the clock at 1500000 ms gives 1000000 -
            // 1500000 = -500000.
            customRunnable.millisUntilFinished = Long.parseLong(list.get(position).getTimestamp()) * 1000 - System.currentTimeMillis();
            customRunnable.netStatus = list.get(position).getNetStatus();
            // The first run happens 100 ms after binding.
            handler.postDelayed(customRunnable, 100);
        }
    }

    /**
     * Only an all-digit string of exactly 10 characters is treated as Unix seconds and formatted.
     * Anything else, such as a 9-digit value or text, is returned unchanged.
     */
    private String cleanDate(String date) {
        SharedPreferences settings = this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        if (date.matches("[0-9]+")) {
            if (date.length() == 10) {
                Date tsdate = new Date(Long.parseLong(date) * 1000);

                // The pattern "s" gives the seconds of the minute with no padding. It is used only
                // to test whether they are zero.
                SimpleDateFormat sformat = new SimpleDateFormat("s");
                String seconds = sformat.format(tsdate);

                String secondsPattern = "";
                // The seconds field appears only when it is nonzero, giving "h:mm a - E, d MMM
                // yyyy" or "h:mm:ss a - E, d MMM yyyy".
                if (Integer.parseInt(seconds) != 0) {
                    secondsPattern = ":ss";
                }

                String td12 = "h:mm" + secondsPattern + " a -";
                String td24 = "HH:mm" + secondsPattern + " -";

                String format = td12;

                // Example: with militarySetting on and zero seconds, the final pattern is "HH:mm -
                // E, d MMM yyyy".
                if (settings.getBoolean("militarySetting", false)) {
                    format = td24;
                }

                format += " E, d MMM yyyy";

                SimpleDateFormat formatter = new SimpleDateFormat(format);

                // With missionUTCSetting on, the date is shown in UTC. Otherwise it uses the
                // device's default time zone.
                if (settings.getBoolean("missionUTCSetting", false)) {
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    formatter.setTimeZone(TimeZone.getDefault());
                }

                date = formatter.format(tsdate);
            }
        }
        return date;
    }
}
