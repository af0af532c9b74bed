/*
 * Appearance preferences: a dark-theme flag, false by default, and a Size that the constructor
 * sets to SMALL. Config's constructor creates one by default, and values loaded through Gson
 * override these defaults.
 */
package com.brimemex.utils.pusk.model;

import com.google.gson.annotations.Expose;

public class StyleSettings {

    @Expose
    private boolean darkTheme;
    @Expose
    private Size size;

    public StyleSettings() {
        size = Size.SMALL;
    }

    public boolean isDarkTheme() {
        return this.darkTheme;
    }

    public Size getSize() {
        return this.size;
    }

    public void setDarkTheme(final boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public void setSize(final Size size) {
        this.size = size;
    }
}
