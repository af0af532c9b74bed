/*
 * Signals from a ServicesGrid that a service restart has ended. It holds no payload, so listeners
 * learn only which grid fired it.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.views.components.ServicesGrid;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;

@DomEvent("serviceRestartEnd")
public class ServiceRestartEndEvent extends ComponentEvent<ServicesGrid> {
    public ServiceRestartEndEvent(ServicesGrid source, boolean fromClient) {
        super(source, fromClient);
    }
}
