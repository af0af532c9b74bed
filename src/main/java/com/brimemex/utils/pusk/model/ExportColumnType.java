/*
 * Chooses whether an export covers all columns or only visible ones.
 */
package com.brimemex.utils.pusk.model;

public enum ExportColumnType {
    ALL,
    VISIBLE;
}
