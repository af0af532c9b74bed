/*
 * Builds the cell of the infobases folder row: a neutral name and icon plus a clickable search
 * icon. The icon opens an InfoBaseMenuSearch over the folder's children in the tree data, and
 * choosing an entry expands the folder and selects that infobase in the tree grid.
 */
package com.brimemex.utils.pusk.views.components.tree;

import com.brimemex.utils.pusk.views.components.GridColumnComponent;
import com.brimemex.utils.pusk.views.components.InfoBaseMenuSearch;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.model.treeItem.InfoTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.treegrid.TreeGrid;

/**
 * Ячейка папки "Информационные базы" с поиском инфобазы: выбранная инфобаза выделяется в дереве
 */
public class InfoBaseInfoColumn extends GridColumnComponent {
    public InfoBaseInfoColumn(TreeGrid<TreeItem> treeGrid, InfoTreeItem item) {
        super(item.getName(), CustomIcon.INFOBASES, "var(--lumo-contrast-70pct)");

        Icon searchIcon = CustomIcon.SEARCH.create();
        searchIcon.setSize("var(--lumo-icon-size-s)");
        searchIcon.setColor("var(--lumo-primary-color)");
        searchIcon.getStyle().set("margin-inline-start", "var(--lumo-space-s)");
        searchIcon.addClassName("pointer");
        searchIcon.setTooltipText("Поиск инфобазы");
        // клик по иконке не должен выделять строку дерева
        searchIcon.getElement().addEventListener("click", e -> {}).addEventData("event.stopPropagation()");
        add(searchIcon);

        InfoBaseMenuSearch menuSearch = new InfoBaseMenuSearch(searchIcon, treeGrid.getTreeData().getChildren(item));
        menuSearch.addListener(InfoBaseMenuSearch.ItemSelectedEvent.class, e -> {
            // Expanding first makes the chosen child present as a row before it is selected, since
            // children of a collapsed node are not shown.
            treeGrid.expand(item);
            treeGrid.select(e.getInfoBaseItem());
        });
    }
}
