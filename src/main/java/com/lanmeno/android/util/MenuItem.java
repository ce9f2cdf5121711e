package com.lanmeno.android.util;

/**
 * One entry of the drawer and "more" menus: an id the click handlers switch on, a title and an
 * icon resource.
 */
public class MenuItem {

    private final long id;
    private final String title;
    private final int drawableResource;

    public MenuItem(long id, String title, int drawableResource) {
        this.id = id;
        this.title = title;
        this.drawableResource = drawableResource;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getDrawableResource() {
        return drawableResource;
    }
}
