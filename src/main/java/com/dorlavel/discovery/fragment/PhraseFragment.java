/*
 * Gives AudioListFragment the lesson's phrases and uses phrasePath as audioPath. A tapped row
 * plays its phrase's MTC range on the player the base class built.
 */
package com.dorlavel.discovery.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.adapter.PhraseAdapter;
import com.dorlavel.discovery.item.PhraseItem;

import java.util.ArrayList;

/**
 * Interactive's phrase mode: the lesson's phrases; a row tap plays its part of the phrase audio.
 */
public class PhraseFragment extends AudioListFragment {
    private ArrayList<PhraseItem> phrases;

    public static PhraseFragment newInstance(ArrayList<PhraseItem> phrases, String phrasePath, boolean isHamiPass) {
        PhraseFragment fragment = new PhraseFragment();
        fragment.phrases = phrases;
        fragment.audioPath = phrasePath;
        return fragment;
    }

    @Override
    RecyclerView.Adapter<?> buildAdapter() {
        PhraseAdapter adapter = new PhraseAdapter(phrases, getContext());
        // Plays from mtc_begin to mtc_end and passes mtc_begin again as the third argument; player
        // exists only while the view does.
        adapter.setPhraseClickListener((position, mtc_begin, mtc_end) -> player.playSegment(mtc_begin, mtc_end, mtc_begin));
        return adapter;
    }
}
