/*
 * Shows the connections of a 1C server cluster, or of one infobase in it, as a filterable and
 * sortable Vaadin grid, and lets the user disconnect connections made by client applications.
 * fillGrid loads the connections, the infobase names and the working processes through
 * ServerServiceHelper. It keeps the names and processes in maps that the renderers, comparators
 * and filters built in loadColumnsParts read at render time. When useFullInfo is set, it also
 * pulls per-connection details from each working process. Selection, row clicks and the context
 * menu all go through canManage, so only client connections can be picked or deleted. Deleting
 * goes from a confirmation dialog to disconnect, which works through the selected set one
 * connection at a time and reloads the grid once the set is empty; an authentication failure opens
 * a credentials dialog that retries the call.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IInfoBaseConnectionInfo;
import com._1c.v8.ibis.admin.IInfoBaseConnectionShort;
import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import com._1c.v8.ibis.admin.IWorkingProcessInfo;
import com.brimemex.utils.pusk.exceptions.ClusterAuthenticationException;
import com.brimemex.utils.pusk.exceptions.InfoBaseAuthenticationException;
import com.brimemex.utils.pusk.model.AppName;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.dialogs.AuthorizationDialog;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.grids.filter.FilterLayout;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.model.GridTooltipType;
import com.brimemex.utils.pusk.views.model.InfoBaseConnectionFullInfo;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.DateAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.DoubleAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.IntegerAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.LongAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.StringAdvancedFilter;
import com.brimemex.utils.pusk.views.utils.AuthorizationDataUtil;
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
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Grid of InfoBaseConnectionFullInfo rows, each wrapping a short connection record and, in
 * full-info mode, the detail record attached later by fillConnectionInfo.
 */
public class ConnectionsGrid extends InfoGridLayout<InfoBaseConnectionFullInfo> {

    /**
     * Maps infobase id to name and is rebuilt on every fillGrid. The INFOBASE column and the
     * authentication dialog title read it. It is null until the first fill, so those lambdas
     * assume fillGrid has already run.
     */
    private Map<UUID, String> infoBases;
    /**
     * Maps working process id to process info and is rebuilt on every fillGrid. The HOST_NAME and
     * PORT columns look each connection up here by its working process id, so a process missing
     * from the map shows as empty text or null.
     */
    private Map<UUID, IWorkingProcessInfo> workingProcesses;
    /**
     * Current rows, one wrapper per short connection, created in setItems. fillConnectionInfo
     * attaches details to these same objects, which is why the list handed to the grid shows them
     * without being rebuilt.
     */
    private List<InfoBaseConnectionFullInfo> connections;

    /**
     * Latest confirmation dialog. It is replaced on every createMessageDialog call and closed from
     * its own OK handler.
     */
    private MessageDialog messageDialog;
    /**
     * Server and cluster of the last fillGrid call. refreshItems, fillConnectionInfo and
     * disconnect reuse them, so a fill must happen before any of those runs.
     */
    private ServerConfig serverConfig;
    private UUID clusterId;

    /**
     * Enabled only while the grid has a selection, which addSelectionListener keeps up to date. A
     * click opens the confirmation for a copy of the current selection.
     */
    private Button disconnectSelectedConnection;
    /**
     * Written only by the three-argument fillGrid. When it is null, refreshItems reloads the whole
     * cluster; fillConnectionInfo passes it on as the infobase for the detail requests.
     */
    private UUID infoBaseId;
    private Button settingsBtn;
    private Button refreshBtn;
    private Button exportBtn;
    private FilterLayout filterLayout;

    /**
     * A single notification shared by the selection, row click and context menu paths. Each of
     * them reopens it whenever a connection that canManage rejects is chosen.
     */
    private Notification notification;
    /**
     * Chooses between the short column set and the set extended with connection details. It also
     * decides which saved grid settings and filters are read from the config.
     */
    private boolean useFullInfo;

    /**
     * Keys of the map built in loadColumnsParts, written in Russian because they also serve as
     * column headers. That map keeps insertion order, so the order of the put calls there, not the
     * order of these constants, fixes the sequence of columns.
     */
    private static final String UUID = "UUID";
    private static final String INFOBASE = "Инфобаза";
    private static final String CONNECTION_ID = "Соединение";
    private static final String SESSION_ID = "Сеанс";
    private static final String HOST = "Компьютер";
    private static final String APP_NAME = "Приложение";
    private static final String HOST_NAME = "Сервер";
    private static final String PORT = "Порт";
    private static final String CONNECTED_AT = "Подключено с";
    private static final String BLOCKED_BY_DBMS = "Заблокировано СУБД";
    private static final String BYTES_LAST5MIN = "Объем данных (5 мин)";
    private static final String BYTES_ALL = "Объем данных (всего)";
    private static final String CALLS_ALL = "Количество вызовов (всего)";
    private static final String CALLS_LAST5MIN = "Количество вызовов (5 мин)";
    private static final String DBMS_BYTES_ALL = "Данных СУБД (всего)";
    private static final String DBMS_BYTES_LAST5MIN = "Данных СУБД (5 мин)";
    private static final String DB_PROC_INFO = "Соединение с СУБД";
    private static final String DB_PROC_TOOK = "Захвачено СУБД";
    private static final String DB_PROC_TOOK_AT = "Захвачено СУБД c";
    private static final String DURATION_ALL = "Время вызовов (всего)";
    private static final String DURATION_LAST5MIN = "Время вызовов (5 мин)";
    private static final String DURATION_CURRENT = "Время вызова (текущее)";
    private static final String DURATION_ALL_DBMS = "Время вызовов СУБД (всего)";
    private static final String DURATION_CURRENT_DBMS = "Время вызова СУБД (текущее)";
    private static final String DURATION_LAST5MIN_DBMS = "Время вызовов СУБД (5 мин)";
    private static final String MEMORY_CURRENT = "Память (текущая)";
    private static final String MEMORY_LAST5MIN = "Память (5 мин)";
    private static final String MEMORY_TOTAL = "Память (всего)";
    private static final String READ_BYTES_CURRENT = "Чтение (текущая)";
    private static final String READ_BYTES_LAST5MIN = "Чтение (5 мин)";
    private static final String READ_BYTES_TOTAL = "Чтение (всего)";
    private static final String WRITE_BYTES_CURRENT = "Запись (текущая)";
    private static final String WRITE_BYTES_LAST5MIN = "Запись (5 мин)";
    private static final String WRITE_BYTES_TOTAL = "Запись (всего)";


    /**
     * Text of the shared notification. It names the four kinds of client application that
     * canManage accepts.
     */
    private static final String SELECTION_MODE_INFO_MESSAGE =
            "Выбрать можно только пользовательские соединения (тонкий/толстый клиент, конфигуратор, веб-клиент)";

    /**
     * The order of calls matters here. useFullInfo is assigned only after super returns, so
     * reloadColumns runs afterwards to let loadColumnsParts see the flag and add the detail
     * columns. The delete button is created in createGridManagementSettings before the
     * multi-selection mode is set, and the notification is created before any user click can open
     * it.
     */
    public ConnectionsGrid(ServerServiceHelper serverServiceHelper, boolean useFullInfo) {
        super(serverServiceHelper, true);
        this.useFullInfo = useFullInfo;
        if (useFullInfo) reloadColumns();
        addContextMenu();
        createGridManagementSettings();
        setSelectionModeToGrid(Grid.SelectionMode.MULTI);
        createNotification();
        getStyle().set("padding-left", "20px");
    }

    /**
     * No row gets a class name for connections.
     */
    @Override
    protected String setClassNameGenerator(InfoBaseConnectionFullInfo connection) {
        return null;
    }

    /**
     * Runs on every selection change. Each selected row that canManage rejects is deselected
     * again, but the notification opens only once per event. For example, selecting all five rows
     * when two are not client connections leaves three selected and shows one message.
     */
    @Override
    protected void addSelectionListener(SelectionEvent<Grid<InfoBaseConnectionFullInfo>,
            InfoBaseConnectionFullInfo> event) {
        boolean foundNotManageConnection = false;
        for (InfoBaseConnectionFullInfo connection : event.getAllSelectedItems()) {
            if (!canManage(connection.getInfoBaseConnectionShort())) {
                foundNotManageConnection = true;
                deselectItem(connection);
            }
        }

        if (foundNotManageConnection)
            notification.open();

        // Checked after the loop, so the button reflects what remains once the rejected rows have
        // been removed; with none left it is disabled.
        if (getGridSelectedItems().isEmpty())
            disconnectSelectedConnection.setEnabled(false);
        else disconnectSelectedConnection.setEnabled(true);
    }

    /**
     * Turns a row click into a toggle. A row that is not selected and is manageable gets selected.
     * A row that is not selected and not manageable shows the notification. A row that is already
     * selected is deselected. The final deselectItem also runs in the non-manageable case, where
     * there is nothing to remove.
     */
    @Override
    protected void addItemClickListener(ItemClickEvent<InfoBaseConnectionFullInfo> event) {
        if (!getGridSelectedItems().contains(event.getItem())
                && canManage(event.getItem().getInfoBaseConnectionShort())) {
            selectItem(event.getItem());
        } else {
            if (!getGridSelectedItems().contains(event.getItem())) {
                notification.open();
            }
            deselectItem(event.getItem());
        }
    }

    /**
     * Shows the message for 5000 ms, i.e. five seconds, at the top centre. It is created once and
     * reopened each time.
     */
    private void createNotification() {
        notification = new Notification(SELECTION_MODE_INFO_MESSAGE);
        notification.setPosition(Notification.Position.TOP_CENTER);
        notification.setDuration(5000);
    }

    /**
     * configureSessionBtns must run first, because addSettingsToView places
     * disconnectSelectedConnection into the layout. In full-info mode the settings button and the
     * filter layout take the infobase-connection settings and filters from the config; otherwise
     * they take the cluster-wide connection ones. The two modes therefore keep separate saved
     * state.
     */
    private void createGridManagementSettings() {
        configureSessionBtns();
        settingsBtn = getSettingsBtn(useFullInfo ? serverServiceHelper.getConfig().getInfobaseConnectionGridSettings()
                : serverServiceHelper.getConfig().getConnectionGridSettings());
        // Refresh reloads the same scope through refreshItems rather than taking new arguments.
        refreshBtn = getRefreshBtn(e -> refreshItems());
        exportBtn = getExportBtn("Соединения", true);
        filterLayout = getFilterLayout(
                useFullInfo ? serverServiceHelper.getConfig().getInfobaseConnectionFilters()
                        : serverServiceHelper.getConfig().getConnectionFilters());
        addSettingsToView();
    }

    /**
     * Builds the toolbar above the grid. Both blocks are added with addComponentAsFirst, so the
     * block added last, the button row, ends up on top and the filter layout sits below it.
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
        FormLayout otherBtnsLayout = new FormLayout(new HorizontalLayout(disconnectSelectedConnection),
                refreshExportBtnsLayout);
        // Below 430px of width the FormLayout uses one column, which stacks the delete button
        // above export and refresh. From 430px upward they share one row of two columns.
        otherBtnsLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("430px", 2));
        addComponentAsFirst(otherBtnsLayout);
    }

    /**
     * Reapplies the saved column settings and filter of the current mode each time the grid is
     * attached, for example when returning to the view.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        applySavedSettingsWithFilter(useFullInfo ? serverServiceHelper.getConfig().getInfobaseConnectionGridSettings()
                : serverServiceHelper.getConfig().getConnectionGridSettings());
    }

    /**
     * The button starts disabled until a selection exists. The selection is copied into a new
     * HashSet at click time, because disconnect removes items from the set as it works through it.
     */
    private void configureSessionBtns() {
        disconnectSelectedConnection = new Button("Удалить выбранные соединения", VaadinIcon.CHECK_SQUARE_O.create());
        disconnectSelectedConnection.addThemeVariants(ButtonVariant.LUMO_SMALL);
        disconnectSelectedConnection.setMinWidth("180px");
        disconnectSelectedConnection.setEnabled(false);
        disconnectSelectedConnection.addClickListener(
                e -> createMessageDialog(new HashSet<>(getGridSelectedItems()), null));
    }

    /**
     * Loads the connections of a single infobase. A ClusterAuthenticationException while reading
     * infobase names is swallowed and leaves an empty list. The INFOBASE column then shows empty
     * text while the rest of the grid still fills. Exceptions from the other two helper calls are
     * not caught here.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId, UUID infobaseId) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.infoBaseId = infobaseId;
        List<IInfoBaseConnectionShort> connectionShorts =
                serverServiceHelper.getInfoBaseConnectionsShort(serverConfig, clusterId, infobaseId);
        List<IInfoBaseInfoShort> infoBaseInfoShorts = new ArrayList<>();
        try {
            infoBaseInfoShorts = serverServiceHelper.getInfoBasesShort(serverConfig, clusterId);
        } catch (ClusterAuthenticationException ignored) {
        }
        List<IWorkingProcessInfo> workingProcessInfo =
                serverServiceHelper.getWorkingProcesses(serverConfig, clusterId);
        fillGrid(connectionShorts, infoBaseInfoShorts, workingProcessInfo);
    }

    /**
     * Cluster-wide load with the same steps, but the connections come from getConnectionsShort.
     * infoBaseId is not written here, so refreshItems keeps choosing by whatever value it already
     * holds.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        List<IInfoBaseConnectionShort> connectionShorts =
                serverServiceHelper.getConnectionsShort(serverConfig, clusterId);
        List<IInfoBaseInfoShort> infoBaseInfoShorts = new ArrayList<>();
        try {
            infoBaseInfoShorts = serverServiceHelper.getInfoBasesShort(serverConfig, clusterId);
        } catch (ClusterAuthenticationException ignored) {
        }
        List<IWorkingProcessInfo> workingProcessInfo =
                serverServiceHelper.getWorkingProcesses(serverConfig, clusterId);
        fillGrid(connectionShorts, infoBaseInfoShorts, workingProcessInfo);
    }

    /**
     * Common end point of both loaders; it can also be called directly with prepared lists.
     * ConnectionsRefreshedEvent carries the raw count before any grid filtering, e.g. 12 for
     * twelve connections. Collectors.toMap throws IllegalStateException on a repeated id and
     * NullPointerException on a null name, so each id is expected once. The maps are rebuilt
     * before setItems because the column lambdas read them while rendering.
     */
    public void fillGrid(List<IInfoBaseConnectionShort> connectionShorts,
                         List<IInfoBaseInfoShort> infoBaseInfoShorts,
                         List<IWorkingProcessInfo> workingProcessInfo) {
        this.fireEvent(new ConnectionsRefreshedEvent(this, connectionShorts.size()));
        this.infoBases = infoBaseInfoShorts.stream()
                .collect(Collectors.toMap(IInfoBaseInfoShort::getInfoBaseId, IInfoBaseInfoShort::getName));
        this.workingProcesses = workingProcessInfo.stream()
                .collect(Collectors.toMap(IWorkingProcessInfo::getWorkingProcessId, data -> data));

        setItems(connectionShorts);
    }

    /**
     * Wraps every short record. Only in full-info mode and with at least one connection does it
     * fetch details, and it does so before passing the list to the grid, so rows appear with
     * details attached. An empty list makes no detail request at all.
     */
    private void setItems(List<IInfoBaseConnectionShort> connectionShorts) {
        // Stream.toList returns an unmodifiable list. Rows are therefore only replaced by a new
        // fill, never added to in place.
        this.connections = connectionShorts.stream().map(InfoBaseConnectionFullInfo::new).toList();
        if (!connectionShorts.isEmpty() && useFullInfo) {
            fillConnectionInfo(connectionShorts, null);
        }
        setGridItems(connections);
    }

    /**
     * Fetches connection details for every working process that owns one of the given connections.
     * It attaches them to the matching wrappers in connections by connection id. With credentials,
     * the overload that takes them is used. An InfoBaseAuthenticationException ends the loop and
     * opens the authentication dialog, and the method then merges whatever was fetched before the
     * failure.
     */
    private void fillConnectionInfo(List<IInfoBaseConnectionShort> connectionShorts, AuthorizationCredentials credentials) {
        List<IInfoBaseConnectionInfo> connectionInfos = new ArrayList<>();

        try {
            // Details are asked for each working process that holds connections
            for (UUID processId : connectionShorts.stream().map(IInfoBaseConnectionShort::getWorkingProcessId).distinct().toList()) {
                if (credentials != null) {
                    connectionInfos.addAll(serverServiceHelper.getInfoBaseConnections(serverConfig, clusterId, processId,
                            infoBaseId, credentials));
                } else {
                    connectionInfos.addAll(serverServiceHelper.getInfoBaseConnections(serverConfig, clusterId, processId,
                            infoBaseId));
                }
            }
            // Reached only when every process request succeeded, so credentials are stored for
            // this server, cluster and infobase only after they have worked.
            if (credentials != null) {
                AuthorizationDataUtil.addInfoBaseData(serverConfig.getServerKey(), clusterId,
                        infoBaseId, credentials);
            }

        } catch (InfoBaseAuthenticationException ex) {
            // The OK handler copies the entered values into fresh credentials and retries the
            // whole fetch with them. If the retry fails authentication again, this dialog opens
            // once more. It then calls the grid's refresh() so rows render the attached details,
            // and closes the dialog.
            AuthorizationDialog authorizationDialog = configureAuthorizationDialog(infoBaseId);
            authorizationDialog.getOkBtn().addClickListener(
                    e -> {
                        AuthorizationCredentials newCredentials = new AuthorizationCredentials();
                        authorizationDialog.writeBean(newCredentials);
                        fillConnectionInfo(connectionShorts, newCredentials);
                        refresh();
                        authorizationDialog.close();
                    });
        }

        // Nothing was fetched, for example after an authentication failure on the first process.
        // The freshly created rows then stay without details and show null in every detail column.
        if (connectionInfos.isEmpty())
            return;

        // Indexes rows by connection id so each detail record is matched in one lookup. Details
        // for a connection not in the current rows are dropped by the null check below. A repeated
        // connection id among the rows would make toMap throw IllegalStateException.
        Map<UUID, InfoBaseConnectionFullInfo> connectionFullInfoMap = connections.stream()
                .collect(Collectors.toMap(
                        e -> e.getInfoBaseConnectionShort().getInfoBaseConnectionId(),
                        e -> e
                ));

        connectionInfos.forEach(
                c -> {
                    InfoBaseConnectionFullInfo connectionFullInfo = connectionFullInfoMap.get(c.getInfoBaseConnectionId());
                    if (connectionFullInfo != null)
                        connectionFullInfo.setInfoBaseConnectionInfo(c);
                }
        );
    }

    // Only user client connections (thin/thick client, web client, designer) may be managed
    private boolean canManage (IInfoBaseConnectionShort connection) {
        // The application id is compared with AppName.THIN_CLIENT, THICK_CLIENT, WEB_CLIENT and
        // DESIGNER through equalsName. Any other id returns false, and that blocks selection,
        // row-click selection and the Delete menu entry alike.
        String appId = connection.getApplication();
        if (!AppName.THIN_CLIENT.equalsName(appId) && !AppName.THICK_CLIENT.equalsName(appId)
                && !AppName.WEB_CLIENT.equalsName(appId) && !AppName.DESIGNER.equalsName(appId)) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the menu content on each open. A right click outside any row gives a null
     * connection and an empty menu. A Delete entry is added only for a manageable row while
     * nothing is selected, leaving multi-row deletion to the toolbar button. If neither the filter
     * items nor Delete were added, the menu is closed and the notification shown instead.
     */
    private void addContextMenu() {
        GridContextMenu<InfoBaseConnectionFullInfo> contextMenu =
                addContextMenuToGrid();

        contextMenu.setDynamicContentHandler(connection -> {
            contextMenu.removeAll();
            if (connection == null) {
                return true;
            }
            if (!filterItemContextMenu.isHide()) {
                ViewUtil.addItemsToContextMenu(contextMenu, filterItemContextMenu);
            }

            // The set passed on click is a copy taken at that moment. Because the entry only
            // exists with no selection, that copy is normally empty, and createMessageDialog then
            // deletes just this row.
            if (canManage(connection.getInfoBaseConnectionShort()) && getGridSelectedItems().isEmpty()) {
                SettingsMenu terminateSettings =
                        new SettingsMenu<>(CustomIcon.DELETE, "Удалить",
                                e -> createMessageDialog(
                                        new HashSet<>(getGridSelectedItems()), connection
                                ));
                ViewUtil.addItemsToContextMenu(contextMenu, terminateSettings);
            }

            if (contextMenu.getChildren().toList().size() == 0) {
                contextMenu.close();
                notification.open();
                return true;
            }

            return true;
        });
    }

    /**
     * Opens a confirmation that warns that disconnecting interrupts the user's work and may lose
     * unsaved data. On OK, a non-empty set starts the disconnect chain with its first element,
     * which comes in HashSet iteration order. An empty set deletes only the given connection. Both
     * paths start without credentials and close the dialog after the chain call returns.
     */
    private void createMessageDialog(Set<InfoBaseConnectionFullInfo> selectedItems, InfoBaseConnectionFullInfo connection) {
        messageDialog =
                new MessageDialog(
                        new MessageDialog.Message("Удаление соединения прерывает работу пользователя и может привести к " +
                                "потере несохраненных данных.", "primary-color"),
                        new MessageDialog.Message("Удалить соединение?"));
        messageDialog.getOkBtn().addClickListener(
                e -> {
                    if (!selectedItems.isEmpty())
                        disconnect(serverConfig, clusterId, selectedItems, null, selectedItems.iterator().next());
                    else
                        disconnect(serverConfig, clusterId, selectedItems, null, connection);
                    messageDialog.close();
                }
        );

        messageDialog.open();
    }

    /**
     * Disconnects one connection and then goes on with the rest of the set. On success it removes
     * the connection from the shared set and calls itself for the next element, so a set {A, B, C}
     * runs as three nested calls. A false result ends the chain without a message or reload and
     * leaves the remaining items in the set. Returns whether this one connection was disconnected.
     */
    private boolean disconnect(ServerConfig serverConfig, UUID clusterId, Set<InfoBaseConnectionFullInfo> selectedItems,
                               AuthorizationCredentials credentials, InfoBaseConnectionFullInfo connection) {
        boolean isSuccess = false;

        try {
            if (credentials != null) {
                isSuccess = serverServiceHelper.disconnectConnection(serverConfig, clusterId,
                        connection.getInfoBaseConnectionShort().getWorkingProcessId(),
                        connection.getInfoBaseConnectionShort().getInfoBaseConnectionId(),
                        connection.getInfoBaseConnectionShort().getInfoBaseId(), credentials);
            } else {
                isSuccess = serverServiceHelper.disconnectConnection(serverConfig, clusterId,
                        connection.getInfoBaseConnectionShort().getWorkingProcessId(),
                        connection.getInfoBaseConnectionShort().getInfoBaseConnectionId(),
                        connection.getInfoBaseConnectionShort().getInfoBaseId());
            }

        } catch (InfoBaseAuthenticationException e) {
            // The dialog title uses the infobase of this connection. OK closes the dialog first,
            // then retries this connection, and the rest of the chain, with the entered
            // credentials. After that it stores them through AuthorizationDataUtil for that
            // infobase. isSuccess stays false in this call, so it neither continues the chain nor
            // reloads by itself.
            AuthorizationDialog authorizationDialog =
                    configureAuthorizationDialog(connection.getInfoBaseConnectionShort().getInfoBaseId());
            authorizationDialog.getOkBtn().addClickListener(
                    e2 -> {
                        AuthorizationCredentials newCredentials = new AuthorizationCredentials();
                        authorizationDialog.writeBean(newCredentials);
                        authorizationDialog.close();

                        if (disconnect(serverConfig, clusterId, selectedItems, newCredentials, connection)) {

                        }
                        AuthorizationDataUtil.addInfoBaseData(serverConfig.getServerKey(), clusterId,
                                connection.getInfoBaseConnectionShort().getInfoBaseId(), newCredentials);
                    });
        }

        if (isSuccess) {
            ViewUtil.showSuccessNotification("Соединение успешно удалено");

            // Remaining selected connections are disconnected one after another
            if (selectedItems.contains(connection)) {
                selectedItems.remove(connection);
            }
            // The set is tested again after the recursive call because that call shrinks the same
            // set. With {A, B}, A's call removes A, B's nested call removes B and reloads, and A's
            // call then also finds the set empty and reaches refreshItems.
            if (!selectedItems.isEmpty())
                disconnect(serverConfig, clusterId, selectedItems, null, selectedItems.iterator().next());
            if (selectedItems.isEmpty())
                refreshItems();
        }

        return isSuccess;
    }

    /**
     * Reloads with the scope of the last fill: the whole cluster when infoBaseId is null,
     * otherwise that one infobase.
     */
    private void refreshItems() {
        if (infoBaseId == null) {
            fillGrid(serverConfig, clusterId);
        } else {
            fillGrid(serverConfig, clusterId, infoBaseId);
        }
    }

    /**
     * Opens the credentials dialog immediately and returns it so the caller can attach its own OK
     * handler; Cancel only closes it. The title is built from infoBases. An id missing from that
     * map appears as the word null, through Java string concatenation.
     */
    private AuthorizationDialog configureAuthorizationDialog(UUID infoBaseId) {
        AuthorizationDialog authorizationDialog = new AuthorizationDialog("Аутентификация в " +
                "информационной базе " + infoBases.get(infoBaseId));
        authorizationDialog.getCancelBtn()
                .addClickListener(e ->
                        authorizationDialog.close());
        authorizationDialog.open();
        return authorizationDialog;
    }

    /**
     * Builds the column definitions keyed by header text in a LinkedHashMap, which keeps insertion
     * order. The first nine columns come from the short record and the two lookup maps and are
     * always present. The 25 detail columns exist only when useFullInfo is true at the time this
     * method runs.
     */
    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();
        // Displays and filters by the connection id as text. No comparator is set here.
        columnsParts.put(
                UUID,
                new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>(
                        s -> s.getInfoBaseConnectionShort().getInfoBaseConnectionId().toString())
                        .setFilter(new StringAdvancedFilter<InfoBaseConnectionFullInfo>(s ->
                                s.getInfoBaseConnectionShort().getInfoBaseConnectionId().toString()))
                        .build()
        );
        // The name is looked up in infoBases at render time, so it follows the map of the last
        // fill. A missing name becomes empty text for display, sorting and filtering alike.
        // Sorting ignores case, so "accounting" comes before "Payroll".
        columnsParts.put(
                INFOBASE,
                new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>(s -> {
                    String infoBaseName = infoBases.get(s.getInfoBaseConnectionShort().getInfoBaseId());
                    return infoBaseName != null ? infoBaseName : "";
                })
                        .setComparator((o1, o2) -> {
                            String infoBaseName1 = infoBases.get(o1.getInfoBaseConnectionShort().getInfoBaseId());
                            String infoBaseName2 = infoBases.get(o2.getInfoBaseConnectionShort().getInfoBaseId());
                            if (infoBaseName1 == null)
                                infoBaseName1 = "";
                            if (infoBaseName2 == null)
                                infoBaseName2 = "";
                            return infoBaseName1.compareToIgnoreCase(infoBaseName2);
                        })
                        .setFilter(new StringAdvancedFilter<InfoBaseConnectionFullInfo>(s -> {
                            String infoBaseName = infoBases.get(s.getInfoBaseConnectionShort().getInfoBaseId());
                            return infoBaseName != null ? infoBaseName : "";
                        }))
                        .build()
        );
        // Displayed through ViewUtil.convertNumber but sorted on the raw int, so the order stays
        // numeric whatever the formatted text looks like; for example, 9 comes before 10. The
        // filter also works on the int.
        columnsParts.put(
                CONNECTION_ID,
                new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                        (i -> ViewUtil.convertNumber(i.getInfoBaseConnectionShort().getConnId()))
                        .setComparator(Comparator.comparingInt(i -> i.getInfoBaseConnectionShort().getConnId()))
                        .setFilter(new IntegerAdvancedFilter<InfoBaseConnectionFullInfo>(i ->
                                i.getInfoBaseConnectionShort().getConnId()))
                        .setColumnTextAlign(ColumnTextAlign.END)
                        .build()
        );
        // Same pattern as the connection column: formatted for display, with the raw session
        // number used for sorting and filtering.
        columnsParts.put(
                SESSION_ID,
                new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                        (i -> ViewUtil.convertNumber(i.getInfoBaseConnectionShort().getSessionNumber()))
                        .setComparator(Comparator.comparingInt(i -> i.getInfoBaseConnectionShort().getSessionNumber()))
                        .setFilter(new IntegerAdvancedFilter<InfoBaseConnectionFullInfo>(i ->
                                i.getInfoBaseConnectionShort().getSessionNumber()))
                        .setColumnTextAlign(ColumnTextAlign.END)
                        .build()
        );
        // Client computer name straight from the short record. It is used as shown for both
        // display and filter.
        columnsParts.put(
                HOST,
                new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                        (i -> i.getInfoBaseConnectionShort().getHost())
                        .setFilter(new StringAdvancedFilter<InfoBaseConnectionFullInfo>(i ->
                                i.getInfoBaseConnectionShort().getHost()))
                        .build()
        );
        // The server host comes from the working process map. The comparator puts rows without a
        // known process first: -1 when only the left one is missing, 0 when both are. Otherwise it
        // compares host names ignoring case. Display and filter use empty text for a missing
        // process.
        columnsParts.put(
                HOST_NAME,
                new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                        (s -> {
                            IWorkingProcessInfo workingProcess = workingProcesses.get(s.getInfoBaseConnectionShort().getWorkingProcessId());
                            return workingProcess != null ? workingProcess.getHostName() : "";
                        })
                        .setComparator((o1, o2) -> {
                            IWorkingProcessInfo workingProcess1 = workingProcesses.get(o1.getInfoBaseConnectionShort().getWorkingProcessId());
                            IWorkingProcessInfo workingProcess2 = workingProcesses.get(o2.getInfoBaseConnectionShort().getWorkingProcessId());
                            if (workingProcess1 == null && workingProcess2 == null)
                                return 0;
                            return (workingProcess1 != null && workingProcess2 != null)
                                    ? workingProcess1.getHostName().compareToIgnoreCase(workingProcess2.getHostName())
                                    : (workingProcess1 == null ? -1 : 1);
                        })
                        .setFilter(new StringAdvancedFilter<InfoBaseConnectionFullInfo>(s -> {
                            IWorkingProcessInfo workingProcess = workingProcesses.get(s.getInfoBaseConnectionShort().getWorkingProcessId());
                            return workingProcess != null ? workingProcess.getHostName() : "";
                        }))
                        .build()
        );
        // The port comparator subtracts the two main ports: 1541 against 1560 gives -19, so 1541
        // sorts first. Rows without a known process come before any port. Display and filter give
        // null for them.
        columnsParts.put(
                PORT,
                new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                        (s -> {
                            IWorkingProcessInfo workingProcess = workingProcesses.get(s.getInfoBaseConnectionShort().getWorkingProcessId());
                            return workingProcess != null ? workingProcess.getMainPort() : null;
                        })
                        .setComparator((o1, o2) -> {
                            IWorkingProcessInfo workingProcess1 = workingProcesses.get(o1.getInfoBaseConnectionShort().getWorkingProcessId());
                            IWorkingProcessInfo workingProcess2 = workingProcesses.get(o2.getInfoBaseConnectionShort().getWorkingProcessId());
                            if (workingProcess1 == null && workingProcess2 == null)
                                return 0;
                            return (workingProcess1 != null && workingProcess2 != null)
                                    ? workingProcess1.getMainPort() - workingProcess2.getMainPort()
                                    : (workingProcess1 == null ? -1 : 1);
                        })
                        .setFilter(new IntegerAdvancedFilter<InfoBaseConnectionFullInfo>(s -> {
                            IWorkingProcessInfo workingProcess = workingProcesses.get(s.getInfoBaseConnectionShort().getWorkingProcessId());
                            return workingProcess != null ? workingProcess.getMainPort() : null;
                        }))
                        .setColumnTextAlign(ColumnTextAlign.END)
                        .build()
        );
        // The application id is mapped through AppName.getValue and ViewUtil.getAppName for both
        // display and filter. The filter therefore matches the shown name rather than the raw id.
        columnsParts.put(
                APP_NAME,
                new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                        (s -> ViewUtil.getAppName(AppName.getValue(s.getInfoBaseConnectionShort().getApplication())))
                        .setFilter(new StringAdvancedFilter<InfoBaseConnectionFullInfo>(s ->
                                ViewUtil.getAppName(AppName.getValue(s.getInfoBaseConnectionShort().getApplication()))))
                        .setColumnTextAlign(ColumnTextAlign.END)
                        .build()
        );
        // The date is shown as text but filtered on the raw value with DateAdvancedFilter, so date
        // filters act on the actual moment and not on the formatted string.
        columnsParts.put(
                CONNECTED_AT,
                new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                        (s -> ViewUtil.convertDateToString(s.getInfoBaseConnectionShort().getConnectedAt()))
                        .setFilter(new DateAdvancedFilter<InfoBaseConnectionFullInfo>(s ->
                                s.getInfoBaseConnectionShort().getConnectedAt()
                        ))
                        .setColumnTextAlign(ColumnTextAlign.END)
                        .setTooltipType(GridTooltipType.DATE_TIME)
                        .build()
        );

        // Every detail column reads getInfoBaseConnectionInfo. That stays null until
        // fillConnectionInfo attaches it, and a row without it shows null in these columns.
        if (useFullInfo) {
            // The filter reads the text as a number. No details give null; null or empty text
            // gives 0. Anything else goes through Long.valueOf, which expects decimal digits, e.g.
            // "4312" becomes 4312L. No comparator is set for this column here.
            columnsParts.put(
                    DB_PROC_INFO,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDbProcInfo() : null)
                            .setFilter(new LongAdvancedFilter<InfoBaseConnectionFullInfo>(i -> {
                                if (i.getInfoBaseConnectionInfo() == null) {
                                    return null;
                                }
                                if (i.getInfoBaseConnectionInfo().getDbProcInfo() == null ||
                                        i.getInfoBaseConnectionInfo().getDbProcInfo().isEmpty()) {
                                    return 0L;
                                }
                                return Long.valueOf(i.getInfoBaseConnectionInfo().getDbProcInfo());
                            }))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .build()
            );

            // Shown through ViewUtil.convertSeconds, while sorting and filtering use the raw
            // value; the filter carries the label "сек".
            columnsParts.put(
                    DB_PROC_TOOK,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertSeconds(i.getInfoBaseConnectionInfo().getDbProcTook())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDbProcTook() : null)))
                            .setFilter(new IntegerAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDbProcTook() : null, "сек"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.DURATION_OF_TIME)
                            .build()
            );

            // Same approach as the connection date: a formatted string for display, with the raw
            // value used by the date filter and the date-time tooltip.
            columnsParts.put(
                    DB_PROC_TOOK_AT,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (s -> s.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertDateToString(s.getInfoBaseConnectionInfo().getDbProcTookAt())
                                    : null)
                            .setFilter(new DateAdvancedFilter<InfoBaseConnectionFullInfo>(s ->
                                    s.getInfoBaseConnectionInfo() != null
                                            ? s.getInfoBaseConnectionInfo().getDbProcTookAt() : null
                            ))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.DATE_TIME)
                            .build()
            );

            // The raw int is used for sorting and filtering and is formatted only for display.
            columnsParts.put(
                    BLOCKED_BY_DBMS,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertNumber(i.getInfoBaseConnectionInfo().getBlockedByDbms())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getBlockedByDbms() : null)))
                            .setFilter(new IntegerAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getBlockedByDbms() : null))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .build()
            );

            // Byte counters share one pattern. Display goes through convertBytesToMB and sorting
            // uses the raw byte value. The filter compares megabytes from getMbFromBytes rounded
            // by ViewUtil.round, so a value typed in MB is matched on the scale the user sees.
            columnsParts.put(
                    DBMS_BYTES_ALL,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getDbmsBytesAll())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDbmsBytesAll() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getDbmsBytesAll())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            // Same byte pattern for the DBMS data over the last five minutes.
            columnsParts.put(
                    DBMS_BYTES_LAST5MIN,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getDbmsBytesLast5Min())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDbmsBytesLast5Min() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getDbmsBytesLast5Min())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            // Same byte pattern for all data the connection has transferred.
            columnsParts.put(
                    BYTES_ALL,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getBytesAll())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getBytesAll() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getBytesAll())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            columnsParts.put(
                    BYTES_LAST5MIN,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getBytesLast5Min())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getBytesLast5Min() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getBytesLast5Min())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            // The call counter is formatted for display only. Sorting and LongAdvancedFilter use
            // the raw count.
            columnsParts.put(
                    CALLS_ALL,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertNumber(i.getInfoBaseConnectionInfo().getCallsAll())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getCallsAll() : null)))
                            .setFilter(new LongAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getCallsAll() : null))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .build()
            );

            // Same counter pattern for the calls of the last five minutes.
            columnsParts.put(
                    CALLS_LAST5MIN,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertNumber(i.getInfoBaseConnectionInfo().getCallsLast5Min())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getCallsLast5Min() : null)))
                            .setFilter(new LongAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getCallsLast5Min() : null))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .build()
            );

            // Durations are shown through ViewUtil.convertMilliseconds and sorted on the raw
            // value. The filters receive the raw value with the label "сек", using an Integer or
            // Long filter depending on the counter.
            columnsParts.put(
                    DURATION_ALL,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertMilliseconds(i.getInfoBaseConnectionInfo().getDurationAll())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationAll() : null)))
                            .setFilter(new IntegerAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationAll() : null, "сек"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.DURATION_OF_TIME)
                            .build()
            );

            columnsParts.put(
                    DURATION_LAST5MIN,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertMilliseconds(i.getInfoBaseConnectionInfo().getDurationLast5Min())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationLast5Min() : null)))
                            .setFilter(new LongAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationLast5Min() : null, "сек"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.DURATION_OF_TIME)
                            .build()
            );

            columnsParts.put(
                    DURATION_CURRENT,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertMilliseconds(i.getInfoBaseConnectionInfo().getDurationCurrent())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationCurrent() : null)))
                            .setFilter(new IntegerAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationCurrent() : null, "сек"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.DURATION_OF_TIME)
                            .build()
            );

            columnsParts.put(
                    DURATION_ALL_DBMS,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertMilliseconds(i.getInfoBaseConnectionInfo().getDurationAllDbms())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationAllDbms() : null)))
                            .setFilter(new IntegerAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationAllDbms() : null, "сек"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.DURATION_OF_TIME)
                            .build()
            );

            columnsParts.put(
                    DURATION_CURRENT_DBMS,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertMilliseconds(i.getInfoBaseConnectionInfo().getDurationCurrentDbms())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationCurrentDbms() : null)))
                            .setFilter(new IntegerAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationCurrentDbms() : null, "сек"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.DURATION_OF_TIME)
                            .build()
            );

            columnsParts.put(
                    DURATION_LAST5MIN_DBMS,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertMilliseconds(i.getInfoBaseConnectionInfo().getDurationLast5MinDbms())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationLast5MinDbms() : null)))
                            .setFilter(new LongAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getDurationLast5MinDbms() : null, "сек"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.DURATION_OF_TIME)
                            .build()
            );

            // The memory, read and write columns below repeat the byte pattern described at
            // DBMS_BYTES_ALL: MB text for display, raw bytes for sorting, rounded MB for
            // filtering.
            columnsParts.put(
                    MEMORY_CURRENT,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getMemoryCurrent())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getMemoryCurrent() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getMemoryCurrent())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            columnsParts.put(
                    MEMORY_LAST5MIN,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getMemoryLast5Min())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getMemoryLast5Min() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getMemoryLast5Min())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            columnsParts.put(
                    MEMORY_TOTAL,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getMemoryTotal())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getMemoryTotal() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getMemoryTotal())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            columnsParts.put(
                    READ_BYTES_CURRENT,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getReadBytesCurrent())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getReadBytesCurrent() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getReadBytesCurrent())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            columnsParts.put(
                    READ_BYTES_LAST5MIN,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getReadBytesLast5Min())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getReadBytesLast5Min() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getReadBytesLast5Min())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            columnsParts.put(
                    READ_BYTES_TOTAL,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getReadBytesTotal())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getReadBytesTotal() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getReadBytesTotal())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            columnsParts.put(
                    WRITE_BYTES_CURRENT,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getWriteBytesCurrent())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getWriteBytesCurrent() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getWriteBytesCurrent())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            columnsParts.put(
                    WRITE_BYTES_LAST5MIN,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getWriteBytesLast5Min())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getWriteBytesLast5Min() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getWriteBytesLast5Min())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );

            columnsParts.put(
                    WRITE_BYTES_TOTAL,
                    new ColumnPart.ColumnPartBuilder<InfoBaseConnectionFullInfo>
                            (i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.convertBytesToMB(i.getInfoBaseConnectionInfo().getWriteBytesTotal())
                                    : null)
                            .setComparator(Comparator.nullsLast(Comparator.comparing(i -> i.getInfoBaseConnectionInfo() != null
                                    ? i.getInfoBaseConnectionInfo().getWriteBytesTotal() : null)))
                            .setFilter(new DoubleAdvancedFilter<InfoBaseConnectionFullInfo>(i -> i.getInfoBaseConnectionInfo() != null
                                    ? ViewUtil.round(ViewUtil.getMbFromBytes(i.getInfoBaseConnectionInfo().getWriteBytesTotal())) : null, "MB"))
                            .setColumnTextAlign(ColumnTextAlign.END)
                            .setTooltipType(GridTooltipType.MEMORY)
                            .build()
            );
        }

        return columnsParts;
    }

    /**
     * Fired by fillGrid on every load with the number of connections the server returned. The
     * false passed to super marks it as raised by code rather than by the browser.
     */
    public static class ConnectionsRefreshedEvent extends ComponentEvent<ConnectionsGrid> {
        private int newSize;

        public ConnectionsRefreshedEvent(ConnectionsGrid source, int newSize) {
            super(source, false);

            this.newSize = newSize;
        }

        /**
         * Number of connections in that load, counted before any grid filter.
         */
        public int getNewSize() {
            return newSize;
        }
    }

    /**
     * Public bridge to Vaadin's protected event bus. It lets other components register, for
     * example addListener(ConnectionsRefreshedEvent.class, e -> ...). The returned Registration
     * removes the listener again.
     */
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType,
                                                                  ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }
}
