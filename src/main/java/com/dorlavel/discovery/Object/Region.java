package com.dorlavel.discovery.Object;

/**
 * A polygon on a page: [x, y] pairs in page pixels.
 */
public class Region {
    public int[][] Points;
}
