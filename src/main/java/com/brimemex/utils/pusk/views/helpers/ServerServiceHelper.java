/*
 * Spring service that wraps the back-end services used by the views. An UnknownException, or one
 * of its subtypes, becomes an error notification and a default return value instead of an
 * exception. Most public methods pass a lambda to call or run: call returns the service result or
 * a fallback (an empty list, null or a new Config), and run returns true when the action finished
 * and false after a notified failure. The overloads that take a rethrow class let one exception
 * type, such as an authentication failure, reach the caller so it can ask for credentials.
 * getApplicationVersion, updateInfoBaseUnsafe and the three-id getInfoBaseInfo do not go through
 * these wrappers.
 */
package com.brimemex.utils.pusk.views.helpers;

import com._1c.v8.ibis.admin.IAssignmentRuleInfo;
import com._1c.v8.ibis.admin.IClusterInfo;
import com._1c.v8.ibis.admin.IClusterManagerInfo;
import com._1c.v8.ibis.admin.IClusterServiceInfo;
import com._1c.v8.ibis.admin.IInfoBaseConnectionInfo;
import com._1c.v8.ibis.admin.IInfoBaseConnectionShort;
import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import com._1c.v8.ibis.admin.IObjectLockInfo;
import com._1c.v8.ibis.admin.ISessionInfo;
import com._1c.v8.ibis.admin.IWorkingProcessInfo;
import com.brimemex.utils.pusk.exceptions.AgentAuthenticationException;
import com.brimemex.utils.pusk.exceptions.AlreadyExistException;
import com.brimemex.utils.pusk.exceptions.ClusterAuthenticationException;
import com.brimemex.utils.pusk.exceptions.InfoBaseAuthenticationException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.AppName;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ClusterConfig;
import com.brimemex.utils.pusk.model.Config;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.model.service.CommonService;
import com.brimemex.utils.pusk.services.AgentConnectionService;
import com.brimemex.utils.pusk.services.AuthenticationService;
import com.brimemex.utils.pusk.services.ClusterService;
import com.brimemex.utils.pusk.services.ConnectionService;
import com.brimemex.utils.pusk.services.InfoBaseService;
import com.brimemex.utils.pusk.services.ServerService;
import com.brimemex.utils.pusk.services.SessionService;
import com.brimemex.utils.pusk.services.WorkingServerService;
import com.brimemex.utils.pusk.views.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Фасад сервисов для view: ошибки показываются уведомлением, вызывающий получает значение по умолчанию
 */
@Service
@RequiredArgsConstructor
public class ServerServiceHelper {
    /**
     * Injected through the Lombok-generated constructor, which takes every final field.
     */
    private final ServerService serverService;
    private final AgentConnectionService agentConnectionService;
    private final AuthenticationService authenticationService;
    private final ClusterService clusterService;
    private final InfoBaseService infoBaseService;
    private final WorkingServerService workingServerService;
    private final SessionService sessionService;
    private final ConnectionService connectionService;

    /**
     * Works like Supplier but may throw the checked UnknownException, which the service lambdas
     * passed to call need.
     */
    @FunctionalInterface
    private interface Call<R> {
        R get() throws UnknownException;
    }

    /**
     * The counterpart of Call for services that return nothing.
     */
    @FunctionalInterface
    private interface Action {
        void run() throws UnknownException;
    }

    /** Вызов сервиса: при ошибке уведомление и fallback */
    private <R> R call(Call<R> call, R fallback) {
        // Only UnknownException and its subtypes are caught; unchecked exceptions pass through to
        // the caller.
        try {
            return call.get();
        } catch (UnknownException e) {
            ViewUtil.showErrorNotification(e.getMessage());
            return fallback;
        }
    }

    /** То же, но исключение типа rethrow пробрасывается вызывающему */
    private <R, E extends UnknownException> R call(Call<R> call, R fallback, Class<E> rethrow) throws E {
        try {
            return call.get();
        } catch (UnknownException e) {
            // Subtypes of rethrow also match isInstance and are thrown too; any other
            // UnknownException is notified and replaced by the fallback. For example, addNewServer
            // with a taken key throws AlreadyExistException to the caller, while any other failure
            // shows a notice and returns null.
            if (rethrow.isInstance(e)) {
                throw rethrow.cast(e);
            }
            ViewUtil.showErrorNotification(e.getMessage());
            return fallback;
        }
    }

    /** Действие без результата: true, если выполнено без ошибок */
    private boolean run(Action action) {
        // Wraps the action as a call that yields true, with false as the fallback, so false always
        // follows a notified failure.
        return call(() -> {
            action.run();
            return true;
        }, false);
    }

    private <E extends UnknownException> boolean run(Action action, Class<E> rethrow) throws E {
        // Same as above, but failures of the rethrow type are thrown instead of returning false.
        return call(() -> {
            action.run();
            return true;
        }, false, rethrow);
    }

    // Настройки и серверы

    public String getApplicationVersion() {
        // This call is not wrapped, so whatever it throws reaches the caller.
        return serverService.getApplicationVersion();
    }

    public Config getConfig() {
        // On failure a newly constructed Config is returned, so callers always get a non-null
        // object.
        return call(serverService::getCommonConfig, new Config());
    }

    public void saveConfig() {
        // The result is ignored; a failure is visible only through the notification.
        run(serverService::saveConfig);
    }

    public Map<String, ServerConfig> getServers() {
        // Returns an empty mutable map on failure, so callers can iterate without a null check.
        return call(serverService::getServers, new HashMap<>());
    }

    public String addNewServer(ServerConfig serverConfig) throws AlreadyExistException {
        // Any failure other than AlreadyExistException gives null.
        return call(() -> serverService.addNewServer(serverConfig), null, AlreadyExistException.class);
    }

    public String saveServer(String editingServerKey, ServerConfig serverConfig) {
        return call(() -> serverService.saveServer(editingServerKey, serverConfig), null);
    }

    public void removeServer(String serverKey) {
        run(() -> serverService.removeServer(serverKey));
    }

    // Подключение и авторизация

    public boolean connectToServer(ServerConfig serverConfig) {
        // True when connected, false after a notified failure.
        return run(() -> agentConnectionService.connectToServer(serverConfig));
    }

    public void disconectFromServer(ServerConfig serverConfig) {
        run(() -> agentConnectionService.disconnectFromAgent(serverConfig));
    }

    public void makeAuthorization(ServerConfig serverConfig, AuthorizationCredentials serverCred, List<ClusterConfig> clusterConfigs) {
        // Nothing is returned; the outcome is visible only through the notification.
        run(() -> authenticationService.makeAuthorization(serverConfig, serverCred, clusterConfigs));
    }

    public boolean addServerAuthorization(ServerConfig serverConfig, AuthorizationCredentials credentials) {
        return run(() -> authenticationService.makeAgentAuthorization(serverConfig, credentials));
    }

    public boolean addClusterAuthorization(ServerConfig serverConfig, UUID clusterId, AuthorizationCredentials credentials) {
        return run(() -> authenticationService.makeClusterAuthorization(serverConfig, clusterId, credentials));
    }

    // Кластеры

    public List<IClusterInfo> getClusters(ServerConfig serverConfig) {
        // The list fallbacks are new ArrayList instances, so a caller may modify the returned list
        // even after a failure.
        return call(() -> clusterService.getClusters(serverConfig), new ArrayList<>());
    }

    public IClusterInfo getClusterInfo(ServerConfig serverConfig, UUID clusterId) {
        return call(() -> clusterService.getClusterInfo(serverConfig, clusterId), null);
    }

    public UUID regClusterInfo(ServerConfig serverConfig, IClusterInfo clusterInfo) throws AgentAuthenticationException {
        // Agent authentication failures are thrown so the caller can ask for agent credentials;
        // other failures give null.
        return call(() -> clusterService.regCluster(serverConfig, clusterInfo), null, AgentAuthenticationException.class);
    }

    /** Кластер с ненулевым id регистрируется повторно, что означает изменение */
    public boolean updateClusterInfo(ServerConfig serverConfig, IClusterInfo clusterInfo) throws AgentAuthenticationException {
        // The returned id is discarded; agent authentication failures are thrown as in
        // regClusterInfo.
        return run(() -> clusterService.regCluster(serverConfig, clusterInfo), AgentAuthenticationException.class);
    }

    public boolean removeCluster(ServerConfig serverConfig, IClusterInfo clusterInfo) {
        // False after a notified failure, which DeleteClusterDialog relies on to stay open.
        return run(() -> clusterService.unregCluster(serverConfig, clusterInfo));
    }

    public List<IClusterManagerInfo> getClusterManagers(ServerConfig serverConfig, UUID clusterId) {
        return call(() -> clusterService.getClusterManagers(serverConfig, clusterId), new ArrayList<>());
    }

    public IClusterManagerInfo getClusterManagerInfo(ServerConfig serverConfig, UUID clusterId, UUID managerId) {
        return call(() -> clusterService.getClusterManagerInfo(serverConfig, clusterId, managerId), null);
    }

    public List<IClusterServiceInfo> getClusterServices(ServerConfig serverConfig, UUID clusterId) {
        return call(() -> clusterService.getClusterServices(serverConfig, clusterId), new ArrayList<>());
    }

    public List<IWorkingProcessInfo> getWorkingProcesses(ServerConfig serverConfig, UUID clusterId) {
        return call(() -> clusterService.getWorkingProcesses(serverConfig, clusterId), new ArrayList<>());
    }

    public IWorkingProcessInfo getWorkingProcessInfo(ServerConfig serverConfig, UUID clusterId, UUID processId) {
        return call(() -> clusterService.getWorkingProcessInfo(serverConfig, clusterId, processId), null);
    }

    public List<IObjectLockInfo> getLocks(ServerConfig serverConfig, UUID clusterId) {
        return call(() -> clusterService.getLocks(serverConfig, clusterId), new ArrayList<>());
    }

    // Информационные базы

    public List<IInfoBaseInfoShort> getInfoBasesShort(ServerConfig serverConfig, UUID clusterId) throws ClusterAuthenticationException {
        // Cluster authentication failures reach the caller; SessionsGrid catches them and shows
        // sessions without infobase names.
        return call(() -> infoBaseService.getInfoBasesShort(serverConfig, clusterId), new ArrayList<>(), ClusterAuthenticationException.class);
    }

    /** Без уведомления при ошибке авторизации в инфобазе: вызывающий откроет окно авторизации */
    public IInfoBaseInfo getInfoBaseInfo(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId) {
        // InfoBaseAuthenticationException extends UnknownException, so it must be caught first, or
        // the second clause would show a notice for it; both branches return null.
        try {
            return infoBaseService.getInfoBaseInfo(serverConfig, clusterId, infoBaseId);
        } catch (InfoBaseAuthenticationException e) {
            return null;
        } catch (UnknownException e) {
            ViewUtil.showErrorNotification(e.getMessage());
            return null;
        }
    }

    public IInfoBaseInfo getInfoBaseInfo(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId, AuthorizationCredentials credentials) {
        // With explicit credentials, every failure, authentication included, is notified and gives
        // null.
        return call(() -> infoBaseService.getInfoBaseInfo(serverConfig, clusterId, infoBaseId, credentials), null);
    }

    public UUID addInfoBase(ServerConfig serverConfig, UUID clusterId, IInfoBaseInfo infoBaseInfo, int creationMode) {
        return call(() -> infoBaseService.addInfoBase(serverConfig, clusterId, infoBaseInfo, creationMode), null);
    }

    public boolean updateInfoBase(ServerConfig serverConfig, UUID clusterId, IInfoBaseInfo infoBaseInfo) {
        return run(() -> infoBaseService.updateInfoBase(serverConfig, clusterId, infoBaseInfo));
    }

    /** Без обработки ошибок: исключение получает вызывающий */
    public void updateInfoBaseUnsafe(ServerConfig serverConfig, UUID clusterId, IInfoBaseInfo infoBaseInfo) throws UnknownException {
        // UnknownException and its subtypes go straight to the caller, and no notification is
        // shown.
        infoBaseService.updateInfoBase(serverConfig, clusterId, infoBaseInfo);
    }

    public boolean removeInfoBase(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId, int dropMode) throws InfoBaseAuthenticationException {
        // Infobase authentication failures are thrown so the caller can retry with the credentials
        // overload below.
        return run(() -> infoBaseService.dropInfoBase(serverConfig, clusterId, infoBaseId, dropMode), InfoBaseAuthenticationException.class);
    }

    public boolean removeInfoBase(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId, int dropMode, AuthorizationCredentials credentials) {
        // Returns the service's own boolean, or false after a notified failure.
        return call(() -> infoBaseService.dropInfoBase(serverConfig, clusterId, infoBaseId, dropMode, credentials), false);
    }

    public List<IObjectLockInfo> getInfoBaseLocks(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId) {
        return call(() -> infoBaseService.getInfoBaseLocks(serverConfig, clusterId, infoBaseId), new ArrayList<>());
    }

    // Сеансы

    public List<ISessionInfo> getSessions(ServerConfig serverConfig, UUID clusterId) {
        // Returns an empty list on failure, which makes SessionsGrid show no rows.
        return call(() -> sessionService.getSessions(serverConfig, clusterId), new ArrayList<>());
    }

    public List<ISessionInfo> getInfoBaseSessions(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId) {
        return call(() -> sessionService.getInfoBaseSessions(serverConfig, clusterId, infoBaseId), new ArrayList<>());
    }

    public boolean terminateSession(ServerConfig serverConfig, UUID clusterId, UUID sessionId, String message) {
        return run(() -> sessionService.terminateSession(serverConfig, clusterId, sessionId, message));
    }

    public boolean terminateSessions(ServerConfig serverConfig, UUID clusterId, List<ISessionInfo> sessions, String message, Set<AppName> appNames) {
        return run(() -> sessionService.terminateSessions(serverConfig, clusterId, sessions, message, appNames));
    }

    public boolean terminateAllSessions(ServerConfig serverConfig, UUID clusterId, String message, Set<AppName> appNames) {
        return run(() -> sessionService.terminateAllSessions(serverConfig, clusterId, message, appNames));
    }

    public boolean terminateAllSessionsOfInfobase(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId, String message, Set<AppName> appNames) {
        return run(() -> sessionService.terminateAllSessionsOfInfobase(serverConfig, clusterId, infoBaseId, message, appNames));
    }

    public boolean interruptCurrentServerCall(ServerConfig serverConfig, UUID clusterId, UUID sid, String message) {
        // False keeps the interrupt dialog in SessionsGrid open.
        return run(() -> sessionService.interruptCurrentServerCall(serverConfig, clusterId, sid, message));
    }

    // Соединения

    public List<IInfoBaseConnectionShort> getConnectionsShort(ServerConfig serverConfig, UUID clusterId) {
        return call(() -> connectionService.getConnectionsShort(serverConfig, clusterId), new ArrayList<>());
    }

    public List<IInfoBaseConnectionShort> getInfoBaseConnectionsShort(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId) {
        return call(() -> connectionService.getInfoBaseConnectionsShort(serverConfig, clusterId, infoBaseId), new ArrayList<>());
    }

    public List<IInfoBaseConnectionInfo> getInfoBaseConnections(ServerConfig serverConfig, UUID clusterId, UUID processId,
                                                                UUID infoBaseId) throws InfoBaseAuthenticationException {
        // Infobase authentication failures are thrown; other failures give an empty list.
        return call(() -> connectionService.getInfoBaseConnections(serverConfig, clusterId, processId, infoBaseId),
                new ArrayList<>(), InfoBaseAuthenticationException.class);
    }

    public List<IInfoBaseConnectionInfo> getInfoBaseConnections(ServerConfig serverConfig, UUID clusterId, UUID processId,
                                                                UUID infoBaseId, AuthorizationCredentials credentials) throws InfoBaseAuthenticationException {
        // Even with explicit credentials, authentication failures are rethrown so the caller can
        // ask again.
        return call(() -> connectionService.getInfoBaseConnections(serverConfig, clusterId, processId, infoBaseId, credentials),
                new ArrayList<>(), InfoBaseAuthenticationException.class);
    }

    public boolean disconnectConnection(ServerConfig serverConfig, UUID clusterId, UUID processId, UUID connectionId,
                                        UUID infoBaseId) throws InfoBaseAuthenticationException {
        // True on success; infobase authentication failures are thrown and other failures give
        // false.
        return run(() -> connectionService.disconnectConnection(serverConfig, clusterId, processId, connectionId, infoBaseId),
                InfoBaseAuthenticationException.class);
    }

    public boolean disconnectConnection(ServerConfig serverConfig, UUID clusterId, UUID processId, UUID connectionId,
                                        UUID infoBaseId, AuthorizationCredentials credentials) throws InfoBaseAuthenticationException {
        return run(() -> connectionService.disconnectConnection(serverConfig, clusterId, processId, connectionId, infoBaseId, credentials),
                InfoBaseAuthenticationException.class);
    }

    // Рабочие серверы и требования назначения

    public List<WorkingServerDto> getWorkingServers(ServerConfig serverConfig, UUID clusterId) {
        return call(() -> workingServerService.getWorkingServers(serverConfig, clusterId), new ArrayList<>());
    }

    public WorkingServerDto getWorkingServer(ServerConfig serverConfig, UUID clusterId, UUID serverId) {
        return call(() -> workingServerService.getWorkingServerInfo(serverConfig, clusterId, serverId), null);
    }

    public UUID regWorkingServer(ServerConfig serverConfig, UUID clusterId, WorkingServerDto serverDto) {
        return call(() -> workingServerService.regWorkingServer(serverConfig, clusterId, serverDto), null);
    }

    /** Повторная регистрация существующего сервера изменяет его */
    public boolean updateWorkingServer(ServerConfig serverConfig, UUID clusterId, WorkingServerDto serverDto) {
        // The id returned by re-registration is discarded; only success is reported.
        return run(() -> workingServerService.regWorkingServer(serverConfig, clusterId, serverDto));
    }

    public boolean removeWorkingServer(ServerConfig serverConfig, UUID clusterId, WorkingServerDto serverDto) {
        return run(() -> workingServerService.unregWorkingServer(serverConfig, clusterId, serverDto));
    }

    /** null при ошибке: вызывающие проверяют == null */
    public List<IAssignmentRuleInfo> getAssignmentRules(ServerConfig serverConfig, UUID clusterId, UUID serverId) {
        // Unlike the other list getters, the fallback is null; WorkingServerInfo replaces it with
        // an empty list.
        return call(() -> workingServerService.getAssignmentRules(serverConfig, clusterId, serverId), null);
    }

    public UUID regAssignmentRule(ServerConfig serverConfig, UUID clusterId, UUID serverId, IAssignmentRuleInfo rule, int position) {
        // position is passed to the service unchanged; null comes back after a notified failure.
        return call(() -> workingServerService.regAssignmentRule(serverConfig, clusterId, serverId, rule, position), null);
    }

    /** Регистрация правила с существующим id изменяет или перемещает его */
    public boolean updateAssignmentRule(ServerConfig serverConfig, UUID clusterId, UUID serverId, IAssignmentRuleInfo rule, int position) {
        // The id is discarded; true means the registration finished without error.
        return run(() -> workingServerService.regAssignmentRule(serverConfig, clusterId, serverId, rule, position));
    }

    public boolean unregAssignmentRule(ServerConfig serverConfig, UUID clusterId, UUID serverId, UUID ruleId) {
        return run(() -> workingServerService.unregAssignmentRule(serverConfig, clusterId, serverId, ruleId));
    }

    public boolean applyAssignmentRule(ServerConfig serverConfig, UUID clusterId, int full) {
        // full is passed to the service unchanged.
        return run(() -> workingServerService.applyAssignmentRules(serverConfig, clusterId, full));
    }

    // Службы Windows

    public List<CommonService> getServices(String exeName, Class serviceClass) {
        // The raw Class is handed straight to CommonService.getServices; an empty list is returned
        // on failure.
        return call(() -> CommonService.getServices(exeName, serviceClass), new ArrayList<>());
    }

    public boolean startService(CommonService service) {
        // The service object performs the operation itself; false follows a notified failure, as
        // for the methods below.
        return run(service::start);
    }

    public boolean stopService(CommonService service) {
        return run(service::stop);
    }

    public boolean restartService(CommonService service) {
        return run(service::restart);
    }

    public boolean deleteService(CommonService service) {
        return run(service::delete);
    }

    public boolean createService(CommonService service) {
        return run(service::create);
    }

    public boolean saveService(CommonService service) {
        // Editing maps to the service's config method, which ServiceDialog uses for existing
        // services.
        return run(service::config);
    }
}
