/*
 * Wraps the cluster agent connection held in a ServerConfig for managing working servers and their
 * assignment rules: registering, editing and unregistering servers, listing them or reading one,
 * and adding, removing, applying, listing and reading assignment rules. Every method checks
 * Utils.isConnected first and throws NotFoundConnectionException when it fails. On
 * AgentAdminAuthenticationException it authorizes on the cluster through AuthenticationService and
 * repeats the agent call once; other exceptions are logged and rethrown as UnknownException with
 * only their message. Working server data crosses this boundary as WorkingServerDto, converted by
 * WorkingServerMapper in both directions, while assignment rules pass through as the agent's own
 * IAssignmentRuleInfo objects. Successful registration and removal are logged together with
 * Utils.CURRENT_USER_INFO.
 */
package com.brimemex.utils.pusk.services;

import com._1c.v8.ibis.admin.AgentAdminAuthenticationException;
import com._1c.v8.ibis.admin.IAssignmentRuleInfo;
import com._1c.v8.ibis.admin.IWorkingServerInfo;
import com.brimemex.utils.pusk.exceptions.NotFoundConnectionException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.mappers.WorkingServerMapper;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.utils.Utils;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * All per-server state comes from the ServerConfig argument; the fields are injected collaborators
 * only.
 */
@Service
public class WorkingServerService {
    private final Logger LOGGER;
    private final AuthenticationService authenticationService;
    /**
     * Converts between WorkingServerDto and the agent's working server info, in regWorkingServer
     * and in both read methods.
     */
    private final WorkingServerMapper workingServerMapper;
    /**
     * Региструет рабочий сервер.
     *
     * @param serverDto информация о регистрируемом рабочем сервере.
     *
     * @return уникальный идентификатор рабочего сервера
     */
    public UUID regWorkingServer(ServerConfig serverConfig, UUID clusterId, WorkingServerDto serverDto) throws UnknownException {
        // Checked before mapping, so no conversion work is done when there is no connection.
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        // Mapping runs outside the try, so a mapper failure is not wrapped in UnknownException;
        // the same mapped object is reused for the retry and for the log message after the call.
        var serverInfo = workingServerMapper.dtoToInfo(serverDto);
        UUID serverUUID;

        try {
            // One agent call covers both creating and editing; which one happens depends on the
            // server id carried in the mapped info.
            serverUUID = serverConfig.getAgentConnection().regWorkingServer(clusterId, serverInfo);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            // Thrown from inside the catch block, so a failure of this retry is not logged or
            // wrapped by the catch below.
            serverUUID = serverConfig.getAgentConnection().regWorkingServer(clusterId, serverInfo);
        } catch (Exception e) {
            // Only the log text differs: a DTO carrying a server id gets the editing message with
            // that id, otherwise the adding message is written.
            if (serverDto.getWorkingServerId() != null && !serverDto.getWorkingServerId().equals(""))
                LOGGER.error("Error editing working server with UUID: " + serverDto.getWorkingServerId(), e );
            else
                LOGGER.error("Error adding new working server", e );
            throw new UnknownException(e.getMessage());
        }

        // The message is chosen from the mapped info's id after the call: an id equal to new
        // UUID(0, 0) is logged as created, any other id as modified with that id.
        if (serverInfo.getWorkingServerId().equals(new UUID(0, 0))){
            LOGGER.info(String.format("The working server (name = %s) created by %s ", serverInfo.getName(), Utils.CURRENT_USER_INFO));
        } else {
            LOGGER.info(String.format("The working server (id = %s, name = %s) modified by %s ", serverInfo.getWorkingServerId(), serverInfo.getName(), Utils.CURRENT_USER_INFO));
        }
        // The UUID comes from the agent call, not from the DTO or the mapped info.
        return serverUUID;
    }

    /**
     * Отменяет регистрацию рабочего сервера в кластере.
     *
     * @param serverDto информация об отменяемом рабочем сервере.
     */
    public void unregWorkingServer(ServerConfig serverConfig, UUID clusterId, WorkingServerDto serverDto) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }

        try {
            // Only the DTO's server id is sent to the agent; its name is read solely for the log
            // line after the call.
            serverConfig.getAgentConnection().unregWorkingServer(clusterId, serverDto.getWorkingServerId());
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            // Same single retry after cluster authorization as the other methods; errors from this
            // retry are not wrapped.
            serverConfig.getAgentConnection().unregWorkingServer(clusterId, serverDto.getWorkingServerId());
        } catch (Exception e) {
            LOGGER.error("Error removing working server", e );
            throw new UnknownException(e.getMessage());
        }
        // Reached only when the first call or its retry returned normally, so a failed removal is
        // never logged as deleted.
        LOGGER.info(String.format("The working server (id = %s, name = %s) deleted by %s ", serverDto.getWorkingServerId(), serverDto.getName(), Utils.CURRENT_USER_INFO));
    }

    /**
     * Возвращает список рабочих серверов кластера.
     *
     * @param clusterId идентификатор кластера.
     * @return список объектов, содержащих информацию о рабочих серверах.
     */
    public List<WorkingServerDto> getWorkingServers(ServerConfig serverConfig, UUID clusterId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        List<IWorkingServerInfo> workingServerInfos;
        try {
            // The raw agent list is kept in a local first so the mapping below runs once, after
            // either the first call or the retry.
            workingServerInfos = serverConfig.getAgentConnection().getWorkingServers(clusterId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            workingServerInfos = serverConfig.getAgentConnection().getWorkingServers(clusterId);
        } catch (Exception e) {
            LOGGER.error("Error getting working servers list", e);
            throw new UnknownException(e.getMessage());
        }
        // Each agent entry is converted by the mapper; Stream.toList returns an unmodifiable list,
        // and an empty agent list gives an empty result.
        return workingServerInfos.stream().map(s -> workingServerMapper.infoToDto(s)).toList();
    }

    /**
     * Возвращает информацию о рабочем сервере кластера.
     *
     * @param clusterId идентификатор кластера.
     * @param serverId  идентификатор рабочего сервера.
     * @return объект, содержащий информацию о рабочем сервере.
     */
    public WorkingServerDto getWorkingServerInfo(ServerConfig serverConfig, UUID clusterId, UUID serverId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        IWorkingServerInfo workingServerInfo;
        try {
            // Assigned in both the try and the retry branch so the mapping below sees whichever
            // call succeeded.
            workingServerInfo = serverConfig.getAgentConnection().getWorkingServerInfo(clusterId, serverId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            workingServerInfo = serverConfig.getAgentConnection().getWorkingServerInfo(clusterId, serverId);
        } catch (Exception e) {
            LOGGER.error("Error getting working server info", e);
            throw new UnknownException(e.getMessage());
        }
        // Conversion happens after the try, so a mapper failure is not turned into
        // UnknownException.
        return workingServerMapper.infoToDto(workingServerInfo);
    }

    /**
     * Добавляет правило назнечения рабочих процессов.
     *
     * @param clusterId           идентификатор кластера.
     * @param serverId            идентификатор рабочего сервера.
     * @param assignmentRuleInfo  информация о добавляемом правиле назначения.
     * @param position            позиция, на которую необходимо вставить правило назначения.
     * @return Возвращает уникальный идентификатор добавленного правила.
     */
    public UUID regAssignmentRule(ServerConfig serverConfig, UUID clusterId, UUID serverId, IAssignmentRuleInfo assignmentRuleInfo, int position) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            // The rule object and position are passed to the agent unchanged; no mapping or range
            // check on position is done here.
            return serverConfig.getAgentConnection().regAssignmentRule(clusterId, serverId, assignmentRuleInfo, position);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().regAssignmentRule(clusterId, serverId, assignmentRuleInfo, position);
        } catch (Exception e) {
            LOGGER.error("Error adding assignment rule", e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Удаляет правило назнечения рабочих процессов.
     *
     * @param clusterId идентификатор кластера.
     * @param serverId  идентификатор рабочего сервера.
     * @param ruleId    идентификатор правила назначения.
     */
    public void unregAssignmentRule(ServerConfig serverConfig, UUID clusterId, UUID serverId, UUID ruleId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            // Removal is sent by cluster, server and rule id; nothing is logged on success, unlike
            // unregWorkingServer.
            serverConfig.getAgentConnection().unregAssignmentRule(clusterId, serverId, ruleId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            serverConfig.getAgentConnection().unregAssignmentRule(clusterId, serverId, ruleId);
        } catch (Exception e) {
            LOGGER.error("Error removing assignment rule", e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Применяет правила назначения рабочих процессов.
     *
     * @param clusterId идентификатор кластера.
     * @param full      режим применения правил назначения.
     */
    public void applyAssignmentRules(ServerConfig serverConfig, UUID clusterId, int full) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            // The mode value is forwarded as given, with no check of its range in this method.
            serverConfig.getAgentConnection().applyAssignmentRules(clusterId, full);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            serverConfig.getAgentConnection().applyAssignmentRules(clusterId, full);
        } catch (Exception e) {
            LOGGER.error("Error applying assignment rules", e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Returns info about working server rule.
     *
     * @param clusterId cluster identifier.
     * @param serverId  unique working server identifier.
     * @param ruleId    unique rule identifier.
     */
    public IAssignmentRuleInfo getAssignmentRuleInfo(ServerConfig serverConfig, UUID clusterId, UUID serverId, UUID ruleId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            // Returns the agent's rule object directly, with no DTO conversion.
            return serverConfig.getAgentConnection().getAssignmentRuleInfo(clusterId, serverId, ruleId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getAssignmentRuleInfo(clusterId, serverId, ruleId);
        } catch (Exception e) {
            LOGGER.error("Error getting assignment rule info", e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Возвращает правила назначения рабочих процессов.
     *
     * @param clusterId идентификатор кластера.
     * @param serverId  идентификатор рабочего сервера.
     * @return список объектов, содержащих информацию о правилах назнечения рабочих процессов.
     */
    public List<IAssignmentRuleInfo> getAssignmentRules(ServerConfig serverConfig, UUID clusterId, UUID serverId) throws UnknownException {
        if (!Utils.isConnected(serverConfig)) {
            LOGGER.error(Utils.UNABLE_CONNECT_TO_SERVER_MESSAGE);
            throw new NotFoundConnectionException(Utils.NOT_FOUND_CONNECTION_MESSAGE);
        }
        try {
            // The agent's list is returned as received, so callers get IAssignmentRuleInfo objects
            // rather than DTOs.
            return serverConfig.getAgentConnection().getAssignmentRules(clusterId, serverId);
        } catch (AgentAdminAuthenticationException e) {
            LOGGER.error(Utils.CLUSTER_LOGIN_FAILED_MESSAGE, e);
            authenticationService.makeClusterAuthorization(serverConfig, clusterId, null);
            return serverConfig.getAgentConnection().getAssignmentRules(clusterId, serverId);
        } catch (Exception e) {
            LOGGER.error("Error getting assignment rules list", e);
            throw new UnknownException(e.getMessage());
        }
    }

    /**
     * Single constructor, so Spring injects the logger, the authentication service and the mapper
     * through it.
     */
    public WorkingServerService(final Logger LOGGER, final AuthenticationService authenticationService, final WorkingServerMapper workingServerMapper) {
        this.LOGGER = LOGGER;
        this.authenticationService = authenticationService;
        this.workingServerMapper = workingServerMapper;
    }
}
