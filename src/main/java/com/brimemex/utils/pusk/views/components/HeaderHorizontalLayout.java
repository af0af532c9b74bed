/*
 * Shows a bold, full-width title row whose text can be replaced after construction through
 * setHeaderText.
 */
package com.brimemex.utils.pusk.views.components;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class HeaderHorizontalLayout extends HorizontalLayout{
    private Span title;

    public HeaderHorizontalLayout(String headerText){
        // The span must exist before setHeaderText runs, because that method writes straight into
        // it and would fail on a null title.
        title = new Span();
        setHeaderText(headerText);
        title.getStyle().set("font-weight","bold");
        setWidthFull();
        setAlignItems(Alignment.BASELINE);
        setJustifyContentMode(JustifyContentMode.BETWEEN);
        setFlexGrow(1,title);
        add(title);
    }

    public void setHeaderText(String headerText){
        title.setText(headerText);
    }
}
