/*
 * Handles one server's infobase lookups and authorization for a view, holding its own copy of the
 * ServerConfig and delegating to AsyncServerServiceHelper. makeAuthorization and getInfoBaseInfo
 * first call checkAndConnect, which connects and authorizes with the stored credentials only when
 * the server is not already connected. Failures are reported through notifications or null-valued
 * futures rather than exceptions, and closeConnection ends the session for the copied config.
 */
package com.brimemex.utils.pusk.views.helpers;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com._1c.v8.ibis.admin.InfoBaseInfo;
import com.brimemex.utils.pusk.exceptions.ConnectionException;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.model.InfoBaseInfoWrapper;
import com.brimemex.utils.pusk.views.model.treeItem.InfoBaseTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.brimemex.utils.pusk.views.utils.AuthorizationDataUtil;
import com.brimemex.utils.pusk.views.utils.ViewUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class InfoBaseInfoHelper {
    private ServerConfig serverConfig;
    private AsyncServerServiceHelper asyncServerServiceHelper;

    public InfoBaseInfoHelper(ServerConfig serverConfig, AsyncServerServiceHelper asyncServerServiceHelper) {
        this.serverConfig = copyServerConfig(serverConfig);
        this.asyncServerServiceHelper = asyncServerServiceHelper;
    }

    private ServerConfig copyServerConfig(ServerConfig serverConfig) {
        ServerConfig newServerConfig = new ServerConfig();

        // The new config receives only these eight values; anything else the source holds is not
        // carried over by this call.
        newServerConfig.setServerNewProperties(serverConfig.getAgentHost(),
                serverConfig.getAgentPort(),
                serverConfig.getRasHost(),
                serverConfig.getRasPort(),
                serverConfig.isUseLocalRas(),
                serverConfig.getLocalRasV8version(),
                serverConfig.getRasFilePath(),
                serverConfig.isAutoconnect());

        return newServerConfig;
    }
    /**
     * Returns true when already connected or when connecting succeeds. Only an UnknownException
     * from connectToServer makes it false; authorization errors are shown by the helper and still
     * leave the result true.
     */
    public boolean checkAndConnect() {
        if(!asyncServerServiceHelper.isConnected(serverConfig)) {
            try {
                asyncServerServiceHelper.connectToServer(serverConfig);
                asyncServerServiceHelper
                        .makeAuthorization(serverConfig,
                                AuthorizationDataUtil.getServerData(serverConfig.getServerKey()),
                                AuthorizationDataUtil.getClusterData(serverConfig.getServerKey()));
            } catch (UnknownException e) {
                ViewUtil.showErrorNotification(e.getMessage());
                return false;
            }
        }
        return true;
    }

    public void makeAuthorization(UUID clusterId, AuthorizationCredentials authorizationCredentials) {
        if (!checkAndConnect()) {
            return;
        }

        asyncServerServiceHelper.makeInfoBaseAuthorization(this.serverConfig, clusterId, authorizationCredentials);
    }

    /**
     * Callers must handle a future completed with null, which is returned both when connecting
     * fails and when the lookup throws UnknownException.
     */
    public CompletableFuture<IInfoBaseInfo> getInfoBaseInfo(UUID clusterId, UUID infobaseId) {
        if (!checkAndConnect()) {
            return CompletableFuture.completedFuture(null);
        }

        try {
           return asyncServerServiceHelper.getInfoBaseInfo(this.serverConfig, clusterId, infobaseId);
        } catch (UnknownException e) {
            // After a failed lookup the connection is closed before the null result is returned; a
            // ConnectionException while closing is ignored.
            try {
                asyncServerServiceHelper.disconectFromServer(this.serverConfig);
            } catch (ConnectionException ex) {
            }
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Builds placeholder InfoBaseInfo objects from tree items without asking the server. Items
     * that are not InfoBaseTreeItem are dropped and the rest keep their order. For example,
     * [other, infobase A, infobase B] gives two wrappers, A then B, each holding only the id and
     * name.
     */
    public List<InfoBaseInfoWrapper> getInfoBaseInfoWrappers(List<TreeItem> infoBaseTreeItemList) {
        return infoBaseTreeItemList.stream().filter(treeItem -> treeItem instanceof InfoBaseTreeItem)
                .map(treeItem -> {
                    var infoBaseTreeItem = (InfoBaseTreeItem)treeItem;
                    var infoBaseInfo = new InfoBaseInfo(infoBaseTreeItem.getInfoBase().getInfoBaseId(), 0);
                    infoBaseInfo.setName(infoBaseTreeItem.getInfoBase().getName());

                    return new InfoBaseInfoWrapper(infoBaseInfo, infoBaseTreeItem);
                })
                .collect(Collectors.toList());
    }

    public void closeConnection() {
        try {
            asyncServerServiceHelper.disconectFromServer(this.serverConfig);
        } catch (ConnectionException e) {
        }
    }

    public boolean isConnect() { return this.asyncServerServiceHelper.isConnected(this.serverConfig); }

}
