/*
 * One row of the section list: id, both titles, lessons, page count, audio and video flags, cover
 * path and a download status.
 */
package com.dorlavel.discovery.item;

import com.dorlavel.discovery.Object.Lesson;

import java.util.List;

/**
 * A row of the section list.
 */
public class SectionItem {
    public int id;
    public String titleTw;
    public String titleEn;
    public List<Lesson> lessons;
    public int pageCount;
    public boolean hasAudio;
    public boolean hasVideo;
    public String coverPath;
    /**
     * Raw Enum, so a value of any enum type can be stored.
     */
    private Enum downloadStatus;

    public Enum getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(Enum downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
