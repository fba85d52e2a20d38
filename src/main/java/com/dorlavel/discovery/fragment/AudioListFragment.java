/*
 * Base of the term and phrase lists. onCreateView loads audioPath into a new VideoPlayer, wraps
 * the subclass's buildAdapter in a RecyclerView and applies the saved text size, and onDestroyView
 * releases that player. A subclass must set audioPath before its view is created, and its
 * adapter's taps play on player.
 */
package com.dorlavel.discovery.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.VideoPlayer;

import java.io.IOException;

/**
 * A list of the lesson's terms or phrases over their audio, which the rows play through player.
 */
abstract class AudioListFragment extends Fragment {
    /**
     * Set by the subclass's newInstance; onCreateView reads it.
     */
    String audioPath;
    VideoPlayer player;
    private RecyclerView list;

    abstract RecyclerView.Adapter<?> buildAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        player = new VideoPlayer(getContext());
        try {
            // An IOException is only logged, and the list is still built and shown.
            player.setDataSource(audioPath, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(buildAdapter());
        TextSize.apply(list, TextSize.saved(getContext()));
        return list;
    }

    public void setTextSize(int size) {
        // Before onCreateView there is no list, so the size is dropped; the view picks up the
        // saved size when it is built.
        if (list != null) TextSize.apply(list, size);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView makes a new player, so each view's player is released with it.
        player.release();
    }
}
