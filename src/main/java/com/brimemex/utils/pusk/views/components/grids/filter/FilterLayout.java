/*
 * Builds the toolbar above a grid: the search field, a combo box of saved named filters, a button
 * that opens a FilterDialog and a clear button. Picking a name loads that saved filter into the
 * dialog and applies it; clearing the combo box clears and applies an empty one. Save and delete
 * events from the dialog edit gridFiltersList, call serverServiceHelper.saveConfig(), and rebuild
 * the name lookup map and the combo items through filterListChanged. Before saving, the user may
 * be asked to overwrite an existing name and then to take the default flag from another filter.
 */
package com.brimemex.utils.pusk.views.components.grids.filter;

import com.brimemex.utils.pusk.model.gridFilter.GridFilters;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.filter.GridFilter;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBoxVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.shared.Registration;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FilterLayout extends FormLayout {

    private final ServerServiceHelper serverServiceHelper;
    private final TextField searchTextField;
    private HorizontalLayout btnLayout;
    /**
     * The list passed in by the caller, edited in place on save and delete.
     */
    private List<GridFilters> gridFiltersList;
    private Button filterBtn = new Button("Фильтр", VaadinIcon.FILTER.create());
    private ComboBox<String> comboBox = new ComboBox<>();
    /**
     * Name-to-filter lookup derived from gridFiltersList; it goes stale unless filterListChanged
     * runs after every list change.
     */
    private Map<String, GridFilters> gridFiltersMap;
    private FilterDialog filterDialog;

    public FilterLayout(ServerServiceHelper serverServiceHelper,
                        TextField searchTextField,
                        List<GridFilters> gridFiltersList,
                        GridFilter filter,
                        Map<String, ColumnPart> columnParts) {
        this.serverServiceHelper = serverServiceHelper;
        this.searchTextField = searchTextField;
        this.gridFiltersList = gridFiltersList;

        filterListChanged();

        filterBtn.addThemeVariants(ButtonVariant.LUMO_SMALL);
        filterBtn.setMinWidth("100px");

        // The dialog starts with an empty GridFilters and receives the grid filter's
        // setAdvancedFilters as the target for applied filters.
        filterDialog = new FilterDialog(new GridFilters(), filter::setAdvancedFilters, columnParts);

        filterBtn.addClickListener(event -> {
            filterDialog.open();
        });

        comboBox.setClearButtonVisible(true);
        comboBox.addThemeVariants(ComboBoxVariant.LUMO_SMALL);
        comboBox.setPlaceholder("Выберите фильтр");
        comboBox.addValueChangeListener(event -> {
            selectFilter(event.getValue());
        });

        // The value listener is added before this loop, so selecting the first filter marked
        // useByDefault also applies it through selectFilter.
        for(GridFilters gridFilters : gridFiltersList){
            if (gridFilters.isUseByDefault()){
                comboBox.setValue(gridFilters.getName());
                break;
            }
        }

        // Setting the combo box to null triggers selectFilter only when a filter was selected;
        // clearGridFilter runs in either case, and then listeners get a ClearEvent.
        Button clearBtn = ViewUtil.getClearButton(e -> {
            comboBox.setValue(null);
            filterDialog.clearGridFilter();
            fireEvent(new ClearEvent(this));
        });

        filterDialog.addListener(FilterDialog.SaveEvent.class, event -> {
            saveFilterListener(event.getGridFilters(), event.getOldFilterName());
        });

        filterDialog.addListener(FilterDialog.DeleteEvent.class, event -> {
            deleteFilterListener(event.getGridFilters());
        });

        btnLayout = new HorizontalLayout(comboBox, filterBtn, clearBtn);


        add(searchTextField, btnLayout);

        // One column below 900px wide and three above it, where the button row takes two of the
        // three.
        setResponsiveSteps(new ResponsiveStep("0", 1),
                new ResponsiveStep("900px", 3));

        setColspan(searchTextField, 1);
        setColspan(btnLayout, 2);
    }

    public void addComponentToEnd(Component component){
        btnLayout.add(component);
    }

    private void filterListChanged(){
        // If names repeat, the first filter in the list wins. The combo items go through a set, so
        // each name shows once and list order is not guaranteed.
        gridFiltersMap = gridFiltersList.stream()
                .collect(Collectors.toMap(GridFilters::getName, e -> e, (oldValue, newValue) -> oldValue));
        comboBox.setItems(gridFiltersList.stream().map(GridFilters::getName).collect(Collectors.toSet()));
    }

    /**
     * Null is ignored. If the deleted filter is the selected one, the combo box is cleared first,
     * which clears the grid filter through selectFilter. The map and combo items are rebuilt only
     * after saveConfig.
     */
    private void deleteFilterListener(GridFilters deletedGridFilters) {

        if (deletedGridFilters == null) return;

        if (gridFiltersList.contains(deletedGridFilters)) {
            gridFiltersList.remove(deletedGridFilters);
        }

        if (deletedGridFilters.getName() != null && deletedGridFilters.getName().equals(comboBox.getValue())) {
            comboBox.setValue(null);
        }

        serverServiceHelper.saveConfig();

        filterListChanged();
        filterDialog.close();
    }

    private void saveFilterListener(GridFilters newGridFilters, String oldFilterName) {

        // A name already in the map asks before overwriting unless it is the currently selected
        // filter, which counts as editing it in place. Without a clash, only a filter marked as
        // default goes through the default check.
        if (gridFiltersMap.containsKey(newGridFilters.getName()) && !newGridFilters.getName().equals(comboBox.getValue())) {

            MessageDialog messageDialog = new MessageDialog(
                    new MessageDialog.Message("Фильтр с данным именем уже существует."),
                    new MessageDialog.Message("Перезаписать фильтр?", "primary-color"));

            messageDialog.setOkBtnText("Да");
            messageDialog.getOkBtn().addClickListener(event -> {
                checkUsingByDefaultAndSave(newGridFilters, oldFilterName);
                messageDialog.close();
                filterDialog.close();
            });

            messageDialog.open();

        } else {
            if (newGridFilters.isUseByDefault()) {
                checkUsingByDefaultAndSave(newGridFilters, oldFilterName);
            } else {
                saveAndApplyFilter(newGridFilters, oldFilterName);
            }
        }
    }

    private void checkUsingByDefaultAndSave(GridFilters newGridFilters, String oldFilterName) {

        // Looks for another filter under a different name that is already the default; findFirst
        // means only the first such filter is reported and unset.
        GridFilters oldGridFiltersByDefault = gridFiltersList.stream()
                .filter(f -> {
                    return f.isUseByDefault() && !f.getName().equals(newGridFilters.getName());
                }).findFirst().orElse(null);

        if (newGridFilters.isUseByDefault() && oldGridFiltersByDefault != null) {
            MessageDialog messageDialog = new MessageDialog(
                    new MessageDialog.Message("Фильтр \"" + oldGridFiltersByDefault.getName() + "\" уже установлен как фильтр по умолчанию."),
                    new MessageDialog.Message("Использовать новый фильтр по умолчанию?", "primary-color"));

            messageDialog.setOkBtnText("Да");
            messageDialog.getOkBtn().addClickListener(event -> {
                // The old default loses its flag only once the user confirms.
                oldGridFiltersByDefault.setUseByDefault(false);
                saveAndApplyFilter(newGridFilters, oldFilterName);
                messageDialog.close();
            });

            messageDialog.open();

        } else {
            saveAndApplyFilter(newGridFilters, oldFilterName);
        }
    }

    /**
     * Null means the combo box was cleared; any other name is looked up in gridFiltersMap, so the
     * map must be current.
     */
    private void selectFilter(String filterName) {

        if (filterName == null) {
            filterDialog.clearGridFilterAndApply();
        } else {
            GridFilters selectedGridFilters = gridFiltersMap.get(filterName);
            filterDialog.setGridFiltersAndApply(selectedGridFilters);
        }

    }

    /**
     * Applies the dialog's filter first, then replaces the stored entry. When a filter is renamed,
     * the entry under oldFilterName is removed, and so is any entry already holding the new name.
     * For example, renaming A to B while B exists removes both A and B and adds the new B once. A
     * missing key yields null, and remove then finds nothing.
     */
    private void saveAndApplyFilter(GridFilters newGridFilters, String oldFilterName) {

        filterDialog.applyFilter();

        GridFilters gridFilters;

        if (oldFilterName != null && !oldFilterName.isEmpty()) {
            gridFilters = gridFiltersMap.get(oldFilterName);
        } else {
            gridFilters = gridFiltersMap.get(newGridFilters.getName());
        }

        if (gridFilters != null) {
            //Удаляем старый фильтр
            gridFiltersList.remove(gridFilters);
        }
        //Удаляем перезаписываемый фильтр с тем же именем
        gridFiltersList.remove(gridFiltersMap.get(newGridFilters.getName()));


        gridFiltersList.add(newGridFilters);

        serverServiceHelper.saveConfig();

        //Обновляем список
        filterListChanged();

        // Selecting the new name fires selectFilter, which loads the saved filter from the rebuilt
        // map when the name differs from the previous selection.
        comboBox.setValue(newGridFilters.getName());
        filterDialog.close();
    }


    /**
     * Fired by the clear button; false marks it as raised by server code rather than by the
     * client.
     */
    public static class ClearEvent extends ComponentEvent<FilterLayout> {
        protected ClearEvent(FilterLayout source) {
            super(source, false);
        }
    }


    /**
     * Exposes the component event bus so outside code can listen for ClearEvent; the returned
     * Registration removes the listener.
     */
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType,
                                                                  ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }

}
