/*
 * Builds a tree cell from the item's name and the caller's icon, always tinted with the Lumo
 * primary colour; all layout comes from GridColumnComponent's constructor.
 */
package com.brimemex.utils.pusk.views.components.tree;

import com.brimemex.utils.pusk.views.components.GridColumnComponent;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.vaadin.flow.component.icon.IconFactory;
import com.vaadin.flow.component.treegrid.TreeGrid;

/**
 * Ячейка дерева подключений: кластер, рабочий процесс, менеджер кластера, рабочий сервер
 */
public class CommonColumn extends GridColumnComponent {
    public CommonColumn(TreeGrid<TreeItem> treeGrid, TreeItem item, IconFactory icon) {
        super(item.getName(), icon, "var(--lumo-primary-color)");
    }
}
