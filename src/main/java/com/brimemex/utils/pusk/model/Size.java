/*
 * Two size levels, SMALL and NORMAL; StyleSettings defaults to SMALL.
 */
package com.brimemex.utils.pusk.model;

public enum Size {
    SMALL,
    NORMAL;
}
