/*
 * Holds one list row as plain values: the constructor takes every field at once and the getters
 * hand them back unchanged, with no checks on null or empty input.
 */
package com.elmeno.coalsteammarket.data;

/**
 * One row of a market list: an item on the market page, or one sell offer on an item's page.
 */
public class MarketElement {

    private String name;
    private String img;
    private String price;
    private String qty;
    private int color;
    /**
     * The link is kept as a plain string, and nothing here checks that it forms a valid URL.
     */
    private String link;
    private String avatar;
    private int avatarColor;

    /**
     * Argument order matters: price and qty are both strings, and color and avatarColor are both
     * ints, so a swapped pair still compiles.
     */
    public MarketElement(String name, String img, String price, String qty, int color, String link, String avatar, int avatarColor) {
        this.name = name;
        this.img = img;
        this.price = price;
        this.qty = qty;
        this.color = color;
        this.link = link;
        this.avatar = avatar;
        this.avatarColor = avatarColor;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getPrice() {
        return price;
    }

    public String getQty() {
        return qty;
    }

    public int getColor() {
        return color;
    }

    public String getLink() {
        return link;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getAvatarColor() {
        return avatarColor;
    }
}
