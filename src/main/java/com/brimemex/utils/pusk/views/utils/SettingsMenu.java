/*
 * Describes one row context-menu entry for a grid of T: icon, optional icon CSS class, label,
 * click listener and a hide flag. Each constructor fills one common combination and leaves the
 * other fields null or false; Lombok's no-argument constructor and setters let fields be filled
 * later.
 */
package com.brimemex.utils.pusk.views.utils;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.icon.IconFactory;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class SettingsMenu<T> {

    private IconFactory icon;

    private String iconClassName;

    private String label;

    private ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<T>> event;

    /**
     * Defaults to false; only the four-argument constructor taking hide, or the setter, changes
     * it.
     */
    private boolean hide;

    public SettingsMenu(String label, ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<T>> event) {
        this.label = label;
        this.event = event;
    }

    /**
     * No listener is stored, so event stays null until setEvent is called.
     */
    public SettingsMenu(IconFactory icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public SettingsMenu(IconFactory icon, String label, ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<T>> event) {
        this.icon = icon;
        this.label = label;
        this.event = event;
    }

    public SettingsMenu(IconFactory icon, String label, ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<T>> event, boolean hide) {
        this.icon = icon;
        this.label = label;
        this.event = event;
        this.hide = hide;
    }

    public SettingsMenu(IconFactory icon, String iconClassName, String label, ComponentEventListener<GridContextMenu.GridContextMenuItemClickEvent<T>> event) {
        this.icon = icon;
        this.iconClassName = iconClassName;
        this.label = label;
        this.event = event;
    }

    /**
     * iconClassName and hide are ignored, so new SettingsMenu<>() with only hide set to true still
     * returns true.
     */
    public boolean isEmpty() {
        return icon == null && label == null && event == null;
    }

}
