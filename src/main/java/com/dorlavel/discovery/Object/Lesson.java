/*
 * One lesson: its dialogues, terms and phrases, with their media and file paths.
 */
package com.dorlavel.discovery.Object;

import java.util.List;

public class Lesson {
    public int Id;
    public Lang Title;
    public int Page;
    public String fileSize;
    public List<Dia> Dias;
    public String MediaPath;
    public String TermsPath;
    public String PhrasePath;
    public String ExplAudio;
    public List<Term> Terms;
    public List<Phrase> Phrases;
}
