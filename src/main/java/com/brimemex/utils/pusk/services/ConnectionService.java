/*
 * Reads and ends client connections in a 1C cluster through the server agent held by a
 * ServerConfig. Each method first checks that the agent connection exists. Calls that can need
 * rights on an infobase use a two-step recovery. When the authentication error message identifies
 * a cluster login problem, cluster authorization is tried first and the call is repeated. If the
 * first error is not a cluster login problem, or the repeat fails on authentication, the code
 * authorizes against the infobase with the caller's credentials. Private helpers do that last step
 * and turn authentication failures into InfoBaseAuthenticationException.
 */
package com.brimemex.utils.pusk.services;

import com._1c.v8.ibis.admin.AgentAdminAuthenticationException;
import com._1c.v8.ibis.admin.IInfoBaseConnectionInfo;
import com._1c.v8.ibis.admin.IInfoBaseConnectionShort;
import com.brimemex.utils.pusk.exceptions.InfoBaseAuthenticationException;
import com.brimemex.utils.pusk.exceptions.NotFoundConnectionException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.Utils;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

import static com.brimemex.utils.pusk.utils.Utils.CLUSTER_LOGIN_FAILED_MESSAGE;
import static com.brimemex.utils.pusk.utils.Utils.INFOBASE_LOGIN_FAILED_MESSAGE;
import static com.brimemex.utils.pusk.utils.Utils.NOT_FOUND_CONNECTION_MESSAGE;
import static com.brimemex.utils.pusk.utils.Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE;

@Service
@AllArgsConstructor
public class ConnectionService
{

    /**
     * Both are injected through the Lombok-generated constructor; authenticationService performs
     * every cluster and infobase login attempted here.
     */
    private final Logger LOGGER;
    private final AuthenticationService authenticationService;

    /**
     * Lists all connections in the cluster and retries only with cluster authorization, never
     * infobase authorization.
     */
    public List<IInfoBaseConnectionShort> getConnectionsShort(ServerConfig serverConfig, UUID clusterId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getConnectionsShort(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getConnectionsShort(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting connections list, cluster id = " + clusterId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Convenience overload that passes null credentials, so any infobase login relies on whatever
     * makeInfoBaseAuthorization does with null.
     */
    public List<IInfoBaseConnectionInfo> getInfoBaseConnections(ServerConfig serverConfig, UUID clusterId, UUID processId, UUID infobaseId) throws UnknownException
    {
        return getInfoBaseConnections(serverConfig, clusterId, processId, infobaseId, null);
    }

    /**
     * Returns full connection details for one infobase, optionally narrowed by processId, using
     * the two-step recovery when authentication fails.
     */
    public List<IInfoBaseConnectionInfo> getInfoBaseConnections(ServerConfig serverConfig, UUID clusterId, UUID processId, UUID infobaseId, AuthorizationCredentials infoBaseCredentials)
            throws UnknownException
    {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getInfoBaseConnections(clusterId, processId, infobaseId);
        } catch (AgentAdminAuthenticationException e) {
            // Try cluster authorization first, then fall back to infobase authorization
            if (Utils.isClusterAuthenticationException(e.getLocalizedMessage())) {
                // Chosen only when Utils.isClusterAuthenticationException recognizes the localized
                // message; every branch inside returns, so control never falls through to the
                // infobase-only path below.
                LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
                authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
                try {
                    return serverConfig.getAgentConnection().getInfoBaseConnections(clusterId, processId, infobaseId);
                } catch (AgentAdminAuthenticationException ex) {
                    // Cluster login was accepted but the call still fails on authentication, so
                    // the missing right is assumed to be at the infobase level.
                    return authenticationToInfobaseAndGetConnection(serverConfig, clusterId, processId, infobaseId, infoBaseCredentials);
                }
            }
            // Reached only for authentication errors that are not recognized as cluster login
            // failures.
            LOGGER.error(INFOBASE_LOGIN_FAILED_MESSAGE, e);
            return authenticationToInfobaseAndGetConnection(serverConfig, clusterId, processId, infobaseId, infoBaseCredentials);
        } catch (Exception e) {
            LOGGER.error("Error getting connections info, infobase id = " + infobaseId + ", cluster id = " + clusterId + ", agent " + serverConfig.getServerKey(), e);
            // Some agent errors carry no message; a fixed Russian text is used so the
            // UnknownException never has a null message.
            if (e.getMessage() == null) {
                throw new UnknownException("Не удалось получить подробную информацию о соединениях");
            }
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Authorizes against the infobase using clusterId and credentials, then repeats the connection
     * query once. Any authentication failure surfaces as InfoBaseAuthenticationException, so
     * callers can ask the user for infobase credentials.
     */
    private List<IInfoBaseConnectionInfo> authenticationToInfobaseAndGetConnection(ServerConfig serverConfig, UUID clusterId, UUID processId, UUID infobaseId,
            AuthorizationCredentials credentials) throws UnknownException
    {
        try {
            authenticationService.makeInfoBaseAuthorization(serverConfig, clusterId, credentials);
            return serverConfig.getAgentConnection().getInfoBaseConnections(clusterId, processId, infobaseId);
        } catch (AgentAdminAuthenticationException e) {
            // An authentication failure from the repeated call means the infobase login did not
            // grant access.
            throw new InfoBaseAuthenticationException(e.getMessage());
        } catch (InfoBaseAuthenticationException e) {
            // This catch has to stay before catch (Exception); otherwise a failed infobase login
            // would be turned into UnknownException.
            throw new InfoBaseAuthenticationException(e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Error getting connections info, infobase id = " + infobaseId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Short connection list for one infobase; unlike getInfoBaseConnections it has no
     * infobase-credential fallback, so only cluster authorization is retried.
     */
    public List<IInfoBaseConnectionShort> getInfoBaseConnectionsShort(ServerConfig serverConfig, UUID clusterId, UUID infobaseId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getInfoBaseConnectionsShort(clusterId, infobaseId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getInfoBaseConnectionsShort(clusterId, infobaseId);
        } catch (Exception e) {
            LOGGER.error("Error getting infobase connections list, infobase id = " + infobaseId + ", cluster id = " + clusterId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Overload that passes null credentials to the full disconnectConnection.
     */
    public void disconnectConnection(ServerConfig serverConfig, UUID clusterId, UUID processId, UUID connectionId, UUID infobaseId) throws UnknownException
    {
        disconnectConnection(serverConfig, clusterId, processId, connectionId, infobaseId, null);
    }

    /**
     * Ends one connection, identified by connectionId within processId and clusterId. On success
     * nothing is returned. Authentication failures get the same two-step recovery as
     * getInfoBaseConnections.
     */
    public void disconnectConnection(ServerConfig serverConfig, UUID clusterId, UUID processId, UUID connectionId, UUID infobaseId, AuthorizationCredentials infoBaseCredentials)
            throws UnknownException
    {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            // infobaseId is not passed to the agent; here it only fills the method signature.
            serverConfig.getAgentConnection().disconnect(clusterId, processId, connectionId);
        } catch (AgentAdminAuthenticationException e) {
            // Try cluster authorization first, then fall back to infobase authorization
            if (Utils.isClusterAuthenticationException(e.getLocalizedMessage())) {
                LOGGER.error(CLUSTER_LOGIN_FAILED_MESSAGE, e);
                authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
                try {
                    serverConfig.getAgentConnection().disconnect(clusterId, processId, connectionId);
                } catch (AgentAdminAuthenticationException ex) {
                    // Exceptions thrown from inside these catch blocks bypass the catch
                    // (Exception) below. InfoBaseAuthenticationException and UnknownException from
                    // the helper therefore reach the caller without a second log line.
                    authenticationToInfobaseAndDisconnectConnection(serverConfig, clusterId, processId, connectionId, infoBaseCredentials);
                }
            } else {
                // An explicit else is needed because the method is void and the branch above has
                // no return.
                LOGGER.error(INFOBASE_LOGIN_FAILED_MESSAGE, e);
                authenticationToInfobaseAndDisconnectConnection(serverConfig, clusterId, processId, connectionId, infoBaseCredentials);
            }
        } catch (Exception e) {
            LOGGER.error("Disconnection failed for connection ID = " + connectionId + ", agent " + serverConfig.getServerKey(), e);
            // Only failures from the first disconnect call reach here and become UnknownException.
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Disconnect counterpart of authenticationToInfobaseAndGetConnection: it logs in to the
     * infobase through clusterId, repeats the disconnect once, and maps failures the same way.
     */
    private void authenticationToInfobaseAndDisconnectConnection(ServerConfig serverConfig, UUID clusterId, UUID processId, UUID connectionId,
            AuthorizationCredentials credentials) throws UnknownException
    {
        try {
            authenticationService.makeInfoBaseAuthorization(serverConfig, clusterId, credentials);
            serverConfig.getAgentConnection().disconnect(clusterId, processId, connectionId);
        } catch (AgentAdminAuthenticationException e) {
            throw new InfoBaseAuthenticationException(e.getMessage());
        } catch (InfoBaseAuthenticationException e) {
            // Rethrown as a new exception with the same message, so the original stack trace is
            // not kept.
            throw new InfoBaseAuthenticationException(e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Disconnection failed for connection ID = " + connectionId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }


}
