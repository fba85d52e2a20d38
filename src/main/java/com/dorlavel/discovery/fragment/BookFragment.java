/*
 * Keeps the pages and the magazine id, section id, internal path and HamiPass flag given to
 * newInstance, and hands them all to a PageAdapter when its view is built. The view is a single
 * ViewPager made in code, with no layout file.
 */
package com.dorlavel.discovery.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dorlavel.discovery.Object.Page;
import com.dorlavel.discovery.adapter.PageAdapter;

import java.util.ArrayList;

/**
 * Interactive's book mode: the section's pages in a ViewPager.
 */
public class BookFragment extends Fragment {
    private ArrayList<Page> pages;
    private String magId;
    private int sectionId;
    private String internalPath;
    private boolean isHamiPass;

    public static BookFragment newInstance(ArrayList<Page> pages, String magId, int sectionId, String internalPath, boolean isHamiPass) {
        BookFragment fragment = new BookFragment();
        fragment.pages = pages;
        fragment.magId = magId;
        fragment.sectionId = sectionId;
        fragment.internalPath = internalPath;
        fragment.isHamiPass = isHamiPass;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = new ViewPager(getContext());
        // The pager is created in code and has no id of its own; generateViewId gives it a unique
        // one for the adapter to place its pages under.
        pager.setId(View.generateViewId());
        // The child fragment manager ties the pages' fragments to this fragment rather than to the
        // activity.
        pager.setAdapter(new PageAdapter(getChildFragmentManager(), pages, internalPath, magId, sectionId, isHamiPass));
        return pager;
    }
}
