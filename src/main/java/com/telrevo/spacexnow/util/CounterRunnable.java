/*
 * Shows a live countdown or elapsed time in a TextView, refreshing once a second by reposting
 * itself on the given Handler. The caller must remove it from that Handler to stop the updates.
 */
package com.telrevo.spacexnow.util;

import android.os.Handler;
import android.widget.TextView;

public class CounterRunnable implements Runnable {
    Handler handler;
    public TextView holder;
    public long millisUntilFinished = 40000;
    public String netStatus;
    public String mode;

    public CounterRunnable(Handler _handler, TextView _holder, long _millisUntilFinished, String _netStatus, String _mode) {
        this.handler = _handler;
        this.holder = _holder;
        this.millisUntilFinished = _millisUntilFinished;
        this.netStatus = _netStatus;
        this.mode = _mode;
    }

    @Override
    public void run() {
        long time = millisUntilFinished / 1000;

        // Converts the remaining time into an absolute end time in seconds. For example, 90,500 ms
        // gives 90 s, so the end time is now plus 90.
        long endTime = System.currentTimeMillis() / 1000 + time;

        // Cleared first, so in upcoming mode a net status other than time, day or hold leaves the
        // view blank.
        holder.setText("");

        counterBuilder counterBuilder = new counterBuilder();

        String counter = counterBuilder.getCounter(endTime);

        if (mode.equalsIgnoreCase("upcoming")) {
            if (netStatus.equals("time") || netStatus.equals("day")) {
                holder.setText(counter);
            }

            if (netStatus.equals("hold")) {
                holder.setText("Countdown in hold!");
            }
        } else {
            holder.setText(counter + " ago");
        }

        millisUntilFinished -= 1000;

        // Reposts unconditionally, so the runnable keeps running until it is removed from the
        // Handler.
        handler.postDelayed(this, 1000);
    }
}
