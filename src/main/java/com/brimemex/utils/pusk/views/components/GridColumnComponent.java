/*
 * Builds a full-width row for a grid cell: a small coloured icon followed by a text label, either
 * of which can be swapped later without rebuilding the row.
 */
package com.brimemex.utils.pusk.views.components;

import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.HasOrderedComponents;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.IconFactory;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class GridColumnComponent extends HorizontalLayout {

    private Span name;
    private Icon icon;


    public GridColumnComponent(String name, IconFactory vaadinIcon, String color){
        this.name = new Span(name);
        icon = ViewUtil.createIcon(vaadinIcon,color,name);
        icon.getStyle().set("margin-inline-end", "var(--lumo-space-s)");
        icon.setSize("var(--lumo-icon-size-s)");
        setWidthFull();
        setAlignItems(Alignment.CENTER); setSpacing(false);
        add(icon,this.name);
    }

    /**
     * Replaces the label in whatever parent holds it now, falling back to this row, so a subclass
     * that moved the label into a nested layout still gets it swapped in place.
     */
    public void setName(Span name) {
        ((HasOrderedComponents) this.name.getParent().orElse(this)).replace(this.name, name);
        this.name = name;
    }

    /**
     * Works like setName: the icon is replaced in its current parent, or in this row if it has
     * none.
     */
    public void setIcon(Icon icon) {
        ((HasOrderedComponents) this.icon.getParent().orElse(this)).replace(this.icon, icon);
        this.icon = icon;
    }

    public Span getName(){
        return name;
    }
    public Icon getIcon(){
        return icon;
    }
}
