/*
 * Tree node for an info base that holds its short info, an optional full info and an access flag,
 * with Lombok accessors.
 */
package com.brimemex.utils.pusk.views.model.treeItem;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InfoBaseTreeItem extends TreeItem {

    private IInfoBaseInfoShort infoBase;
    private boolean hasAccess;
    private IInfoBaseInfo infoBaseInfoFull;

    public InfoBaseTreeItem(final String name, final IInfoBaseInfoShort infoBase) {
        super(name);
        this.infoBase = infoBase;
    }

    /**
     * Because this setter is written by hand, Lombok does not generate one. Any call, even with
     * null, also sets hasAccess to true.
     */
    public void setInfoBaseInfoFull(IInfoBaseInfo infoBaseInfoFull) {
        this.infoBaseInfoFull = infoBaseInfoFull;
        setHasAccess(true);
    }
}
