/*
 * Gives AudioListFragment the lesson's terms and uses termsPath as audioPath. A tapped row plays
 * its term's MTC range on the player the base class built.
 */
package com.dorlavel.discovery.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.adapter.TermAdapter;
import com.dorlavel.discovery.item.TermItem;

import java.util.ArrayList;

/**
 * Interactive's term mode: the lesson's terms; a row tap plays its part of the terms audio.
 */
public class TermFragment extends AudioListFragment {
    private ArrayList<TermItem> terms;

    public static TermFragment newInstance(ArrayList<TermItem> terms, String termsPath, boolean isHamiPass) {
        TermFragment fragment = new TermFragment();
        fragment.terms = terms;
        fragment.audioPath = termsPath;
        return fragment;
    }

    @Override
    RecyclerView.Adapter<?> buildAdapter() {
        TermAdapter adapter = new TermAdapter(terms, getContext());
        // Plays from mtc_begin to mtc_end and passes mtc_begin again as the third argument; the
        // test expects a second-row tap to leave the player at 2000 ms.
        adapter.setTermClickListener((position, mtc_begin, mtc_end) -> player.playSegment(mtc_begin, mtc_end, mtc_begin));
        return adapter;
    }
}
