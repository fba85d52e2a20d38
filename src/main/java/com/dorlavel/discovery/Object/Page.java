/*
 * A page image, its pixel size and its tappable audio actions.
 */
package com.dorlavel.discovery.Object;

import java.util.ArrayList;

public class Page {
    public ArrayList<Action> Actions;
    public String Path;
    public int Num;
    public int Width;
    public int Height;
}
