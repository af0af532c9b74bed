/*
 * Shows a cluster's working processes in a padding-free vertical layout holding one
 * WorkingProcessGrid, which shares the same ServerServiceHelper. Nothing is loaded at
 * construction; each loadInfo call asks the helper for the processes of the given server and
 * cluster and passes them, together with both keys, to the grid's fillGrid.
 */
package com.brimemex.utils.pusk.views.components.content;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.grids.WorkingProcessGrid;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.UUID;

/**
 * Список рабочих процессов кластера
 */
public class WorkingProcessList extends VerticalLayout {

    private final WorkingProcessGrid workingProcessGrid;
    private final ServerServiceHelper serverServiceHelper;

    public WorkingProcessList(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        workingProcessGrid = new WorkingProcessGrid(serverServiceHelper);
        setPadding(false);
        add(workingProcessGrid);
    }

    public void loadInfo(ServerConfig serverConfig, UUID clusterId) {
        workingProcessGrid.fillGrid(serverConfig, clusterId,
                serverServiceHelper.getWorkingProcesses(serverConfig, clusterId));
    }
}
