// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import java.io.Serializable;

public class Position implements Serializable {

    private Size top;

    public void setTop(Size top) {
        this.top = top;
    }

    String getTop() {
        return top == null ? "" : top.toString();
    }
}
