/*
 * Shows a cluster's working servers in a padding-free vertical layout holding one
 * WorkingServerGrid, which shares the same ServerServiceHelper. Nothing is loaded at construction;
 * each loadInfo call asks the helper for the servers of the given server config and cluster and
 * passes them, with both keys, to the grid's fillGrid.
 */
package com.brimemex.utils.pusk.views.components.content;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.grids.WorkingServerGrid;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.UUID;

/**
 * Список рабочих серверов кластера
 */
public class WorkingServerList extends VerticalLayout {

    private final WorkingServerGrid workingServerGrid;
    private final ServerServiceHelper serverServiceHelper;

    public WorkingServerList(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        workingServerGrid = new WorkingServerGrid(serverServiceHelper);
        setPadding(false);
        add(workingServerGrid);
    }

    public void loadInfo(ServerConfig serverConfig, UUID clusterId) {
        workingServerGrid.fillGrid(serverConfig, clusterId,
                serverServiceHelper.getWorkingServers(serverConfig, clusterId));
    }
}
