package com.dorlavel.discovery.Object;

/**
 * A text in Chinese (tw) and English (en).
 */
public class Lang {
    public String tw;
    public String en;
}
