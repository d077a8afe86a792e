/*
 * Shows Stat records in a RecyclerView as name and value rows, one cell_stats row per entry. The
 * constructor keeps the list as given, so the row count follows that list's current size.
 */
package com.telrevo.spacexnow.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrevo.spacexnow.R;
import com.telrevo.spacexnow.models.Stat;

import java.util.List;

public class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.StatHolder> {
    private LayoutInflater inflater;
    private List<Stat> listData;

    public StatsAdapter(List<Stat> listData, Context ctx) {
        inflater = LayoutInflater.from(ctx);
        this.listData = listData;
    }

    @Override
    public StatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cell_stats, parent, false);
        StatHolder holder = new StatHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(StatHolder holder, int position) {
        // Each bind overwrites both texts, so a recycled row never shows another stat's name or
        // value.
        Stat stat = listData.get(position);
        holder.name.setText(stat.getName());
        holder.value.setText(stat.getValue());
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    class StatHolder extends RecyclerView.ViewHolder {
        private TextView name, value;
        private View container;

        public StatHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.cont_item_root);
            name = itemView.findViewById(R.id.name);
            value = itemView.findViewById(R.id.value);
        }
    }
}
