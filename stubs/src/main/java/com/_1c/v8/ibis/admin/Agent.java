// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;

/**
 * In-memory state of one fake agent (central server), shared by all connections to its "host:port".
 * Initial states come from the JSON file named by -Dpusk.ibis.data or PUSK_IBIS_DATA ({"host:port": Agent});
 * other addresses start empty. Dates in the file: epoch millis or "yyyy-MM-ddTHH:mm:ss" (local time).
 */
class Agent {
    static final UUID ZERO = new UUID(0, 0);
    private static final Map<String, Agent> AGENTS = new HashMap<>();
    private static boolean loaded;
    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        public void write(JsonWriter w, Date d) throws IOException { w.value(d.getTime()); }
        public Date read(JsonReader r) throws IOException {
            return r.peek() == JsonToken.NUMBER ? new Date(r.nextLong())
                    : Date.from(LocalDateTime.parse(r.nextString()).atZone(ZoneId.systemDefault()).toInstant());
        }
    }).create();

    String version = "8.3.25.1257";
    Map<String, String> admins = new HashMap<>(); // login -> password
    List<Cluster> clusters = new ArrayList<>();

    static synchronized Agent of(String host, int port) {
        if (!loaded) {
            String file = System.getProperty("pusk.ibis.data", System.getenv("PUSK_IBIS_DATA"));
            if (file != null && !file.isBlank()) {
                try (Reader r = Files.newBufferedReader(Path.of(file))) {
                    AGENTS.putAll(GSON.fromJson(r, new TypeToken<Map<String, Agent>>() {}.getType()));
                } catch (Exception e) {
                    throw new AgentAdminException("Cannot read 1C stand-in data " + file + ": " + e);
                }
            }
            loaded = true;
        }
        return AGENTS.computeIfAbsent(host + ":" + port, k -> new Agent());
    }

    static String str(String v) { return v == null ? "" : v; }
    static Date date(Date v) { return v == null ? new Date(0) : v; }

    /** Deep copy of the fields that class {@code as} declares (o must be an {@code as}). */
    static <T> T copy(Object o, Class<?> as, Class<T> to) { return GSON.fromJson(GSON.toJsonTree(o, as), to); }

    static <T> List<T> copies(Collection<?> src, Class<? extends T> as) {
        List<T> r = new ArrayList<>();
        for (Object o : src) r.add(copy(o, as, as));
        return r;
    }

    static <T> T find(Collection<T> src, java.util.function.Function<T, UUID> id, UUID key, String what) {
        return src.stream().filter(x -> id.apply(x).equals(key)).findFirst()
                .orElseThrow(() -> new AgentAdminException(what + " " + key + " not found"));
    }

    static class Cluster extends ClusterInfo {
        Map<String, String> admins = new HashMap<>();
        List<InfoBase> infoBases = new ArrayList<>();
        List<Manager> managers = new ArrayList<>();
        List<Service> services = new ArrayList<>();
        List<Server> workingServers = new ArrayList<>();
        List<Proc> workingProcesses = new ArrayList<>();
        List<Session> sessions = new ArrayList<>();
        List<Connection> connections = new ArrayList<>();
        List<Lock> locks = new ArrayList<>();
    }

    static class InfoBase extends InfoBaseInfo {
        Map<String, String> users = new HashMap<>(); // infobase users: login -> password
    }

    static class Server extends WorkingServerInfo {
        List<AssignmentRuleInfo> rules = new ArrayList<>();
    }

    static class Manager implements IClusterManagerInfo {
        UUID clusterManagerId = ZERO;
        String descr = "", hostName = "", pid = "";
        int mainPort;

        public UUID getClusterManagerId() { return clusterManagerId; }
        public String getDescr() { return descr; }
        public String getHostName() { return hostName; }
        public int getMainPort() { return mainPort; }
        public String getPid() { return pid; }
    }

    static class Service implements IClusterServiceInfo {
        String name = "", descr = "";
        List<UUID> clusterManagerIds = new ArrayList<>();

        public String getName() { return name; }
        public String getDescr() { return descr; }
        public List<UUID> getClusterManagerIds() { return clusterManagerIds; }
    }

    static class License implements ILicenseInfo {
        String series = "", fullPresentation = "";

        public String getSeries() { return series; }
        public String getFullPresentation() { return fullPresentation; }
    }

    static class Proc implements IWorkingProcessInfo {
        UUID workingProcessId = ZERO;
        String hostName = "", pid = "";
        int mainPort, use, running, memorySize, availablePerfomance, connections;
        boolean enable, reserve;
        long memoryExcessTime;
        Date startedAt = new Date(0);
        double avgBackCallTime, avgServerCallTime, avgDBCallTime, avgLockCallTime, avgCallTime, avgThreads;
        List<License> license = new ArrayList<>();

        public UUID getWorkingProcessId() { return workingProcessId; }
        public String getHostName() { return hostName; }
        public int getMainPort() { return mainPort; }
        public String getPid() { return pid; }
        public int getUse() { return use; }
        public boolean isEnable() { return enable; }
        public int getRunning() { return running; }
        public int getMemorySize() { return memorySize; }
        public long getMemoryExcessTime() { return memoryExcessTime; }
        public int getAvailablePerfomance() { return availablePerfomance; }
        public Date getStartedAt() { return startedAt; }
        public int getConnections() { return connections; }
        public double getAvgBackCallTime() { return avgBackCallTime; }
        public double getAvgServerCallTime() { return avgServerCallTime; }
        public double getAvgDBCallTime() { return avgDBCallTime; }
        public double getAvgLockCallTime() { return avgLockCallTime; }
        public double getAvgCallTime() { return avgCallTime; }
        public double getAvgThreads() { return avgThreads; }
        public boolean isReserve() { return reserve; }
        public List<ILicenseInfo> getLicense() { return new ArrayList<>(license); }
    }

    static class Session implements ISessionInfo {
        UUID sid = ZERO, infoBaseId = ZERO, workingProcessId = ZERO, connectionId = ZERO;
        int sessionId;
        String userName = "", host = "", appId = "";
        Date startedAt = new Date(0), lastActiveAt = new Date(0);
        List<License> licenses = new ArrayList<>();

        public UUID getSid() { return sid; }
        public int getSessionId() { return sessionId; }
        public UUID getInfoBaseId() { return infoBaseId; }
        public UUID getWorkingProcessId() { return workingProcessId; }
        public UUID getConnectionId() { return connectionId; }
        public String getUserName() { return userName; }
        public String getHost() { return host; }
        public String getAppId() { return appId; }
        public Date getStartedAt() { return startedAt; }
        public Date getLastActiveAt() { return lastActiveAt; }
        public List<ILicenseInfo> getLicenses() { return new ArrayList<>(licenses); }
    }

    /** One infobase connection; serves as both the short and the full info. */
    static class Connection implements IInfoBaseConnectionShort, IInfoBaseConnectionInfo {
        UUID infoBaseConnectionId = ZERO, infoBaseId = ZERO, workingProcessId = ZERO;
        int connId, sessionNumber, dbProcTook, blockedByDbms, durationAll, durationCurrent, durationAllDbms, durationCurrentDbms;
        String host = "", application = "", dbProcInfo = "";
        Date connectedAt = new Date(0), dbProcTookAt = new Date(0);
        long dbmsBytesAll, dbmsBytesLast5Min, bytesAll, bytesLast5Min, callsAll, callsLast5Min, durationLast5Min,
                durationLast5MinDbms, memoryCurrent, memoryLast5Min, memoryTotal, readBytesCurrent, readBytesLast5Min,
                readBytesTotal, writeBytesCurrent, writeBytesLast5Min, writeBytesTotal;

        public UUID getInfoBaseConnectionId() { return infoBaseConnectionId; }
        public UUID getInfoBaseId() { return infoBaseId; }
        public UUID getWorkingProcessId() { return workingProcessId; }
        public int getConnId() { return connId; }
        public int getSessionNumber() { return sessionNumber; }
        public String getHost() { return host; }
        public String getApplication() { return application; }
        public Date getConnectedAt() { return connectedAt; }
        public String getDbProcInfo() { return dbProcInfo; }
        public int getDbProcTook() { return dbProcTook; }
        public Date getDbProcTookAt() { return dbProcTookAt; }
        public int getBlockedByDbms() { return blockedByDbms; }
        public long getDbmsBytesAll() { return dbmsBytesAll; }
        public long getDbmsBytesLast5Min() { return dbmsBytesLast5Min; }
        public long getBytesAll() { return bytesAll; }
        public long getBytesLast5Min() { return bytesLast5Min; }
        public long getCallsAll() { return callsAll; }
        public long getCallsLast5Min() { return callsLast5Min; }
        public int getDurationAll() { return durationAll; }
        public long getDurationLast5Min() { return durationLast5Min; }
        public int getDurationCurrent() { return durationCurrent; }
        public int getDurationAllDbms() { return durationAllDbms; }
        public int getDurationCurrentDbms() { return durationCurrentDbms; }
        public long getDurationLast5MinDbms() { return durationLast5MinDbms; }
        public long getMemoryCurrent() { return memoryCurrent; }
        public long getMemoryLast5Min() { return memoryLast5Min; }
        public long getMemoryTotal() { return memoryTotal; }
        public long getReadBytesCurrent() { return readBytesCurrent; }
        public long getReadBytesLast5Min() { return readBytesLast5Min; }
        public long getReadBytesTotal() { return readBytesTotal; }
        public long getWriteBytesCurrent() { return writeBytesCurrent; }
        public long getWriteBytesLast5Min() { return writeBytesLast5Min; }
        public long getWriteBytesTotal() { return writeBytesTotal; }
    }

    static class Lock implements IObjectLockInfo {
        UUID connectionId = ZERO, sid = ZERO;
        String lockDescr = "";
        Date lockedAt = new Date(0);

        public UUID getConnectionId() { return connectionId; }
        public UUID getSid() { return sid; }
        public String getLockDescr() { return lockDescr; }
        public Date getLockedAt() { return lockedAt; }
    }
}
