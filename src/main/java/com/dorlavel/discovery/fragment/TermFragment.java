package com.dorlavel.discovery.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.VideoPlayer;
import com.dorlavel.discovery.adapter.TermAdapter;
import com.dorlavel.discovery.item.TermItem;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Interactive's term mode: the lesson's terms; a row tap plays its part of the terms audio.
 */
public class TermFragment extends Fragment {
    private ArrayList<TermItem> terms;
    private String termsPath;
    private VideoPlayer player;
    private RecyclerView list;

    public static TermFragment newInstance(ArrayList<TermItem> terms, String termsPath, boolean isHamiPass) {
        TermFragment fragment = new TermFragment();
        fragment.terms = terms;
        fragment.termsPath = termsPath;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        player = new VideoPlayer(getContext());
        try {
            player.setDataSource(termsPath, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        TermAdapter adapter = new TermAdapter(terms, getContext());
        adapter.setTermClickListener((position, mtc_begin, mtc_end) -> player.playSegment(mtc_begin, mtc_end, mtc_begin));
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
