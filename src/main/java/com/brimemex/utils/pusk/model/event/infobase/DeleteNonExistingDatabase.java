package com.brimemex.utils.pusk.model.event.infobase;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.UI;

/**
 * Публикация события удаления информации о несуществующей базе
 */
public class DeleteNonExistingDatabase extends ComponentEvent<UI> {
    public DeleteNonExistingDatabase() {
        super(UI.getCurrent(), false);
    }
}
