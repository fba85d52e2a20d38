/*
 * A section: lessons, pages, page count and media flags; DownloadStatus names the states of its
 * local copy.
 */
package com.dorlavel.discovery.Object;

import java.util.ArrayList;
import java.util.List;

public class Section {
    public enum DownloadStatus { None, Downloading, Unziping, Downloaded }

    public int Id;
    public Lang Title;
    public List<Lesson> Lessons;
    public ArrayList<Page> Pages;
    public int PageCount;
    public boolean hasAudio;
    public boolean hasVideo;
}
