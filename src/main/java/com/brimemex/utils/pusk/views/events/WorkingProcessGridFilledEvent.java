/*
 * Reports that a WorkingProcessGrid has been filled, giving a size together with the cluster id
 * and ServerConfig that go with the grid. The constructor sets all three values once, and they are
 * only read through getters.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.grids.WorkingProcessGrid;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("workingProcessGridFilledEvent")
public class WorkingProcessGridFilledEvent extends ComponentEvent<WorkingProcessGrid> {

    /**
     * Held as a primitive int, so unlike the other fields it can never be null. Zero is stored
     * like any other count.
     */
    private int size;
    private ServerConfig serverConfig;
    private UUID clusterId;

    /**
     * The id and config are stored as passed, with no null check, and the size is copied as given.
     */
    public WorkingProcessGridFilledEvent(WorkingProcessGrid source, boolean fromClient, @EventData("clusterId") UUID clusterId,
                                         @EventData("serverConfig") ServerConfig serverConfig,
                                         @EventData("size") int size) {
        super(source, fromClient);
        this.clusterId = clusterId;
        this.serverConfig = serverConfig;
        this.size = size;
    }

    public int getSize() {
        return size;
    }
    public ServerConfig getServerConfig() {
        return serverConfig;
    }
    public UUID getClusterId() {
        return clusterId;
    }
}
