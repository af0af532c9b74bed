/*
 * Reports a working server deleted through DeleteWorkingServerDialog and passes its cluster id,
 * server id and server config to listeners; the fields are set once in the constructor and exposed
 * only through getters.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.dialogs.DeleteWorkingServerDialog;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("workingServerDeleted")
public class WorkingServerDeletedEvent extends ComponentEvent<DeleteWorkingServerDialog> {
    private UUID clusterId;
    private UUID serverId;
    private ServerConfig serverConfig;

    /**
     * The parameter order is clusterId, then serverId, then serverConfig; both ids are UUIDs, so
     * server code that builds this event still compiles if the two are swapped.
     */
    public WorkingServerDeletedEvent(DeleteWorkingServerDialog source, boolean fromClient,
                                     @EventData("clusterId") UUID clusterId,
                                     @EventData("serverId") UUID serverId,
                                     @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.serverId = serverId;
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
    }

    public UUID getClusterId() {
        return this.clusterId;
    }

    public UUID getServerId() {
        return this.serverId;
    }

    public ServerConfig getServerConfig() { return this.serverConfig; }
}
