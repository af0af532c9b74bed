/*
 * Marks a click on the MainLayout logo and carries no data beyond its source and the origin flag;
 * it is bound to the DOM event named clearContent.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.views.MainLayout;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;

@DomEvent(value = "clearContent")
public class LogoClickEvent extends ComponentEvent<MainLayout> {
    public LogoClickEvent(MainLayout source, boolean fromClient) {
        super(source, fromClient);
    }
}
