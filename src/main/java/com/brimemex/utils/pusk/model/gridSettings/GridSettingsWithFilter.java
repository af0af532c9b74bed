/*
 * Grid settings that add an exposed column-search flag, false unless set, to the inherited column
 * list.
 */
package com.brimemex.utils.pusk.model.gridSettings;

import com.google.gson.annotations.Expose;

public class GridSettingsWithFilter extends GridSettings{
    @Expose
    private boolean columnSearch = false;

    public boolean isColumnSearch() {
        return columnSearch;
    }

    public void setColumnSearch(final boolean columnSearch) {
        this.columnSearch = columnSearch;
    }
}
