/*
 * Puts the agent-connection, authentication and infobase services behind one Spring bean that
 * views call with a ServerConfig. Connecting, disconnecting and the infobase lookup pass service
 * exceptions up to the caller. Both authorization methods instead turn an UnknownException into an
 * error notification and return normally, so the caller cannot tell from the call whether
 * authorization worked. No connection state is kept here; isConnected asks Utils on every call.
 */
package com.brimemex.utils.pusk.views.helpers;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com.brimemex.utils.pusk.exceptions.ConnectionException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ClusterConfig;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.services.AgentConnectionService;
import com.brimemex.utils.pusk.services.AuthenticationService;
import com.brimemex.utils.pusk.services.InfoBaseService;
import com.brimemex.utils.pusk.utils.Utils;
import com.brimemex.utils.pusk.views.utils.ViewUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AsyncServerServiceHelper {
    private final AuthenticationService authenticationService;
    private final InfoBaseService infoBaseService;
    private final AgentConnectionService agentConnectionService;

    @Async
    public CompletableFuture<IInfoBaseInfo> getInfoBaseInfo(final ServerConfig serverConfig,
                                                            final UUID clusterId, final UUID infoBaseId) throws UnknownException {
        return CompletableFuture.completedFuture(infoBaseService.getInfoBaseInfo(serverConfig, clusterId, infoBaseId));
    }

    public void connectToServer(final ServerConfig serverConfig) throws UnknownException {
        agentConnectionService.connectToServer(serverConfig);
    }

    public void makeAuthorization(final ServerConfig serverConfig, final AuthorizationCredentials serverCred,
                                  final List<ClusterConfig> clusterConfigs) {
        try {
            authenticationService.makeAuthorization(serverConfig, serverCred, clusterConfigs);
        } catch (UnknownException e) {
            // Failure ends here: the message is shown to the user and the method returns as if
            // authorization had succeeded.
            ViewUtil.showErrorNotification(e.getMessage());
        }
    }

    public void makeInfoBaseAuthorization(final ServerConfig serverConfig,
                                          final UUID clusterId, final AuthorizationCredentials authorizationCredentials) {
        try {
            authenticationService.makeInfoBaseAuthorization(serverConfig, clusterId, authorizationCredentials);
        } catch (UnknownException e) {
            ViewUtil.showErrorNotification(e.getMessage());
        }
    }

    public void disconectFromServer(final ServerConfig serverConfig) throws ConnectionException {
        agentConnectionService.disconnectFromAgent(serverConfig);
    }

    public boolean isConnected(final ServerConfig serverConfig) { return Utils.isConnected(serverConfig); }
}
