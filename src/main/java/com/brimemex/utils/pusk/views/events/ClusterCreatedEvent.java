/*
 * Reports a cluster created in a ClusterForm by its id, together with the ServerConfig of its
 * server; both are fixed at construction.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.forms.ClusterForm;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("clusterCreated")
public class ClusterCreatedEvent extends ComponentEvent<ClusterForm> {
    private UUID clusterId;
    private ServerConfig serverConfig;

    /**
     * Both values are kept as passed, so listeners get exactly the id and config the form
     * supplied, or null if either was omitted.
     */
    public ClusterCreatedEvent(ClusterForm source, boolean fromClient,
                               @EventData("clusterId") UUID clusterId,
                               @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }
}
