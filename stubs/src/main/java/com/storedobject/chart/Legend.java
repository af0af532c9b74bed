// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import java.io.Serializable;

public class Legend implements Serializable {

    private TextStyle textStyle;

    public TextStyle getTextStyle(boolean create) {
        if (textStyle == null && create) {
            textStyle = new TextStyle();
        }
        return textStyle;
    }
}
