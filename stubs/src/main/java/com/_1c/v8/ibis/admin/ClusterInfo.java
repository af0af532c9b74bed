// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.UUID;

public class ClusterInfo implements IClusterInfo {
    UUID clusterId = Agent.ZERO;
    String name = "", hostName = "";
    int mainPort, securityLevel, lifeTimeLimit, expirationTimeout, sessionFaultToleranceLevel, loadBalancingMode;
    boolean clusterRecyclingKillProblemProcesses, clusterRecyclingKillByMemoryWithDump;

    public ClusterInfo() {}

    public UUID getClusterId() { return clusterId; }
    public String getName() { return name; }
    public void setName(String v) { name = Agent.str(v); }
    public String getHostName() { return hostName; }
    public void setHostName(String v) { hostName = Agent.str(v); }
    public int getMainPort() { return mainPort; }
    public void setMainPort(int v) { mainPort = v; }
    public int getSecurityLevel() { return securityLevel; }
    public void setSecurityLevel(int v) { securityLevel = v; }
    public int getLifeTimeLimit() { return lifeTimeLimit; }
    public void setLifeTimeLimit(int v) { lifeTimeLimit = v; }
    public int getExpirationTimeout() { return expirationTimeout; }
    public void setExpirationTimeout(int v) { expirationTimeout = v; }
    public int getSessionFaultToleranceLevel() { return sessionFaultToleranceLevel; }
    public void setSessionFaultToleranceLevel(int v) { sessionFaultToleranceLevel = v; }
    public int getLoadBalancingMode() { return loadBalancingMode; }
    public void setLoadBalancingMode(int v) { loadBalancingMode = v; }
    public boolean isClusterRecyclingKillProblemProcesses() { return clusterRecyclingKillProblemProcesses; }
    public void setClusterRecyclingKillProblemProcesses(boolean v) { clusterRecyclingKillProblemProcesses = v; }
    public boolean isClusterRecyclingKillByMemoryWithDump() { return clusterRecyclingKillByMemoryWithDump; }
    public void setClusterRecyclingKillByMemoryWithDump(boolean v) { clusterRecyclingKillByMemoryWithDump = v; }
}
