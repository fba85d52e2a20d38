package com.dorlavel.discovery.fragment;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The list text sizes of text_size_item: "setSize" 0, 1, 2 are 16, 20, 24 sp; -1 (none chosen)
 * keeps the row layout's size.
 */
final class TextSize {
    static int saved(Context context) {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("setSize", -1);
    }

    /** Sizes the rows shown now and every row the list attaches later. */
    static void apply(RecyclerView list, int size) {
        if (size < 0) return;
        final float sp = 16 + 4 * size;
        for (int i = 0; i < list.getChildCount(); i++)
            ((TextView) list.getChildAt(i)).setTextSize(sp);
        list.clearOnChildAttachStateChangeListeners();
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                ((TextView) view).setTextSize(sp);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }
}
