/*
 * Signals from a ServicesGrid that a restart of a CommonService is starting and carries that
 * service, which the constructor stores once and getService returns.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.service.CommonService;
import com.brimemex.utils.pusk.views.components.ServicesGrid;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

@DomEvent("serviceRestartStart")
public class ServiceRestartStartEvent extends ComponentEvent<ServicesGrid> {
    private CommonService service;

    /**
     * The matching end event carries no service, so only this event tells a listener which service
     * is being restarted.
     */
    public ServiceRestartStartEvent(ServicesGrid source, boolean fromClient,  @EventData("service") CommonService service) {
        super(source, fromClient);
        this.service = service;
    }

    public CommonService getService() {
        return service;
    }
}
