/*
 * Builds a full-width header row with a text label on the left and two buttons on the right; the
 * getters hand out the buttons so callers can attach their own click handlers.
 */
package com.brimemex.utils.pusk.views.components;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class GridHeader extends HorizontalLayout {
    private Span headerText;
    private Button refreshBtn;
    private Button addBtn;
    public GridHeader(String header){
        headerText = new Span();
        headerText.setText(header);
        refreshBtn = new Button("Обновить");
        addBtn =new Button("Добавить");
        // Wrapping both buttons in one inner layout makes them a single child, so BETWEEN spacing
        // keeps them together at the right edge.
        add(headerText,new HorizontalLayout(refreshBtn,addBtn));
        setJustifyContentMode(JustifyContentMode.BETWEEN);
        setAlignSelf(Alignment.CENTER,headerText);
        setWidthFull();
    }

    public Button getAddBtn() {
        return addBtn;
    }

    public Button getRefreshBtn() {
        return refreshBtn;
    }
}
