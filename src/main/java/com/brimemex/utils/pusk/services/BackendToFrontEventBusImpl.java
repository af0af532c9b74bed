package com.brimemex.utils.pusk.services;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.io.Serializable;

import org.springframework.stereotype.Component;

@Component
public class BackendToFrontEventBusImpl implements BackendToFrontEventBus{
    @Override
    public void fireEvent(ComponentEvent event) {
        UI ui = UI.getCurrent();
        if (ui != null) {
            ui.access((Command & Serializable) () -> {
                ComponentUtil.fireEvent(ui, event);
            });
        }
    }
}
