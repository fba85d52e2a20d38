package com.dorlavel.discovery.Object;

/**
 * A word of a dialogue that has an entry in Dic.js.
 */
public class DiaDic {
    public String Word;
}
