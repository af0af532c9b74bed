/*
 * Builds a folder row's cell: the item's name with the caller's icon, tinted in the Lumo 70%
 * contrast colour rather than a status or primary colour.
 */
package com.brimemex.utils.pusk.views.components.tree;

import com.brimemex.utils.pusk.views.components.GridColumnComponent;
import com.brimemex.utils.pusk.views.model.treeItem.InfoTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.vaadin.flow.component.icon.IconFactory;
import com.vaadin.flow.component.treegrid.TreeGrid;

/**
 * Ячейка дерева подключений для папки: сеансы, соединения, блокировки, требования назначения и т.д.
 */
public class InfoColumn extends GridColumnComponent {
    public InfoColumn(TreeGrid<TreeItem> treeGrid, InfoTreeItem item, IconFactory icon) {
        super(item.getName(), icon, "var(--lumo-contrast-70pct)");
    }
}
