// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.UUID;

public interface IInfoBaseInfoShort {
    UUID getInfoBaseId();
    String getName();
}
