/*
 * Signals that a working server row was picked in WorkingServerGrid and passes its cluster id,
 * server id and server config to listeners. The DOM event name differs from the class name, so
 * client code must fire "workingServerSelectedFromListEvent" for Vaadin to map it to this class.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.grids.WorkingServerGrid;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("workingServerSelectedFromListEvent")
public class WorkingServerSelectedFromGridEvent extends ComponentEvent<WorkingServerGrid> {
    private UUID workingServerId;
    private ServerConfig serverConfig;

    private UUID clusterId;

    /**
     * clusterId and workingServerId are both UUIDs, so swapping them would not cause a compile
     * error; keep this order when constructing the event in server code.
     */
    public WorkingServerSelectedFromGridEvent(WorkingServerGrid source, boolean fromClient,
                                       @EventData("clusterId") UUID clusterId,
                                       @EventData("workingServerId") UUID workingServerId,
                                       @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.clusterId = clusterId;
        this.serverConfig = serverConfig;
        this.workingServerId = workingServerId;
    }

    public UUID getWorkingServerId() {
        return this.workingServerId;
    }

    public ServerConfig getServerConfig() {
        return this.serverConfig;
    }

    public UUID getClusterId() {
        return this.clusterId;
    }

}
