// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import java.io.Serializable;

/** Text style of a legend or a label: only the colour. */
public class TextStyle implements Serializable {

    private Color color;

    public void setColor(Color color) {
        this.color = color;
    }

    static String color(TextStyle style) {
        return style == null || style.color == null ? "" : style.color.toString();
    }
}
