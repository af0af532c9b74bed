/*
 * Navigates the hierarchy of a Vaadin TreeGrid: servers at the root, a CLUSTER info node under
 * each server, cluster nodes under that, typed info nodes under each cluster, and object nodes
 * under those. Upward helpers step one or two parents and cast the result, throwing
 * ClassCastException if the item sits elsewhere in the tree. Downward lookups chain
 * findServerTreeItemByKey, findClusterInfoItem, findClusterItem and findClusterInfo, each scanning
 * only one level's children and returning the first match or null.
 */
package com.brimemex.utils.pusk.views.utils;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.model.treeItem.ClusterManagerTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.ClusterTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.InfoBaseTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.InfoTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.InfoTreeItemType;
import com.brimemex.utils.pusk.views.model.treeItem.ServerTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.WorkingProcessTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.WorkingServerTreeItem;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;

import java.util.Iterator;
import java.util.UUID;

public class TreeUtil {

    /**
     * Raw TreeGrid, so getTreeData returns untyped items and each lookup checks with instanceof or
     * casts.
     */
    public final TreeGrid treeGrid;

    public TreeUtil(TreeGrid treeGrid) {
        this.treeGrid = treeGrid;
    }

    /**
     * Goes up two levels, from a cluster item to the CLUSTER info node and then to its server.
     */
    public ServerTreeItem getServerFromCluster(TreeItem item) {
        TreeData treeData = treeGrid.getTreeData();
        return (ServerTreeItem) treeData.getParent(treeData.getParent(item));
    }

    /**
     * One level up, for the CLUSTER info node directly under a server.
     */
    public ServerTreeItem getServerFromClusterInfo(TreeItem item) {
        return (ServerTreeItem) treeGrid.getTreeData().getParent(item);
    }

    /**
     * Two levels up: from an object node to its typed info node, then to the cluster.
     */
    public ClusterTreeItem getClusterFromItem(TreeItem item) {
        TreeData treeData = treeGrid.getTreeData();
        return (ClusterTreeItem) treeData.getParent(treeData.getParent(item));
    }

    /**
     * One level up; the item must sit directly under an infobase node or the cast fails.
     */
    public InfoBaseTreeItem getInfoBaseFromLeaf(TreeItem item) {
        TreeData treeData = treeGrid.getTreeData();
        return (InfoBaseTreeItem) treeData.getParent(item);
    }

    /**
     * One level up from a typed info node under a cluster.
     */
    public ClusterTreeItem getClusterFromInfo(TreeItem item) {
        return (ClusterTreeItem) treeGrid.getTreeData().getParent(item);
    }

    /**
     * Finds the server by its key, then returns its first child info node of type CLUSTER, or null
     * if it has none.
     */
    public InfoTreeItem findClusterInfoItem(ServerConfig serverConfig) {
        ServerTreeItem treeItem = findServerTreeItemByKey(serverConfig.getServerKey());
        Iterator<?> itemsInfoIterator = treeGrid.getTreeData().getChildren(treeItem).iterator();
        while (itemsInfoIterator.hasNext()) {
            Object nextItem = itemsInfoIterator.next();
            if (nextItem instanceof InfoTreeItem) {
                InfoTreeItem infoTreeItem = (InfoTreeItem) nextItem;
                if (infoTreeItem.getType().equals(InfoTreeItemType.CLUSTER)) {
                    return infoTreeItem;
                }
            }
        }
        return null;
    }

    /**
     * Resolves server, cluster and the INFOBASE info node through findClusterInfo, then matches
     * that node's children by infobase id.
     */
    public InfoBaseTreeItem findInfoBaseTreeItem(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId) {
        TreeItem infoTreeItem = findClusterInfo(serverConfig, clusterId, InfoTreeItemType.INFOBASE);
        Iterator<?> itemsIterator = treeGrid.getTreeData().getChildren(infoTreeItem).iterator();
        while (itemsIterator.hasNext()) {
            Object nextItem = itemsIterator.next();
            if (nextItem instanceof InfoBaseTreeItem && ((InfoBaseTreeItem) nextItem).getInfoBase().getInfoBaseId().equals(infoBaseId)) {
                return (InfoBaseTreeItem) nextItem;
            }
        }
        return null;
    }

    /**
     * Same scan as findInfoBaseTreeItem, under the WORKING_SERVER node, matching the working
     * server id.
     */
    public WorkingServerTreeItem findWorkingServerTreeItem(ServerConfig serverConfig, UUID clusterId, UUID serverId) {
        TreeItem workingServerInfo = findClusterInfo(serverConfig, clusterId, InfoTreeItemType.WORKING_SERVER);
        Iterator<?> itemsIterator = treeGrid.getTreeData().getChildren(workingServerInfo).iterator();
        while (itemsIterator.hasNext()) {
            Object nextItem = itemsIterator.next();
            if (nextItem instanceof WorkingServerTreeItem && ((WorkingServerTreeItem) nextItem).getServerDto().getWorkingServerId().equals(serverId)) {
                return (WorkingServerTreeItem) nextItem;
            }
        }
        return null;
    }

    /**
     * Same scan under the WORKING_PROCESS node, matching the working process id.
     */
    public WorkingProcessTreeItem findWorkingProcessTreeItem(ServerConfig serverConfig, UUID clusterId, UUID processId) {
        TreeItem workingProcessInfo = findClusterInfo(serverConfig, clusterId, InfoTreeItemType.WORKING_PROCESS);
        Iterator<?> itemsIterator = treeGrid.getTreeData().getChildren(workingProcessInfo).iterator();
        while (itemsIterator.hasNext()) {
            Object nextItem = itemsIterator.next();
            if (nextItem instanceof WorkingProcessTreeItem && ((WorkingProcessTreeItem) nextItem).getWorkingProcess().getWorkingProcessId().equals(processId)) {
                return (WorkingProcessTreeItem) nextItem;
            }
        }
        return null;
    }

    /**
     * Scans only root items and compares the key with the server item's name; a null key throws
     * NullPointerException.
     */
    public ServerTreeItem findServerTreeItemByKey(String key) {
        Iterator<?> itemsIterator = treeGrid.getTreeData().getRootItems().iterator();
        while (itemsIterator.hasNext()) {
            Object nextItem = itemsIterator.next();
            if (nextItem instanceof ServerTreeItem && key.equals(((ServerTreeItem) nextItem).getName())) {
                return (ServerTreeItem) nextItem;
            }
        }
        return null;
    }

    /**
     * Both host and port must equal the item's server config values; the first matching root item
     * is returned.
     */
    public ServerTreeItem findServerTreeItemByAgentInfo(String host, int port) {
        Iterator<?> itemsIterator = treeGrid.getTreeData().getRootItems().iterator();
        while (itemsIterator.hasNext()) {
            Object nextItem = itemsIterator.next();
            if (nextItem instanceof ServerTreeItem && (host.equals(((ServerTreeItem)nextItem).getServerConfig().getAgentHost()) &&  port == ((ServerTreeItem)nextItem).getServerConfig().getAgentPort())) {
                return (ServerTreeItem) nextItem;
            }
        }
        return null;
    }

    /**
     * If no CLUSTER info node is found, getChildren receives null, which in TreeData yields the
     * root items, so the search then runs over servers and finds no cluster.
     */
    public ClusterTreeItem findClusterItem(ServerConfig serverConfig, UUID clusterId) {
        InfoTreeItem infoTreeItem = findClusterInfoItem(serverConfig);
        Iterator<?> itemsIterator = treeGrid.getTreeData().getChildren(infoTreeItem).iterator();
        while (itemsIterator.hasNext()) {
            Object nextItem = itemsIterator.next();
            if (nextItem instanceof ClusterTreeItem && clusterId.equals(((ClusterTreeItem) nextItem).getCluster().getClusterId())) {
                return (ClusterTreeItem) nextItem;
            }
        }
        return null;
    }

    /**
     * Same scan under the CLUSTER_MANAGER node, matching the cluster manager id.
     */
    public ClusterManagerTreeItem findClusterManagerTreeItem(ServerConfig serverConfig, UUID clusterId, UUID managerId) {
        InfoTreeItem clusterManagerInfo = findClusterInfo(serverConfig, clusterId, InfoTreeItemType.CLUSTER_MANAGER);
        Iterator<?> itemsIterator = treeGrid.getTreeData().getChildren(clusterManagerInfo).iterator();
        while (itemsIterator.hasNext()) {
            Object nextItem = itemsIterator.next();
            if (nextItem instanceof ClusterManagerTreeItem && ((ClusterManagerTreeItem) nextItem).getClusterManagerInfo().getClusterManagerId().equals(managerId)) {
                return (ClusterManagerTreeItem) nextItem;
            }
        }
        return null;
    }

    /**
     * Steps from the cluster item to its child info node of the given type, e.g. WORKING_PROCESS
     * for findWorkingProcessTreeItem; returns null if the cluster has no such node.
     */
    public InfoTreeItem findClusterInfo(ServerConfig serverConfig, UUID clusterId, InfoTreeItemType type) {
        ClusterTreeItem clusterItem = findClusterItem(serverConfig, clusterId);
        Iterator<?> itemsIterator = treeGrid.getTreeData().getChildren(clusterItem).iterator();
        while (itemsIterator.hasNext()) {
            Object nextItem = itemsIterator.next();
            if (nextItem instanceof InfoTreeItem && type.equals(((InfoTreeItem) nextItem).getType())) {
                return (InfoTreeItem) nextItem;
            }
        }
        return null;
    }
}
