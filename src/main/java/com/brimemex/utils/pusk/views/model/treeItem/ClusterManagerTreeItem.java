/*
 * Tree node that carries a cluster manager info object beside the display name passed to the
 * TreeItem constructor. The info can be replaced through the setter after construction, so a node
 * can be refreshed in place.
 */
package com.brimemex.utils.pusk.views.model.treeItem;

import com._1c.v8.ibis.admin.IClusterManagerInfo;

public class ClusterManagerTreeItem extends TreeItem {

    private IClusterManagerInfo clusterManagerInfo;

    public ClusterManagerTreeItem(final String name, final IClusterManagerInfo clusterManagerInfo) {
        super(name);
        this.clusterManagerInfo = clusterManagerInfo;
    }

    public IClusterManagerInfo getClusterManagerInfo() {
        return clusterManagerInfo;
    }

    public void setClusterManagerInfo(final IClusterManagerInfo clusterManagerInfo) {
        this.clusterManagerInfo = clusterManagerInfo;
    }
}
