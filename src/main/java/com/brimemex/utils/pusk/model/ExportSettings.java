/*
 * Export preferences: a free-form type string and an ExportColumnType choosing ALL or VISIBLE
 * columns. Neither field has a default, so both stay null until set or loaded.
 */
package com.brimemex.utils.pusk.model;

import com.google.gson.annotations.Expose;

public class ExportSettings {
    @Expose
    private  String type;
    @Expose
    private ExportColumnType exportColumnType;

    public String getType() {
        return this.type;
    }

    public ExportColumnType getExportColumnType() {
        return this.exportColumnType;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setExportColumnType(final ExportColumnType exportColumnType) {
        this.exportColumnType = exportColumnType;
    }
}
