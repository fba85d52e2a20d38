/*
 * Supplies the reader's pager with one PageFragment per page. Each fragment gets its page as JSON,
 * plus the folder path, through its arguments and draws the page image from that folder. When a
 * finger lifts, the fragment converts the touch to page pixels. It then plays the first action
 * whose click region holds that point. Only the current page is resumed, so swiping away pauses
 * the fragment and releases its player.
 */
package com.dorlavel.discovery.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.dorlavel.discovery.Object.Action;
import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.Object.Region;
import com.dorlavel.discovery.VideoPlayer;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A PageFragment per page: the image internalPath/Path; a tap inside an action's click region
 * plays the action's MediaPath (beside the page) from its MTC begin to end.
 */
public class PageAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Page> pages;
    private final String internalPath;

    /** The callers' flag is not read here. */
    public PageAdapter(FragmentManager fm, ArrayList<Page> pages, String internalPath, String magId, int sectionId, boolean flag) {
        // With this behaviour only the visible page reaches resumed, so onPause below runs
        // whenever a page leaves view.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
        this.internalPath = internalPath;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Arguments, not fields: the fragments restored after a rebuild (a turn) keep them.
        Bundle args = new Bundle();
        args.putString("page", new Gson().toJson(pages.get(position)));
        args.putString("internalPath", internalPath);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static class PageFragment extends Fragment {
        Page page;
        String internalPath;
        private VideoPlayer player;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            page = new Gson().fromJson(getArguments().getString("page"), Page.class);
            internalPath = getArguments().getString("internalPath");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView image = new ImageView(getContext());
            Glide.with(this).load(new File(internalPath, page.Path)).into(image);
            image.setOnTouchListener((v, event) -> {
                // Only the finger lift counts as a tap.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    onTap(v, event.getX(), event.getY());
                // Returning true claims the down event; without it the view would not receive the
                // later up.
                return true;
            });
            return image;
        }

        /** The image is fitted and centred in the view: back to page pixels, then the regions. */
        private void onTap(View v, float x, float y) {
            // For example, a 1080×1920 view and a 1000×1500 page give scale = min(1.08, 1.28) =
            // 1.08. The image is then 1620 high with 150 above it, so a tap at (540, 960) maps to
            // page point (500, 750).
            float scale = Math.min((float) v.getWidth() / page.Width, (float) v.getHeight() / page.Height);
            float px = (x - (v.getWidth() - page.Width * scale) / 2) / scale;
            float py = (y - (v.getHeight() - page.Height * scale) / 2) / scale;
            // Actions and their regions are tried in order, and the first hit wins.
            for (Action action : page.Actions)
                for (Region region : action.ClickRegions)
                    if (inside(region.Points, px, py)) {
                        play(action);
                        return;
                    }
        }

        /**
         * An even-odd ray test: each polygon edge that crosses the tap's row to the right of the
         * tap flips the result. The division happens only when an edge's two y values differ, so
         * horizontal edges are skipped. For example, with the square (0,0),(10,0),(10,10),(0,10)
         * and the point (5,5), only the edge at x = 10 lies to the right, giving one flip and
         * inside.
         */
        private static boolean inside(int[][] p, float x, float y) {
            boolean in = false;
            for (int i = 0, j = p.length - 1; i < p.length; j = i++)
                if ((p[i][1] > y) != (p[j][1] > y)
                        && x < (float) (p[j][0] - p[i][0]) * (y - p[i][1]) / (p[j][1] - p[i][1]) + p[i][0])
                    in = !in;
            return in;
        }

        private void play(Action action) {
            // Any earlier sound is released first, so only one action plays at a time.
            if (player != null) player.release();
            player = new VideoPlayer(getContext());
            try {
                // MediaPath is taken relative to the same folder that holds the page images.
                player.setDataSource(internalPath + "/" + action.MediaPath, false);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Playback starts at the range's begin, and the player pauses itself at the range's
            // end.
            player.playSegment(action.MTC.mtc_begin, action.MTC.mtc_end, action.MTC.mtc_begin);
        }

        @Override
        public void onPause() {
            super.onPause();
            if (player != null) {
                // Set to null so a later tap or pause does not release it twice.
                player.release();
                player = null;
            }
        }
    }
}
