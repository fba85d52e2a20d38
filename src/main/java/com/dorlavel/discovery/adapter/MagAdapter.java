/*
 * Binds magazine entries to grid cells; the list shown holds the cells on screen after filtering.
 * A cell's status comes from a per-magazine override when there is one, otherwise from the entry.
 * setStatus installs an override and clears its progress; setProgress stores a percent that shows
 * only while loading. refreshStatus drops the override and writes a new token into the entry. Each
 * change redraws only the shown cells with that magazine id.
 */
package com.dorlavel.discovery.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlavel.discovery.model.MagEntry;
import com.dorlavel.mgz.cnn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The shelf grid: a cell per entry with its cover, its issue line and its status button. A status
 * set here shows on the row only (the entry keeps its own) until refreshStatus.
 */
public class MagAdapter extends RecyclerView.Adapter<MagAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position, MagEntry entry);
    }

    private List<MagEntry> entries;
    /**
     * A separate list, so filterByYear can rebuild it from entries without losing any entry.
     */
    private List<MagEntry> shown;
    private HashMap<String, String> statuses = new HashMap<>();
    /**
     * Cleared on each setStatus, so a percent from an earlier job does not appear under a new
     * status.
     */
    private HashMap<String, Integer> progresses = new HashMap<>();
    private int selection = -1;
    private OnItemClickListener listener;

    public MagAdapter(List<MagEntry> entries) {
        this.entries = entries;
        this.shown = new ArrayList<>(entries);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Entries of any other year leave the grid, while entries itself is unchanged.
     */
    public void filterByYear(int year) {
        shown.clear();
        for (MagEntry entry : entries)
            if (entry.year == year)
                shown.add(entry);
        notifyDataSetChanged();
    }

    public void setStatus(String magId, String status) {
        statuses.put(magId, status);
        progresses.remove(magId);
        changed(magId);
    }

    public void setProgress(int progress, String magId) {
        progresses.put(magId, progress);
        changed(magId);
    }

    /** The row shows its entry's status again, with the entry's new token. */
    public void refreshStatus(String magId, String token) {
        statuses.remove(magId);
        for (MagEntry entry : entries)
            if (entry.magId.equals(magId))
                entry.token = token;
        changed(magId);
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    /**
     * Positions are looked up in shown, so a magazine filtered out is not redrawn; it picks up its
     * state when it is next bound.
     */
    private void changed(String magId) {
        for (int i = 0; i < shown.size(); i++)
            if (shown.get(i).magId.equals(magId))
                notifyItemChanged(i);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mag_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final MagEntry entry = shown.get(position);
        Glide.with(holder.cover.getContext()).load(entry.coverPath).into(holder.cover);
        // For example, year 2016, month 1 and num 5 give "2016年1月 第5期".
        holder.info.setText(entry.year + "年" + entry.month + "月 第" + entry.num + "期");
        // An override from setStatus wins over the entry's own status.
        String status = statuses.containsKey(entry.magId) ? statuses.get(entry.magId) : entry.status;
        Integer progress = progresses.get(entry.magId);
        // Cleared first because holders are reused; only the loading states set it again.
        holder.progress.setText("");
        switch (status) {
            case "Installed":
                holder.status.setImageResource(R.mipmap.btn_status_read);
                break;
            case "Purchased":
                holder.status.setImageResource(R.mipmap.btn_status_download);
                break;
            case "Downloading":
            case "Unziping":
                holder.status.setImageResource(R.mipmap.btn_status_loading);
                holder.progress.setText(progress == null ? "" : progress + "%");
                break;
            default:
                // Any other status counts as not owned: the token "Free" or "hamipass" shows the
                // free icon, and any other token the buy icon.
                boolean free = "Free".equals(entry.token) || "hamipass".equals(entry.token);
                holder.status.setImageResource(free ? R.mipmap.btn_status_free : R.mipmap.btn_status_buy);
        }
        holder.itemView.setBackgroundColor(position == selection ? 0xFFFFE0B2 : 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, while the entry is the one bound to this
                // cell.
                listener.onItemClick(holder.getAdapterPosition(), entry);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView info;
        ImageView status;
        TextView progress;

        ViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.mag_cover);
            info = view.findViewById(R.id.mag_info);
            status = view.findViewById(R.id.mag_status);
            progress = view.findViewById(R.id.mag_progress);
        }
    }
}
