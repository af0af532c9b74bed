/*
 * Builds the tree cell of a server: the icon is green when ViewUtil reports the server connected
 * and red otherwise. The name is moved into a row beside the agent version, which is visible only
 * while connected, and the description, when present, is stacked under that row in a column
 * without padding or spacing.
 */
package com.brimemex.utils.pusk.views.components.tree;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.GridColumnComponent;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.model.treeItem.ServerTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.treegrid.TreeGrid;

/**
 * Ячейка дерева подключений для сервера: состояние подключения, версия агента и описание
 */
public class ServerColumn extends GridColumnComponent {
    public ServerColumn(TreeGrid<TreeItem> treeGrid, ServerTreeItem item) {
        super(item.getName(), CustomIcon.SERVER, ViewUtil.isConnected(item.getServerConfig())
                ? "var(--lumo-success-color)" : "var(--lumo-error-color)");
        ServerConfig serverConfig = item.getServerConfig();

        Span version = new Span(serverConfig.getAgentVersion());
        version.addClassName("grey-color");
        version.getStyle().set("margin-inline-start", "var(--lumo-space-s)");
        version.setVisible(ViewUtil.isConnected(serverConfig));

        // The name span is detached from the base layout first so that it can be re-added inside
        // the new horizontal row.
        remove(getName());
        VerticalLayout column = new VerticalLayout(new HorizontalLayout(getName(), version));
        column.setPadding(false);
        column.setSpacing(false);
        // Null and empty descriptions add no line; a description of only spaces is still shown.
        if (serverConfig.getDescription() != null && !serverConfig.getDescription().isEmpty()) {
            Span description = new Span(serverConfig.getDescription());
            description.setClassName("description");
            column.add(description);
        }
        add(column);
    }
}
