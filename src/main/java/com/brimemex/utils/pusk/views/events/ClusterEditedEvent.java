/*
 * Reports a cluster changed in a ClusterForm, carrying the whole IClusterInfo rather than an id,
 * plus the ServerConfig of its server; both are fixed at construction.
 */
package com.brimemex.utils.pusk.views.events;

import com._1c.v8.ibis.admin.IClusterInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.forms.ClusterForm;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

@DomEvent("clusterEdited")
public class ClusterEditedEvent extends ComponentEvent<ClusterForm> {
    private IClusterInfo cluster;
    private ServerConfig serverConfig;

    /**
     * The IClusterInfo is stored by reference and not copied here, so listeners see the same
     * object the form passed in.
     */
    public ClusterEditedEvent(ClusterForm source, boolean fromClient,
                              @EventData("cluster") IClusterInfo cluster,
                              @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.serverConfig = serverConfig;
        this.cluster = cluster;
    }

    public IClusterInfo getCluster() {
        return cluster;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }
}
