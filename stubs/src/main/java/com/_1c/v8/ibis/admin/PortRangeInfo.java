// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

public class PortRangeInfo implements IPortRangeInfo {
    int lowBound, highBound;

    PortRangeInfo() {}

    /** Note the order: high bound first, as in 1C's API. */
    public PortRangeInfo(int highBound, int lowBound) { this.highBound = highBound; this.lowBound = lowBound; }

    public int getLowBound() { return lowBound; }
    public int getHighBound() { return highBound; }
}
