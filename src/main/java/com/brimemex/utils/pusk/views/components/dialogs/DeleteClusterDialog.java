/*
 * Asks the user to confirm removing one cluster and, on confirmation, unregisters it through the
 * helper. On success the dialog closes, a ClusterDeletedEvent with the cluster id and server
 * config is fired on the current UI, and a success notice appears. On failure the helper has
 * already shown its error, so the dialog stays open for another try or for Cancel.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com._1c.v8.ibis.admin.IClusterInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.events.ClusterDeletedEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Подтверждение удаления кластера
 */
public class DeleteClusterDialog extends Dialog {

    private Button okBtn = new Button("Удалить");
    private Button cancelBtn = new Button("Отмена");

    private final ServerServiceHelper serverServiceHelper;

    public DeleteClusterDialog(ServerServiceHelper serverServiceHelper, ServerConfig serverConfig, IClusterInfo cluster) {
        this.serverServiceHelper = serverServiceHelper;
        // The dialog is non-modal, so the rest of the view stays usable while the question is
        // open.
        setModal(false);

        okBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        cancelBtn.addClickListener(event -> close());
        okBtn.addClickListener(event -> {
            if (serverServiceHelper.removeCluster(serverConfig, cluster)) {
                close();
                // The event is fired on the UI rather than on the dialog, so listeners registered
                // on the UI receive it after the dialog has closed.
                ComponentUtil.fireEvent(UI.getCurrent(), new ClusterDeletedEvent(this, false,
                        cluster.getClusterId(), serverConfig));
                ViewUtil.showSuccessNotification("Кластер успешно удален");
            }
        });

        HorizontalLayout horizontalLayout = new HorizontalLayout(cancelBtn, okBtn);
        horizontalLayout.setWidthFull();
        horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        getFooter().add(horizontalLayout);

        // The question text includes the cluster name so the user can see which cluster will be
        // removed.
        H4 header = new H4("При удалении кластера \"" + cluster.getName()
                + "\" работа пользователей с его информационными базами будет прервана. Удалить кластер?");
        header.getStyle().set("margin", "0");
        VerticalLayout verticalLayout = new VerticalLayout(header);
        verticalLayout.setPadding(false);
        setWidth("400px");

        add(verticalLayout);
    }
}
