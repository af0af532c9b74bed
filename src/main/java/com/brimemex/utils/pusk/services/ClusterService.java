/*
 * Wraps cluster-level calls to the 1C server agent: listing, registering and removing clusters,
 * and reading a cluster's managers, services, working processes and locks. Each public method
 * follows the same path. It checks the agent connection held in the given ServerConfig and fails
 * fast if there is none. It then calls the agent. On an AgentAdminAuthenticationException it asks
 * AuthenticationService to authorize with null credentials and repeats the call once. Any other
 * failure from the first call is logged with the server key and rethrown as UnknownException
 * carrying only the original message.
 */
package com.brimemex.utils.pusk.services;

import com._1c.v8.ibis.admin.AgentAdminAuthenticationException;
import com._1c.v8.ibis.admin.IClusterInfo;
import com._1c.v8.ibis.admin.IClusterManagerInfo;
import com._1c.v8.ibis.admin.IClusterServiceInfo;
import com._1c.v8.ibis.admin.IObjectLockInfo;
import com._1c.v8.ibis.admin.IWorkingProcessInfo;
import com.brimemex.utils.pusk.exceptions.NotFoundConnectionException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.Utils;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

import static com.brimemex.utils.pusk.utils.Utils.CLUSTER_LOGIN_FAILED_MESSAGE;
import static com.brimemex.utils.pusk.utils.Utils.CURRENT_USER_INFO;
import static com.brimemex.utils.pusk.utils.Utils.NOT_FOUND_CONNECTION_MESSAGE;
import static com.brimemex.utils.pusk.utils.Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE;

@Service
@AllArgsConstructor
public class ClusterService {

    /**
     * Both fields are final and filled by the Lombok-generated constructor, so Spring has to
     * supply a Logger as well as the AuthenticationService.
     */
    private final Logger LOGGER;
    private final AuthenticationService authenticationService;

    /**
     * Unlike the other methods, it has no authentication retry: an authentication failure here
     * falls into the generic catch and becomes an UnknownException.
     */
    public List<IClusterInfo> getClusters(ServerConfig serverConfig) throws UnknownException {
        // Every method repeats this guard before touching getAgentConnection(), so the agent is
        // never called without a live connection.
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getClusters();
        } catch (Exception e) {
            LOGGER.error("Error getting clusters list, agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Removes the cluster identified by clusterInfo's id; only the id, plus the name for the log
     * line, is read from clusterInfo.
     */
    public void unregCluster(ServerConfig serverConfig, IClusterInfo clusterInfo) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            serverConfig.getAgentConnection().unregCluster(clusterInfo.getClusterId());
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            // The retry runs inside the catch block, so if authorization or the repeated call
            // throws, that exception reaches the caller as is rather than as UnknownException.
            authenticationService.makeClusterAuthorization(serverConfig, clusterInfo.getClusterId(), null);
            serverConfig.getAgentConnection().unregCluster(clusterInfo.getClusterId());
        } catch (Exception e) {
            LOGGER.error("Error deleting cluster, id = " + clusterInfo.getClusterId() + ", agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
        // Reached after either the first call or the retry succeeds; a failure on either path
        // skips this audit line.
        LOGGER.info(String.format("The cluster (id = %s, name = %s) deleted by %s", clusterInfo.getClusterId(), clusterInfo.getName(), CURRENT_USER_INFO));
    }

    /**
     * Returns the UUID that the agent reports for the registered cluster, whether it was newly
     * created or updated.
     */
    public UUID regCluster(ServerConfig serverConfig, IClusterInfo clusterInfo) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        UUID clusterUUID;
        try {
            clusterUUID = serverConfig.getAgentConnection().regCluster(clusterInfo);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error("Server login failed", e);
            // Registration retries with agent-level authorization instead of cluster-level
            // authorization, since the call is made against the agent rather than an existing
            // cluster.
            authenticationService.makeAgentAuthorization(serverConfig, null);
            clusterUUID = serverConfig.getAgentConnection().regCluster(clusterInfo);
        } catch (Exception e) {
            LOGGER.error("Cluster registration failed for " + clusterInfo.getName() + ", agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
        // A zero cluster id means a new cluster was registered
        if (clusterInfo.getClusterId().equals(new UUID(0L, 0L))) {
            // For a new cluster the input id is the all-zero UUID, so only the name is logged; the
            // id the agent assigned exists only in clusterUUID.
            LOGGER.info(String.format("A cluster (name = %s) created by %s", clusterInfo.getName(), CURRENT_USER_INFO));
        } else {
            LOGGER.info(String.format("A cluster (id = %s, name = %s) modified by %s", clusterInfo.getClusterId(), clusterInfo.getName(), CURRENT_USER_INFO));
        }
        return clusterUUID;
    }

    /**
     * The remaining methods take a cluster id, and their retry authorizes against that same
     * cluster before repeating the call.
     */
    public List<IClusterManagerInfo> getClusterManagers(ServerConfig serverConfig, UUID clusterId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getClusterManagers(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            // A second authentication failure or any other error from this repeated call
            // propagates unwrapped, and it is not logged here.
            return serverConfig.getAgentConnection().getClusterManagers(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting cluster managers list, cluster id = " + clusterId + ", agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Looks up one manager by managerId inside clusterId; both ids go unchanged to the agent.
     */
    public IClusterManagerInfo getClusterManagerInfo(ServerConfig serverConfig, UUID clusterId, UUID managerId) throws UnknownException
    {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getClusterManagerInfo(clusterId, managerId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getClusterManagerInfo(clusterId, managerId);
        } catch (Exception e) {
            LOGGER.error("Error getting cluster manager info, cluster id = " + clusterId + ", agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Same check, call, authorize and retry pattern as getClusterManagers, returning the cluster's
     * service descriptions.
     */
    public List<IClusterServiceInfo> getClusterServices(ServerConfig serverConfig, UUID clusterId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getClusterServices(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getClusterServices(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting cluster services list, cluster id = " + clusterId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Returns the agent's description of a single cluster, using the cluster-scoped retry, unlike
     * getClusters.
     */
    public IClusterInfo getClusterInfo(ServerConfig serverConfig, UUID clusterId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getClusterInfo(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getClusterInfo(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting cluster info, cluster id = " + clusterId + ", agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Lists the cluster's working processes; a processId from this list can be passed to
     * getWorkingProcessInfo.
     */
    public List<IWorkingProcessInfo> getWorkingProcesses(ServerConfig serverConfig, UUID clusterId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getWorkingProcesses(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getWorkingProcesses(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting working processes list, cluster id = " + clusterId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * The log message for a failure names processId, clusterId and the server key, so a failing
     * lookup can be traced to one process.
     */
    public IWorkingProcessInfo getWorkingProcessInfo(ServerConfig serverConfig, UUID clusterId, UUID processId) throws UnknownException
    {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getWorkingProcessInfo(clusterId, processId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getWorkingProcessInfo(clusterId, processId);
        } catch (Exception e) {
            LOGGER.error("Error getting working process info for pid " + processId + ", cluster id = " + clusterId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Returns the object locks the agent reports for the whole cluster, with the same single retry
     * after cluster authorization.
     */
    public List<IObjectLockInfo> getLocks(ServerConfig serverConfig, UUID clusterId) throws UnknownException
    {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getLocks(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getLocks(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting locks list, cluster id = " + clusterId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }


}
