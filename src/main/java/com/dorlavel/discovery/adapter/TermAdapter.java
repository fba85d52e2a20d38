/*
 * Shows each TermItem as one TextView row and reports a tapped row's position and MTC range to the
 * listener set by setTermClickListener. The adapter keeps the list it is given, so its row count
 * follows that list.
 */
package com.dorlavel.discovery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.item.TermItem;
import com.dorlavel.mgz.cnn.R;

import java.util.ArrayList;

/** A row per term; a tap reports the term's MTC range. */
public class TermAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface TermClickListener {
        /**
         * Gets the tapped row's position and the term's mtc_begin and mtc_end; TermFragment plays
         * that range.
         */
        void onTermClick(int position, int mtc_begin, int mtc_end);
    }

    private final ArrayList<TermItem> items;
    private final Context context;
    private TermClickListener listener;

    public TermAdapter(ArrayList<TermItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setTermClickListener(TermClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the inflated
        // row; list_row's root must be a TextView because onBindViewHolder casts itemView to one.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The first line holds word, pronunciation and part of speech, separated by two spaces;
        // meaning, example and its translation follow on a line each.
        TermItem item = items.get(position);
        ((TextView) holder.itemView).setText(item.word + "  " + item.pronouncing + "  " + item.partOfSpeech + "\n"
                + item.express + "\n" + item.example + "\n" + item.exampleTranslate);
        // The lambda reads listener when the row is tapped, not when it is bound, so a listener
        // set later still gets taps from rows already shown.
        holder.itemView.setOnClickListener(v -> listener.onTermClick(position, item.mtc.mtc_begin, item.mtc.mtc_end));
    }
}
