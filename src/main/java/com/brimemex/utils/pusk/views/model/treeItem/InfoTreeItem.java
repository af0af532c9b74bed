/*
 * Tree node labelled by a name and tagged with an InfoTreeItemType. Both are set at construction,
 * and the type can be replaced later.
 */
package com.brimemex.utils.pusk.views.model.treeItem;

public class InfoTreeItem extends TreeItem {

    private InfoTreeItemType type;

    public InfoTreeItem(final String name, final InfoTreeItemType type) {
        super(name);
        this.type = type;
    }

    public InfoTreeItemType getType() {
        return type;
    }

    public void setType(final InfoTreeItemType type) {
        this.type = type;
    }
}
