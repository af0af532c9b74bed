/*
 * Delivers backend events to the UI bound to the calling thread, firing them inside UI.access so
 * listeners run under the session lock; without a current UI the event is dropped.
 */
package com.brimemex.utils.pusk.services;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;

import org.springframework.stereotype.Component;

@Component
public class BackendToFrontEventBusImpl implements BackendToFrontEventBus{
    @Override
    public void fireEvent(ComponentEvent event) {
        UI ui = UI.getCurrent();
        if (ui != null) {
            ui.access(() -> {
                ComponentUtil.fireEvent(ui, event);
            });
        }
    }
}
