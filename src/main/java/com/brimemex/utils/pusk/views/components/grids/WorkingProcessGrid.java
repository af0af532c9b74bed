/*
 * Shows working process records in a sortable, filterable grid whose layout, settings, export and
 * refresh controls come from InfoGridLayout. Columns are declared in loadColumnsParts; each column
 * pairs a display text with a raw-value comparator or filter, so sorting and filtering work on
 * numbers while cells show formatted text. fillGrid must run first: it stores the server config
 * and cluster id that the refresh button and both fired events reuse. Every load goes through
 * setItems, which fires a filled event with the row count, and choosing a row fires a selected
 * event with that process's id.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IWorkingProcessInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.events.WorkingProcessGridFilledEvent;
import com.brimemex.utils.pusk.views.events.WorkingProcessSelectedFromGridEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.GridTooltipType;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.DateAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.DoubleAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.IntegerAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.LongAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.StringAdvancedFilter;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.data.selection.SelectionEvent;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WorkingProcessGrid extends InfoGridLayout<IWorkingProcessInfo> {

    /**
     * Both stay null until fillGrid is called, and the refresh button and both events use whatever
     * values fillGrid last stored.
     */
    private ServerConfig serverConfig;
    private UUID clusterId;

    /**
     * These header texts are the column keys. Where a String is expected, the field UUID is meant,
     * and where a type is expected, java.util.UUID is meant, so clusterId is still typed as
     * java.util.UUID.
     */
    private static final String UUID = "UUID";
    private static final String HOST_NAME = "Компьютер";
    private static final String PORT = "Порт";
    private static final String USE = "Использование";
    private static final String ENABLED = "Включен";
    private static final String RUNNING = "Активен";
    private static final String PID = "PID";
    private static final String MEMORY_SIZE = "Память";
    private static final String MEMORY_EXCESS_TIME = "Память превышена";
    private static final String AVAILABLE_PERFORMANCE = "Доступная производительность";
    private static final String STARTED_AT = "Время запуска";
    private static final String CONNECTIONS = "Соединений";
    private static final String AVG_BACK_CALL_TIME = "Реакция сервера";
    private static final String AVG_SERVER_CALL_TIME = "Затрачено сервером";
    private static final String AVG_DB_CALL_TIME = "Затрачено СУБД";
    private static final String AVG_CALL_TIME = "Затрачено клиентом";
    private static final String AVG_LOCK_CALL_TIME = "Затрачено менеджером блокировок";
    private static final String AVG_THREADS = "Клиентских потоков";
    private static final String RESERVE = "Резервный";
    private static final String LICENSE = "Лицензия";

    /**
     * The CSS class is added and the buttons are built here, before any data arrives, so
     * refreshing before fillGrid would query with null server and cluster.
     */
    public WorkingProcessGrid(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper, false);
        addClassNameToGrid("grid-pointer");
        createGridManagementSettings();
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // Saved column settings are read from the config on each attach, so they are reapplied
        // whenever the component is attached again.
        super.applySavedSettings(serverServiceHelper.getConfig().getWorkingProcessGridSettings());
    }

    private void createGridManagementSettings() {
        // The handler captures no values: it reads serverConfig and clusterId when clicked, so it
        // follows the most recent fillGrid call.
        Button refreshBtn = super.getRefreshBtn(buttonClickEvent -> {
            List<IWorkingProcessInfo> workingProcesses = serverServiceHelper.getWorkingProcesses(serverConfig, clusterId);
            setItems(workingProcesses);
        });
        Button settingsBtn = getSettingsBtn(serverServiceHelper.getConfig().getWorkingProcessGridSettings());
        // The buttons are added in the order settings, export, refresh.
        btnLayout.add(settingsBtn, getExportBtn("РабочиеПроцессы", true), refreshBtn);
    }

    /**
     * The initial fill and the refresh both pass through here, so listeners get a filled event
     * after every reload. The count comes from the list size, so the list must not be null. The
     * event is fired on UI.getCurrent(), so this must run where a current UI is available.
     */
    private void setItems(List<IWorkingProcessInfo> workingProcesses) {
        setGridItems(workingProcesses);
        ComponentUtil.fireEvent(UI.getCurrent(), new WorkingProcessGridFilledEvent(this, false, clusterId, serverConfig, workingProcesses.size()));
    }

    /**
     * The context fields are set before setItems so that the filled event carries the new server
     * and cluster rather than the previous ones.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId, List<IWorkingProcessInfo> workingProcessInfo) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        setItems(workingProcessInfo);
    }

    @Override
    protected String setClassNameGenerator(IWorkingProcessInfo iWorkingProcessInfo) {
        // No row-specific class name is produced for any row.
        return null;
    }

    @Override
    protected void addSelectionListener(SelectionEvent<Grid<IWorkingProcessInfo>, IWorkingProcessInfo> event) {
        // Emptying the selection fires nothing, so listeners keep the last selected process. Only
        // the first selected item is reported, and get() cannot fail because the set was just
        // checked to be non-empty.
        if (event.getAllSelectedItems().size() != 0) {
            ComponentUtil.fireEvent(UI.getCurrent(), new WorkingProcessSelectedFromGridEvent(this, false, clusterId, event.getFirstSelectedItem().get().getWorkingProcessId(), serverConfig));
        }
    }

    /**
     * Item clicks are left empty because the selection listener above already reacts to choosing a
     * row.
     */
    @Override
    protected void addItemClickListener(ItemClickEvent<IWorkingProcessInfo> event) {

    }

    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {
        // A LinkedHashMap keeps insertion order, so the columns appear in exactly the order of the
        // put calls below.
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();
        // The process id is matched by its text form, so a filter can match part of the UUID
        // string.
        columnsParts.put(UUID, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> workingProcess.getWorkingProcessId().toString())
                .setFilter(new StringAdvancedFilter<>(s -> s.getWorkingProcessId().toString()))
                .build());
        columnsParts.put(HOST_NAME, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(IWorkingProcessInfo::getHostName)
                .setFilter(new StringAdvancedFilter<>(IWorkingProcessInfo::getHostName))
                .build());
        columnsParts.put(PORT, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(IWorkingProcessInfo::getMainPort)
                .setFilter(new IntegerAdvancedFilter<>(IWorkingProcessInfo::getMainPort))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // The filter uses the same converted text as the cell, so users filter on the words they
        // see, not on the numeric code.
        columnsParts.put(USE, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(iWorkingProcessInfo -> getUseString(iWorkingProcessInfo.getUse()))
                .setFilter(new StringAdvancedFilter<>(i -> getUseString(i.getUse())))
                .build());
        columnsParts.put(ENABLED, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.convertBooleanToString(workingProcess.isEnable()))
                .setFilter(new StringAdvancedFilter<>(i -> ViewUtil.convertBooleanToString(i.isEnable())))
                .build());
        columnsParts.put(RUNNING, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(iWorkingProcessInfo -> getRunningString(iWorkingProcessInfo.getRunning()))
                .setFilter(new StringAdvancedFilter<>(i -> getRunningString(i.getRunning())))
                .build());
        // The PID is filtered as a string, so matching is textual, not numeric, even though it is
        // right-aligned like a number.
        columnsParts.put(PID, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(IWorkingProcessInfo::getPid)
                .setFilter(new StringAdvancedFilter<>(IWorkingProcessInfo::getPid))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // The cell shows converted megabytes, but sorting and filtering use the raw integer from
        // getMemorySize. A filter value is therefore compared with that raw number, not with the
        // displayed text.
        columnsParts.put(MEMORY_SIZE, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.convertKBToMB(workingProcess.getMemorySize()))
                .setComparator(Comparator.comparingInt(IWorkingProcessInfo::getMemorySize))
                .setFilter(new IntegerAdvancedFilter<>(IWorkingProcessInfo::getMemorySize))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.MEMORY)
                .build());
        // The cell is a formatted duration, while the filter compares the raw long value returned
        // by getMemoryExcessTime.
        columnsParts.put(MEMORY_EXCESS_TIME, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.convertMilliseconds(workingProcess.getMemoryExcessTime()))
                .setFilter(new LongAdvancedFilter<>(IWorkingProcessInfo::getMemoryExcessTime))
                .setTooltipType(GridTooltipType.DURATION_OF_TIME)
                .build());
        columnsParts.put(AVAILABLE_PERFORMANCE, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(IWorkingProcessInfo::getAvailablePerfomance)
                .setFilter(new IntegerAdvancedFilter<>(IWorkingProcessInfo::getAvailablePerfomance))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // The date is filtered as a date, not as its display string, so range filtering does not
        // depend on the text format.
        columnsParts.put(STARTED_AT, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.convertDateToString(workingProcess.getStartedAt()))
                .setFilter(new DateAdvancedFilter<>(IWorkingProcessInfo::getStartedAt))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.DATE_TIME)
                .build());
        columnsParts.put(CONNECTIONS, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(IWorkingProcessInfo::getConnections)
                .setFilter(new IntegerAdvancedFilter<>(IWorkingProcessInfo::getConnections))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // The cell text, the comparator and the filter all use the same computed sum. For example,
        // server 0.5 + DBMS 0.3 + lock 0.1 gives 0.9, which is formatted for display but sorted as
        // the number 0.9. Sorting numerically avoids text order, which would place "10" before
        // "9".
        columnsParts.put(AVG_BACK_CALL_TIME, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(iWorkingProcessInfo -> ViewUtil.double6ToString(getAvgBackCallTime(iWorkingProcessInfo)))
                .setComparator(Comparator.comparingDouble(this::getAvgBackCallTime))
                .setFilter(new DoubleAdvancedFilter<>(this::getAvgBackCallTime))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // The comparator sorts on the raw double; without it, sorting would follow the formatted
        // string.
        columnsParts.put(AVG_SERVER_CALL_TIME, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.double6ToString(workingProcess.getAvgServerCallTime()))
                .setComparator(Comparator.comparingDouble(IWorkingProcessInfo::getAvgServerCallTime))
                .setFilter(new DoubleAdvancedFilter<>(IWorkingProcessInfo::getAvgServerCallTime))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // As with the server time, the DBMS average sorts and filters on the double, not on its
        // text.
        columnsParts.put(AVG_DB_CALL_TIME, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.double6ToString(workingProcess.getAvgDBCallTime()))
                .setComparator(Comparator.comparingDouble(IWorkingProcessInfo::getAvgDBCallTime))
                .setFilter(new DoubleAdvancedFilter<>(IWorkingProcessInfo::getAvgDBCallTime))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // The same numeric sort and filter are applied to the client call time average.
        columnsParts.put(AVG_CALL_TIME, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.double6ToString(workingProcess.getAvgCallTime()))
                .setComparator(Comparator.comparingDouble(IWorkingProcessInfo::getAvgCallTime))
                .setFilter(new DoubleAdvancedFilter<>(IWorkingProcessInfo::getAvgCallTime))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // The lock manager average sorts and filters on the double.
        columnsParts.put(AVG_LOCK_CALL_TIME, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.double6ToString(workingProcess.getAvgLockCallTime()))
                .setComparator(Comparator.comparingDouble(IWorkingProcessInfo::getAvgLockCallTime))
                .setFilter(new DoubleAdvancedFilter<>(IWorkingProcessInfo::getAvgLockCallTime))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // The thread average is a double, so it is formatted and compared the same way as the time
        // averages.
        columnsParts.put(AVG_THREADS, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.double6ToString(workingProcess.getAvgThreads()))
                .setComparator(Comparator.comparingDouble(IWorkingProcessInfo::getAvgThreads))
                .setFilter(new DoubleAdvancedFilter<>(IWorkingProcessInfo::getAvgThreads))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // The reserve flag is shown and filtered as the same converted boolean text.
        columnsParts.put(RESERVE, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.convertBooleanToString(workingProcess.isReserve()))
                .setFilter(new StringAdvancedFilter<>(i -> ViewUtil.convertBooleanToString(i.isReserve())))
                .build());
        // License info is filtered on the same text the cell shows.
        columnsParts.put(LICENSE, new ColumnPart.ColumnPartBuilder<IWorkingProcessInfo>(workingProcess -> ViewUtil.getLicenseInfo(workingProcess.getLicense()))
                .setFilter(new StringAdvancedFilter<>(i -> ViewUtil.getLicenseInfo(i.getLicense())))
                .build());

        return columnsParts;
    }

    // Sum of server, DBMS and lock manager times; shown, sorted and filtered in the server reaction column
    private double getAvgBackCallTime(IWorkingProcessInfo w) {
        return w.getAvgServerCallTime() + w.getAvgDBCallTime() + w.getAvgLockCallTime();
    }

    /**
     * This maps the use code to text: 0 is no, 1 is yes, 2 is reserve. Any other code yields an
     * empty string, which shows as a blank cell and matches only an empty filter.
     */
    private String getUseString(int number) {
        switch (number) {
            case 0:
                return "Нет";
            case 1:
                return "Да";
            case 2:
                return "Как резервный";
            default:
                return "";
        }
    }

    /**
     * The running flag maps 0 and 1 to no and yes; any other value shows blank.
     */
    private String getRunningString(int number) {
        switch (number) {
            case 0:
                return "Нет";
            case 1:
                return "Да";
            default:
                return "";
        }
    }
}
