// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import java.util.ArrayList;

/** Category names of a chart. */
public class CategoryData extends ArrayList<String> {
}
