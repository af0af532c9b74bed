/*
 * Vaadin event announcing an infobase deletion; its source is the current UI and it is flagged as
 * not coming from the client.
 */
package com.brimemex.utils.pusk.model.event.infobase;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.UI;

/**
 * Публикация события удаления базы
 */
public class DeleteInfobaseEvent extends ComponentEvent<UI> {
    public DeleteInfobaseEvent() {
        super(UI.getCurrent(), false);
    }
}
