/*
 * Carries the cluster id, working server id and server config of a working server created in a
 * WorkingServerForm, as a Vaadin component event; the values are set once in the constructor and
 * only read afterwards.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.forms.WorkingServerForm;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("workingServerCreated")
public class WorkingServerCreatedEvent extends ComponentEvent<WorkingServerForm> {
    private UUID workingServerId;
    private ServerConfig serverConfig;
    private UUID clusterId;

    public WorkingServerCreatedEvent(WorkingServerForm source, boolean fromClient, @EventData("clusterId") UUID clusterId,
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
