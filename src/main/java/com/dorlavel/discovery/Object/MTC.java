package com.dorlavel.discovery.Object;

/**
 * A media time range in milliseconds.
 */
public class MTC {
    public int mtc_begin;
    public int mtc_end;
}
