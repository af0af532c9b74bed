/*
 * Builds the "О программе" dialog, 600px wide, whose body is AboutInfoHtml with the application
 * version that ServerServiceHelper reports once, at construction, so the same instance keeps
 * showing that text.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com.brimemex.utils.pusk.views.components.html.AboutInfoHtml;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;

/**
 * Окно "О программе"
 */
public class AboutDialog extends DraggableDialog {

    private final ServerServiceHelper serverServiceHelper;

    public AboutDialog(ServerServiceHelper serverServiceHelper) {
        super("О программе");
        this.serverServiceHelper = serverServiceHelper;
        add(new AboutInfoHtml("Версия: " + serverServiceHelper.getApplicationVersion()));
        setWidth("600px");
    }
}
