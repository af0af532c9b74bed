// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.List;
import java.util.UUID;

public interface IAgentAdminConnection {
    String getAgentVersion();
    void authenticateAgent(String userName, String password);
    void authenticate(UUID clusterId, String userName, String password);
    void addAuthentication(UUID clusterId, String userName, String password);
    List<IClusterInfo> getClusters();
    IClusterInfo getClusterInfo(UUID clusterId);
    UUID regCluster(IClusterInfo clusterInfo);
    void unregCluster(UUID clusterId);
    List<IClusterManagerInfo> getClusterManagers(UUID clusterId);
    IClusterManagerInfo getClusterManagerInfo(UUID clusterId, UUID managerId);
    List<IClusterServiceInfo> getClusterServices(UUID clusterId);
    List<IWorkingProcessInfo> getWorkingProcesses(UUID clusterId);
    IWorkingProcessInfo getWorkingProcessInfo(UUID clusterId, UUID processId);
    List<IWorkingServerInfo> getWorkingServers(UUID clusterId);
    IWorkingServerInfo getWorkingServerInfo(UUID clusterId, UUID serverId);
    UUID regWorkingServer(UUID clusterId, IWorkingServerInfo serverInfo);
    void unregWorkingServer(UUID clusterId, UUID serverId);
    List<IAssignmentRuleInfo> getAssignmentRules(UUID clusterId, UUID serverId);
    IAssignmentRuleInfo getAssignmentRuleInfo(UUID clusterId, UUID serverId, UUID ruleId);
    UUID regAssignmentRule(UUID clusterId, UUID serverId, IAssignmentRuleInfo info, int position);
    void unregAssignmentRule(UUID clusterId, UUID serverId, UUID ruleId);
    void applyAssignmentRules(UUID clusterId, int full);
    List<IInfoBaseInfoShort> getInfoBasesShort(UUID clusterId);
    IInfoBaseInfoShort getInfoBaseShortInfo(UUID clusterId, UUID infoBaseId);
    List<IInfoBaseInfo> getInfoBases(UUID clusterId);
    IInfoBaseInfo getInfoBaseInfo(UUID clusterId, UUID infoBaseId);
    UUID createInfoBase(UUID clusterId, IInfoBaseInfo info, int mode);
    void updateInfoBase(UUID clusterId, IInfoBaseInfo info);
    void dropInfoBase(UUID clusterId, UUID infoBaseId, int mode);
    List<ISessionInfo> getSessions(UUID clusterId);
    List<ISessionInfo> getInfoBaseSessions(UUID clusterId, UUID infoBaseId);
    void terminateSession(UUID clusterId, UUID sessionId, String message);
    void interruptCurrentServerCall(UUID clusterId, UUID sessionId, String message);
    List<IInfoBaseConnectionShort> getConnectionsShort(UUID clusterId);
    List<IInfoBaseConnectionShort> getInfoBaseConnectionsShort(UUID clusterId, UUID infoBaseId);
    List<IInfoBaseConnectionInfo> getInfoBaseConnections(UUID clusterId, UUID processId, UUID infoBaseId);
    void disconnect(UUID clusterId, UUID processId, UUID connectionId);
    List<IObjectLockInfo> getLocks(UUID clusterId);
    List<IObjectLockInfo> getInfoBaseLocks(UUID clusterId, UUID infoBaseId);
}
