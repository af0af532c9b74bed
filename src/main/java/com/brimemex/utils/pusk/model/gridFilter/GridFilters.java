/*
 * A named group of column value filters that can be marked as the default. Every field carries
 * Gson @Expose, so the whole group is saved and restored when Gson serializes only exposed fields.
 */
package com.brimemex.utils.pusk.model.gridFilter;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GridFilters {
    @Expose
    private String name;
    @Expose
    private boolean useByDefault;
    @Expose
    private List<ValueFilter> filters = new ArrayList<>();

    public String getName() {
        return name;
    }
    public boolean isUseByDefault() {
        return useByDefault;
    }
    public List<ValueFilter> getFilters() {
        return filters;
    }
    public void setName(final String name) {
        this.name = name;
    }
    public void setUseByDefault(final boolean useByDefault) {
        this.useByDefault = useByDefault;
    }
    public void setFilters(final List<ValueFilter> filters) {
        this.filters = filters;
    }
}
