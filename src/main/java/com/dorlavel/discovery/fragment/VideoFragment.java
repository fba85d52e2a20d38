/*
 * Plays the lesson's media through a VideoPlayer whose display is the SurfaceView, attached
 * through the SurfaceHolder callbacks. A checkbox switches between dialogue mode, with mediaPath
 * loaded, and dictionary mode, with dicAudioPath loaded: each switch replaces the player through
 * initPlayer, and any live surface is attached again. Dialogue row taps play their line only
 * outside dictionary mode, and word taps open showEntry. Lesson buttons hand their index to the
 * host Interactive's selectLesson.
 */
package com.dorlavel.discovery.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlavel.discovery.Interactive;
import com.dorlavel.discovery.Object.Dic;
import com.dorlavel.discovery.VideoPlayer;
import com.dorlavel.discovery.adapter.DiaAdapter;
import com.dorlavel.discovery.item.DiaItem;
import com.dorlavel.discovery.item.LessonItem;
import com.dorlavel.mgz.cnn.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Interactive's video mode: the lesson's media, its dialogues (a tap plays the line) and a button
 * per lesson. In dictionary mode the player holds the dictionary audio and a word tap shows the
 * word's entry and plays it.
 */
public class VideoFragment extends Fragment implements SurfaceHolder.Callback {
    private ArrayList<DiaItem> dias;
    private ArrayList<LessonItem> lessons;
    private String mediaPath;
    private Map<String, Dic> dictionary;
    private String dicAudioPath;
    /**
     * "AUDIO" and "MAG_AUDIO" shrink the surface to one pixel high; any other value sizes it for
     * video.
     */
    private String modeType;
    private VideoPlayer player;
    /**
     * Kept so that a player built after the surface exists can still be given a display; cleared
     * on destroy so a new player is not handed a dead surface.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Mirrors the dictionary checkbox; it decides whether dialogue taps play and which file
     * initPlayer loads.
     */
    private boolean dictionaryMode;
    private RecyclerView list;

    public static VideoFragment newInstance(ArrayList<DiaItem> dias, ArrayList<LessonItem> lessons, String mediaPath,
            Map<String, Dic> dictionary, String dicAudioPath, String explAudioPath, String modeType, boolean isHamiPass) {
        VideoFragment fragment = new VideoFragment();
        fragment.dias = dias;
        fragment.lessons = lessons;
        fragment.mediaPath = mediaPath;
        fragment.dictionary = dictionary;
        fragment.dicAudioPath = dicAudioPath;
        fragment.modeType = modeType;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // Each new view starts in dialogue mode, so the first player always loads mediaPath.
        dictionaryMode = false;
        initPlayer(mediaPath);

        // 1280x720 at the display's width, as VideoActivity sizes it; audio gets one pixel
        SurfaceView surface = view.findViewById(R.id.video_surface);
        surface.getHolder().addCallback(this);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The multiplication comes first to keep precision: a width of 1080 gives 720 * 1080 /
        // 1280 = 607 pixels after integer division.
        surface.getLayoutParams().height = modeType.equals("AUDIO") || modeType.equals("MAG_AUDIO") ? 1 : 720 * width / 1280;

        // A single button toggles the player between pause and play.
        view.findViewById(R.id.btn_play).setOnClickListener(v -> {
            if (player.isPlaying()) player.pause();
            else player.play();
        });

        DiaAdapter diaAdapter = new DiaAdapter(dias, getContext());
        diaAdapter.setItemClickListener((position, mtc_begin, mtc_end) -> {
            // In dictionary mode the player holds the dictionary audio, so dialogue times are not
            // played against it.
            if (!dictionaryMode) player.playSegment(mtc_begin, mtc_end, mtc_begin);
        });
        diaAdapter.setWordClickListener((v, diaDic, x, y) -> showEntry(diaDic.Word));
        ((CompoundButton) view.findViewById(R.id.btn_dictionary)).setOnCheckedChangeListener((button, on) -> {
            dictionaryMode = on;
            diaAdapter.setMode(on ? "Dictionary" : "Video");
            // initPlayer releases the old player and loads the other file from its start, so
            // switching back to dialogue mode does not keep the earlier position.
            initPlayer(on ? dicAudioPath : mediaPath);
        });
        list = view.findViewById(R.id.dia_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(diaAdapter);
        // Uses the stored "setSize" value; with none stored, the rows keep their layout size.
        TextSize.apply(list, TextSize.saved(getContext()));

        LinearLayout lessonList = view.findViewById(R.id.lesson_list);
        for (int i = 0; i < lessons.size(); i++) {
            // The lambda needs an effectively final copy of i; for example, the second button
            // calls selectLesson(1). getActivity() must be an Interactive for the cast.
            final int j = i;
            Button button = new Button(getContext());
            button.setText(lessons.get(i).getTitle());
            button.setOnClickListener(v -> ((Interactive) getActivity()).selectLesson(j));
            lessonList.addView(button);
        }
        return view;
    }

    private void initPlayer(String path) {
        // Releasing first means only one player holds media at a time.
        if (player != null) player.release();
        player = new VideoPlayer(getContext());
        try {
            // A failed load is only logged; player still refers to the new object, so later calls
            // reach it.
            player.setDataSource(path, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // surfaceCreated does not fire again for a surface that already exists, so a replacement
        // player is attached here.
        if (surfaceHolder != null) player.setDisplay(surfaceHolder);
    }

    /** A word without an entry (or no dictionary) shows nothing. */
    private void showEntry(String word) {
        Dic entry = dictionary == null ? null : dictionary.get(word);
        if (entry == null) return;
        // The message is the phonetic text and the explanation on two lines, and then the entry's
        // own range of the current player's audio is played.
        new AlertDialog.Builder(getContext()).setTitle(entry.Word).setMessage(entry.Phon + "\n" + entry.Expl).show();
        player.playSegment(entry.MTC.mtc_begin, entry.MTC.mtc_end, entry.MTC.mtc_begin);
    }

    public void setTextSize(int size) {
        // Before the view exists there is no list; the saved size is applied when the view is
        // built.
        if (list != null) TextSize.apply(list, size);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The first player is built in onCreateView before the surface exists, so it gets its
        // display here.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting player to null after release makes the next view's initPlayer skip a second
        // release.
        player.release();
        player = null;
    }
}
