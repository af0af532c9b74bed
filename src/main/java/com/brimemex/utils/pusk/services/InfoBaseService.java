/*
 * Manages 1C infobases through the cluster agent connection held in each ServerConfig: it reads,
 * lists, creates, updates and drops infobases and lists their locks. Each public method first
 * rejects a disconnected config with NotFoundConnectionException, then calls the agent. For most
 * calls, an AgentAdminAuthenticationException triggers cluster authorization through
 * authenticationService and one repeat of the call. getInfoBaseInfo and dropInfoBase go one step
 * further and fall back to infobase authorization with the caller's credentials. Other failures
 * are logged and rethrown: as AgentOperationException, with the agent prefix stripped, when the
 * message names AgentAdminOperationException, and otherwise mostly as UnknownException. Completed
 * drops notify the frontend through backendToFrontEventBus.
 */
package com.brimemex.utils.pusk.services;

import com._1c.v8.ibis.admin.AgentAdminAuthenticationException;
import com._1c.v8.ibis.admin.AgentAdminException;
import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import com._1c.v8.ibis.admin.IObjectLockInfo;
import com.brimemex.utils.pusk.exceptions.AgentOperationException;
import com.brimemex.utils.pusk.exceptions.InfoBaseAuthenticationException;
import com.brimemex.utils.pusk.exceptions.NotFoundConnectionException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.event.infobase.DeleteInfobaseEvent;
import com.brimemex.utils.pusk.model.event.infobase.DeleteNonExistingDatabase;
import com.brimemex.utils.pusk.utils.Utils;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class InfoBaseService {
    /**
     * Injected through the constructor and used for every log line here.
     */
    private final Logger LOGGER;
    /**
     * Performs the cluster and infobase authorizations that precede the repeated agent calls.
     */
    private final AuthenticationService authenticationService;
    /**
     * Receives DeleteInfobaseEvent after a successful drop, or DeleteNonExistingDatabase when a
     * failed drop leaves no trace in the cluster list.
     */
    private final BackendToFrontEventBus backendToFrontEventBus;

    /**
     * Escalates through up to three attempts: a plain read; then, if the auth message is a cluster
     * one, cluster login and a retry; then infobase login with infoBaseCredentials. Anything
     * thrown inside the AgentAdminAuthenticationException handler escapes this method unwrapped,
     * because the sibling catch (Exception) does not cover code in another catch block. This
     * includes an InfoBaseAuthenticationException from the infobase step.
     */
    public IInfoBaseInfo getInfoBaseInfo(ServerConfig serverConfig, UUID clusterId, UUID infobaseId, AuthorizationCredentials infoBaseCredentials) throws UnknownException {
        if (!Utils.isConnected(serverConfig)){
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getInfoBaseInfo(clusterId, infobaseId);
        } catch (AgentAdminAuthenticationException e) {
            // The localized message tells a cluster login failure apart from an infobase one. A
            // non-cluster failure skips the cluster step and goes straight to infobase login.
            if (Utils.isClusterAuthenticationException(e.getLocalizedMessage())) {
                LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
                // The null third argument makes the same call every method in this class uses for
                // cluster login.
                authenticationService.makeClusterAuthorization(serverConfig, clusterId,  null);
                try {
                    return serverConfig.getAgentConnection().getInfoBaseInfo(clusterId, infobaseId);
                } catch (AgentAdminAuthenticationException ex) {
                    return authenticationToInfobaseAndGetInfo(serverConfig, clusterId, infobaseId, infoBaseCredentials);
                }
            } else {
                return authenticationToInfobaseAndGetInfo(serverConfig, clusterId, infobaseId, infoBaseCredentials);
            }
        } catch (Exception e) {
            LOGGER.error("Error getting infobase info, id = " + infobaseId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Convenience overload that passes null credentials to the infobase authorization step.
     */
    public IInfoBaseInfo getInfoBaseInfo(ServerConfig serverConfig, UUID clusterId, UUID infobaseId) throws UnknownException {
        return getInfoBaseInfo(serverConfig, clusterId, infobaseId, null);
    }

    /**
     * Used only as the last fallback of getInfoBaseInfo. A further authentication failure becomes
     * InfoBaseAuthenticationException, so callers can ask the user for infobase credentials. Any
     * other failure is logged and wrapped in UnknownException.
     */
    private IInfoBaseInfo authenticationToInfobaseAndGetInfo(ServerConfig serverConfig, UUID clusterId, UUID infobaseId, AuthorizationCredentials credentials) throws UnknownException {
        try {
            authenticationService.makeInfoBaseAuthorization(serverConfig, clusterId, credentials);
            return serverConfig.getAgentConnection().getInfoBaseInfo(clusterId, infobaseId);
        } catch (AgentAdminAuthenticationException e) {
            throw new InfoBaseAuthenticationException(e.getMessage());
        } catch (InfoBaseAuthenticationException e) {
            throw new InfoBaseAuthenticationException(e.getMessage());
        } catch (Exception e){
            LOGGER.error("Error getting infobase info, id = " + infobaseId + ", agent " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Discards the boolean result of the full overload and passes null infobase credentials.
     */
    public void dropInfoBase(ServerConfig serverConfig, UUID clusterId, UUID infobaseId, int dropMode) throws UnknownException {
        dropInfoBase(serverConfig, clusterId, infobaseId, dropMode, null);
    }

    /**
     * Each successful path fires DeleteInfobaseEvent and returns true. The cluster-then-infobase
     * escalation matches getInfoBaseInfo. A generic agent failure is checked against the live
     * infobase list. If the infobase is gone from the cluster, the drop counts as done and
     * DeleteNonExistingDatabase is fired instead. Exceptions raised inside the catch handlers,
     * including those from getInfoBasesShort, propagate unchanged.
     */
    public boolean dropInfoBase(ServerConfig serverConfig, UUID clusterId, UUID infobaseId, int dropMode, AuthorizationCredentials infoBaseCredentials) throws UnknownException {
        if (!Utils.isConnected(serverConfig)){
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            serverConfig.getAgentConnection().dropInfoBase(clusterId, infobaseId, dropMode);
            backendToFrontEventBus.fireEvent(new DeleteInfobaseEvent());
            return true;
        } catch (AgentAdminAuthenticationException e) {
            if (Utils.isClusterAuthenticationException(e.getLocalizedMessage())) {
                LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
                authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
                try {
                    serverConfig.getAgentConnection().dropInfoBase(clusterId, infobaseId, dropMode);
                    backendToFrontEventBus.fireEvent(new DeleteInfobaseEvent());
                    return true;
                } catch (AgentAdminAuthenticationException ex){
                    // Throws on failure, so the event and the true result below are reached only
                    // after the infobase-authorized drop completes.
                    authentificateToInfobaseAndDrop(serverConfig, clusterId, infobaseId, dropMode, infoBaseCredentials);
                    LOGGER.info("event published");
                    backendToFrontEventBus.fireEvent(new DeleteInfobaseEvent());
                    return true;
                }
            } else {
                LOGGER.error(Utils.INFOBASE_LOGIN_FAILED_MESSAGE, e);
                authentificateToInfobaseAndDrop(serverConfig, clusterId, infobaseId, dropMode, infoBaseCredentials);
                backendToFrontEventBus.fireEvent(new DeleteInfobaseEvent());
                return true;
            }
        } catch (AgentAdminException exception){
            // Инфобаза, оставшаяся в кластере, не удалена: ошибка передается вызывающему
            if (getInfoBasesShort(serverConfig, clusterId).stream().anyMatch(infoBase -> infoBase.getInfoBaseId().equals(infobaseId))) {
                LOGGER.error("Error dropping infobase, id = " + infobaseId + ", agent " + serverConfig.getServerKey(), exception);
                // Agent operation errors get the readable AgentOperationException; everything else
                // is wrapped as UnknownException.
                throw isAgentAdminOperationException(exception.getLocalizedMessage())
                        ? new AgentOperationException(getAgentOperationExceptionMessage(exception.getLocalizedMessage()))
                        : new UnknownException(exception.getMessage());
            }
            backendToFrontEventBus.fireEvent(new DeleteNonExistingDatabase());
            LOGGER.warn("Инфобаза id: " + infobaseId + " успешно удалена из кластера id: " + clusterId + ", но не была найдена на сервере СУБД");
            return true;
        } catch (Exception e) {
            // Reached for non-agent exceptions thrown by the first drop call or by the event bus.
            if (isAgentAdminOperationException(e.getLocalizedMessage())) {
                LOGGER.error("Error dropping infobase", e);
                throw new AgentOperationException(getAgentOperationExceptionMessage(e.getLocalizedMessage()));
            } else {
                LOGGER.error("Error dropping infobase, id = " + infobaseId + ", agent " + serverConfig.getServerKey(), e);
                throw new UnknownException(e.getMessage());
            }
        }
    }

    /**
     * Drop counterpart of authenticationToInfobaseAndGetInfo. It performs infobase login, then the
     * drop, and leaves firing the event to the caller. It maps auth failures to
     * InfoBaseAuthenticationException and agent operation errors to AgentOperationException.
     */
    private void authentificateToInfobaseAndDrop(ServerConfig serverConfig, UUID clusterId, UUID infobaseId, int dropMode, AuthorizationCredentials credentials) throws UnknownException {
        try {
            authenticationService.makeInfoBaseAuthorization(serverConfig, clusterId, credentials);
            serverConfig.getAgentConnection().dropInfoBase(clusterId, infobaseId, dropMode);
        } catch (AgentAdminAuthenticationException e) {
            throw new InfoBaseAuthenticationException(e.getMessage());
        } catch (InfoBaseAuthenticationException e) {
            throw new InfoBaseAuthenticationException(e.getMessage());
        } catch (Exception e) {
            if (isAgentAdminOperationException(e.getLocalizedMessage())) {
                LOGGER.error("Error dropping infobase", e);
                throw new AgentOperationException(getAgentOperationExceptionMessage(e.getLocalizedMessage()));
            } else {
                LOGGER.error("Error dropping infobase, id = " + infobaseId + ", agent " + serverConfig.getServerKey(), e);
                throw new UnknownException(e.getMessage());
            }
        }
    }

    /**
     * Removes the fixed service-and-exception prefix so only the agent's own text reaches the
     * user. For example, "com._1c.v8.ibis.service.V8ServiceException:
     * com._1c.v8.ibis.admin.AgentAdminOperationException: Infobase is locked" becomes " Infobase
     * is locked", with the leading space kept. Callers reach this only after
     * isAgentAdminOperationException has confirmed the message is non-null.
     */
    private String getAgentOperationExceptionMessage(String message) {
        return message.replace("com._1c.v8.ibis.service.V8ServiceException: com._1c.v8.ibis.admin.AgentAdminOperationException:", "");
    }

    /**
     * Returns false for a null message, so exceptions without a message fall through to the
     * UnknownException branches.
     */
    private boolean isAgentAdminOperationException(String message){
        return message != null && message.contains("AgentAdminOperationException");
    }

    /**
     * Returns the UUID produced by createInfoBase. Any auth failure is treated as a cluster login
     * failure and the call is retried once. If the retry throws, the exception leaves the method
     * unwrapped, because it originates inside a catch block.
     */
    public UUID addInfoBase(ServerConfig serverConfig, UUID clusterId, IInfoBaseInfo infoBaseInfo, int infobaseCreationMode) throws UnknownException, AgentOperationException {
        if (!Utils.isConnected(serverConfig)){
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().createInfoBase(clusterId, infoBaseInfo, infobaseCreationMode);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().createInfoBase(clusterId, infoBaseInfo, infobaseCreationMode);
        } catch (Exception e) {
            if (isAgentAdminOperationException(e.getLocalizedMessage())) {
                LOGGER.error("Error adding infobase", e);
                throw new AgentOperationException(getAgentOperationExceptionMessage(e.getLocalizedMessage()));
            } else {
                LOGGER.error("Error adding infobase", e);
                throw new UnknownException(e.getMessage());
            }
        }
    }

    /**
     * Has no authentication retry: every failure, including an auth failure, is classified only as
     * an agent operation error or an unknown one.
     */
    public void updateInfoBase(ServerConfig serverConfig, UUID clusterId, IInfoBaseInfo infobaseInfo) throws UnknownException {
        if (!Utils.isConnected(serverConfig)){
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            serverConfig.getAgentConnection().updateInfoBase(clusterId, infobaseInfo);
        } catch (Exception e) {
            if (isAgentAdminOperationException(e.getLocalizedMessage())) {
                LOGGER.error("Error updating infobase info", e);
                throw new AgentOperationException(getAgentOperationExceptionMessage(e.getLocalizedMessage()));
            } else {
                LOGGER.error("Error updating infobase info", e);
                throw new UnknownException(e.getMessage());
            }
        }
    }

    /**
     * Follows the same single cluster-auth retry as the list methods below; a failure in the retry
     * propagates unwrapped.
     */
    public IInfoBaseInfoShort getInfoBaseInfoShort(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)){
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getInfoBaseShortInfo(clusterId, infoBaseId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getInfoBaseShortInfo(clusterId, infoBaseId);
        } catch (Exception e) {
            LOGGER.error("Error getting infobase summary, agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Also serves dropInfoBase, which checks whether a failed drop still left the infobase
     * registered in the cluster.
     */
    public List<IInfoBaseInfoShort> getInfoBasesShort(ServerConfig serverConfig, UUID clusterId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)){
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getInfoBasesShort(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getInfoBasesShort(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting infobases summary, agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    public List<IInfoBaseInfo> getInfoBases(ServerConfig serverConfig, UUID clusterId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)){
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getInfoBases(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getInfoBases(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting infobases info list, agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Returns the agent's lock list for one infobase, with the same single cluster-auth retry.
     */
    public List<IObjectLockInfo> getInfoBaseLocks(ServerConfig serverConfig, UUID clusterId, UUID infobaseId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            return serverConfig.getAgentConnection().getInfoBaseLocks(clusterId, infobaseId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getInfoBaseLocks(clusterId, infobaseId);
        } catch (Exception e) {
            LOGGER.error("Error getting infobases locks list, agent: " + serverConfig.getServerKey(), e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * All dependencies, including the logger, arrive through this constructor, which Spring uses
     * for the service bean.
     */
    public InfoBaseService(final Logger LOGGER, final AuthenticationService authenticationService, final BackendToFrontEventBus backendToFrontEventBus) {
        this.LOGGER = LOGGER;
        this.authenticationService = authenticationService;
        this.backendToFrontEventBus = backendToFrontEventBus;
    }
}
