// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import java.io.Serializable;

/** A CSS colour, e.g. "white". */
public class Color implements Serializable {

    private final String color;

    public Color(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return color;
    }
}
