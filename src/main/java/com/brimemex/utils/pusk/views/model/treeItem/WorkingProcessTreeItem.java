/*
 * Tree node holding a working process info object beside its display name, with Lombok-generated
 * getter and setter for that object.
 */
package com.brimemex.utils.pusk.views.model.treeItem;

import com._1c.v8.ibis.admin.IWorkingProcessInfo;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorkingProcessTreeItem extends TreeItem {

    private IWorkingProcessInfo workingProcess;

    public WorkingProcessTreeItem(final String name, final IWorkingProcessInfo workingProcess) {
        super(name);
        this.workingProcess = workingProcess;
    }

}
