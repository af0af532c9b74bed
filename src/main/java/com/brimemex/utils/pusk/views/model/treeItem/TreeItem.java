package com.brimemex.utils.pusk.views.model.treeItem;

import lombok.Getter;
import lombok.Setter;

/**
 * Базовый элемент дерева подключений. equals/hashCode не переопределяются:
 * TreeData хранит элементы как ключи, а имена могут совпадать
 */
@Getter
@Setter
public abstract class TreeItem {
    private String name;

    public TreeItem(final String name) {
        this.name = name;
    }
}
