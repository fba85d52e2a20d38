package com.dorlavel.discovery.Object;

/**
 * A dictionary entry of Dic.js. A line "<word>" in Expl refers to another entry.
 */
public class Dic {
    public String Word;
    public String Phon;
    public String Expl;
    public MTC MTC;
}
