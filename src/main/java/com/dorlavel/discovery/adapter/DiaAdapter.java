/*
 * Shows dialogue rows as text in one or both languages and highlights the row at currentPosition;
 * each setter redraws every row. A tap on a row reports its position and media range to the
 * ItemClickListener. In "Dictionary" mode, each diadic word found in a row's text becomes a link.
 * The link reports the word and the point where the holder's touch listener last saw the row
 * touched.
 */
package com.dorlavel.discovery.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.Object.DiaDic;
import com.dorlavel.discovery.item.DiaItem;
import com.dorlavel.mgz.cnn.R;

import java.util.ArrayList;

/**
 * A row per dialogue in "EN", "TW" or "TWandEN", the current row marked. A row tap reports its
 * MTC range; in "Dictionary" mode the row's diadic words report the word and the tap's position.
 */
public class DiaAdapter extends RecyclerView.Adapter<DiaAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position, int mtc_begin, int mtc_end);
    }

    public interface WordClickListener {
        void onWordClick(View view, DiaDic diaDic, float x, float y);
    }

    private final ArrayList<DiaItem> items;
    private final Context context;
    /**
     * "EN", "TW", or any other value, which shows both languages.
     */
    private String language = "EN";
    private String mode = "Video";
    /**
     * -1 highlights no row.
     */
    private int currentPosition = -1;
    private ItemClickListener itemClickListener;
    private WordClickListener wordClickListener;

    public DiaAdapter(ArrayList<DiaItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setWordClickListener(WordClickListener listener) {
        wordClickListener = listener;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
        notifyDataSetChanged();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        notifyDataSetChanged();
    }

    public void setMode(String mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DiaItem item = items.get(position);
        String en = item.englishTitle + ": " + item.englishText;
        String tw = item.chineseTitle + "：" + item.chineseText;
        // For example, with title "A", text "Hi", Chinese title "甲" and text "你好": "EN" gives "A:
        // Hi", "TW" gives "甲：你好", and any other language gives both on two lines.
        String text = language.equals("EN") ? en : language.equals("TW") ? tw : en + "\n" + tw;
        holder.text.setBackgroundColor(position == currentPosition ? 0xFFFFE082 : 0x00000000);
        // A recycled holder may still carry the link movement method from an earlier dictionary
        // binding, so it is cleared for plain rows.
        if (!mode.equals("Dictionary") || item.diadic == null) {
            holder.text.setMovementMethod(null);
            holder.text.setText(text);
            return;
        }
        SpannableString spans = new SpannableString(text);
        for (final DiaDic word : item.diadic) {
            // Only the first occurrence of each word gets a link; in two-language text that is the
            // English part if the word appears there. Words that are not found get no link.
            int at = text.indexOf(word.Word);
            if (at < 0) continue;
            spans.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // wordClickListener must be set before dictionary mode is used; x and y come
                    // from the row's last touch, in the text view's coordinates.
                    wordClickListener.onWordClick(view, word, holder.x, holder.y);
                }
            }, at, at + word.Word.length(), 0);
        }
        holder.text.setText(spans);
        // Without LinkMovementMethod the clickable spans would not receive taps.
        holder.text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        /** Where the row was last touched. */
        float x, y;

        ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.row_text);
            text.setOnTouchListener((v, event) -> {
                x = event.getX();
                y = event.getY();
                // Returning false leaves the event to the click and link handling after the point
                // is stored.
                return false;
            });
            text.setOnClickListener(v -> {
                // itemClickListener must be set before any row is tapped.
                DiaItem item = items.get(getAdapterPosition());
                itemClickListener.onItemClick(getAdapterPosition(), item.mtc.mtc_begin, item.mtc.mtc_end);
            });
        }
    }
}
