// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import java.io.Serializable;

public class Size implements Serializable {

    private final String size;

    private Size(String size) {
        this.size = size;
    }

    public static Size percentage(int percentage) {
        return new Size(percentage + "%");
    }

    @Override
    public String toString() {
        return size;
    }
}
