package com.dorlavel.discovery.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.VideoPlayer;
import com.dorlavel.discovery.adapter.PhraseAdapter;
import com.dorlavel.discovery.item.PhraseItem;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Interactive's phrase mode: the lesson's phrases; a row tap plays its part of the phrase audio.
 */
public class PhraseFragment extends Fragment {
    private ArrayList<PhraseItem> phrases;
    private String phrasePath;
    private VideoPlayer player;
    private RecyclerView list;

    public static PhraseFragment newInstance(ArrayList<PhraseItem> phrases, String phrasePath, boolean isHamiPass) {
        PhraseFragment fragment = new PhraseFragment();
        fragment.phrases = phrases;
        fragment.phrasePath = phrasePath;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        player = new VideoPlayer(getContext());
        try {
            player.setDataSource(phrasePath, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PhraseAdapter adapter = new PhraseAdapter(phrases, getContext());
        adapter.setPhraseClickListener((position, mtc_begin, mtc_end) -> player.playSegment(mtc_begin, mtc_end, mtc_begin));
        list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        TextSize.apply(list, TextSize.saved(getContext()));
        return list;
    }

    public void setTextSize(int size) {
        if (list != null) TextSize.apply(list, size);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        player.release();
    }
}
