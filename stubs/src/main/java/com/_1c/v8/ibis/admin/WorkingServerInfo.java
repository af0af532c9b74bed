// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class WorkingServerInfo implements IWorkingServerInfo {
    UUID workingServerId = Agent.ZERO;
    String name = "", hostName = "";
    int mainPort, clusterMainPort, infoBasesPerWorkingProcessLimit, connectionsPerWorkingProcessLimit;
    boolean mainServer, dedicatedManagers;
    List<PortRangeInfo> portRanges = new ArrayList<>(List.of(new PortRangeInfo(1591, 1560)));
    long workingProcessMemoryLimit, safeWorkingProcessesMemoryLimit, safeCallMemoryLimit, criticalProcessesTotalMemory,
            temporaryAllowedProcessesTotalMemory, temporaryAllowedProcessesTotalMemoryTimeLimit;

    public WorkingServerInfo() {}
    public WorkingServerInfo(String name, int clusterMainPort) { this(Agent.ZERO, name, clusterMainPort); }
    public WorkingServerInfo(UUID workingServerId, String name, int clusterMainPort) {
        this.workingServerId = workingServerId;
        this.name = Agent.str(name);
        this.clusterMainPort = clusterMainPort;
    }

    public UUID getWorkingServerId() { return workingServerId; }
    public String getName() { return name; }
    public int getClusterMainPort() { return clusterMainPort; }
    public String getHostName() { return hostName; }
    public void setHostName(String v) { hostName = Agent.str(v); }
    public int getMainPort() { return mainPort; }
    public void setMainPort(int v) { mainPort = v; }
    public boolean isMainServer() { return mainServer; }
    public void setMainServer(boolean v) { mainServer = v; }
    public int getInfoBasesPerWorkingProcessLimit() { return infoBasesPerWorkingProcessLimit; }
    public void setInfoBasesPerWorkingProcessLimit(int v) { infoBasesPerWorkingProcessLimit = v; }
    public int getConnectionsPerWorkingProcessLimit() { return connectionsPerWorkingProcessLimit; }
    public void setConnectionsPerWorkingProcessLimit(int v) { connectionsPerWorkingProcessLimit = v; }
    public boolean isDedicatedManagers() { return dedicatedManagers; }
    public void setDedicatedManagers(boolean v) { dedicatedManagers = v; }
    public List<IPortRangeInfo> getPortRanges() { return new ArrayList<>(portRanges); }
    public void setPortRanges(List<IPortRangeInfo> v) {
        if (v != null && !v.isEmpty()) // keep at least one range
            portRanges = v.stream().map(r -> new PortRangeInfo(r.getHighBound(), r.getLowBound())).collect(Collectors.toList());
    }
    public long getWorkingProcessMemoryLimit() { return workingProcessMemoryLimit; }
    public void setWorkingProcessMemoryLimit(long v) { workingProcessMemoryLimit = v; }
    public long getSafeWorkingProcessesMemoryLimit() { return safeWorkingProcessesMemoryLimit; }
    public void setSafeWorkingProcessesMemoryLimit(long v) { safeWorkingProcessesMemoryLimit = v; }
    public long getSafeCallMemoryLimit() { return safeCallMemoryLimit; }
    public void setSafeCallMemoryLimit(long v) { safeCallMemoryLimit = v; }
    public long getCriticalProcessesTotalMemory() { return criticalProcessesTotalMemory; }
    public void setCriticalProcessesTotalMemory(long v) { criticalProcessesTotalMemory = v; }
    public long getTemporaryAllowedProcessesTotalMemory() { return temporaryAllowedProcessesTotalMemory; }
    public void setTemporaryAllowedProcessesTotalMemory(long v) { temporaryAllowedProcessesTotalMemory = v; }
    public long getTemporaryAllowedProcessesTotalMemoryTimeLimit() { return temporaryAllowedProcessesTotalMemoryTimeLimit; }
    public void setTemporaryAllowedProcessesTotalMemoryTimeLimit(long v) { temporaryAllowedProcessesTotalMemoryTimeLimit = v; }
}
