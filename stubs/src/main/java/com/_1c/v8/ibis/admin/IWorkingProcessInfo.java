// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface IWorkingProcessInfo {
    UUID getWorkingProcessId();
    String getHostName();
    int getMainPort();
    String getPid();
    int getUse();
    boolean isEnable();
    int getRunning();
    int getMemorySize();
    long getMemoryExcessTime();
    int getAvailablePerfomance();
    Date getStartedAt();
    int getConnections();
    double getAvgBackCallTime();
    double getAvgServerCallTime();
    double getAvgDBCallTime();
    double getAvgLockCallTime();
    double getAvgCallTime();
    double getAvgThreads();
    boolean isReserve();
    List<ILicenseInfo> getLicense();
}
