/*
 * Carries a working-process selection made in the browser back to the server as a Vaadin component
 * event whose source is the working-process grid. Vaadin fills the cluster id, working-process id
 * and server config from the event data and passes them to the constructor, and listeners read
 * them through the getters.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.grids.WorkingProcessGrid;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

/**
 * The client must dispatch a DOM event with exactly this name, or Vaadin never builds this object.
 */
@DomEvent("workingProcessSelectedFromListEvent")
public class WorkingProcessSelectedFromGridEvent extends ComponentEvent<WorkingProcessGrid> {
    private UUID workingProcessId;
    private ServerConfig serverConfig;

    private UUID clusterId;

    public WorkingProcessSelectedFromGridEvent(WorkingProcessGrid source, boolean fromClient,
                                               @EventData("clusterId") UUID clusterId,
                                               @EventData("workingProcessId") UUID workingProcessId,
                                               @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.clusterId = clusterId;
        this.serverConfig = serverConfig;
        this.workingProcessId = workingProcessId;
    }

    public UUID getWorkingProcessId() {
        return this.workingProcessId;
    }

    public ServerConfig getServerConfig() {
        return this.serverConfig;
    }

    public UUID getClusterId() {
        return this.clusterId;
    }

}
