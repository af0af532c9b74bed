// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import java.util.ArrayList;

/** Values of a chart. */
public class Data extends ArrayList<Number> {
}
