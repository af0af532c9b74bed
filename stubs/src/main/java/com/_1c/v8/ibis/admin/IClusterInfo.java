// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.UUID;

public interface IClusterInfo {
    UUID getClusterId();
    String getName();
    void setName(String v);
    String getHostName();
    void setHostName(String v);
    int getMainPort();
    void setMainPort(int v);
    int getSecurityLevel();
    void setSecurityLevel(int v);
    int getLifeTimeLimit();
    void setLifeTimeLimit(int v);
    int getExpirationTimeout();
    void setExpirationTimeout(int v);
    int getSessionFaultToleranceLevel();
    void setSessionFaultToleranceLevel(int v);
    int getLoadBalancingMode();
    void setLoadBalancingMode(int v);
    boolean isClusterRecyclingKillProblemProcesses();
    void setClusterRecyclingKillProblemProcesses(boolean v);
    boolean isClusterRecyclingKillByMemoryWithDump();
    void setClusterRecyclingKillByMemoryWithDump(boolean v);
}
