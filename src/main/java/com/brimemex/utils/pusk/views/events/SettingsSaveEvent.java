/*
 * Signals from a SettingsDialog that settings were saved. It carries no data, so listeners get
 * only the dialog as its source.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.views.components.dialogs.SettingsDialog;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;

@DomEvent(value = "settingsSaveEvent")
public class SettingsSaveEvent extends ComponentEvent<SettingsDialog> {
    public SettingsSaveEvent(SettingsDialog source, boolean fromClient) {
        super(source, fromClient);
    }
}
