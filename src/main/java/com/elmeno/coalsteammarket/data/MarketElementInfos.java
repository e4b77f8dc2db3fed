/*
 * Carries an item's image URL, names, description text and colour as values fixed at construction.
 * The getters return them without checks, so null or empty arguments pass straight through to
 * whatever reads them.
 */
package com.elmeno.coalsteammarket.data;

/**
 * The details of one market item, shown in the header of its page.
 */
public class MarketElementInfos {

    private String imageUrl;
    private String name;
    private String marketName;
    private String desc;
    private int color;

    public MarketElementInfos(String imageUrl, String name, String marketName, String desc, int color) {
        this.imageUrl = imageUrl;
        this.name = name;
        this.marketName = marketName;
        this.desc = desc;
        this.color = color;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMarketName() {
        return marketName;
    }

    public String getDesc() {
        return desc;
    }

    public int getColor() {
        return color;
    }
}
