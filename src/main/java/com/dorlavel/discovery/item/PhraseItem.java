/*
 * One phrase entry: its words, meaning, example and the MTC range that PhraseFragment plays on a
 * tap.
 */
package com.dorlavel.discovery.item;

import com.dorlavel.discovery.Object.MTC;

public class PhraseItem {
    public String words;
    public String express;
    public String example;
    public MTC mtc;

    public void setWords(String words) {
        this.words = words;
    }

    public void setExpress(String express) {
        this.express = express;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public void setMtc(MTC mtc) {
        this.mtc = mtc;
    }
}
