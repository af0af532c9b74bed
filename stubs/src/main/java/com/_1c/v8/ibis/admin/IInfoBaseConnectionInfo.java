// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.Date;
import java.util.UUID;

public interface IInfoBaseConnectionInfo {
    UUID getInfoBaseConnectionId();
    String getDbProcInfo();
    int getDbProcTook();
    Date getDbProcTookAt();
    int getBlockedByDbms();
    long getDbmsBytesAll();
    long getDbmsBytesLast5Min();
    long getBytesAll();
    long getBytesLast5Min();
    long getCallsAll();
    long getCallsLast5Min();
    int getDurationAll();
    long getDurationLast5Min();
    int getDurationCurrent();
    int getDurationAllDbms();
    int getDurationCurrentDbms();
    long getDurationLast5MinDbms();
    long getMemoryCurrent();
    long getMemoryLast5Min();
    long getMemoryTotal();
    long getReadBytesCurrent();
    long getReadBytesLast5Min();
    long getReadBytesTotal();
    long getWriteBytesCurrent();
    long getWriteBytesLast5Min();
    long getWriteBytesTotal();
}
