package com.dorlavel.discovery.Object;

/**
 * One magazine of the list at api_url (magazines.js).
 */
public class Mag {
    public String productId;
    public Integer version;
    public Integer year;
    public Integer month;
    public Integer num;
    public String price;
    public String summary;
    public String title;
    public String titleEn;
    public boolean isFree;
    public String extraLink;
    public String coverUrl;

    /**
     * Two-digit year and two-digit month: 2016/1 gives "1601".
     */
    public String magID() {
        return String.format("%02d%02d", year % 100, month);
    }
}
