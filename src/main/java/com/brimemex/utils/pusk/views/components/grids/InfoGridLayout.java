/*
 * Wraps a Vaadin Grid in a vertical layout with a search row, optional per-column header filters,
 * a footer showing counts, and column settings (visibility, order, width) that the user can
 * persist. Subclasses supply the column definitions through loadColumnsParts and the style, click
 * and selection hooks. They then feed rows through setGridItems, which hands the new data view to
 * the shared GridFilter. The search field, header filters and cell-focus menu all write into that
 * GridFilter, and each resulting item-count change refreshes the footer. A settings object bound
 * by getSettingsBtn is updated by column and menu listeners, each followed by
 * serverServiceHelper.saveConfig(). applySavedSettings replays that object onto the grid and
 * offers a reset dialog if this fails.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com.brimemex.utils.pusk.model.gridFilter.GridFilters;
import com.brimemex.utils.pusk.model.gridSettings.ColumnSettings;
import com.brimemex.utils.pusk.model.gridSettings.GridSettings;
import com.brimemex.utils.pusk.model.gridSettings.GridSettingsWithFilter;
import com.brimemex.utils.pusk.views.components.ExportContextMenu;
import com.brimemex.utils.pusk.views.components.SettingsGridContextMenu;
import com.brimemex.utils.pusk.views.components.SettingsGridWithFilterContextMenu;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.grids.filter.FilterLayout;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.filter.GridFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.AdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.DateAdvancedFilter;
import com.brimemex.utils.pusk.views.utils.SettingsMenu;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSelectionModel;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.dataview.GridListDataView;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base layout for one filterable, configurable grid of T rows; subclasses decide columns, row
 * class names and reactions to clicks and selection.
 */
public abstract class InfoGridLayout<T> extends VerticalLayout {
    private Grid<T> grid;
    /**
     * Column definitions keyed by column key; each key becomes the key of its grid column and of
     * its header component.
     */
    private Map<String, ColumnPart> columnsParts;
    protected final ServerServiceHelper serverServiceHelper;
    /**
     * Lookup from column key to grid column, rebuilt by saveDefaultColumnsSettings whenever
     * columns are added.
     */
    protected Map<String, Grid.Column<T>> columns;
    protected List<Grid.Column<T>> columnOrderByDefault;
    /**
     * Header component per column key; null means the headers must be rebuilt on the next
     * setFilterHeader call.
     */
    private Map<String, GridHeader> headersComponents;
    /**
     * Created only when header filters are enabled, so reloadColumns uses non-null as that flag.
     */
    protected SettingsMenu filterItemContextMenu;
    protected GridFilter<T> filter;
    protected HorizontalLayout btnLayout;
    protected HorizontalLayout searchHorizontalLayout;
    protected TextField searchTextField;
    private SettingsGridContextMenu<T> gridSettings;
    private GridSettings userGridSettings;
    private FormLayout searchLayout;
    /**
     * Size of the last list passed to setGridItems, used as the unfiltered total in the footer and
     * selection logic.
     */
    private int allGridItemsSize;
    private Span footerInfo;
    private String allItemsInfo = "Всего: %d";
    private String visibleRowsInfo = ", отфильтровано: %d";
    private String selectedItemsInfo = ", выбрано: %d";

    private static final Logger LOGGER = LoggerFactory.getLogger(NumberField.class);

    /**
     * Order matters here: filter must exist before addColumns registers column filters, and
     * setFilterHeader inside configFilters needs the columns map that addColumns fills. The
     * selection mode is set last, after footerInfo exists, because its listener refreshes the
     * footer.
     */
    public InfoGridLayout(ServerServiceHelper serverServiceHelper, boolean useHeaderFilter) {
        this.serverServiceHelper = serverServiceHelper;

        grid = new Grid<>();
        columnsParts = new LinkedHashMap<>();
        grid.addThemeVariants(GridVariant.LUMO_COLUMN_BORDERS);
        grid.addThemeVariants(GridVariant.LUMO_COMPACT);
        grid.setColumnReorderingAllowed(true);

        this.setPadding(false);
        this.getStyle().set("padding-left", "20px");
        grid.addClassName("grid-header-pointer");
        add(grid);

        filter = new GridFilter<>();
        addColumns(loadColumnsParts());
        configFilters(useHeaderFilter);

        grid.addItemClickListener(e -> addItemClickListener(e));
        grid.setClassNameGenerator(i -> setClassNameGenerator(i));
        // Filtering and new items both change the item count, so this keeps the footer in step
        // with what is shown.
        grid.getGenericDataView().addItemCountChangeListener(e -> setFooterInfo());

        footerInfo = new Span();
        footerInfo.getStyle().set("padding-bottom", "12px");
        add(footerInfo);

        // Each call to setSelectionModeToGrid registers one more selection listener alongside any
        // earlier ones.
        setSelectionModeToGrid(Grid.SelectionMode.SINGLE);
    }

    protected abstract String setClassNameGenerator(T i);

    protected abstract void addSelectionListener(SelectionEvent<Grid<T>, T> e);

    protected abstract void addItemClickListener(ItemClickEvent<T> e);

    protected void addClassNameToGrid(String className) {
        this.grid.addClassName(className);
    }

    /**
     * When nothing is filtered out, the grid selection is returned as is; otherwise it is cut down
     * to rows still in the view. Example: 10 items, 3 selected, filter shows 5 of which 1 is
     * selected, so 1 item is returned.
     */
    protected Set<T> getGridSelectedItems() {
        Set<T> selectedItems = grid.getSelectedItems();
        if (isAllItemsSelected()) {
            return selectedItems;
        }
        return filterSelectedItemsInView(selectedItems);
    }

    /**
     * True when the data view's current item count equals allGridItemsSize, meaning no row is
     * hidden by a filter.
     */
    private boolean isAllItemsSelected() {
        return grid.getGenericDataView().getItems().count() == allGridItemsSize;
    }

    private Set<T> filterSelectedItemsInView(Set<T> selectedItems) {
        return grid.getGenericDataView().getItems()
                .filter(i -> selectedItems.contains(i))
                .collect(Collectors.toSet());
    }

    public List<Grid.Column<T>> getGridColumns() {
        return grid.getColumns();
    }

    public List<T> getGridItems() {
        return grid.getGenericDataView().getItems().toList();
    }

    protected GridSelectionModel<T> setSelectionModeToGrid(Grid.SelectionMode selectionMode) {
        GridSelectionModel<T> selectionModel = grid.setSelectionMode(selectionMode);
        grid.addSelectionListener(e -> {
            setFooterInfo();
            addSelectionListener(e);
        });
        return selectionModel;
    }

    protected GridContextMenu<T> addContextMenuToGrid() {
        return grid.addContextMenu();
    }

    public void selectItem(T item) {
        grid.select(item);
    }

    protected void deselectItem(T item) {
        grid.deselect(item);
    }

    protected void deselectAll() {
        grid.deselectAll();
    }

    /**
     * Builds the footer from up to three parts. Example: total 10, visible 4, selected 2 gives the
     * total part with 10, the filtered part with 4, and the selected part with 2. With no filter
     * and no selection, only the total part is shown.
     */
    public void setFooterInfo() {
        long visibleRowsCount = getVisibleRowsCount();
        int selectedRowsCount = getSelectedRowsCount();

        StringBuilder footerText = new StringBuilder();
        footerText.append(formatAllItemsInfo());

        if (allGridItemsSize != visibleRowsCount) {
            footerText.append(formatVisibleRowsInfo(visibleRowsCount));
        }

        if (selectedRowsCount > 0) {
            footerText.append(formatSelectedRowsInfo(selectedRowsCount));
        }

        footerInfo.setText(footerText.toString());
    }

    private long getVisibleRowsCount() {
        return grid.getGenericDataView() != null
                && grid.getGenericDataView().getItems() != null
                ? grid.getGenericDataView().getItems().count()
                : 0;
    }

    private int getSelectedRowsCount() {
        Set<?> selectedItems = getGridSelectedItems();
        return selectedItems != null ? selectedItems.size() : 0;
    }

    private String formatAllItemsInfo() {
        return String.format(allItemsInfo, allGridItemsSize);
    }

    private String formatVisibleRowsInfo(long visibleRowsCount) {
        return String.format(visibleRowsInfo, visibleRowsCount);
    }

    private String formatSelectedRowsInfo(int selectedRowsCount) {
        return String.format(selectedItemsInfo, selectedRowsCount);
    }

    /**
     * Builds the search row above the grid. The search field takes one of four columns and the
     * button bar the remaining three, aligned right. The filter menu starts with no action;
     * addCellFocusListener sets its action on each cell focus.
     */
    private void configFilters(boolean useHeaderFilter) {
        if (useHeaderFilter) {
            filterItemContextMenu = new SettingsMenu<>(VaadinIcon.FILTER, "Отбор по значению", null);
            addCellFocusListener();
        }
        setFilterHeader(useHeaderFilter);

        this.btnLayout = new HorizontalLayout();

        searchTextField = getSearchTextField();
        searchHorizontalLayout = new HorizontalLayout(searchTextField);
        searchHorizontalLayout.setAlignItems(FlexComponent.Alignment.BASELINE);

        searchLayout = new FormLayout(searchHorizontalLayout, btnLayout);
        searchLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 4)
        );
        searchLayout.setColspan(btnLayout, 3);
        btnLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        addComponentAsFirst(searchLayout);
    }

    /**
     * Replaces the rows, records the new total and rebinds the filter to the new data view so
     * existing filters apply to the new data.
     */
    protected void setGridItems(List<T> items) {
        GridListDataView<T> dataView = grid.setItems(items);
        allGridItemsSize = items.size();
        filter.setDataView(dataView);
    }

    protected abstract Map<String, ColumnPart> loadColumnsParts();

    /** Пересоздает колонки, если их набор зависит от полей наследника (они еще не заданы при вызове из конструктора) */
    protected void reloadColumns() {
        // Clearing headersComponents forces setFilterHeader to build headers for the new columns,
        // which are shown only if header filters were enabled at construction.
        grid.removeAllColumns();
        headersComponents = null;
        addColumns(loadColumnsParts());
        setFilterHeader(filterItemContextMenu != null);
    }

    /**
     * Component columns render through a ComponentRenderer. Plain columns are always sortable,
     * while component columns are sortable only with a comparator. Columns whose part has a filter
     * get a matching entry in GridFilter under the same key. Every column is then made resizable
     * and auto-width, and the result is captured as the default layout.
     */
    private void addColumns(Map<String, ColumnPart> columnsParts) {
        this.columnsParts = columnsParts;
        for (Map.Entry<String, ColumnPart> entry : columnsParts.entrySet()) {
            ColumnPart columnPart = entry.getValue();
            Grid.Column column;
            if (columnPart.isComponent()) {
                column = grid.addColumn(new ComponentRenderer<>(columnPart.getColumnProvider()));
            } else {
                column = grid.addColumn(entry.getValue().getColumnProvider());
            }
            if (columnPart.getComparator() != null) {
                column.setComparator(columnPart.getComparator());
            }
            column.setSortable(!columnPart.isComponent() || columnPart.getComparator() != null);
            column.setKey(entry.getKey());
            if (columnPart.getColumnTextAlign() != null) {
                column.setTextAlign(columnPart.getColumnTextAlign());
            }

            if (columnPart.getFilter() != null) {
                Function<T, Object> function = getColumnFilterFunction(columnPart);
                filter.createColumnFilter(entry.getKey(), new GridFilter.Filter<>(function));
            }
        }
        grid.getColumns().forEach(col -> {
            col.setResizable(true);
            col.setAutoWidth(true);
        });
        saveDefaultColumnsSettings();
    }

    /**
     * On each cell focus the value-filter menu is hidden unless the column has a filter, an item
     * is focused and the cell's filter text is non-empty. In that case the menu action is rebound
     * to the focused column and value.
     */
    private void addCellFocusListener() {
        grid.addCellFocusListener(event -> {
            Grid.Column column = event.getColumn().orElse(null);
            if (column == null) {
                filterItemContextMenu.setHide(true);
                return;
            }
            String columnKey = column.getKey();
            ColumnPart columnPart = columnsParts.get(columnKey);

            if (columnPart == null || columnPart.getFilter() == null) {
                filterItemContextMenu.setHide(true);
                return;
            }

            Function<T, Object> function = getColumnFilterFunction(columnPart);

            T item = event.getItem().orElse(null);
            if (item == null) {
                filterItemContextMenu.setHide(true);
                return;
            }

            // A null value becomes an empty string, which hides the menu.
            String cellValue = Objects.toString(function.apply(item), "");

            filterItemContextMenu.setHide(cellValue.isEmpty());

            // Filter the focused column by the value of the focused cell, showing header filters if hidden
            filterItemContextMenu.setEvent((e) -> {
                // If that column's header filter field is hidden, header filters are shown first.
                // When settings are bound, columnSearch is recorded, pushed to the settings menu
                // and saved, so the choice survives reloads.
                if (!headersComponents.isEmpty()) {
                    if (!headersComponents.get(columnKey).isFilterFieldVisible()) {
                        setFilterHeader(true);

                        GridSettingsWithFilter userGridSettingsWithFilter = (GridSettingsWithFilter) userGridSettings;
                        if (userGridSettingsWithFilter != null) {
                            userGridSettingsWithFilter.setColumnSearch(true);
                            ((SettingsGridWithFilterContextMenu) gridSettings).setSettings(grid, userGridSettingsWithFilter);
                            serverServiceHelper.saveConfig();
                        }
                    }
                }
                // Puts the cell text into the column's header filter field.
                headersComponents.get(columnKey).setValue(cellValue);
            });
        });
    }

    /**
     * Date filters are turned into text with ViewUtil so they can match typed header values; other
     * filters use their function unchanged.
     */
    private Function<T, Object> getColumnFilterFunction(ColumnPart columnPart) {
        AdvancedFilter advancedFilter = columnPart.getFilter();
        Function<T, Object> function;
        if (advancedFilter instanceof DateAdvancedFilter) {
            function = f -> {
                return ViewUtil.convertDateToString((Date) advancedFilter.getFilterFunction().apply(f));
            };
        } else {
            function = columnPart.getFilter().getFilterFunction();
        }
        return function;
    }


    /**
     * ExportContextMenu attaches itself to the button and gets this layout as its data source.
     */
    protected Button getExportBtn(String name, boolean isConfigureColumns) {
        Button exportBtn = new Button("Экспорт", VaadinIcon.FILE_TABLE.create());
        exportBtn.addThemeVariants(ButtonVariant.LUMO_SMALL);
        new ExportContextMenu<>(serverServiceHelper, exportBtn, name, this, isConfigureColumns);
        return exportBtn;
    }

    /**
     * Removes the built-in search row and reuses the same search field inside the returned
     * FilterLayout, so typing still feeds the shared filter. The caller must add the returned
     * layout, and the layout's clear event resets every filter through clearFields.
     */
    protected FilterLayout getFilterLayout(List<GridFilters> gridFilters) {
        remove(searchLayout);
        FilterLayout filterLayout = new FilterLayout(serverServiceHelper, searchTextField, gridFilters, filter, columnsParts);
        filterLayout.addListener(FilterLayout.ClearEvent.class, clearEvent -> clearFields());
        return filterLayout;
    }

    /**
     * Clears the filter state, redraws headers so their fields drop old values, and empties the
     * search field.
     */
    protected void clearFields() {
        filter.clearFilter();
        if (headersComponents != null) {
            headersComponents.forEach((k, v) -> v.refreshHeader());
        }
        searchTextField.setValue("");
    }

    /**
     * EAGER mode pushes every keystroke into the common filter. The null check matters because the
     * listener reads the field, which may be unset.
     */
    protected TextField getSearchTextField() {
        TextField searchField = new TextField("Поиск");
        searchField.addValueChangeListener(e -> {
            if (filter != null) {
                filter.setCommonField(e.getValue());
            }
        });
        searchField.setValueChangeMode(ValueChangeMode.EAGER);
        searchField.setClearButtonVisible(true);
        searchField.getStyle().set("padding", "0px 0px 8px 0px");
        searchField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        searchField.setWidthFull();
        return searchField;
    }

    private Button getSettingsBtn() {
        Button settingsBtn = new Button("Настроить таблицу", VaadinIcon.COGS.create());
        settingsBtn.addThemeVariants(ButtonVariant.LUMO_SMALL);
        return settingsBtn;
    }

    /**
     * Besides the plain settings wiring, listens for the header-filter toggle in the menu, applies
     * it to the headers and saves the config.
     */
    protected Button getSettingsBtn(GridSettingsWithFilter gridSettingsWithFilter) {
        userGridSettings = gridSettingsWithFilter;
        Button settingsBtn = getSettingsBtn();
        setGridSettings(gridSettingsWithFilter);
        gridSettings = new SettingsGridWithFilterContextMenu<>(settingsBtn, grid, gridSettingsWithFilter);
        addContextMenuListener(gridSettings, gridSettingsWithFilter);
        gridSettings.addSaveListener(SettingsGridWithFilterContextMenu.HidingFilteringEvent.class, e -> {
            setFilterHeader(e.isColumnSearch());
            serverServiceHelper.saveConfig();
        });
        return settingsBtn;
    }

    /**
     * Binds plain settings: fills them from the grid if empty, tracks reorders and resizes, and
     * wires the menu's visibility, order and width actions.
     */
    protected Button getSettingsBtn(GridSettings gridSettings) {
        userGridSettings = gridSettings;
        Button settingsBtn = getSettingsBtn();
        setGridSettings(gridSettings);
        this.gridSettings = new SettingsGridContextMenu<>(settingsBtn, grid, gridSettings);
        addContextMenuListener(this.gridSettings, gridSettings);
        return settingsBtn;
    }

    protected Button getRefreshBtn(ComponentEventListener<ClickEvent<Button>> listener) {
        return ViewUtil.getRefreshBtn(listener);
    }

    /**
     * Visibility saves mark each settings column visible exactly when its key was selected, then
     * apply and save. Resetting the order restores columnOrderByDefault on the grid. Resetting
     * widths returns every column to auto width, clears the stored widths, recalculates and saves.
     */
    private void addContextMenuListener(SettingsGridContextMenu<T> gridSettings, GridSettings userGridSettings) {
        gridSettings.addSaveListener(SettingsGridContextMenu.ColumnVisibilityEvent.class, event -> {
            userGridSettings.getColumns().forEach(c -> {
                if (event.getSelectedColumns().contains(c.getKey())) {
                    c.setVisible(true);
                } else {
                    c.setVisible(false);
                }
            });
            changeVisibilityColumns(userGridSettings.getColumns());
            serverServiceHelper.saveConfig();
        });

        gridSettings.addSaveListener(SettingsGridContextMenu.ResetOrderEvent.class, event -> grid.setColumnOrder(columnOrderByDefault));

        gridSettings.addSaveListener(SettingsGridContextMenu.ResetWidthEvent.class, event -> {
            grid.getColumns().forEach(c -> c.setAutoWidth(true));
            userGridSettings.getColumns().forEach(c -> c.setWidth(null));
            grid.recalculateColumnWidths();
            serverServiceHelper.saveConfig();
        });
    }

    /**
     * Applies visibility, order and width, then shows or hides header filter fields according to
     * the saved columnSearch flag.
     */
    public void applySavedSettingsWithFilter(GridSettingsWithFilter gridSettingsWithFilter) {
        applySavedSettings(gridSettingsWithFilter);
        setFilterHeader(gridSettingsWithFilter.isColumnSearch());
    }

    /**
     * Headers are built once per column set. Filterable columns get a GridHeader wired to the
     * filter's setter and getter for that key. Each tooltip is the key, followed by the tooltip
     * type when one is set. Each later call only toggles filter field visibility on every header.
     * The columns map must already hold every key in columnsParts.
     */
    private void setFilterHeader(boolean useFilter) {
        if (headersComponents == null) {
            headersComponents = new HashMap<>();
            columnsParts.forEach((key, columnPart) -> {
                if (headersComponents.containsKey(key)) {
                    return;
                }
                String tooltipText = (columnPart.getTooltipType() != null) ? key + ", " + columnPart.getTooltipType() : key;
                GridHeader header;
                if (columnPart.getFilter() != null) {
                    header = new GridHeader(key, tooltipText, filter::setFilterColumnValue, filter::getColumnFilter);
                } else {
                    header = new GridHeader(key, tooltipText);
                }
                columns.get(key).setHeader(header);
                headersComponents.put(key, header);
            });
        }
        headersComponents.values().forEach(c -> c.setFilterFieldVisible(useFilter));
    }

    /**
     * Rebuilds the settings column list from the grid's current columns and visibility, numbers
     * them by the default order, and saves.
     */
    private void resetGridSettings(GridSettings gridSettings) {
        gridSettings.getColumns().clear();
        gridSettings.getColumns().addAll(grid.getColumns().stream().map(c -> new ColumnSettings(c.getKey(), c.isVisible())).toList());

        reorderingColumn(gridSettings.getColumns(), columnOrderByDefault);
        serverServiceHelper.saveConfig();
    }

    /**
     * Empty settings are first filled from the grid. Each client reorder then renumbers the
     * settings by the new order, and each resize stores the new width for the matching key; both
     * save the config.
     */
    private void setGridSettings(GridSettings gridSettings) {
        if (gridSettings.getColumns().isEmpty()) {
            resetGridSettings(gridSettings);
        }

        grid.addColumnReorderListener(e -> {
            reorderingColumn(gridSettings.getColumns(), e.getColumns());
            serverServiceHelper.saveConfig();
        });

        grid.addColumnResizeListener(e -> {
            for (ColumnSettings column : gridSettings.getColumns()) {
                if (column.getKey().equals(e.getResizedColumn().getKey())) {
                    column.setWidth(e.getResizedColumn().getWidth());
                    serverServiceHelper.saveConfig();
                    break;
                }
            }
        });
    }

    /**
     * Keys are unique here because each comes from a columnsParts map key.
     */
    private void saveDefaultColumnsSettings() {
        columns = grid.getColumns().stream().collect(Collectors.toMap(i -> i.getKey(), i -> i));
        columnOrderByDefault = grid.getColumns();
    }

    /**
     * Maps each key to its position in the new order, then copies positions into the settings.
     * Example: new order b, a, c gives b=0, a=1, c=2, so the settings entry for a gets order 1. A
     * settings key missing from the new order gets null.
     */
    private void reorderingColumn(List<ColumnSettings> settingsColumns, List<Grid.Column<T>> newOrderColumn) {
        Map<String, Integer> order = IntStream.range(0, newOrderColumn.size())
                .boxed()
                .collect(Collectors.toMap(
                        i -> newOrderColumn.get(i).getKey(),
                        i -> i
                ));
        settingsColumns.forEach(c -> {
            c.setOrder(order.get(c.getKey()));
        });
        setFooterInfo();
    }

    /**
     * When no settings column is marked visible, the grid is left as it is. Otherwise, listed
     * visible columns are shown with auto width and all others hidden.
     */
    private void changeVisibilityColumns(List<ColumnSettings> columns) {
        Set<String> visibleColumns = columns.stream().filter(c -> c.isVisible()).map(c -> c.getKey()).collect(Collectors.toSet());
        if (!visibleColumns.isEmpty()) {
            grid.getColumns().stream().forEach(c -> {
                if (visibleColumns.contains(c.getKey())) {
                    c.setVisible(true);
                    c.setAutoWidth(true);
                } else {
                    c.setVisible(false);
                }
            });
        }
    }

    /**
     * Replays settings in three steps: visibility, then order, then widths. The settings list is
     * sorted in place by order, and keys with no matching column are skipped. Columns with a
     * stored width lose auto width so the fixed width sticks. Any exception is logged and answered
     * with a reset offer, for instance a null order failing the comparator.
     */
    public void applySavedSettings(GridSettings gridSettings) {
        try {
            changeVisibilityColumns(gridSettings.getColumns());

            gridSettings.getColumns().sort(Comparator.comparing(ColumnSettings::getOrder));
            List<Grid.Column<T>> orderColumn = new ArrayList<>();
            gridSettings.getColumns().forEach(c -> {
                Grid.Column column = columns.get(c.getKey());
                if (column != null) {
                    orderColumn.add(column);
                }
            });
            grid.setColumnOrder(orderColumn);

            Map<String, String> mapWidth = gridSettings.getColumns().stream().filter(c -> c.getWidth() != null).collect(Collectors.toMap(i -> i.getKey(), i -> i.getWidth()));
            if (!mapWidth.isEmpty()) {
                grid.getColumns().stream().forEach(c -> {
                    if (mapWidth.containsKey(c.getKey())) {
                        c.setAutoWidth(false);
                        c.setWidth(mapWidth.get(c.getKey()));
                    }
                });
            }
            setFooterInfo();
        } catch (Exception e) {
            LOGGER.error("Error applying grid settings", e);
            showResetSettingsMessageDialog(gridSettings);
        }
    }

    /**
     * The dialog has only an OK button. Pressing it rebuilds the settings from the current grid
     * and pushes them into whichever settings menu type is bound.
     */
    private void showResetSettingsMessageDialog(GridSettings gridSettings) {
        MessageDialog messageDialog = new MessageDialog(new MessageDialog.Message("Часть сохраненных настроек таблицы не удалось применить. Для корректной работы необходим сброс настроек ширины, порядка и видимости некоторых колонок."));
        messageDialog.setOkBtnText("OK");
        messageDialog.setVisibleCancelBtn(false);
        messageDialog.getOkBtn().addClickListener(e -> {
            resetGridSettings(gridSettings);
            messageDialog.close();
            if (this.gridSettings instanceof SettingsGridWithFilterContextMenu) {
                ((SettingsGridWithFilterContextMenu) this.gridSettings).setSettings(grid, (GridSettingsWithFilter) gridSettings);
            } else {
                this.gridSettings.setSettings(grid, gridSettings);
            }
        });
        messageDialog.open();
    }

    /**
     * Makes the grid re-read its items from the data provider, for example after rows changed in
     * place.
     */
    public void refresh() {
        grid.getDataProvider().refreshAll();
    }

    /**
     * Returns the live map, so changes made by callers affect this layout.
     */
    public Map<String, ColumnPart> getColumnsParts() {
        return columnsParts;
    }
}
