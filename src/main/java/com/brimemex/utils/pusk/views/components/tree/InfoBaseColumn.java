/*
 * Builds the tree cell of an infobase: name and infobase icon, greyed when the item has no access.
 * When full infobase info is attached, red lock icons follow the name, first for denied session
 * start, then for denied scheduled jobs, each with its own tooltip.
 */
package com.brimemex.utils.pusk.views.components.tree;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com.brimemex.utils.pusk.views.components.GridColumnComponent;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.model.treeItem.InfoBaseTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.treegrid.TreeGrid;

/**
 * Ячейка дерева подключений для инфобазы: серая без доступа, с признаками блокировки сеансов и регламентных заданий
 */
public class InfoBaseColumn extends GridColumnComponent {
    public InfoBaseColumn(TreeGrid<TreeItem> treeGrid, InfoBaseTreeItem item) {
        super(item.getName(), CustomIcon.INFOBASES, item.isHasAccess() ? "var(--lumo-primary-color)" : "var(--lumo-contrast-30pct)");
        if (!item.isHasAccess()) {
            getName().addClassName("grey-color");
        }
        IInfoBaseInfo info = item.getInfoBaseInfoFull();
        // Without full info the cell keeps only the name and icon, and no lock flags are read.
        if (info == null) {
            return;
        }
        if (info.isSessionsDenied()) {
            add(createLockIcon(CustomIcon.SESSIONS_DENIED_LOCK, "Блокировка начала сеансов включена"));
        }
        if (info.isScheduledJobsDenied()) {
            add(createLockIcon(CustomIcon.SCHEDULED_JOBS_DENIED_LOCK, "Блокировка регламентных заданий включена"));
        }
    }

    /**
     * Makes a small red icon, spaced from the element before it, whose tooltip names the active
     * block.
     */
    private Icon createLockIcon(CustomIcon customIcon, String tooltip) {
        Icon icon = customIcon.create();
        icon.setSize("var(--lumo-icon-size-s)");
        icon.setColor("var(--lumo-error-color)");
        icon.getStyle().set("margin-inline-start", "var(--lumo-space-s)");
        icon.setTooltipText(tooltip);
        return icon;
    }
}
