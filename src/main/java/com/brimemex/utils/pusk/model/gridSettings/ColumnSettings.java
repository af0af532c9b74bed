/*
 * Stored state of one grid column, identified by its key: whether it is shown, its position and
 * its width, all exposed to Gson. The only constructor takes the key and visibility, so order and
 * width stay null until they are set.
 */
package com.brimemex.utils.pusk.model.gridSettings;

import com.google.gson.annotations.Expose;

public class ColumnSettings {
    @Expose
    private String key;
    @Expose
    private boolean visible;
    /**
     * Boxed Integer, so an unset position stays null instead of defaulting to 0.
     */
    @Expose
    private Integer order;
    @Expose
    private String width;

    public ColumnSettings(String key, boolean visible) {
        this.key = key;
        this.visible = visible;
    }

    public void setKey(final String key) {
        this.key = key;
    }
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }
    public void setOrder(final Integer order) {
        this.order = order;
    }
    public void setWidth(final String width) {
        this.width = width;
    }

    public String getKey() {
        return key;
    }
    public boolean isVisible() {
        return visible;
    }
    public Integer getOrder() {
        return order;
    }
    public String getWidth() {
        return width;
    }
}
