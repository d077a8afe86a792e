/*
 * Shows notifications in a RecyclerView, one cell per item with the message, a relative "time ago"
 * label and a logo loaded by Glide. Tapping a cell opens the item's URL with an ACTION_VIEW intent
 * unless its service is "Mission". The constructor keeps the caller's list as given, so later
 * changes to it appear only after the adapter is notified.
 */
package com.telrevo.spacexnow.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.models.Notification;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {
    private LayoutInflater inflater;
    private Context context;
    private List<Notification> list;

    public NotificationAdapter(List<Notification> list, Context ctx) {
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.list = list;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cell_notification, parent, false);
        NotificationHolder holder = new NotificationHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final NotificationHolder holder, final int position) {
        // The listener reads the item at the bound position when the tap happens, not at bind
        // time. The service check ignores case, so "mission" also opens nothing.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Notification current = list.get(position);
                String service = current.getService();
                if (!service.equalsIgnoreCase("Mission")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(current.getUrl()));
                    context.startActivity(intent);
                }
            }
        });

        Notification current = list.get(position);
        holder.title.setText(current.getMessage());
        // The stored date is Unix time in seconds, held as a string, and is shown as relative
        // text.
        holder.date.setText(getCountfrom(current.getDate()));
        // The default patch shows while the logo loads. DiskCacheStrategy.DATA keeps the
        // downloaded source data on disk.
        Glide.with(context).load(current.getLogoURL())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.default_patch)
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(holder.logo);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class NotificationHolder extends RecyclerView.ViewHolder {
        private TextView title, date;
        private ImageView logo;
        private View container;

        public NotificationHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.notification);
            date = itemView.findViewById(R.id.date);
            logo = itemView.findViewById(R.id.logo);
            container = itemView.findViewById(R.id.cont_item_root);
        }
    }

    /**
     * Turns Unix seconds into text naming only the largest nonzero unit, such as "3 days ago".
     * Long.parseLong throws NumberFormatException on text that is not a number. A time in the
     * future gives a negative difference, every loop is skipped, and the result is "Just now".
     */
    private String getCountfrom(String time) {
        Long unix_dateTime = Long.parseLong(time);
        Long secondsFrom = (System.currentTimeMillis() / 1000) - unix_dateTime;
        String timeAgo = "";

        int year = 0;
        // Units are removed by repeated subtraction, largest first, and each test "> unit - 1"
        // means "at least one unit". Here a year is 31449600 seconds, which is exactly 52 weeks.
        // Example: 90061 seconds gives 0 years, 0 weeks, 1 day with 3661 left, 1 hour with 61
        // left, then 1 minute, so the result is "1 day ago".
        while (secondsFrom > 31449599) {
            secondsFrom -= 31449600;
            year++;
        }
        int weeks = 0;
        while (secondsFrom > 604799) {
            secondsFrom -= 604800;
            weeks++;
        }
        int days = 0;
        while (secondsFrom > 86399) {
            secondsFrom -= 86400;
            days++;
        }
        int hours = 0;
        while (secondsFrom > 3599) {
            secondsFrom -= 3600;
            hours++;
        }
        int minutes = 0;
        while (secondsFrom > 59) {
            secondsFrom -= 60;
            minutes++;
        }

        String yearString = "1 year";
        String weekString = "1 week";
        String dayString = "1 day";
        String hourString = "1 hour";
        String minuteString = "1 minute";

        // Any count other than 1 gets the plural form. A count of 0 is never printed, because zero
        // units are skipped below.
        if (year != 1) {
            yearString = Integer.toString(year) + " years";
        }
        if (weeks != 1) {
            weekString = Integer.toString(weeks) + " weeks";
        }
        if (days != 1) {
            dayString = Integer.toString(days) + " days";
        }
        if (hours != 1) {
            hourString = Integer.toString(hours) + " hours";
        }
        if (minutes != 1) {
            minuteString = Integer.toString(minutes) + " minutes";
        }

        // The first nonzero unit wins. A difference under 60 seconds falls through to "Just now".
        if (year > 0) {
            timeAgo = yearString + " ago";
        } else if (weeks > 0) {
            timeAgo = weekString + " ago";
        } else if (days > 0) {
            timeAgo = dayString + " ago";
        } else if (hours > 0) {
            timeAgo = hourString + " ago";
        } else if (minutes > 0) {
            timeAgo = minuteString + " ago";
        } else {
            timeAgo = "Just now";
        }

        return timeAgo;
    }
}
