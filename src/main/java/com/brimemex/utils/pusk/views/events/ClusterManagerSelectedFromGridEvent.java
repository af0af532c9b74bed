/*
 * Tells listeners which cluster manager was picked in a ClusterManagersGrid: the manager id, the
 * id of its cluster and the ServerConfig of the server. The constructor sets the three values
 * once, and the getters are the only way to read them.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.grids.ClusterManagersGrid;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("clusterManagerFromListEvent")
public class ClusterManagerSelectedFromGridEvent extends ComponentEvent<ClusterManagersGrid> {
    private UUID clusterId;
    private UUID managerId;
    private ServerConfig serverConfig;

    /**
     * The values are assigned in a different order from the parameter list, which has no effect
     * because each goes to its own field. None of the three is checked for null.
     */
    public ClusterManagerSelectedFromGridEvent(ClusterManagersGrid source, boolean fromClient,
                                               @EventData("clusterId") UUID clusterId,
                                               @EventData("managerId") UUID managerId,
                                               @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.managerId = managerId;
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public UUID getManagerId() {
        return managerId;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }
}
