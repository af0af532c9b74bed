/*
 * Wraps the cluster agent connection held in a ServerConfig for session work: listing the sessions
 * of a cluster or of one infobase, terminating sessions and interrupting a session's current
 * server call. Every method first checks Utils.isConnected and throws NotFoundConnectionException
 * when it fails, then calls the agent connection. On AgentAdminAuthenticationException it
 * authorizes on the cluster through AuthenticationService and repeats the call once. Any other
 * exception is logged and rethrown as UnknownException. The bulk terminate methods fetch a session
 * list and hand it to terminateSessions, which calls terminateSession for each matching session.
 */
package com.brimemex.utils.pusk.services;

import com._1c.v8.ibis.admin.AgentAdminAuthenticationException;
import com._1c.v8.ibis.admin.ISessionInfo;
import com.brimemex.utils.pusk.exceptions.NotFoundConnectionException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.AppName;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.Utils;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Holds no connection state of its own: the connection comes from the ServerConfig passed to each
 * call, so one bean can serve any number of servers.
 */
@Service
public class SessionService {

    private final Logger LOGGER;
    /**
     * Used only to authorize again on the cluster after the agent rejects a call as
     * unauthenticated.
     */
    private final AuthenticationService authenticationService;

    /**
     * Interrupts the current call to the server.
     *
     * @param clusterId идентификатор кластера.
     * @param sid       идентификатор сеанса.
     * @param message   текст сообщения.
     */
    public void interruptCurrentServerCall(ServerConfig serverConfig, UUID clusterId, UUID sid, String message) throws UnknownException {
        // Guard taken before any agent call, so a disconnected config never reaches
        // getAgentConnection.
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            serverConfig.getAgentConnection().interruptCurrentServerCall(clusterId, sid, message);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error("Successful cluster login", e);
            // Authorizes with null as the last argument and repeats the call exactly once; an
            // exception from this second call is thrown inside the catch block, so the sibling
            // catch below does not wrap it and it reaches the caller as is.
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            serverConfig.getAgentConnection().interruptCurrentServerCall(clusterId, sid, message);
        } catch (Exception e) {
            LOGGER.error("Error interrupting server call", e);
            // Only the message is carried into UnknownException; the original stack trace survives
            // only in the log entry above.
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Завершает сеансы информационной базы.
     *
     * @param clusterId  идентификатор кластера.
     * @param infobaseId идентификатор информационной базы.
     * @param appNames   имена приложений, сеансы которых нужно завершить; null - все сеансы.
     */
    public void terminateAllSessionsOfInfobase(ServerConfig serverConfig, UUID clusterId, UUID infobaseId, String message, Set<AppName> appNames) throws UnknownException {
        // The list is a snapshot taken before any termination, so sessions opened after this fetch
        // are not touched.
        var sessionInfos = getInfoBaseSessions(serverConfig, clusterId, infobaseId);
        terminateSessions(serverConfig, clusterId, sessionInfos, message, appNames);
    }

    /**
     * Same as the infobase variant but over every session of the cluster.
     */
    public void terminateAllSessions(ServerConfig serverConfig, UUID clusterId, String message, Set<AppName> appNames) throws UnknownException {
        var sessionInfos = getSessions(serverConfig, clusterId);
        terminateSessions(serverConfig, clusterId, sessionInfos, message, appNames);
    }

    public void terminateSessions(ServerConfig serverConfig, UUID clusterId, List<ISessionInfo> sessions, String message, Set<AppName> appNames) throws UnknownException {
        for (ISessionInfo session: sessions) {
            // A null set means no filter, so every session is terminated; an empty set makes
            // anyMatch false for every session, so none is. With {A, B}, a session whose app id
            // matches neither A nor B is skipped.
            if (appNames != null && !appNames.stream().anyMatch(appName -> appName.equalsName(session.getAppId()))) {
                continue;
            }
            // A failure here propagates out of the loop, so sessions already terminated stay
            // terminated and the remaining ones are left running.
            terminateSession(serverConfig, clusterId, session.getSid(), message);
        }
    }

    /**
     * Завершает сеанс.
     *
     * @param clusterId идентификатор кластера.
     * @param sessionId идентификатор сеанса.
     * @param message   текст сообщения.
     */
    public void terminateSession(ServerConfig serverConfig, UUID clusterId, UUID sessionId, String message) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            // Same connect guard, single retry after cluster authorization, and wrapping of other
            // errors as in interruptCurrentServerCall.
            serverConfig.getAgentConnection().terminateSession(clusterId, sessionId, message);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            serverConfig.getAgentConnection().terminateSession(clusterId, sessionId, message);
        } catch (Exception e) {
            LOGGER.error("Error terminating session", e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Возвращает список сеансов работы в кластере.
     *
     * @param clusterId идентификатор кластера.
     */
    public List<ISessionInfo> getSessions(ServerConfig serverConfig, UUID clusterId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            // The agent's list is returned directly, with no mapping to a DTO.
            return serverConfig.getAgentConnection().getSessions(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getSessions(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting sessions list, cluster id = " + clusterId, e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Возвращает список сеансов работы информационной базы.
     *
     * @param clusterId  идентификатор кластера.
     * @param infobaseId идентификатор информационной базы.
     */
    public List<ISessionInfo> getInfoBaseSessions(ServerConfig serverConfig, UUID clusterId, UUID infobaseId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getInfoBaseSessions(clusterId, infobaseId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getInfoBaseSessions(clusterId, infobaseId);
        } catch (Exception e) {
            LOGGER.error("Error getting infobase sessions list", e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Single constructor, so Spring injects both collaborators through it.
     */
    public SessionService(final Logger LOGGER, final AuthenticationService authenticationService) {
        this.LOGGER = LOGGER;
        this.authenticationService = authenticationService;
    }
}
