/*
 * Shows the object locks of a 1C server cluster in a filterable, sortable grid, enriching each
 * lock with its infobase name, connection and session numbers, client host, application, and
 * working-process host and port. A public fillGrid overload, either cluster-wide or for one
 * infobase, fetches sessions, connections, infobase names, working processes and locks through the
 * helper. It remembers that scope so the refresh button repeats the same query, then hands
 * everything to the private fillGrid. That method rebuilds UUID-keyed lookup maps before setting
 * the items, because every column value provider, comparator and filter reads those maps. Each
 * fill also fires a LocksRefreshedEvent carrying the lock count.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IInfoBaseConnectionShort;
import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import com._1c.v8.ibis.admin.IObjectLockInfo;
import com._1c.v8.ibis.admin.ISessionInfo;
import com._1c.v8.ibis.admin.IWorkingProcessInfo;
import com.brimemex.utils.pusk.exceptions.ClusterAuthenticationException;
import com.brimemex.utils.pusk.model.AppName;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.grids.filter.FilterLayout;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.GridTooltipType;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.DateAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.IntegerAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.StringAdvancedFilter;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Grid of lock rows whose extra columns are joined in from the lookup maps rather than read from
 * the lock itself.
 */
public class LocksGrid extends InfoGridLayout<IObjectLockInfo> {

    /**
     * Lookup maps that the private fillGrid replaces wholesale on every fill; they stay null until
     * the first fill.
     */
    private Map<UUID, String> infoBases;
    private Map<UUID, ISessionInfo> sessions;
    private Map<UUID, IInfoBaseConnectionShort> connections;
    private Map<UUID, IWorkingProcessInfo> workingProcesses;
    /**
     * Scope of the last fill, reused by the refresh button; a null infoBaseId means the last fill
     * was cluster-wide.
     */
    private ServerConfig serverConfig;
    private UUID clusterId;
    private UUID infoBaseId = null;
    private Button refreshBtn;
    private Button settingsBtn;
    private Button exportBtn;
    private FilterLayout filterLayout;
    /**
     * Column headers, which also serve as keys of the map returned by loadColumnsParts.
     */
    private final static String INFOBASE = "Инфобаза";
    private final static String CONNECTION_ID = "Соединение";
    private final static String SESSION_ID = "Сеанс";
    private final static String HOST = "Компьютер";

    private final static String APP_NAME = "Приложение";
    private final static String HOST_NAME = "Сервер";
    private final static String PORT = "Порт";

    private final static String LOCKED_AT = "Заблокирован с";
    private final static String DESCRIPTION = "Описание";

    /**
     * The context menu is attached before the management controls are built and placed above the
     * grid.
     */
    public LocksGrid(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper, true);
        addContextMenu();
        createGridManagementSettings();
    }

    private void createGridManagementSettings() {
        // Both the settings button and the filter layout read their saved state from the
        // locks-specific entries of the helper's config.
        settingsBtn = getSettingsBtn(serverServiceHelper.getConfig().getLocksGridSettings());
        // Refresh repeats whichever overload filled the grid last, choosing it by whether
        // infoBaseId was stored as null.
        refreshBtn = getRefreshBtn(e -> {
            if (infoBaseId == null) {
                fillGrid(serverConfig, clusterId);
            } else {
                fillGrid(serverConfig, clusterId, infoBaseId);
            }
        });
        exportBtn = getExportBtn("Блокировки", true);
        filterLayout = getFilterLayout(serverServiceHelper.getConfig().getLocksFilters());
        addSettingsToView();
    }

    private void addSettingsToView() {
        HorizontalLayout otherBtnLayout = new HorizontalLayout(exportBtn, refreshBtn);
        otherBtnLayout.setWidthFull();
        otherBtnLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);

        HorizontalLayout settingsBtnLayout = new HorizontalLayout(settingsBtn);
        settingsBtnLayout.setWidthFull();
        settingsBtnLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        filterLayout.addComponentToEnd(settingsBtnLayout);
        filterLayout.getStyle().set("padding-top", "8px");

        // Each addComponentAsFirst call inserts at the top, so the export/refresh row ends up
        // above the filter row.
        addComponentAsFirst(filterLayout);
        addComponentAsFirst(otherBtnLayout);

    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // Saved column settings and filters are applied again on every attach, not only once at
        // construction.
        applySavedSettingsWithFilter(serverServiceHelper.getConfig().getLocksGridSettings());
    }

    private void addContextMenu() {
        GridContextMenu<IObjectLockInfo> contextMenu = addContextMenuToGrid();
        // The menu is rebuilt from scratch each time it opens, so its items always reflect the
        // current filterItemContextMenu.
        contextMenu.setDynamicContentHandler(cs -> {
            contextMenu.removeAll();
            ViewUtil.addItemsToContextMenu(contextMenu, filterItemContextMenu);


            // When no items were added, the menu is closed explicitly, because the handler itself
            // always returns true and so never blocks the menu from opening.
            if (contextMenu.getChildren().toList().size() == 0) {
                contextMenu.close();
            }

            return true;
        });
    }


    /**
     * Infobase-scoped fill: sessions, connections and locks are requested for that infobase only,
     * while infobase names and working processes are requested cluster-wide.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId, UUID infoBaseId) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.infoBaseId = infoBaseId;
        List<ISessionInfo> sessions = serverServiceHelper.getInfoBaseSessions(serverConfig, clusterId, infoBaseId);

        List<IInfoBaseConnectionShort> connectionShorts = serverServiceHelper.getInfoBaseConnectionsShort(serverConfig, clusterId, infoBaseId);

        List<IInfoBaseInfoShort> infoBaseInfoShorts = new ArrayList<>();
        // If listing infobases fails cluster authentication, the list stays empty. Every
        // infobase-name lookup then finds nothing, but the locks are still shown.
        try {
            infoBaseInfoShorts = serverServiceHelper.getInfoBasesShort(serverConfig, clusterId);
        } catch (ClusterAuthenticationException e) {
            // without cluster authentication the infobase names stay empty
        }
        List<IWorkingProcessInfo> workingProcessInfo = serverServiceHelper.getWorkingProcesses(serverConfig, clusterId);
        List<IObjectLockInfo> objectLockInfos = serverServiceHelper.getInfoBaseLocks(serverConfig, clusterId, infoBaseId);
        fillGrid(sessions, objectLockInfos, connectionShorts, infoBaseInfoShorts, workingProcessInfo);
    }

    /**
     * Cluster-wide fill; infoBaseId is reset to null so a later refresh stays cluster-wide.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.infoBaseId = null;
        List<ISessionInfo> sessions = serverServiceHelper.getSessions(serverConfig, clusterId);
        List<IInfoBaseConnectionShort> connectionShorts = serverServiceHelper.getConnectionsShort(serverConfig,
                clusterId);

        List<IInfoBaseInfoShort> infoBaseInfoShorts = new ArrayList<>();
        try {
            infoBaseInfoShorts = serverServiceHelper.getInfoBasesShort(serverConfig, clusterId);
        } catch (ClusterAuthenticationException e) {
            // without cluster authentication the infobase names stay empty
        }
        List<IWorkingProcessInfo> workingProcessInfo = serverServiceHelper.getWorkingProcesses(serverConfig, clusterId);
        List<IObjectLockInfo> objectLockInfos = serverServiceHelper.getLocks(serverConfig, clusterId);
        fillGrid(sessions, objectLockInfos, connectionShorts, infoBaseInfoShorts, workingProcessInfo);
    }

    private void fillGrid(
            List<ISessionInfo> sessionInfos,
            List<IObjectLockInfo> lockInfos,
            List<IInfoBaseConnectionShort> connectionShorts,
            List<IInfoBaseInfoShort> infoBaseInfoShorts,
            List<IWorkingProcessInfo> workingProcessInfo) {
        // The event is fired before the maps are rebuilt and carries the raw lock count, for
        // example 12 for twelve locks, whatever filters are active.
        fireEvent(new LocksRefreshedEvent(this, lockInfos.size()));
        // Collectors.toMap throws IllegalStateException on a duplicate key. Each list therefore
        // has to carry unique SIDs, infobase IDs, connection IDs or working-process IDs.
        sessions = sessionInfos.stream()
                .collect(Collectors.toMap(ISessionInfo::getSid, i -> i));

        // Only the names are kept here, since the infobase column needs nothing else from
        // IInfoBaseInfoShort.
        infoBases = infoBaseInfoShorts.stream().collect(Collectors.toMap(IInfoBaseInfoShort::getInfoBaseId, IInfoBaseInfoShort::getName));

        connections = connectionShorts.stream()
                .collect(Collectors.toMap(IInfoBaseConnectionShort::getInfoBaseConnectionId, i -> i));

        workingProcesses = workingProcessInfo.stream()
                .collect(Collectors.toMap(IWorkingProcessInfo::getWorkingProcessId, i -> i));

        // Items are set last, so that rendering, sorting and filtering already see the maps built
        // from this fill.
        setGridItems(lockInfos);
    }

    @Override
    protected String setClassNameGenerator(IObjectLockInfo i) {
        // Returns null, so no per-row class name is produced for locks.
        return null;
    }

    @Override
    protected void addSelectionListener(SelectionEvent<Grid<IObjectLockInfo>, IObjectLockInfo> e) {
    }

    @Override
    protected void addItemClickListener(ItemClickEvent<IObjectLockInfo> e) {
    }

    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {
        // LinkedHashMap iterates in insertion order, so the entries come back in exactly the order
        // they are put below.
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();
        columnsParts.put(DESCRIPTION, new ColumnPart.ColumnPartBuilder<>(IObjectLockInfo::getLockDescr)
                .setFilter(new StringAdvancedFilter<>(IObjectLockInfo::getLockDescr))
                .build());

        // The infobase is looked up through the lock's connection first and through its session
        // second. For example, a lock whose connection ID is not in connections but whose SID
        // matches a session shows that session's infobase name. When neither is found, the result
        // is an empty string.
        columnsParts.put(INFOBASE, new ColumnPart.ColumnPartBuilder<IObjectLockInfo>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection != null) return infoBases.get(connection.getInfoBaseId());
            ISessionInfo sessionInfo = sessions.get(s.getSid());
            return sessionInfo != null ? infoBases.get(sessionInfo.getInfoBaseId()) : "";
        }).setFilter(new StringAdvancedFilter<>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection != null) return infoBases.get(connection.getInfoBaseId()) ;
            ISessionInfo sessionInfo = sessions.get(s.getSid());
            return sessionInfo != null ? infoBases.get(sessionInfo.getInfoBaseId()) : "";
        })).build());

        columnsParts.put(CONNECTION_ID, new ColumnPart.ColumnPartBuilder<IObjectLockInfo>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            return connection != null ? ViewUtil.convertNumber(connection.getConnId()) : "";
        }).setComparator((o1, o2) -> {
            IInfoBaseConnectionShort connection1 = connections.get(o1.getConnectionId());
            IInfoBaseConnectionShort connection2 = connections.get(o2.getConnectionId());
            if (connection1 == null && connection2 == null) return 0;
            if (connection1 == null) return -1;
            if (connection2 == null) return 1;
            return connection1 != null && connection2 != null ? connection1.getConnId() - connection2.getConnId() : -1;
        }).setFilter(new IntegerAdvancedFilter<>(s -> {
            // The integer filter gets null rather than an empty string when the connection is
            // unknown.
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            return connection != null ? connection.getConnId() : null;
        })).setColumnTextAlign(ColumnTextAlign.END).build());

        // Session numbers follow the same scheme as connection numbers, but are resolved through
        // the lock's SID in the sessions map.
        columnsParts.put(SESSION_ID, new ColumnPart.ColumnPartBuilder<IObjectLockInfo>(s -> {
            ISessionInfo sessionInfo = sessions.get(s.getSid());
            return sessionInfo != null ? ViewUtil.convertNumber(sessionInfo.getSessionId()) : "";
        }).setComparator((o1, o2) -> {
            ISessionInfo sessionInfo1 = sessions.get(o1.getSid());
            ISessionInfo sessionInfo2 = sessions.get(o2.getSid());
            if (sessionInfo1 == null && sessionInfo2 == null) return 0;
            if (sessionInfo1 == null) return -1;
            if (sessionInfo2 == null) return 1;
            return sessionInfo1 != null && sessionInfo2 != null ? sessionInfo1.getSessionId() - sessionInfo2.getSessionId() : -1;
        }).setFilter(new IntegerAdvancedFilter<>(s -> {
            ISessionInfo sessionInfo = sessions.get(s.getSid());
            return sessionInfo != null ? sessionInfo.getSessionId() : null;
        })).setColumnTextAlign(ColumnTextAlign.END).build());

        // The client host comes from the connection when one is found, otherwise from the session,
        // otherwise it is an empty string.
        columnsParts.put(HOST, new ColumnPart.ColumnPartBuilder<IObjectLockInfo>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection != null) return connection.getHost();
            ISessionInfo sessionInfo = sessions.get(s.getSid());
            return sessionInfo != null ? sessionInfo.getHost() : "";
        }).setFilter(new StringAdvancedFilter<>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection != null) return connection.getHost();
            ISessionInfo sessionInfo = sessions.get(s.getSid());
            return sessionInfo != null ? sessionInfo.getHost() : "";
        })).build());


        // The connection's application value, or the session's app ID as a fallback, is passed
        // through AppName.getValue and then ViewUtil.getAppName to form the displayed text.
        columnsParts.put(APP_NAME, new ColumnPart.ColumnPartBuilder<IObjectLockInfo>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection != null)
                return ViewUtil.getAppName(AppName.getValue(connection.getApplication()));
            ISessionInfo sessionInfo = sessions.get(s.getSid());
            return sessionInfo != null ? ViewUtil.getAppName(AppName.getValue(sessionInfo.getAppId())) : "";
        }).setFilter(new StringAdvancedFilter<>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection != null) return ViewUtil.getAppName(AppName.getValue(connection.getApplication()));
            ISessionInfo sessionInfo = sessions.get(s.getSid());
            return sessionInfo != null ? ViewUtil.getAppName(AppName.getValue(sessionInfo.getAppId())) : "";
        })).setColumnTextAlign(ColumnTextAlign.END).build());
        
        // The server host is reached only through connection, then its working-process ID, then
        // the working process. A lock that has only a session shows an empty string here.
        columnsParts.put(HOST_NAME, new ColumnPart.ColumnPartBuilder<IObjectLockInfo>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection == null) return "";
            IWorkingProcessInfo workingProcess = workingProcesses.get(connection.getWorkingProcessId());
            return workingProcess != null ? workingProcess.getHostName() : "";
        }).setFilter(new StringAdvancedFilter<>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection == null) return "";
            IWorkingProcessInfo workingProcess = workingProcesses.get(connection.getWorkingProcessId());
            return workingProcess != null ? workingProcess.getHostName() : "";
        })).build());
        // Unlike the text columns, this provider returns null instead of an empty string whenever
        // the connection or its working process is missing, matching the integer filter below.
        columnsParts.put(PORT, new ColumnPart.ColumnPartBuilder<IObjectLockInfo>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection == null) return null;
            IWorkingProcessInfo workingProcess = workingProcesses.get(connection.getWorkingProcessId());
            return workingProcess != null ? workingProcess.getMainPort() : null;
        }).setFilter(new IntegerAdvancedFilter<>(s -> {
            IInfoBaseConnectionShort connection = connections.get(s.getConnectionId());
            if (connection == null) return null;
            IWorkingProcessInfo workingProcess = workingProcesses.get(connection.getWorkingProcessId());
            return workingProcess != null ? workingProcess.getMainPort() : null;
        })).setColumnTextAlign(ColumnTextAlign.END).build());



        // The cell shows the formatted date, while filtering uses the raw lockedAt value, so date
        // comparisons do not depend on the display format.
        columnsParts.put(LOCKED_AT, new ColumnPart.ColumnPartBuilder<IObjectLockInfo>(s -> ViewUtil.convertDateToString(s.getLockedAt()))
                .setFilter(new DateAdvancedFilter<>(IObjectLockInfo::getLockedAt))
                .setColumnTextAlign(ColumnTextAlign.END).setTooltipType(GridTooltipType.DATE_TIME).build());
        return columnsParts;
    }

    /**
     * Made public and routed to the component's event bus, so outside code can subscribe to
     * LocksRefreshedEvent.
     */
    @Override
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType, ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }

    /**
     * Event carrying the number of locks loaded by the latest fill.
     */
    public static class LocksRefreshedEvent extends ComponentEvent<LocksGrid> {
        private int newSize;

        public LocksRefreshedEvent(LocksGrid source, int newSize) {
            // Passing false marks the event as raised on the server, not by the client.
            super(source, false);
            this.newSize = newSize;
        }

        public int getNewSize() {
            return newSize;
        }
    }
}
