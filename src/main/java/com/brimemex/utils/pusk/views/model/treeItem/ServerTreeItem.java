/*
 * Tree node wrapping a server configuration, with a Lombok getter and setter beside the name
 * passed to TreeItem.
 */
package com.brimemex.utils.pusk.views.model.treeItem;

import com.brimemex.utils.pusk.model.ServerConfig;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ServerTreeItem extends TreeItem {
    private ServerConfig serverConfig;

    public ServerTreeItem(final String name, final ServerConfig serverConfig) {
        super(name);
        this.serverConfig = serverConfig;
    }

}
