/*
 * Tells listeners which infobase was chosen in an InfoBasesGrid, by its id, together with the
 * cluster id and the ServerConfig that place it on a server. All three are fixed when the event is
 * built.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.grids.InfoBasesGrid;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("infoBaseSelect")
public class InfoBaseSelectedFromGridEvent extends ComponentEvent<InfoBasesGrid> {
    private UUID clusterId;
    private UUID infoBaseId;
    private ServerConfig serverConfig;

    /**
     * Only the infobase id travels here, not an IInfoBaseInfo as in the login event. The values
     * are stored without checks.
     */
    public InfoBaseSelectedFromGridEvent(InfoBasesGrid source, boolean fromClient,
                                         @EventData("clusterId") UUID clusterId,
                                         @EventData("infoBaseId") UUID infoBaseId,
                                         @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.infoBaseId = infoBaseId;
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public UUID getInfoBaseId() {
        return infoBaseId;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }
}
