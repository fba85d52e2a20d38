/*
 * A Dia that also carries Chinese and English title and text and an MTC time range, all filled
 * through plain setters. setDiaDics writes the diadic list inherited from Dia, so the readers see
 * the words it holds.
 */
package com.dorlavel.discovery.item;

import com.dorlavel.discovery.Object.Dia;
import com.dorlavel.discovery.Object.DiaDic;
import com.dorlavel.discovery.Object.MTC;

import java.util.List;

/**
 * A dialogue line as the readers show it.
 */
public class DiaItem extends Dia {
    public String chineseTitle;
    public String englishTitle;
    public String chineseText;
    public String englishText;
    /**
     * The line's start and end times in the media; dialogue taps play this range.
     */
    public MTC mtc;

    public void setChineseTitle(String chineseTitle) {
        this.chineseTitle = chineseTitle;
    }

    public void setEnglishTitle(String englishTitle) {
        this.englishTitle = englishTitle;
    }

    public void setChineseText(String chineseText) {
        this.chineseText = chineseText;
    }

    public void setEnglishText(String englishText) {
        this.englishText = englishText;
    }

    public void setMtc(MTC mtc) {
        this.mtc = mtc;
    }

    public void setDiaDics(List<DiaDic> diaDics) {
        // The caller's list itself is stored; changes made to it later show through this item.
        this.diadic = diaDics;
    }
}
