package com.dorlavel.discovery.model;

/**
 * A magazine on the shelf. status is one of "None", "Purchased", "Downloading", "Unziping" and
 * "Installed"; token is "Free", "hamipass", a purchase token, or null.
 */
public class MagEntry {
    public String productId;
    public String magId;
    public Integer year;
    public Integer month;
    public Integer num;
    public String coverPath;
    public String price;
    public String summary;
    public String title;
    public String titleEn;
    public boolean isFree;
    public String extraLink;
    public String status;
    public String token;

    public Integer getYear() {
        return year;
    }
}
