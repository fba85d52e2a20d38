/*
 * One lesson: its id, both titles, dialogues and the paths of its media, term audio, phrase audio
 * and explanation audio. Only the id and titles have setters; the other fields are set directly.
 */
package com.dorlavel.discovery.item;

import com.dorlavel.discovery.Object.Dia;

import java.util.List;

public class LessonItem {
    public int id;
    public String chineseTitle;
    public String englishTitle;
    public List<Dia> dias;
    public String mediaPath;
    public String termsPath;
    public String phrasePath;
    public String explAudio;

    public void setId(int id) {
        this.id = id;
    }

    public void setChineseTitle(String chineseTitle) {
        this.chineseTitle = chineseTitle;
    }

    public void setEnglishTitle(String englishTitle) {
        this.englishTitle = englishTitle;
    }

    /**
     * VideoFragment labels each lesson button with this, so the English title is the one shown.
     */
    public String getTitle() {
        return englishTitle;
    }
}
