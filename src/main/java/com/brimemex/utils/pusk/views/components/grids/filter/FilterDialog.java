/*
 * Dialog for editing a named set of value conditions (GridFilters) on grid columns. Each
 * ValueFilter is shown as a FilterElement row in filterElementsLayout, and the filters list is
 * kept in step with those rows; a row's delete button is disabled when only one condition is left.
 * The name and default flag go through a BeanValidationBinder. Apply validates the rows and passes
 * the list to filterChangeConsumer; Save also writes the name and flag and fires SaveEvent; Delete
 * fires DeleteEvent and then resets to a blank set. Each time the dialog opens, it rebuilds its
 * rows from the current gridFilters.
 */
package com.brimemex.utils.pusk.views.components.grids.filter;

import com.brimemex.utils.pusk.model.gridFilter.GridFilters;
import com.brimemex.utils.pusk.model.gridFilter.ValueFilter;
import com.brimemex.utils.pusk.views.components.dialogs.DraggableDialog;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class FilterDialog extends DraggableDialog {

    private Consumer<List<ValueFilter>> filterChangeConsumer;

    private VerticalLayout filterElementsLayout = new VerticalLayout();
    private TextField filterName = new TextField("Имя фильтра");
    private Checkbox useByDefault = new Checkbox("Использовать по умолчанию");

    private Button applyBtn = new Button("Применить");
    private Button saveBtn = new Button("Сохранить и применить");
    private Button cleanBtn = new Button("Очистить");
    private Button deleteBtn = new Button("Удалить");

    private Button addNewValueFilterBtn = new Button("Добавить условие", VaadinIcon.PLUS.create());

    private List<ValueFilter> filters;
    private Map<String, ColumnPart> columnsParts;
    private GridFilters gridFilters;

    private BeanValidationBinder<GridFilters> binder;

    /**
     * Name captured by the last setGridFilters call, so a save can report the name the set had
     * before it was edited.
     */
    private String oldFilterName;

    public FilterDialog(GridFilters gridFilters, Consumer<List<ValueFilter>> filterChangeConsumer,
                        Map<String, ColumnPart> columnsParts) {
        super("Добавление нового фильтра");
        this.gridFilters = gridFilters;
        this.filterChangeConsumer = filterChangeConsumer;
        this.columnsParts = columnsParts;
        filters = new ArrayList<>();
        binder = new BeanValidationBinder<>(GridFilters.class);

        //style Btn
        addNewValueFilterBtn.addThemeVariants(ButtonVariant.LUMO_SUCCESS);
        saveBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        deleteBtn.addThemeVariants(ButtonVariant.LUMO_ERROR);
        //btn click
        applyBtn.addClickListener(e -> applyFilter());
        cleanBtn.addClickListener(e -> clearFilters());
        // The field filters is read when the click happens, so new rows go into whichever list the
        // dialog holds at that moment, even after a clear or a load has replaced it.
        addNewValueFilterBtn.addClickListener(e -> createNewValueFilter(filterElementsLayout, columnsParts, filters));
        saveBtn.addClickListener(e -> {
            // validate also copies each valid row into its ValueFilter, so the list below already
            // holds the edited values.
            if (!validate()) {
                return;
            }
            // An empty name is replaced with a placeholder before it is written, so a saved set
            // always has a non-empty name.
            if (filterName.getValue().isEmpty()) {
                filterName.setValue("Без имени");
            }
            binder.writeBeanIfValid(this.gridFilters);
            this.gridFilters.setFilters(filters);
            // Listeners receive both the possibly renamed set and the name it had when loaded, so
            // they can compare the two.
            fireEvent(new SaveEvent(this, this.gridFilters, oldFilterName));
        });
        deleteBtn.addClickListener(e -> {
            // The event is fired before the reset, so listeners still receive the set being
            // deleted rather than the blank one that replaces it.
            fireEvent(new DeleteEvent(this, this.gridFilters));
            clearGridFilterAndApply();
            // Only readBean is used here and no bean is ever set, so refreshing clears the name
            // and checkbox fields to match the blank set.
            binder.refreshFields();
        });

        //style inputText
        filterName.setWidthFull();

        // Reopening drops any unsaved edits to the name and flag, and it rebuilds the rows from
        // the current gridFilters.
        addOpenedChangeListener(e -> {
            if (e.isOpened()) {
                binder.readBean(this.gridFilters);
                setGridFilters(this.gridFilters);
            }
        });

        filterElementsLayout.setPadding(false);
        filterElementsLayout.setSpacing(false);

        HorizontalLayout btnLayout = new HorizontalLayout(
                new HorizontalLayout(addNewValueFilterBtn, cleanBtn, deleteBtn),
                new HorizontalLayout(applyBtn, saveBtn));
        btnLayout.setWidthFull();
        btnLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        FormLayout headerLayout = new FormLayout(filterName, useByDefault);
        // Breakpoint "0" with two columns keeps the name field and the checkbox side by side at
        // every width.
        headerLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2));
        bind(gridFilters);
        getFooter().add(btnLayout);
        add(headerLayout, filterElementsLayout);
        setMinWidth("800px");
    }

    /**
     * Each call adds another binding for the same two fields, and it only reads the given object
     * into them; nothing is written back until writeBeanIfValid.
     */
    public void bind(GridFilters gridFilters) {
        binder.forField(useByDefault)
                .bind(GridFilters::isUseByDefault, GridFilters::setUseByDefault);
        binder.forField(filterName)
                .bind(GridFilters::getName, GridFilters::setName);
        binder.readBean(gridFilters);
    }

    /**
     * Rows are checked in layout order, and each valid row is written before the next one is
     * checked. At the first invalid row the method stops: earlier rows keep their written values
     * and later rows are left untouched.
     */
    private boolean validate() {
        for (Component c : filterElementsLayout.getChildren().collect(Collectors.toList())) {
            if (c instanceof FilterElement) {
                FilterElement filterElement = (FilterElement) c;
                if (filterElement.validate()) {
                    filterElement.writeBeanIfValid();
                } else {
                    ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Passes the new one-row list to the consumer without validating it, so the grid receives a
     * single blank condition.
     */
    public void clearGridFilterAndApply() {
        clearGridFilter();
        filterChangeConsumer.accept(filters);
    }

    /**
     * Unlike clearFilters, this also replaces gridFilters with a fresh object, so a later save no
     * longer writes into the set that was loaded.
     */
    public void clearGridFilter() {
        gridFilters = new GridFilters();
        filterElementsLayout.removeAll();
        filters = new ArrayList<>();
        createNewValueFilter(filterElementsLayout, columnsParts, filters);
    }

    /**
     * Keeps the current gridFilters, so saving afterwards stores the blank condition under the
     * loaded set's name.
     */
    public void clearFilters() {
        filterElementsLayout.removeAll();
        filters = new ArrayList<>();
        createNewValueFilter(filterElementsLayout, columnsParts, filters);
    }

    private void createNewValueFilter(VerticalLayout verticalLayout, Map<String, ColumnPart> columnsParts,
                                      List<ValueFilter> filters) {
        ValueFilter valueFilter = new ValueFilter();
        this.filters.add(valueFilter);
        addFilterElement(verticalLayout, columnsParts, filters, valueFilter);
    }

    /**
     * The delete listener captures this list and this row. The list is the same object as the
     * filters field only until a clear or a load replaces the field.
     */
    private void addFilterElement(VerticalLayout verticalLayout, Map<String, ColumnPart> columnsParts, List<ValueFilter> filters, ValueFilter valueFilter) {
        FilterElement filterElement = new FilterElement(valueFilter, columnsParts);
        filterElement.setWidthFull();

        filterElement.getDeleteBtn().addClickListener(e -> {
            filters.remove(valueFilter);
            // Enabling depends only on the list size, so it is correct even though the row is
            // removed afterwards; for example, two rows minus one leaves size 1 and disables the
            // remaining button.
            setEnableDeleteBtn(verticalLayout, filters);
            verticalLayout.remove(filterElement);
        });

        verticalLayout.add(filterElement);
        setEnableDeleteBtn(verticalLayout, filters);
    }

    private void setEnableDeleteBtn(VerticalLayout verticalLayout, List<ValueFilter> filters) {
        //запрещаем удаление, если остался только один фильтр
        boolean setEnabled = filters.size() > 1 ? true : false;

        verticalLayout.getChildren().forEach(i -> {
            if (i instanceof FilterElement) {
                Button deleteBtn = ((FilterElement) i).getDeleteBtn();
                if (setEnabled) {
                    deleteBtn.setEnabled(true);
                } else {
                    deleteBtn.setEnabled(false);
                }
            }
        });
    }

    public void setGridFiltersAndApply(GridFilters gridFilters) {
        setGridFilters(gridFilters);
        applyFilter();
    }

    /**
     * The filters field becomes the passed object's own list, so any added, deleted or validated
     * row changes that GridFilters directly. An empty list first gets one blank ValueFilter, which
     * also changes the caller's object.
     */
    public void setGridFilters(GridFilters gridFilters) {
        this.oldFilterName = gridFilters.getName();
        filterElementsLayout.removeAll();
        this.gridFilters = gridFilters;
        if (this.gridFilters.getFilters().isEmpty()) {
            this.gridFilters.getFilters().add(new ValueFilter());
        }
        binder.readBean(gridFilters);
        filters = gridFilters.getFilters();
        gridFilters.getFilters().forEach(f -> addFilterElement(filterElementsLayout, columnsParts, filters, f));

        // A null name marks a set that has not been saved yet: it gets the header for adding a new
        // filter, and the delete button is hidden.
        if (this.gridFilters.getName() != null) {
            headerH3.setText("Редактирование фильтра");
        } else {
            headerH3.setText("Добавление нового фильтра");
        }

        deleteBtn.setVisible(this.gridFilters.getName() != null);
    }

    public void applyFilter() {
        if (!validate()) {
            return;
        }
        // The consumer receives the live list rather than a copy, so later edits in the dialog
        // change the same objects.
        filterChangeConsumer.accept(filters);
    }

    public static class SaveEvent extends ComponentEvent<FilterDialog> {

        private GridFilters gridFilters;
        private String oldFilterName;

        protected SaveEvent(FilterDialog source, GridFilters gridFilters, String oldFilterName) {
            // The false flag marks the event as raised by server code, not by the browser.
            super(source, false);
            this.gridFilters = gridFilters;
            this.oldFilterName = oldFilterName;
        }

        public GridFilters getGridFilters() {
            return gridFilters;
        }

        public String getOldFilterName() {
            return oldFilterName;
        }

    }

    public static class DeleteEvent extends ComponentEvent<FilterDialog> {

        private GridFilters gridFilters;

        /**
         * Carries the set as it was before the dialog replaces it with a blank GridFilters.
         */
        protected DeleteEvent(FilterDialog source, GridFilters gridFilters) {
            super(source, false);
            this.gridFilters = gridFilters;
        }

        public GridFilters getGridFilters() {
            return gridFilters;
        }
    }

    /**
     * Exposes the dialog's event bus so outside code can subscribe to SaveEvent or DeleteEvent;
     * the returned Registration removes the listener.
     */
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType,
                                                                  ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }


}
