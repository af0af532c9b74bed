/*
 * Tree node for a cluster that keeps the cluster info and a list of info base wrappers, which
 * starts empty; Lombok generates the accessors. setInfoBaseInfo fills in full details for a
 * wrapper that is already listed, matched by info base id.
 */
package com.brimemex.utils.pusk.views.model.treeItem;

import com._1c.v8.ibis.admin.IClusterInfo;
import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com.brimemex.utils.pusk.views.model.InfoBaseInfoWrapper;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class ClusterTreeItem extends TreeItem {


    private IClusterInfo cluster;
    private List<InfoBaseInfoWrapper> infoBaseInfos;

    public ClusterTreeItem(final String name, final IClusterInfo cluster) {
        super(name);
        this.cluster = cluster;
        infoBaseInfos = new ArrayList<>();
    }


    /**
     * Updates only the first wrapper whose tree item's id equals the given info's id, marks it
     * accessible and not loading, then returns. If no id matches, nothing changes; this method
     * never adds entries.
     */
    public void setInfoBaseInfo(IInfoBaseInfo infoBaseInfoFull) {
        for (InfoBaseInfoWrapper infoBaseInfo : infoBaseInfos) {
            if (infoBaseInfo.getInfoBaseTreeItem().getInfoBase().getInfoBaseId().equals(infoBaseInfoFull.getInfoBaseId())) {
                infoBaseInfo.setInfoBaseInfo(infoBaseInfoFull);
                infoBaseInfo.setHasAccess(true);
                infoBaseInfo.setLoading(false);
                return;
            }
        }
    }
}
