package com.dorlavel.discovery.Object;

import java.util.ArrayList;

/**
 * Audio played from MTC begin to end when a click region of a page is tapped.
 */
public class Action {
    public String MediaPath;
    public MTC MTC;
    public ArrayList<Region> ClickRegions;
}
