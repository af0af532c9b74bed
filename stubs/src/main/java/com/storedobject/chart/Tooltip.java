// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import java.io.Serializable;

/** Tooltip text: literal strings, the category name ({b}) and the value ({c}). */
public class Tooltip implements Serializable {

    private final StringBuilder format = new StringBuilder();

    public Tooltip append(String text) {
        format.append(text);
        return this;
    }

    public Tooltip append(CategoryData categories) {
        format.append("{b}");
        return this;
    }

    public Tooltip append(Data data) {
        format.append("{c}");
        return this;
    }

    @Override
    public String toString() {
        return format.toString();
    }
}
