package com.dorlavel.discovery;

import java.util.HashMap;

/**
 * State shared by the screens while the app runs.
 */
public class TaskRegistry {
    /** Magazine id to the version read from the previous magazines.js. */
    public static HashMap<String, Integer> versionById = new HashMap<>();
    /** Position in magazines.js to product id. */
    public static HashMap<Integer, String> productIdsByIndex = new HashMap<>();
    /** "Download" or "Unzip" while the one magazine job runs. */
    public static HashMap<String, String> tasks = new HashMap<>();
    /** magId + "S" + sectionId while that section downloads. */
    public static HashMap<String, String> downloadTasks = new HashMap<>();
    /** magId + "S" + sectionId while that section unzips. */
    public static HashMap<String, String> unzipTasks = new HashMap<>();
}
