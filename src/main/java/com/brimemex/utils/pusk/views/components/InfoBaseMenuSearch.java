/*
 * Shows a search popup on a click on the target component. Each keystroke filters the given info
 * base items by their names and lists the matches. Picking one fires an ItemSelectedEvent to
 * listeners registered through addListener and closes the popup. Closing clears the text and the
 * list, so the next opening starts empty.
 */
package com.brimemex.utils.pusk.views.components;

import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class InfoBaseMenuSearch extends ContextMenu {
    private List<TreeItem> infoBases;
    private ListBox<TreeItem> listBox;
    private Span notFoundSpan;

    public InfoBaseMenuSearch(Component target, List<TreeItem> infoBases){
        super(target);
        this.setOpenOnClick(true);
        this.infoBases = infoBases;

        getElement().setAttribute("aria-label", "Поиск инфобазы");
        TextField infoBaseName = new TextField("Инфобаза");
        infoBaseName.setWidthFull();
        infoBaseName.setAutofocus(true);
        infoBaseName.setPlaceholder("Введите имя инфобазы");
        infoBaseName.setValueChangeMode(ValueChangeMode.EAGER);
        infoBaseName.setClearButtonVisible(true);
        // Clearing the text first fires the value listener, and filter("") matches every item, so
        // the list is emptied after it; with the two steps swapped, the next opening would show
        // the full list. listBox is assigned further down, but this only runs after construction.
        addOpenedChangeListener(e -> {
            if (!e.isOpened()) {
                infoBaseName.setValue("");
                listBox.setItems(new ArrayList<>());
            }
        });

        listBox = new ListBox<>();
        listBox.addClassName("pointer");
        listBox.setItemLabelGenerator((item) -> item.getName());
        listBox.setWidthFull();

        infoBaseName.addValueChangeListener(e -> {
            filter(e.getValue());
        });
        listBox.addValueChangeListener(e -> {
            // Skips null values, so a cleared selection fires nothing and leaves the popup open.
            if (e.getValue() != null) {
                fireEvent(new ItemSelectedEvent(this, e.getValue()));
                close();
            }
        });
        notFoundSpan = new Span("Ничего не найдено");
        notFoundSpan.setVisible(false);

        VerticalLayout verticalLayout = new VerticalLayout(infoBaseName, listBox,notFoundSpan);
        verticalLayout.setAlignSelf(FlexComponent.Alignment.CENTER,notFoundSpan);

        add(verticalLayout);
    }

    private void filter(String s){
        // Matching is a case-sensitive substring test: with names "Sales" and "sales2", input
        // "sal" keeps only "sales2", and an empty input keeps every item.
        var filteringInfoBases = infoBases.stream().filter(i->i.getName().contains(s)).collect(Collectors.toList());
        // The "nothing found" text shows only when no item matches, including when the item list
        // itself is empty.
        if (filteringInfoBases.size() == 0) notFoundSpan.setVisible(true);
        else notFoundSpan.setVisible(false);
        listBox.setItems(filteringInfoBases);
    }
    /**
     * Gives outside code access to this component's event bus, where ItemSelectedEvent is posted
     * by fireEvent.
     */
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType, ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }

    public static class ItemSelectedEvent extends ComponentEvent<InfoBaseMenuSearch> {
        private TreeItem infoBaseItem;

        public ItemSelectedEvent(InfoBaseMenuSearch source, TreeItem infoBaseItem) {
            // false marks the event as raised by server-side code, not by the browser.
            super(source, false);
            this.infoBaseItem = infoBaseItem;
        }

        public TreeItem getInfoBaseItem() {
            return infoBaseItem;
        }
    }
}
