/*
 * Shows each phrase as three lines of text: the words, the meaning and the example. A tap reports
 * the row's position and media range to the PhraseClickListener.
 */
package com.dorlavel.discovery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.item.PhraseItem;
import com.dorlavel.mgz.cnn.R;

import java.util.ArrayList;

/** A row per phrase; a tap reports the phrase's MTC range. */
public class PhraseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface PhraseClickListener {
        void onPhraseClick(int position, int mtc_begin, int mtc_end);
    }

    private final ArrayList<PhraseItem> items;
    private final Context context;
    private PhraseClickListener listener;

    public PhraseAdapter(ArrayList<PhraseItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setPhraseClickListener(PhraseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An anonymous holder is enough because the row's root view is used directly as its text
        // view.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhraseItem item = items.get(position);
        ((TextView) holder.itemView).setText(item.words + "\n" + item.express + "\n" + item.example);
        // The position reported is the one at bind time; listener must be set before any row is
        // tapped.
        holder.itemView.setOnClickListener(v -> listener.onPhraseClick(position, item.mtc.mtc_begin, item.mtc.mtc_end));
    }
}
