/*
 * Lists the sessions of a whole cluster or of one infobase, with filters, sortable columns,
 * export, multi-selection, and commands to end sessions or interrupt a server call. Each public
 * fillGrid stores its scope in serverConfig, clusterId and infoBaseId, then loads the sessions and
 * connections for that scope. It passes them to the private fillGrid, which also loads infobase
 * names and working processes, builds three lookup maps keyed by id, fires SessionsRefreshedEvent
 * and sets the items. The column lambdas read those maps when rendering to show the infobase name,
 * connection number, host, port and PID. refreshItems reloads with the stored scope, and every
 * terminate dialog opened from here triggers it after sessions are ended.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IInfoBaseConnectionShort;
import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import com._1c.v8.ibis.admin.ISessionInfo;
import com._1c.v8.ibis.admin.IWorkingProcessInfo;
import com.brimemex.utils.pusk.exceptions.ClusterAuthenticationException;
import com.brimemex.utils.pusk.model.AppName;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.dialogs.TerminateSessionDialog;
import com.brimemex.utils.pusk.views.components.grids.filter.FilterLayout;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.model.GridTooltipType;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.DateAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.IntegerAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.StringAdvancedFilter;
import com.brimemex.utils.pusk.views.utils.SettingsMenu;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Сеансы кластера или информационной базы
 */
public class SessionsGrid extends InfoGridLayout<ISessionInfo> {

    /**
     * Maps infobase id to name and is rebuilt on every load; a session whose infobase has no entry
     * gets an empty name.
     */
    private Map<UUID, String> infoBases;
    /**
     * Maps connection id to its short info; it is used only for the connection number column.
     */
    private Map<UUID, IInfoBaseConnectionShort> connections;
    /**
     * Maps working process id to its info; it is the source of the server, port and PID columns.
     */
    private Map<UUID, IWorkingProcessInfo> workingProcesses;
    private ServerConfig serverConfig;
    private UUID clusterId;
    /**
     * Null means cluster scope. It is set by whichever fillGrid overload ran last and is read by
     * refreshItems.
     */
    private UUID infoBaseId;
    private Button terminateSessionsBtn;
    private Button settingsBtn;
    private Button refreshBtn;
    private Button exportBtn;
    private FilterLayout filterLayout;

    /**
     * These header texts also serve as keys of the column map built in loadColumnsParts.
     */
    private static final String USER_NAME = "Пользователь";
    private static final String INFOBASE = "Инфобаза";
    private static final String SESSION_ID = "Сеанс";
    private static final String CONNECTION_ID = "Соединение";
    private static final String STARTED_AT = "Начало работы";
    private static final String LAST_ACTIVE_AT = "Последняя активность";
    private static final String HOST = "Компьютер";
    private static final String APP_NAME = "Приложение";
    private static final String HOST_NAME = "Сервер";
    private static final String PORT = "Порт";
    private static final String PID = "PID";
    private static final String LICENSE = "Лицензия";

    public SessionsGrid(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper, true);
        addContextMenu();
        createGridManagementSettings();
        // Multi-selection lets the terminate button and the context menu act on several sessions
        // at once.
        setSelectionModeToGrid(Grid.SelectionMode.MULTI);
    }

    private void createGridManagementSettings() {
        // The selection is copied at click time, so later selection changes do not affect a dialog
        // that is already open.
        terminateSessionsBtn = new Button("Завершить сеансы", CustomIcon.TERMINATE_SESSIONS.create());
        terminateSessionsBtn.addThemeVariants(ButtonVariant.LUMO_SMALL);
        terminateSessionsBtn.addClickListener(e ->
                openTerminateDialog(new TerminateSessionDialog(serverServiceHelper, serverConfig, clusterId, infoBaseId,
                        new ArrayList<>(getGridSelectedItems()))));
        // Settings and filters come from the config returned by the helper; onAttach applies the
        // same settings object again.
        settingsBtn = getSettingsBtn(serverServiceHelper.getConfig().getSessionGridSettings());
        refreshBtn = getRefreshBtn(e -> refreshItems());
        exportBtn = getExportBtn("Сеансы", true);
        filterLayout = getFilterLayout(serverServiceHelper.getConfig().getSessionFilters());
        addSettingsToView();
    }

    /**
     * addComponentAsFirst is called twice, so the button row added last ends up above the filter
     * row, and both sit above the rest of the base layout.
     */
    private void addSettingsToView() {
        HorizontalLayout settingsBtnLayout = new HorizontalLayout(settingsBtn);
        settingsBtnLayout.setWidthFull();
        settingsBtnLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        filterLayout.addComponentToEnd(settingsBtnLayout);
        filterLayout.getStyle().set("padding-top", "8px");
        addComponentAsFirst(filterLayout);

        HorizontalLayout refreshExportBtnsLayout = new HorizontalLayout(exportBtn, refreshBtn);
        refreshExportBtnsLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        FormLayout otherBtnsLayout = new FormLayout(new HorizontalLayout(terminateSessionsBtn), refreshExportBtnsLayout);
        // One column below 430px and two above it, so the terminate button and the export/refresh
        // pair share a row only when there is room.
        otherBtnsLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("430px", 2));
        addComponentAsFirst(otherBtnsLayout);
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // This runs on every attach, so saved column settings and filters are applied again each
        // time the grid is shown.
        applySavedSettingsWithFilter(serverServiceHelper.getConfig().getSessionGridSettings());
    }

    private void addContextMenu() {
        GridContextMenu<ISessionInfo> contextMenu = addContextMenuToGrid();
        // The menu is rebuilt each time it opens; returning false when the click is not on a row
        // keeps the menu closed.
        contextMenu.setDynamicContentHandler(session -> {
            // This removes the items added at the previous opening before new ones are added.
            contextMenu.removeAll();
            if (session == null) {
                return false;
            }
            if (!filterItemContextMenu.isHide()) {
                ViewUtil.addItemsToContextMenu(contextMenu, filterItemContextMenu);
            }

            // The selection is captured when the menu opens. With nothing selected, the terminate
            // item ends only the clicked session; otherwise it ends all selected sessions, even if
            // the clicked row is not among them.
            List<ISessionInfo> selectedSessions = new ArrayList<>(getGridSelectedItems());
            SettingsMenu<ISessionInfo> terminateMenu;
            if (selectedSessions.isEmpty()) {
                terminateMenu = new SettingsMenu<>(CustomIcon.SESSION, "Завершить сеанс",
                        e ->
                                openTerminateDialog(new TerminateSessionDialog(serverServiceHelper, serverConfig, clusterId,
                                        session.getSid())));
            } else {
                terminateMenu = new SettingsMenu<>(CustomIcon.TERMINATE_SESSIONS, "Завершить выбранные сеансы",
                        e ->
                                openTerminateDialog(new TerminateSessionDialog(serverServiceHelper, serverConfig, clusterId,
                                        selectedSessions)));
            }
            // This item always targets the clicked session, whatever is selected.
            SettingsMenu<ISessionInfo> interruptMenu = new SettingsMenu<>(CustomIcon.INTERRUPT, "Прервать текущий серверный вызов",
                    e ->
                            openInterruptDialog(session));
            ViewUtil.addItemsToContextMenu(contextMenu, terminateMenu, interruptMenu);
            return true;
        });
    }

    /**
     * Each dialog is a new object, so the listener is added once per dialog; when the dialog
     * reports disconnected sessions, the grid reloads in its current scope.
     */
    private void openTerminateDialog(TerminateSessionDialog dialog) {
        dialog.addListener(TerminateSessionDialog.SessionDisconnectedEvent.class,
                e -> refreshItems());
        dialog.open();
    }

    private void openInterruptDialog(ISessionInfo session) {
        MessageDialog dialog = new MessageDialog("Серверный вызов прерван администратором.",
                new MessageDialog.Message("Прервать текущий серверный вызов?"));
        dialog.setOkBtnText("Прервать");
        dialog.getOkBtn().addClickListener(e -> {
            // The message text is read from the dialog when OK is clicked. The dialog closes only
            // when the helper reports success; otherwise the helper's error notice appears and the
            // dialog stays open.
            if (serverServiceHelper.interruptCurrentServerCall(serverConfig, clusterId, session.getSid(), dialog.getMessage())) {
                dialog.close();
                ViewUtil.showSuccessNotification("Серверный вызов успешно прерван");
            }
        });
        dialog.open();
    }

    /**
     * Reloads with the scope of the last fillGrid call; a null infoBaseId means the whole cluster.
     */
    private void refreshItems() {
        if (infoBaseId == null) {
            fillGrid(serverConfig, clusterId);
        } else {
            fillGrid(serverConfig, clusterId, infoBaseId);
        }
    }

    /**
     * Clearing infoBaseId keeps later refreshes cluster-wide.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.infoBaseId = null;
        fillGrid(serverServiceHelper.getSessions(serverConfig, clusterId),
                serverServiceHelper.getConnectionsShort(serverConfig, clusterId));
    }

    /**
     * Storing infoBaseId keeps later refreshes scoped to this infobase.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.infoBaseId = infoBaseId;
        fillGrid(serverServiceHelper.getInfoBaseSessions(serverConfig, clusterId, infoBaseId),
                serverServiceHelper.getInfoBaseConnectionsShort(serverConfig, clusterId, infoBaseId));
    }

    /**
     * The helper returns empty lists on errors, so a failed load shows an empty grid and a
     * notification instead of throwing.
     */
    private void fillGrid(List<ISessionInfo> sessions, List<IInfoBaseConnectionShort> connectionShorts) {
        List<IInfoBaseInfoShort> infoBaseInfoShorts = new ArrayList<>();
        try {
            // Only ClusterAuthenticationException reaches this catch; other errors have already
            // been notified by the helper and yield an empty list.
            infoBaseInfoShorts = serverServiceHelper.getInfoBasesShort(serverConfig, clusterId);
        } catch (ClusterAuthenticationException e) {
            // без аутентификации в кластере имена инфобаз остаются пустыми
        }
        List<IWorkingProcessInfo> workingProcessInfo = serverServiceHelper.getWorkingProcesses(serverConfig, clusterId);

        // The event fires before the maps and items are replaced; its count is sessions.size() of
        // the freshly loaded list.
        fireEvent(new SessionsRefreshedEvent(this, sessions.size()));
        // Collectors.toMap throws IllegalStateException on a repeated key, so each id must appear
        // only once in each loaded list.
        infoBases = infoBaseInfoShorts.stream()
                .collect(Collectors.toMap(IInfoBaseInfoShort::getInfoBaseId, IInfoBaseInfoShort::getName));
        connections = connectionShorts.stream()
                .collect(Collectors.toMap(IInfoBaseConnectionShort::getInfoBaseConnectionId, i -> i));
        workingProcesses = workingProcessInfo.stream()
                .collect(Collectors.toMap(IWorkingProcessInfo::getWorkingProcessId, i -> i));
        setGridItems(sessions);
    }

    // Поиск по картам выполняется только в лямбдах колонок: loadColumnsParts() вызывается до инициализации полей
    private String getInfoBaseName(ISessionInfo s) {
        // An unknown infobase, for example when names could not be loaded, gives an empty string,
        // so both the cell and its filter get "" rather than null.
        String name = infoBases.get(s.getInfoBaseId());
        return name != null ? name : "";
    }

    /**
     * Returns null when the session has no known connection; the column then shows an empty cell.
     */
    private Integer getConnId(ISessionInfo s) {
        IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
        return connection != null ? connection.getConnId() : null;
    }

    /**
     * Shared by the server, port and PID lookups; it returns null when the process is not in the
     * loaded list.
     */
    private IWorkingProcessInfo getWorkingProcess(ISessionInfo s) {
        return workingProcesses.get(s.getWorkingProcessId());
    }

    private String getHostName(ISessionInfo s) {
        IWorkingProcessInfo workingProcess = getWorkingProcess(s);
        return workingProcess != null ? workingProcess.getHostName() : "";
    }

    /**
     * An unknown process gives a null port, which the column receives unchanged.
     */
    private Integer getPort(ISessionInfo s) {
        IWorkingProcessInfo workingProcess = getWorkingProcess(s);
        return workingProcess != null ? workingProcess.getMainPort() : null;
    }

    private String getPid(ISessionInfo s) {
        IWorkingProcessInfo workingProcess = getWorkingProcess(s);
        return workingProcess != null ? workingProcess.getPid() : "";
    }

    /**
     * No per-row CSS class is applied.
     */
    @Override
    protected String setClassNameGenerator(ISessionInfo i) {
        return null;
    }

    /**
     * Selection needs no handling here; the button and the menu read the selected items when they
     * are used.
     */
    @Override
    protected void addSelectionListener(SelectionEvent<Grid<ISessionInfo>, ISessionInfo> e) {
    }

    /**
     * Row clicks do nothing in this grid.
     */
    @Override
    protected void addItemClickListener(ItemClickEvent<ISessionInfo> e) {
    }

    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {
        // LinkedHashMap keeps insertion order, which becomes the column order on screen.
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();
        columnsParts.put(USER_NAME, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                ISessionInfo::getUserName)
                .setFilter(new StringAdvancedFilter<ISessionInfo>(ISessionInfo::getUserName))
                .build());
        columnsParts.put(INFOBASE, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                this::getInfoBaseName)
                .setFilter(new StringAdvancedFilter<ISessionInfo>(this::getInfoBaseName))
                .build());
        // The cell shows formatted text, so an int comparator makes the column sort by value:
        // sessions 9 and 10 sort as 9, 10 rather than by their text.
        columnsParts.put(SESSION_ID, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                s -> ViewUtil.convertNumber(s.getSessionId()))
                .setComparator(Comparator.comparingInt(ISessionInfo::getSessionId))
                .setFilter(new IntegerAdvancedFilter<ISessionInfo>(ISessionInfo::getSessionId))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        columnsParts.put(CONNECTION_ID, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                s -> {
                    Integer connId = getConnId(s);
                    return connId != null ? ViewUtil.convertNumber(connId) : "";
                })
                .setComparator(Comparator.comparing(this::getConnId, Comparator.nullsFirst(Comparator.naturalOrder())))
                .setFilter(new IntegerAdvancedFilter<ISessionInfo>(this::getConnId))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        // Sorting uses the date itself, not its formatted string, so the order is chronological
        // whatever the display format.
        columnsParts.put(STARTED_AT, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                s -> ViewUtil.convertDateToString(s.getStartedAt()))
                .setComparator(Comparator.comparing(ISessionInfo::getStartedAt))
                .setFilter(new DateAdvancedFilter<ISessionInfo>(ISessionInfo::getStartedAt))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.DATE_TIME)
                .build());
        columnsParts.put(LAST_ACTIVE_AT, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                s -> ViewUtil.convertDateToString(s.getLastActiveAt()))
                .setComparator(Comparator.comparing(ISessionInfo::getLastActiveAt))
                .setFilter(new DateAdvancedFilter<ISessionInfo>(ISessionInfo::getLastActiveAt))
                .setColumnTextAlign(ColumnTextAlign.END)
                .setTooltipType(GridTooltipType.DATE_TIME)
                .build());
        columnsParts.put(HOST, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                ISessionInfo::getHost)
                .setFilter(new StringAdvancedFilter<ISessionInfo>(ISessionInfo::getHost))
                .build());
        // The filter uses the same conversion as the cell, so filtering matches the application
        // name the user sees.
        columnsParts.put(APP_NAME, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                s -> ViewUtil.getAppName(AppName.getValue(s.getAppId())))
                .setFilter(new StringAdvancedFilter<ISessionInfo>(s -> ViewUtil.getAppName(AppName.getValue(s.getAppId()))))
                .build());
        columnsParts.put(HOST_NAME, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                this::getHostName)
                .setFilter(new StringAdvancedFilter<ISessionInfo>(this::getHostName))
                .build());
        columnsParts.put(PORT, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                this::getPort)
                .setFilter(new IntegerAdvancedFilter<ISessionInfo>(this::getPort))
                .setColumnTextAlign(ColumnTextAlign.END)
                .build());
        columnsParts.put(PID, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                this::getPid)
                .setFilter(new StringAdvancedFilter<ISessionInfo>(this::getPid))
                .build());
        // ViewUtil reduces the licenses to one string, used for both the cell and its filter.
        columnsParts.put(LICENSE, new ColumnPart.ColumnPartBuilder<ISessionInfo>(
                s -> ViewUtil.getLicenseInfo(s.getLicenses()))
                .setFilter(new StringAdvancedFilter<ISessionInfo>(s -> ViewUtil.getLicenseInfo(s.getLicenses())))
                .build());
        return columnsParts;
    }

    /**
     * Exposes the protected event bus so outside code can subscribe to SessionsRefreshedEvent.
     */
    @Override
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType, ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }

    /**
     * Carries the number of sessions just loaded. The grid fires it itself, passing false as
     * fromClient.
     */
    public static class SessionsRefreshedEvent extends ComponentEvent<SessionsGrid> {
        private int newSize;

        public SessionsRefreshedEvent(SessionsGrid source, int newSize) {
            super(source, false);
            this.newSize = newSize;
        }

        public int getNewSize() {
            return newSize;
        }
    }
}
