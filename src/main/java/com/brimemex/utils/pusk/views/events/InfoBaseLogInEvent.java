/*
 * Carries what a listener needs after a user logs in to an infobase shown in an InfoBaseInfo
 * component: the cluster id, the IInfoBaseInfo of the base, the AuthorizationCredentials used and
 * the ServerConfig of the server. The constructor stores all four once, and getters read them
 * back, so one event gives a listener both the target base and the credentials for it.
 */
package com.brimemex.utils.pusk.views.events;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.content.InfoBaseInfo;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("infoBaseAuthorizatedEvent")
public class InfoBaseLogInEvent extends ComponentEvent<InfoBaseInfo> {
    private UUID clusterId;
    private IInfoBaseInfo infoBaseInfo;
    private ServerConfig serverConfig;
    /**
     * The credentials object is held by reference for the event's whole lifetime, so any code that
     * keeps the event also keeps the credentials.
     */
    private AuthorizationCredentials authorizationCredentials;

    /**
     * The infobase and the credentials sit between the cluster id and the ServerConfig in the
     * parameter list. Each is stored unchanged, with no null check.
     */
    public InfoBaseLogInEvent(InfoBaseInfo source, boolean fromClient,
                              @EventData("clusterId") UUID clusterId,
                              @EventData("infoBaseInfo") IInfoBaseInfo infoBaseInfo,
                              @EventData("authorizationCredentials") AuthorizationCredentials authorizationCredentials,
                              @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.infoBaseInfo = infoBaseInfo;
        this.serverConfig = serverConfig;
        this.authorizationCredentials = authorizationCredentials;
        this.clusterId = clusterId;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public IInfoBaseInfo getInfoBaseInfo() {
        return infoBaseInfo;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public AuthorizationCredentials getAuthorizationCredentials() {
        return authorizationCredentials;
    }
}
