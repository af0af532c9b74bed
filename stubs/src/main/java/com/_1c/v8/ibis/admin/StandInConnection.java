// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import com._1c.v8.ibis.admin.Agent.*;

import java.util.*;
import java.util.stream.Collectors;

/** Connection to the in-memory agent of one "host:port"; the state is shared, the authentication is per connection. */
public class StandInConnection implements IAgentAdminConnection {
    private static final String OP = "com._1c.v8.ibis.service.V8ServiceException: com._1c.v8.ibis.admin.AgentAdminOperationException: ";
    private final Agent agent;
    private boolean agentAuthenticated, closed;
    private final Set<UUID> clusterAuth = new HashSet<>();
    private final Map<UUID, List<String[]>> ibAuth = new HashMap<>(); // cluster -> infobase credentials

    public StandInConnection(String host, int port) { agent = Agent.of(host, port); }

    public void close() { synchronized (agent) { closed = true; } }

    private static boolean matches(Map<String, String> users, String user, String password) {
        return Objects.equals(users.get(Agent.str(user)), Agent.str(password));
    }

    private void open() { if (closed) throw new AgentAdminException("Connection to the central server is closed"); }

    /** The cluster, after the cluster administrator check. */
    private Cluster cl(UUID clusterId) {
        Cluster c = find(clusterId);
        if (!c.admins.isEmpty() && !clusterAuth.contains(clusterId))
            throw new AgentAdminAuthenticationException("Cluster administrator is not authenticated");
        return c;
    }

    private Cluster find(UUID clusterId) {
        open();
        return Agent.find(agent.clusters, ClusterInfo::getClusterId, clusterId, "Cluster");
    }

    /** The infobase, after the infobase user check (the message must not name the cluster). */
    private InfoBase ib(Cluster c, UUID infoBaseId) {
        InfoBase ib = Agent.find(c.infoBases, InfoBaseInfo::getInfoBaseId, infoBaseId, "Infobase");
        if (!ib.users.isEmpty() && ibAuth.getOrDefault(c.clusterId, List.of()).stream().noneMatch(a -> matches(ib.users, a[0], a[1])))
            throw new AgentAdminAuthenticationException("Infobase user is not authenticated");
        return ib;
    }

    private static RuntimeException opError(String text) { return new RuntimeException(OP + text); }

    public String getAgentVersion() { synchronized (agent) { open(); return agent.version; } }

    public void authenticateAgent(String userName, String password) {
        synchronized (agent) {
            open();
            if (!agent.admins.isEmpty() && !matches(agent.admins, userName, password))
                throw new AgentAdminAuthenticationException("Central server administrator authentication failed");
            agentAuthenticated = true;
        }
    }

    public void authenticate(UUID clusterId, String userName, String password) {
        synchronized (agent) {
            Cluster c = find(clusterId);
            if (!c.admins.isEmpty() && !matches(c.admins, userName, password))
                throw new AgentAdminAuthenticationException("Cluster administrator authentication failed");
            clusterAuth.add(clusterId);
        }
    }

    public void addAuthentication(UUID clusterId, String userName, String password) {
        synchronized (agent) { open(); ibAuth.computeIfAbsent(clusterId, k -> new ArrayList<>()).add(new String[]{userName, password}); }
    }

    public List<IClusterInfo> getClusters() { synchronized (agent) { open(); return Agent.copies(agent.clusters, ClusterInfo.class); } }

    public IClusterInfo getClusterInfo(UUID clusterId) {
        synchronized (agent) { return Agent.copy(cl(clusterId), ClusterInfo.class, ClusterInfo.class); }
    }

    public UUID regCluster(IClusterInfo i) {
        synchronized (agent) {
            open();
            if (!agent.admins.isEmpty() && !agentAuthenticated)
                throw new AgentAdminAuthenticationException("Central server administrator is not authenticated");
            Cluster c;
            if (Agent.ZERO.equals(i.getClusterId())) {
                c = new Cluster();
                c.clusterId = UUID.randomUUID();
                Manager m = new Manager(); // a new cluster gets its main manager and a working server
                m.clusterManagerId = UUID.randomUUID();
                m.descr = "Главный менеджер кластера";
                m.hostName = i.getHostName();
                m.mainPort = i.getMainPort();
                c.managers.add(m);
                Server s = new Server();
                s.workingServerId = UUID.randomUUID();
                s.name = "Центральный сервер";
                s.hostName = i.getHostName();
                s.mainPort = i.getMainPort() - 1;
                s.clusterMainPort = i.getMainPort();
                s.mainServer = true;
                c.workingServers.add(s);
                agent.clusters.add(c);
            } else c = find(i.getClusterId());
            c.setName(i.getName());
            c.setHostName(i.getHostName());
            c.setMainPort(i.getMainPort());
            c.setSecurityLevel(i.getSecurityLevel());
            c.setLifeTimeLimit(i.getLifeTimeLimit());
            c.setExpirationTimeout(i.getExpirationTimeout());
            c.setSessionFaultToleranceLevel(i.getSessionFaultToleranceLevel());
            c.setLoadBalancingMode(i.getLoadBalancingMode());
            c.setClusterRecyclingKillProblemProcesses(i.isClusterRecyclingKillProblemProcesses());
            c.setClusterRecyclingKillByMemoryWithDump(i.isClusterRecyclingKillByMemoryWithDump());
            return c.clusterId;
        }
    }

    public void unregCluster(UUID clusterId) { synchronized (agent) { agent.clusters.remove(cl(clusterId)); } }

    public List<IClusterManagerInfo> getClusterManagers(UUID clusterId) {
        synchronized (agent) { return Agent.copies(cl(clusterId).managers, Manager.class); }
    }

    public IClusterManagerInfo getClusterManagerInfo(UUID clusterId, UUID managerId) {
        synchronized (agent) {
            return Agent.copy(Agent.find(cl(clusterId).managers, Manager::getClusterManagerId, managerId, "Cluster manager"), Manager.class, Manager.class);
        }
    }

    public List<IClusterServiceInfo> getClusterServices(UUID clusterId) {
        synchronized (agent) { return Agent.copies(cl(clusterId).services, Service.class); }
    }

    public List<IWorkingProcessInfo> getWorkingProcesses(UUID clusterId) {
        synchronized (agent) { return Agent.copies(cl(clusterId).workingProcesses, Proc.class); }
    }

    public IWorkingProcessInfo getWorkingProcessInfo(UUID clusterId, UUID processId) {
        synchronized (agent) {
            return Agent.copy(Agent.find(cl(clusterId).workingProcesses, Proc::getWorkingProcessId, processId, "Working process"), Proc.class, Proc.class);
        }
    }

    private static Server server(Cluster c, UUID serverId) {
        return Agent.find(c.workingServers, Server::getWorkingServerId, serverId, "Working server");
    }

    public List<IWorkingServerInfo> getWorkingServers(UUID clusterId) {
        synchronized (agent) { return Agent.copies(cl(clusterId).workingServers, WorkingServerInfo.class); }
    }

    public IWorkingServerInfo getWorkingServerInfo(UUID clusterId, UUID serverId) {
        synchronized (agent) { return Agent.copy(server(cl(clusterId), serverId), WorkingServerInfo.class, WorkingServerInfo.class); }
    }

    public UUID regWorkingServer(UUID clusterId, IWorkingServerInfo info) {
        synchronized (agent) {
            Cluster c = cl(clusterId);
            Server s = Agent.copy(info, WorkingServerInfo.class, Server.class);
            if (Agent.ZERO.equals(info.getWorkingServerId())) {
                s.workingServerId = UUID.randomUUID();
                c.workingServers.add(s);
            } else {
                Server old = server(c, info.getWorkingServerId());
                s.rules = old.rules;
                c.workingServers.set(c.workingServers.indexOf(old), s);
            }
            return s.workingServerId;
        }
    }

    public void unregWorkingServer(UUID clusterId, UUID serverId) {
        synchronized (agent) { Cluster c = cl(clusterId); c.workingServers.remove(server(c, serverId)); }
    }

    public List<IAssignmentRuleInfo> getAssignmentRules(UUID clusterId, UUID serverId) {
        synchronized (agent) { return Agent.copies(server(cl(clusterId), serverId).rules, AssignmentRuleInfo.class); }
    }

    private static AssignmentRuleInfo rule(Server s, UUID ruleId) {
        return Agent.find(s.rules, AssignmentRuleInfo::getAssignmentRuleId, ruleId, "Assignment rule");
    }

    public IAssignmentRuleInfo getAssignmentRuleInfo(UUID clusterId, UUID serverId, UUID ruleId) {
        synchronized (agent) {
            return Agent.copy(rule(server(cl(clusterId), serverId), ruleId), AssignmentRuleInfo.class, AssignmentRuleInfo.class);
        }
    }

    public UUID regAssignmentRule(UUID clusterId, UUID serverId, IAssignmentRuleInfo info, int position) {
        synchronized (agent) {
            List<AssignmentRuleInfo> rules = server(cl(clusterId), serverId).rules;
            AssignmentRuleInfo r = Agent.copy(info, AssignmentRuleInfo.class, AssignmentRuleInfo.class);
            if (Agent.ZERO.equals(r.assignmentRuleId)) r.assignmentRuleId = UUID.randomUUID();
            else rules.remove(rule(server(cl(clusterId), serverId), r.assignmentRuleId));
            rules.add(Math.max(0, Math.min(position, rules.size())), r);
            return r.assignmentRuleId;
        }
    }

    public void unregAssignmentRule(UUID clusterId, UUID serverId, UUID ruleId) {
        synchronized (agent) { Server s = server(cl(clusterId), serverId); s.rules.remove(rule(s, ruleId)); }
    }

    /**
     * In this stub only the cluster lookup and administrator check run and nothing is applied,
     * whereas the real admin library has the server apply the assignment rules.
     */
    public void applyAssignmentRules(UUID clusterId, int full) { synchronized (agent) { cl(clusterId); } }

    public List<IInfoBaseInfoShort> getInfoBasesShort(UUID clusterId) {
        synchronized (agent) { return Agent.copies(cl(clusterId).infoBases, InfoBaseInfo.class); }
    }

    public IInfoBaseInfoShort getInfoBaseShortInfo(UUID clusterId, UUID infoBaseId) {
        synchronized (agent) {
            return Agent.copy(Agent.find(cl(clusterId).infoBases, InfoBaseInfo::getInfoBaseId, infoBaseId, "Infobase"), InfoBaseInfo.class, InfoBaseInfo.class);
        }
    }

    public List<IInfoBaseInfo> getInfoBases(UUID clusterId) {
        synchronized (agent) { return Agent.copies(cl(clusterId).infoBases, InfoBaseInfo.class); }
    }

    public IInfoBaseInfo getInfoBaseInfo(UUID clusterId, UUID infoBaseId) {
        synchronized (agent) { Cluster c = cl(clusterId); return Agent.copy(ib(c, infoBaseId), InfoBaseInfo.class, InfoBaseInfo.class); }
    }

    public UUID createInfoBase(UUID clusterId, IInfoBaseInfo info, int mode) {
        synchronized (agent) {
            Cluster c = cl(clusterId);
            if (Agent.str(info.getName()).isBlank()) throw opError("Не задано имя информационной базы");
            if (c.infoBases.stream().anyMatch(b -> b.name.equalsIgnoreCase(info.getName())))
                throw opError("Информационная база с именем «" + info.getName() + "» уже существует");
            InfoBase b = Agent.copy(info, InfoBaseInfo.class, InfoBase.class);
            b.infoBaseId = UUID.randomUUID();
            c.infoBases.add(b);
            return b.infoBaseId;
        }
    }

    public void updateInfoBase(UUID clusterId, IInfoBaseInfo info) {
        synchronized (agent) {
            Cluster c = cl(clusterId);
            InfoBase old = ib(c, info.getInfoBaseId());
            InfoBase b = Agent.copy(info, InfoBaseInfo.class, InfoBase.class); // name and security level stay
            b.infoBaseId = old.infoBaseId;
            b.name = old.name;
            b.securityLevel = old.securityLevel;
            b.users = old.users;
            c.infoBases.set(c.infoBases.indexOf(old), b);
        }
    }

    public void dropInfoBase(UUID clusterId, UUID infoBaseId, int mode) {
        synchronized (agent) {
            Cluster c = cl(clusterId);
            c.infoBases.remove(ib(c, infoBaseId));
            Set<UUID> sids = c.sessions.stream().filter(s -> s.infoBaseId.equals(infoBaseId)).map(s -> s.sid).collect(Collectors.toSet());
            c.sessions.removeIf(s -> sids.contains(s.sid));
            c.connections.removeIf(x -> x.infoBaseId.equals(infoBaseId));
            c.locks.removeIf(l -> sids.contains(l.sid));
        }
    }

    private static List<Session> sessions(Cluster c, UUID infoBaseId) {
        return c.sessions.stream().filter(s -> infoBaseId == null || s.infoBaseId.equals(infoBaseId)).collect(Collectors.toList());
    }

    public List<ISessionInfo> getSessions(UUID clusterId) {
        synchronized (agent) { return Agent.copies(cl(clusterId).sessions, Session.class); }
    }

    public List<ISessionInfo> getInfoBaseSessions(UUID clusterId, UUID infoBaseId) {
        synchronized (agent) { return Agent.copies(sessions(cl(clusterId), infoBaseId), Session.class); }
    }

    public void terminateSession(UUID clusterId, UUID sessionId, String message) {
        synchronized (agent) {
            Cluster c = cl(clusterId);
            c.sessions.remove(Agent.find(c.sessions, Session::getSid, sessionId, "Session"));
            c.locks.removeIf(l -> l.sid.equals(sessionId));
        }
    }

    public void interruptCurrentServerCall(UUID clusterId, UUID sessionId, String message) {
        // This stub only checks that the session exists and ignores the message, while the real
        // admin library interrupts the session's current server call.
        synchronized (agent) { Agent.find(cl(clusterId).sessions, Session::getSid, sessionId, "Session"); }
    }

    private static List<Connection> connections(Cluster c, UUID processId, UUID infoBaseId) {
        return c.connections.stream().filter(x -> (processId == null || x.workingProcessId.equals(processId))
                && (infoBaseId == null || x.infoBaseId.equals(infoBaseId))).collect(Collectors.toList());
    }

    public List<IInfoBaseConnectionShort> getConnectionsShort(UUID clusterId) {
        synchronized (agent) { return Agent.copies(cl(clusterId).connections, Connection.class); }
    }

    public List<IInfoBaseConnectionShort> getInfoBaseConnectionsShort(UUID clusterId, UUID infoBaseId) {
        synchronized (agent) { return Agent.copies(connections(cl(clusterId), null, infoBaseId), Connection.class); }
    }

    public List<IInfoBaseConnectionInfo> getInfoBaseConnections(UUID clusterId, UUID processId, UUID infoBaseId) {
        synchronized (agent) {
            Cluster c = cl(clusterId);
            if (infoBaseId != null) ib(c, infoBaseId); // null: the whole cluster
            return Agent.copies(connections(c, processId, infoBaseId), Connection.class);
        }
    }

    public void disconnect(UUID clusterId, UUID processId, UUID connectionId) {
        synchronized (agent) {
            Cluster c = cl(clusterId);
            Connection x = Agent.find(c.connections, Connection::getInfoBaseConnectionId, connectionId, "Connection");
            ib(c, x.infoBaseId);
            c.connections.remove(x);
            c.sessions.stream().filter(s -> s.connectionId.equals(connectionId)).forEach(s -> s.connectionId = Agent.ZERO);
            c.locks.stream().filter(l -> l.connectionId.equals(connectionId)).forEach(l -> l.connectionId = Agent.ZERO);
        }
    }

    public List<IObjectLockInfo> getLocks(UUID clusterId) {
        synchronized (agent) { return Agent.copies(cl(clusterId).locks, Lock.class); }
    }

    public List<IObjectLockInfo> getInfoBaseLocks(UUID clusterId, UUID infoBaseId) {
        synchronized (agent) {
            Cluster c = cl(clusterId);
            Set<UUID> sids = sessions(c, infoBaseId).stream().map(s -> s.sid).collect(Collectors.toSet());
            return Agent.copies(c.locks.stream().filter(l -> sids.contains(l.sid)).collect(Collectors.toList()), Lock.class);
        }
    }
}
