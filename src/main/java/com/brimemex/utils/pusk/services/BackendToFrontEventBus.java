/*
 * Interface through which backend code fires Vaadin component events toward a UI.
 */
package com.brimemex.utils.pusk.services;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.UI;

public interface BackendToFrontEventBus {
    public void fireEvent(ComponentEvent<? extends UI> event);
}
