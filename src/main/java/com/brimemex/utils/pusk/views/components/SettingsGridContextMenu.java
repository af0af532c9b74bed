/*
 * Builds a click-opened grid settings menu whose controls report the user's choices as component
 * events and do not change the grid directly. The constructor fills a multi-select list with the
 * grid's column keys and preselects the visible columns through setSettings. Only after that does
 * it attach the list's change listener, so the initial selection raises no event. The auto-width
 * checkbox, the reset button and the column list fire ResetWidthEvent, ResetOrderEvent and
 * ColumnVisibilityEvent, and callers subscribe to them through addSaveListener.
 */
package com.brimemex.utils.pusk.views.components;

import com.brimemex.utils.pusk.model.gridSettings.GridSettings;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.listbox.MultiSelectListBox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Компонент с общими элементами под названием Настройка таблицы
 */
public class SettingsGridContextMenu<T> extends ContextMenu {

    /**
     * Holds the reset button and the auto-width checkbox; it is protected so subclasses can append
     * their own settings to it, as the filter variant does.
     */
    protected VerticalLayout otherSettingsVerticalLayout;
    protected VerticalLayout listBoxVerticalLayout;
    /**
     * Items are grid column keys, and the selected set is the set of columns to show.
     */
    private MultiSelectListBox<String> listBox = new MultiSelectListBox();
    protected Checkbox autoWidth = new Checkbox("Автоширина всех колонок");
    protected Button resetOrder = new Button("Сбросить порядок колонок");

    /**
     * The grid must have at least one column, because the first key is removed from a copy below
     * and removing from an empty list throws IndexOutOfBoundsException.
     */
    public SettingsGridContextMenu(Component target, Grid<T> grid, GridSettings gridSettings) {
        super(target);
        setOpenOnClick(true);

        // A click only raises ResetWidthEvent; the checkbox state is recomputed from the settings
        // each time the menu opens.
        autoWidth.addClickListener((event) -> {
            this.fireEvent(new ResetWidthEvent(this));
        });

        // The listener also runs on close, so the refresh is limited to opening.
        this.addOpenedChangeListener((event) -> {
            if (!event.isOpened()) {
                return;
            }
            // The box is checked only when no column in the settings has a width. One column with
            // width 120 unchecks it, and an empty column list checks it.
            autoWidth.setValue(gridSettings.getColumns().stream().filter(c -> c.getWidth() != null).count() == 0);
        });

        resetOrder.addClickListener((event) -> {
            this.fireEvent(new ResetOrderEvent(this));
        });
        resetOrder.addThemeVariants(ButtonVariant.LUMO_SMALL);

        Span listBoxSpan = new Span("Отображаемые колонки:");
        listBoxSpan.getStyle().set("padding", "0px 8px");
        listBoxSpan.addClassName("primary-color");
        // Keys follow the grid's current column order, so index 0 is the grid's first column.
        final List<String> allColumns = grid.getColumns().stream().map(c -> c.getKey()).toList();
        // первая колонка не выключается кнопкой "Выключить все"
        List<String> allColumnsWithoutFirst = new ArrayList<>(allColumns);
        allColumnsWithoutFirst.remove(0);
        listBox.addClassName("pointer");
        listBox.setItems(allColumns);
        // This runs before the value change listener is attached, so the preselection fires no
        // ColumnVisibilityEvent.
        setSettings(grid, gridSettings);
        // Each change, including those made by the select and deselect buttons, sends the whole
        // current selection rather than only the difference.
        listBox.addValueChangeListener((event) -> {
            this.fireEvent(new ColumnVisibilityEvent(this, getListBox().getSelectedItems()));
        });

        otherSettingsVerticalLayout = new VerticalLayout(resetOrder, autoWidth);
        otherSettingsVerticalLayout.setSpacing(false);
        otherSettingsVerticalLayout.setPadding(false);
        otherSettingsVerticalLayout.getStyle().set("padding", "0px 8px");

        Button selectAll = new Button("Включить все");
        Button deselectAll = new Button("Выключить все");
        selectAll.addThemeVariants(ButtonVariant.LUMO_SMALL);
        deselectAll.addThemeVariants(ButtonVariant.LUMO_SMALL);
        
        selectAll.addClickListener((event) -> {
            listBox.select(allColumns);
        });
        // Because only the other keys are deselected, the first column keeps its state; if it was
        // already unselected it stays unselected.
        deselectAll.addClickListener((event) -> {
            listBox.deselect(allColumnsWithoutFirst);
        });
        
        final HorizontalLayout selectLayout = new HorizontalLayout(selectAll, deselectAll);
        selectLayout.setWidthFull();
        selectLayout.getStyle().set("padding", "0px 8px");
        
        listBoxVerticalLayout = new VerticalLayout(new Hr(), listBoxSpan, selectLayout, listBox);
        listBoxVerticalLayout.setPadding(false);
        listBoxVerticalLayout.setSpacing(false);
        listBoxVerticalLayout.getStyle().set("padding-bottom", "8px");

        add(otherSettingsVerticalLayout, listBoxVerticalLayout);
    }

    /**
     * The list box select call adds to the current selection without clearing it, so a later call
     * can only turn columns on. When called after construction, each newly selected key fires a
     * ColumnVisibilityEvent through the listener attached in the constructor.
     */
    public void setSettings(Grid<T> grid, GridSettings gridSettings) {
        // если колонок в настройках нет, то отображаем видимые колонки таблицы
        if (gridSettings.getColumns().isEmpty()) {
            // включаем видимость для колонок
            listBox.select(grid.getColumns().stream().filter(c -> c.isVisible()).map(c -> c.getKey()).toList());
        } else {
            // включаем колонки, видимые в настройках
            final Set<String> visibleColumns = gridSettings.getColumns().stream().filter(c -> c.isVisible()).map(c -> c.getKey()).collect(Collectors.toSet());
            // Once the settings hold any columns, only their visible flags count and the grid's
            // own visibility is ignored.
            listBox.select(visibleColumns);
        }
    }

    /**
     * It registers a listener for any component event type on this menu's event bus, such as the
     * three event classes below. The method's own T shadows the class type parameter. Remove the
     * returned Registration to unsubscribe.
     */
    public <T extends ComponentEvent<?>> Registration addSaveListener(
            Class<T> eventType,
            ComponentEventListener<T> listener) {

        return getEventBus().addListener(eventType, listener);
    }

    public VerticalLayout getOtherSettingsVerticalLayout() {
        return otherSettingsVerticalLayout;
    }

    public VerticalLayout getListBoxVerticalLayout() {
        return listBoxVerticalLayout;
    }

    public MultiSelectListBox<String> getListBox() {
        return listBox;
    }

    public Checkbox getAutoWidth() {
        return autoWidth;
    }

    public Button getResetOrder() {
        return resetOrder;
    }

    /**
     * Carries the keys selected in the list box at the moment of the change; it is created with
     * fromClient set to false.
     */
    public static class ColumnVisibilityEvent extends ComponentEvent<SettingsGridContextMenu> {

        // список выбранных колонок
        private Set<String> selectedColumns;

        protected ColumnVisibilityEvent(SettingsGridContextMenu source,
                Set<String> selectedColumns) {
            super(source, false);
            this.selectedColumns = selectedColumns;
        }

        public Set<String> getSelectedColumns() {
            return selectedColumns;
        }
    }

    /**
     * Signals that column widths should be reset and carries no data.
     */
    public static class ResetWidthEvent extends ComponentEvent<SettingsGridContextMenu> {

        protected ResetWidthEvent(SettingsGridContextMenu source) {
            super(source, false);
        }
    }

    /**
     * Signals that the column order should be reset and carries no data.
     */
    public static class ResetOrderEvent extends ComponentEvent<SettingsGridContextMenu> {

        protected ResetOrderEvent(SettingsGridContextMenu source) {
            super(source, false);
        }
    }

}
