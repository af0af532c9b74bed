/*
 * Tracks the loading state of one infobase entry in the tree, together with its info object and
 * tree item. Load results are recorded through the setters, and canLoadAgain limits how many times
 * the entry may be loaded.
 */
package com.brimemex.utils.pusk.views.model;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com.brimemex.utils.pusk.views.model.treeItem.InfoBaseTreeItem;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InfoBaseInfoWrapper {
    //Загружается/загружено
    private boolean loading;
    //Есть доступ к базе
    private boolean hasAccess;
    //Загрузка завершилась успешно
    private boolean isSuccessLoading;
    private IInfoBaseInfo infoBaseInfo;
    private InfoBaseTreeItem infoBaseTreeItem;
    /**
     * loadingCount has no Lombok accessors and changes only through setSuccessLoading.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private int loadingCount;

    public InfoBaseInfoWrapper(IInfoBaseInfo infoBaseInfo, InfoBaseTreeItem infoBaseTreeItem) {
        this.infoBaseInfo = infoBaseInfo;
        this.infoBaseTreeItem = infoBaseTreeItem;
        this.isSuccessLoading = false;
        this.loading = true;
        this.hasAccess = false;
        this.loadingCount = 0;
    }

    /**
     * A retry is allowed only while no load has succeeded and fewer than two results have been
     * recorded; for example, two failures give loadingCount 2 and return false.
     */
    public boolean canLoadAgain() {
        return !isSuccessLoading && loadingCount < 2;
    }

    public void setSuccessLoading(boolean success) {
        this.isSuccessLoading = success;

        this.loadingCount++;
    }

    /**
     * Any call counts as a successful load, even with null; hasAccess then shows whether the info
     * actually arrived.
     */
    public void setInfoBaseInfo(IInfoBaseInfo infoBaseInfo) {
        this.setLoading(false);
        this.setSuccessLoading(true);
        this.setHasAccess(infoBaseInfo != null);
        this.infoBaseInfo = infoBaseInfo;
    }
}
