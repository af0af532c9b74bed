/*
 * Shows the working servers of one cluster in a Vaadin grid and reports the user's row selection
 * to the rest of the UI. The caller passes the server config, cluster id and rows to fillGrid. The
 * config and id are kept so the refresh button can reload the same cluster through
 * ServerServiceHelper, and so selection events can name that cluster. Columns are built from
 * ColumnPart descriptions keyed by header text, each with a display value and a filter, and the
 * memory and time columns sort on raw numbers. Saved grid settings are applied again each time the
 * component is attached.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IPortRangeInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.views.events.WorkingServerSelectedFromGridEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.GridTooltipType;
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

public class WorkingServerGrid extends InfoGridLayout<WorkingServerDto>{
    /**
     * Connection config and cluster id of the rows now shown. Both stay null until fillGrid runs,
     * and the refresh button and selection events read them from here.
     */
    private ServerConfig serverConfig;
    private UUID clusterId;

    //название колонок
    private static final String HOST_NAME = "Компьютер";
    /**
     * Each label is both a column header and that column's key in the map built by
     * loadColumnsParts. Two equal labels would make the later put replace the earlier column.
     */
    private static final String MAIN_PORT = "IP порт";
    private static final String NAME = "Описание";
    private static final String MAIN_SERVER = "Центральный сервер";
    private static final String INFO_BASES_PER_WORKING_PROCESS_LIMIT = "Количество ИБ на процесс";
    private static final String WORKING_PROCESS_MEMORY_LIMIT = "Объем памяти процессов до которого сервер считается производительным";
    private static final String CONNECTIONS_PER_WORKING_PROCESS_LIMIT = "Количество соединений на процесс";
    private static final String CLUSTER_MAIN_PORT = "Порт главного менеджера кластера";
    private static final String DEDICATED_MANAGERS = "Менеджер под каждый сервис";
    private static final String PORT_RANGES = "Диапазоны IP портов";
    private static final String SAFE_WORKING_PROCESSES_MEMORY_LIMIT = "Максимальный объем памяти рабочих процессов";
    private static final String SAFE_CALL_MEMORY_LIMIT = "Безопасный расход памяти за один вызов";
    private static final String CRITICAL_PROCESSES_TOTAL_MEMORY = "Критический объем памяти процессов";
    private static final String TEMPORARY_ALLOWED_PROCESSES_TOTAL_MEMORY = "Временно допустимый объем памяти процессов";
    private static final String TEMPORARY_ALLOWED_PROCESSES_TOTAL_MEMORY_TIME_LIMIT = "Интервал превышения допустимого объема памяти процессов";

    public WorkingServerGrid(ServerServiceHelper serverServiceHelper){

        // The base layout is built first, because the class name and buttons below rely on the
        // inherited grid and button layout.
        super(serverServiceHelper,false);
        this.addClassNameToGrid("grid-pointer");

        createGridManagementSettings();
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // Settings are applied on every attach rather than once in the constructor, so the grid
        // uses whatever the config holds each time it is shown.
        super.applySavedSettings(serverServiceHelper.getConfig().getWorkingServerGridSettings());
    }

    private void createGridManagementSettings(){

        // The handler reads serverConfig and clusterId when the button is clicked, not when the
        // button is built, so it reloads the cluster last passed to fillGrid. Before any fillGrid
        // call, both values passed to getWorkingServers are null.
        Button refreshBtn = getRefreshBtn(e -> {
            List<WorkingServerDto> workingServers = serverServiceHelper.getWorkingServers(serverConfig, clusterId);
            setGridItems(workingServers);
        });

        Button settingsBtn = getSettingsBtn(serverServiceHelper.getConfig().getWorkingServerGridSettings());
        // Buttons are added in the order settings, export, refresh.
        btnLayout.add(settingsBtn, getExportBtn("РабочиеСерверы", true), refreshBtn);
    }

    public void fillGrid(ServerConfig serverConfig, UUID clusterId, List<WorkingServerDto> workingServerInfo){
        // The fields are stored before the rows are set, so the refresh handler and selection
        // listener see the new cluster once the new rows are in place.
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;

        setGridItems(workingServerInfo);
    }

    @Override
    protected String setClassNameGenerator(WorkingServerDto i) {
        // Returns null for every row, so no row gets a class name of its own; the pointer class
        // added in the constructor applies to the whole grid.
        return null;
    }

    @Override
    protected void addSelectionListener(SelectionEvent<Grid<WorkingServerDto>, WorkingServerDto> e) {

        // An empty selection, as after deselecting a row, fires nothing. This check also
        // guarantees that the get() on the first selected item below has a value.
        if(e.getAllSelectedItems().size() != 0) {
            // The event carries this grid, a false flag, the stored cluster id, the chosen
            // server's id and the stored config, so listeners learn which server of which cluster
            // was picked.
            ComponentUtil.fireEvent(UI.getCurrent(), new WorkingServerSelectedFromGridEvent(this, false, clusterId,
                e.getFirstSelectedItem().get().getWorkingServerId(), serverConfig));
        }

    }

    /**
     * Clicks get no handling of their own; choosing a row is reported only through the selection
     * listener above.
     */
    @Override
    protected void addItemClickListener(ItemClickEvent<WorkingServerDto> e) {

    }

    /**
     * Describes every column: the value shown, the filter and, where set, a comparator, alignment
     * and tooltip type. Memory columns display the byte value through convertBytesToMB, and the
     * time column displays through convertMilliseconds. Their comparators and LongAdvancedFilters
     * read the raw long, so sorting is numeric: a server with 2147483648 bytes sorts after one
     * with 536870912, whatever text the conversion prints. Yes/no columns filter on the same
     * converted text they display.
     */
    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {

        // LinkedHashMap keeps insertion order, so columns come out in the order they are put
        // below, starting with the name even though HOST_NAME is declared first.
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();

        //Название
        columnsParts.put(NAME, new ColumnPart.ColumnPartBuilder<WorkingServerDto>(WorkingServerDto::getName)
                .setFilter(new StringAdvancedFilter<WorkingServerDto>(WorkingServerDto::getName))
                .build());

        //Хост сервера
        columnsParts.put(HOST_NAME, new ColumnPart.ColumnPartBuilder<WorkingServerDto>(WorkingServerDto::getHostName)
                .setFilter(new StringAdvancedFilter<WorkingServerDto>(WorkingServerDto::getHostName))
                .build());

        //Основной порт
        columnsParts.put(MAIN_PORT, new ColumnPart.ColumnPartBuilder<WorkingServerDto>(WorkingServerDto::getMainPort)
                .setFilter(new IntegerAdvancedFilter<WorkingServerDto>(WorkingServerDto::getMainPort))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());

        //Диапазон портов
        columnsParts.put(PORT_RANGES, new ColumnPart.ColumnPartBuilder<WorkingServerDto>
                (i -> getPortRange(i.getPortRanges()))
                .setFilter(new StringAdvancedFilter<WorkingServerDto>
                        (i -> getPortRange(i.getPortRanges())))
                .build());

        //Является ли главным сервером
        columnsParts.put(MAIN_SERVER, new ColumnPart.ColumnPartBuilder<WorkingServerDto>
                (i -> ViewUtil.convertBooleanToString(i.isMainServer()))
                .setFilter(new StringAdvancedFilter<WorkingServerDto>
                        (i -> ViewUtil.convertBooleanToString(i.isMainServer())))
                .build());

        //Главный порт менеджера кластера
        columnsParts.put(CLUSTER_MAIN_PORT, new ColumnPart.ColumnPartBuilder<WorkingServerDto>(WorkingServerDto::getClusterMainPort)
                .setComparator(Comparator.comparingInt(WorkingServerDto::getClusterMainPort))
                .setFilter(new IntegerAdvancedFilter<WorkingServerDto>(WorkingServerDto::getClusterMainPort))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());

        //Максимальный размер памяти выделяемой под процессы
        columnsParts.put(SAFE_WORKING_PROCESSES_MEMORY_LIMIT, new ColumnPart.ColumnPartBuilder<WorkingServerDto>
                (i -> ViewUtil.convertBytesToMB(i.getSafeWorkingProcessesMemoryLimit()))
                .setComparator(Comparator.comparingLong(WorkingServerDto::getSafeWorkingProcessesMemoryLimit))
                .setFilter(new LongAdvancedFilter<WorkingServerDto>(WorkingServerDto::getSafeWorkingProcessesMemoryLimit))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.MEMORY)
                .build());

        //Безопасный размер памяти выделяемый за один вызов
        columnsParts.put(SAFE_CALL_MEMORY_LIMIT, new ColumnPart.ColumnPartBuilder<WorkingServerDto>
                (i -> ViewUtil.convertBytesToMB(i.getSafeCallMemoryLimit()))
                .setComparator(Comparator.comparingLong(WorkingServerDto::getSafeCallMemoryLimit))
                .setFilter(new LongAdvancedFilter<WorkingServerDto>(WorkingServerDto::getSafeCallMemoryLimit))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.MEMORY)
                .build());

        //Объем памяти процессов до которого сервер считается производительным
        columnsParts.put(WORKING_PROCESS_MEMORY_LIMIT, new ColumnPart.ColumnPartBuilder<WorkingServerDto>
                (i -> ViewUtil.convertBytesToMB(i.getWorkingProcessMemoryLimit()))
                .setComparator(Comparator.comparingLong(WorkingServerDto::getWorkingProcessMemoryLimit))
                .setFilter(new LongAdvancedFilter<WorkingServerDto>(WorkingServerDto::getWorkingProcessMemoryLimit))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.MEMORY)
                .build());

        //Критический общий размер памяти процессов
        columnsParts.put(CRITICAL_PROCESSES_TOTAL_MEMORY, new ColumnPart.ColumnPartBuilder<WorkingServerDto>
                (i -> ViewUtil.convertBytesToMB(i.getCriticalProcessesTotalMemory()))
                .setComparator(Comparator.comparingLong(WorkingServerDto::getCriticalProcessesTotalMemory))
                .setFilter(new LongAdvancedFilter<WorkingServerDto>(WorkingServerDto::getCriticalProcessesTotalMemory))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.MEMORY)
                .build());

        //Временно допустимый размер памяти процессов
        columnsParts.put(TEMPORARY_ALLOWED_PROCESSES_TOTAL_MEMORY, new ColumnPart.ColumnPartBuilder<WorkingServerDto>
                (i -> ViewUtil.convertBytesToMB(i.getTemporaryAllowedProcessesTotalMemory()))
                .setComparator(Comparator.comparingLong(WorkingServerDto::getTemporaryAllowedProcessesTotalMemory))
                .setFilter(new LongAdvancedFilter<WorkingServerDto>(WorkingServerDto::getTemporaryAllowedProcessesTotalMemory))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.MEMORY)
                .build());

        //Интервал превышения допустимого объема памяти процессов
        columnsParts.put(TEMPORARY_ALLOWED_PROCESSES_TOTAL_MEMORY_TIME_LIMIT, new ColumnPart.ColumnPartBuilder<WorkingServerDto>
                (i -> ViewUtil.convertMilliseconds(i.getTemporaryAllowedProcessesTotalMemoryTimeLimit()))
                .setComparator(Comparator.comparingLong(WorkingServerDto::getTemporaryAllowedProcessesTotalMemoryTimeLimit))
                .setFilter(new LongAdvancedFilter<WorkingServerDto>(WorkingServerDto::getTemporaryAllowedProcessesTotalMemoryTimeLimit))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.DURATION_OF_TIME)
                .build());

        //Количество Инфобаз на процесс
        columnsParts.put(INFO_BASES_PER_WORKING_PROCESS_LIMIT,new ColumnPart.ColumnPartBuilder<WorkingServerDto>(WorkingServerDto::getInfoBasesPerWorkingProcessLimit)
                .setComparator(Comparator.comparingInt(WorkingServerDto::getInfoBasesPerWorkingProcessLimit))
                .setFilter(new IntegerAdvancedFilter<WorkingServerDto>(WorkingServerDto::getInfoBasesPerWorkingProcessLimit))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());

        //Количество соединений на процесс
        columnsParts.put(CONNECTIONS_PER_WORKING_PROCESS_LIMIT, new ColumnPart.ColumnPartBuilder<WorkingServerDto>(WorkingServerDto::getConnectionsPerWorkingProcessLimit)
                .setComparator(Comparator.comparingInt(WorkingServerDto::getConnectionsPerWorkingProcessLimit))
                .setFilter(new IntegerAdvancedFilter<WorkingServerDto>(WorkingServerDto::getConnectionsPerWorkingProcessLimit))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());

        //Менеджеры под каждый сервис
        columnsParts.put(DEDICATED_MANAGERS, new ColumnPart.ColumnPartBuilder<WorkingServerDto>(i -> ViewUtil.convertBooleanToString(i.isDedicatedManagers()))
                .setFilter(new StringAdvancedFilter<WorkingServerDto>(i -> ViewUtil.convertBooleanToString(i.isDedicatedManagers())))
                .build());

        // The port and limit columns are right-aligned with ColumnTextAlign.END. Columns given no
        // comparator are left to whatever the builder supplies by default.
        return columnsParts;
    }

    /**
     * Formats a port range as low:high; for bounds 1560 and 1591 the result is "1560:1591". The
     * port range column uses this text both for display and for its string filter.
     */
    private String getPortRange(List<IPortRangeInfo> portRanges){

        // Only the first entry is read, so any further ranges never appear in the grid. An empty
        // list makes get(0) throw IndexOutOfBoundsException.
        IPortRangeInfo portRangesInfo = portRanges.get(0);
        // The low and high bounds are turned into decimal strings and joined with a single colon,
        // with no spaces.
        return Integer.toString(portRangesInfo.getLowBound()).
                concat(":").concat(Integer.toString(portRangesInfo.getHighBound()));
    }
}
