/*
 * Extends the grid settings menu with a column search checkbox that mirrors the settings' column
 * search flag and writes it back, announcing each change as a HidingFilteringEvent.
 */
package com.brimemex.utils.pusk.views.components;

import com.brimemex.utils.pusk.model.gridSettings.GridSettingsWithFilter;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;

/**
 * Компонент с общими элементами под названием Настройка таблицы + чекбокс поиска по столбцам
 */
public class SettingsGridWithFilterContextMenu<T> extends SettingsGridContextMenu<T> {

    /**
     * Appended below the reset and auto-width controls in the parent's layout.
     */
    private Checkbox columnSearch = new Checkbox("Поиск по столбцам");

    public SettingsGridWithFilterContextMenu(Component target, Grid<T> grid, GridSettingsWithFilter gridSettingsWithFilter) {
        super(target, grid, gridSettingsWithFilter);

        columnSearch.getStyle().set("padding", "0px");
        // Set before the listener is attached, so the initial value raises no event.
        columnSearch.setValue(gridSettingsWithFilter.isColumnSearch());
        // Writes the new value into the same settings object passed to the constructor before
        // notifying listeners.
        columnSearch.addValueChangeListener((event) -> {
            gridSettingsWithFilter.setColumnSearch(event.getValue());
            this.fireEvent(new HidingFilteringEvent(this, event.getValue()));
        });

        otherSettingsVerticalLayout.add(columnSearch);

    }

    /**
     * Overloads the parent method rather than overriding it, since the parameter type differs, so
     * the parent constructor runs its own version. Setting a different value here triggers the
     * listener above, which updates the settings and fires HidingFilteringEvent.
     */
    public void setSettings(Grid<T> grid, GridSettingsWithFilter gridSettingsWithFilter) {
        super.setSettings(grid, gridSettingsWithFilter);
        columnSearch.setValue(gridSettingsWithFilter.isColumnSearch());
    }

    public static class HidingFilteringEvent extends ComponentEvent<SettingsGridWithFilterContextMenu> {

        // включен или выключен поиск по столбцам
        private boolean columnSearch;

        protected HidingFilteringEvent(SettingsGridWithFilterContextMenu source,
                boolean columnSearch) {
            super(source, false);
            this.columnSearch = columnSearch;
        }

        public boolean isColumnSearch() {
            return columnSearch;
        }

    }
}
