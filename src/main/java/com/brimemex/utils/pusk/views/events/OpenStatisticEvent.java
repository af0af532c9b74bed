/*
 * Asks a ServerTreeView for the statistics view and carries only the ServerConfig of the chosen
 * server, which the constructor sets and getServerConfig returns.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.ServerTreeView;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

@DomEvent("openStatistic")
public class OpenStatisticEvent extends ComponentEvent<ServerTreeView> {
    private ServerConfig serverConfig;

    /**
     * The ServerConfig is stored as passed, including null, with no other context such as a
     * cluster id.
     */
    public OpenStatisticEvent(ServerTreeView source, boolean fromClient, @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.serverConfig = serverConfig;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }
}
