/*
 * Exposed list of per-column settings for a grid. It starts empty, so a new instance has no null
 * list.
 */
package com.brimemex.utils.pusk.model.gridSettings;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GridSettings {
    public void setColumns(final List<ColumnSettings> columns) {
        this.columns = columns;
    }

    public List<ColumnSettings> getColumns() {
        return columns;
    }

    @Expose
    private List<ColumnSettings> columns = new ArrayList<>();
}
