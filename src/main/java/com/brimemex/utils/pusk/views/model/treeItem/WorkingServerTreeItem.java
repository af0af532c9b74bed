/*
 * Tree node holding a working server DTO beside its display name, with Lombok-generated getter and
 * setter for the DTO.
 */
package com.brimemex.utils.pusk.views.model.treeItem;

import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorkingServerTreeItem extends TreeItem {

    private WorkingServerDto serverDto;

    public WorkingServerTreeItem(final String name, final WorkingServerDto serverDto) {
        super(name);
        this.serverDto = serverDto;
    }

}
