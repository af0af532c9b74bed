// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.List;
import java.util.UUID;

public interface IWorkingServerInfo {
    UUID getWorkingServerId();
    String getName();
    String getHostName();
    int getMainPort();
    int getClusterMainPort();
    int getInfoBasesPerWorkingProcessLimit();
    int getConnectionsPerWorkingProcessLimit();
    boolean isMainServer();
    boolean isDedicatedManagers();
    List<IPortRangeInfo> getPortRanges();
    long getWorkingProcessMemoryLimit();
    long getSafeWorkingProcessesMemoryLimit();
    long getSafeCallMemoryLimit();
    long getCriticalProcessesTotalMemory();
    long getTemporaryAllowedProcessesTotalMemory();
    long getTemporaryAllowedProcessesTotalMemoryTimeLimit();
}
