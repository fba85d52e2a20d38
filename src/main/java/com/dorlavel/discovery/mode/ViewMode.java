/*
 * The four reader modes: pages, video, terms and phrases.
 */
package com.dorlavel.discovery.mode;

public enum ViewMode {
    Book, Video, Term, Phrase
}
