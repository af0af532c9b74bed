/*
 * Shows info bases in a multi-select grid with three text columns and two flag columns, plus
 * buttons for group processing, export and refresh. fillGrid loads the rows and stores the server
 * config and cluster id that the buttons and the click handler pass on; until it runs, both are
 * null. Selecting a row that is still loading or lacks access undoes that selection and shows a
 * notice, and clicking a row fires an InfoBaseSelectedFromGridEvent on the current UI.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.dialogs.InfoBasesUpdateDialog;
import com.brimemex.utils.pusk.views.events.InfoBaseSelectedFromGridEvent;
import com.brimemex.utils.pusk.views.events.InfoBasesInitRefreshingEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.InfoBaseInfoWrapper;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.StringAdvancedFilter;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.function.ValueProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class InfoBasesGrid extends InfoGridLayout<InfoBaseInfoWrapper> {
    private static final String INFOBASE_NAME = "Имя инфобазы";
    private static final String INFOBASE_DESCRIPTION = "Описание инфобазы";
    private static final String DATABASE_NAME = "Имя базы данных";
    private static final String SESSIONS_DENIED = "Блокировка начала сеансов";
    private static final String SCHEDULED_JOBS_DENIED = "Блокировка регламентных заданий включена";

    private final Notification notification;
    /**
     * Both are set only by fillGrid; the dialog, the refresh event and the click event read the
     * latest values.
     */
    private ServerConfig serverConfig;
    private UUID clusterId;

    public InfoBasesGrid(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper, false);
        addClassNameToGrid("grid-pointer");

         notification = new Notification("Выбрать можно только инфобазы к которым информация загружена и имеется доступ");
        notification.setPosition(Notification.Position.TOP_CENTER);
        notification.setDuration(5000);
        setSelectionModeToGrid(Grid.SelectionMode.MULTI);

        createGridManagementSettings();
    }

    private void createGridManagementSettings() {
        Button updateBtn = new Button("Групповая обработка...", e -> {
            // With nothing selected, an error is shown and no dialog opens.
            if (getGridSelectedItems().size() == 0) {
                ViewUtil.showErrorNotification("Необходимо выбрать, хотя бы, один элемент");
                return;
            }
            // The dialog gets the selection as it is at click time, plus the context from the last
            // fillGrid.
            InfoBasesUpdateDialog infoBasesUpdateDialog = new InfoBasesUpdateDialog(serverServiceHelper, serverConfig, clusterId, "Групповая обработка", getGridSelectedItems());
            infoBasesUpdateDialog.open();
        });
        updateBtn.addThemeVariants(ButtonVariant.LUMO_SMALL);

        // Refresh does not reload the grid itself; it fires an event on the current UI with the
        // stored cluster id and server config.
        Button refreshBtn = ViewUtil.getRefreshBtn(e ->
                ComponentUtil.fireEvent(UI.getCurrent(), new InfoBasesInitRefreshingEvent(this, false, clusterId, serverConfig)));

        btnLayout.add(updateBtn, getExportBtn("Инфобазы", false), refreshBtn);
    }

    public void fillGrid(List<InfoBaseInfoWrapper> infoBases, ServerConfig serverConfig, UUID clusterId) {
        // The selection is saved before the items are replaced and restored afterwards for rows
        // still present, matched by equals; with A and B selected and new rows B and C, only B is
        // selected again.
        Set<InfoBaseInfoWrapper> selected = getGridSelectedItems();
        deselectAll();
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        setGridItems(infoBases);
        selected.stream().filter(infoBases::contains).forEach(this::selectItem);
        // Reapplies the search box text to the filter, so the new rows are filtered by the text
        // already typed.
        if (searchTextField.getValue() != null) filter.setCommonField(searchTextField.getValue());
    }

    @Override
    protected String setClassNameGenerator(InfoBaseInfoWrapper infoBase) {
        // Null means no extra CSS class for any row.
        return null;
    }

    @Override
    protected void addSelectionListener(SelectionEvent<Grid<InfoBaseInfoWrapper>, InfoBaseInfoWrapper> infoBaseInfoWrapperSelectionEvent) {
        // Every selected row that is still loading or has no access is deselected, and the notice
        // is opened once per such row.
        infoBaseInfoWrapperSelectionEvent.getAllSelectedItems().forEach(i -> {
            if (i.isLoading() || !i.isHasAccess()) {
                notification.open();
                deselectItem(i);
            }
        });
    }

    @Override
    protected void addItemClickListener(ItemClickEvent<InfoBaseInfoWrapper> event) {
        // Clicks that carry no item fire nothing; otherwise the event carries the cluster id, the
        // row's info base id and the server config.
        if (event.getItem() != null)
            ComponentUtil.fireEvent(UI.getCurrent(), new InfoBaseSelectedFromGridEvent(this,
                    false, clusterId, event.getItem().getInfoBaseInfo().getInfoBaseId(), serverConfig));
    }

    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {
        // A LinkedHashMap keeps keys in insertion order, so they iterate in the order the columns
        // are put below.
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();

        // Optional turns both a null IInfoBaseInfo and a null name into an empty string, so the
        // case-insensitive comparator never gets null.
        columnsParts.put(INFOBASE_NAME, buildStringColumn(
                i -> Optional.ofNullable(i.getInfoBaseInfo()).map(IInfoBaseInfo::getName).orElse("")));

        columnsParts.put(INFOBASE_DESCRIPTION, buildStringColumn(
                i -> Optional.ofNullable(i.getInfoBaseInfo()).map(IInfoBaseInfo::getDescr).orElse("")));

        columnsParts.put(DATABASE_NAME, buildStringColumn(
                i -> Optional.ofNullable(i.getInfoBaseInfo()).map(IInfoBaseInfo::getDbName).orElse("")));

        // A missing IInfoBaseInfo counts as false.
        columnsParts.put(SESSIONS_DENIED, buildBooleanColumn(
                i -> Optional.ofNullable(i.getInfoBaseInfo()).map(IInfoBaseInfo::isSessionsDenied).orElse(false)));

        columnsParts.put(SCHEDULED_JOBS_DENIED, buildBooleanColumn(
                i -> Optional.ofNullable(i.getInfoBaseInfo()).map(IInfoBaseInfo::isScheduledJobsDenied).orElse(false)));

        return columnsParts;
    }

    // Строковая колонка
    private ColumnPart<InfoBaseInfoWrapper, String> buildStringColumn(ValueProvider<InfoBaseInfoWrapper, String> valueProvider) {
        // Sorting compares the value ignoring case, so "abc" sorts before "ABD"; filtering uses a
        // StringAdvancedFilter on the same value.
        return new ColumnPart.ColumnPartBuilder<>(valueProvider)
                .setComparator((o1, o2) -> valueProvider.apply(o1).compareToIgnoreCase(valueProvider.apply(o2)))
                .setFilter(new StringAdvancedFilter<>(valueProvider)).build();
    }

    // Колонка с булевым значением
    private ColumnPart<InfoBaseInfoWrapper, Component> buildBooleanColumn(ValueProvider<InfoBaseInfoWrapper, Boolean> valueProvider) {
        // Cells render a component from getColumnComponent, while sorting uses the raw flag, where
        // false sorts before true; no filter is set for these columns.
        return new ColumnPart.ColumnPartBuilder<InfoBaseInfoWrapper>(
                (InfoBaseInfoWrapper i) ->
                getColumnComponent(i, valueProvider.apply(i)))
                .setComparator((o1, o2) -> Boolean.compare(valueProvider.apply(o1), valueProvider.apply(o2)))
                .setComponent(true)
                .build();
    }

    // Компонент ячейки: статус загрузки или чекбокс со значением
    private Component getColumnComponent(InfoBaseInfoWrapper item, boolean value) {
        // Если ошибка загрузки
        if (!item.isLoading() && !item.isSuccessLoading())
            return createSpan("Ошибка подключения к базе", "error-color");
            // Если идет загрузка
        else if (item.isLoading())
            return createSpan("Информация загружается...", "yellow-color");
            // Если нет доступа
        else if (!item.isHasAccess())
            return createSpan("Требуется авторизация", "error-color");
        else return createCheckbox(value);
    }

    /**
     * Adds the given CSS class, e.g. error-color for failed loads or missing access.
     */
    private Span createSpan(String text, String className) {
        Span span = new Span(text);
        span.addClassName(className);
        return span;
    }

    private Checkbox createCheckbox(boolean value) {
        Checkbox checkbox = new Checkbox();
        // Read-only, so the box only shows the flag and cannot be toggled.
        checkbox.setReadOnly(true);
        checkbox.setValue(value);
        return checkbox;
    }
}
