/*
 * Vaadin root-route view that shows a server tree beside a content area (on Windows, with a
 * services grid under the tree) and swaps the area's one child as tree and UI events arrive. The
 * constructor builds the layout and registers the tree and services-grid listeners; attaching adds
 * UI-level listeners and applies the saved style settings. Each handler creates its panel on first
 * use, reloads its data every time, and replaces the content area's child only when the shared
 * infoType field names a different panel. It then records the new kind in infoType.
 */
package com.brimemex.utils.pusk.views;

import com.brimemex.utils.pusk.model.Size;
import com.brimemex.utils.pusk.model.StyleSettings;
import com.brimemex.utils.pusk.utils.Utils;
import com.brimemex.utils.pusk.views.components.InfoType;
import com.brimemex.utils.pusk.views.components.ServicesGrid;
import com.brimemex.utils.pusk.views.components.content.ClusterInfo;
import com.brimemex.utils.pusk.views.components.content.ClusterManagerInfo;
import com.brimemex.utils.pusk.views.components.content.InfoBaseInfo;
import com.brimemex.utils.pusk.views.components.content.MainInfo;
import com.brimemex.utils.pusk.views.components.content.Statistics;
import com.brimemex.utils.pusk.views.components.content.WorkingProcessList;
import com.brimemex.utils.pusk.views.components.content.WorkingServerInfo;
import com.brimemex.utils.pusk.views.components.content.WorkingServerList;
import com.brimemex.utils.pusk.views.components.forms.WorkingProcessForm;
import com.brimemex.utils.pusk.views.components.grids.AssignmentRulesGrid;
import com.brimemex.utils.pusk.views.components.grids.ClusterManagersGrid;
import com.brimemex.utils.pusk.views.components.grids.ClusterServicesGrid;
import com.brimemex.utils.pusk.views.components.grids.ClustersGrid;
import com.brimemex.utils.pusk.views.components.grids.ConnectionsGrid;
import com.brimemex.utils.pusk.views.components.grids.InfoBasesGrid;
import com.brimemex.utils.pusk.views.components.grids.LocksGrid;
import com.brimemex.utils.pusk.views.components.grids.SessionsGrid;
import com.brimemex.utils.pusk.views.events.LogoClickEvent;
import com.brimemex.utils.pusk.views.events.OpenStatisticEvent;
import com.brimemex.utils.pusk.views.events.SettingsSaveEvent;
import com.brimemex.utils.pusk.views.helpers.AsyncServerServiceHelper;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.splitlayout.SplitLayout;
import com.vaadin.flow.dom.ThemeList;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

@CssImport(value = "./themes/utils/styles.css")
@PageTitle("Панель Управления Сервисами и Компонентами")
@Route(value = "", layout = MainLayout.class)
public class ContentView extends VerticalLayout {

    /**
     * Source of all selection events handled here. The Windows-only services grid can also ask it
     * to create a server.
     */
    private ServerTreeView serverTree;
    private ServicesGrid servicesGrid;

    /**
     * Only the synchronous helper is passed to the panels. The asynchronous one is passed only to
     * the server tree.
     */
    private final ServerServiceHelper serverServiceHelper;
    private final AsyncServerServiceHelper asyncServerServiceHelper;
    /**
     * Right-hand area that normally holds exactly one panel, because every switch calls removeAll
     * before add.
     */
    private HorizontalLayout content;
    /**
     * Created eagerly because it is the first panel shown and the one restored by logo clicks and
     * ClearContentEvent.
     */
    private MainInfo mainInfo = new MainInfo();
    /**
     * This panel and the ones below stay null until their event first arrives, then are kept and
     * reused so later selections only reload data.
     */
    private Statistics statistics;
    private ClusterInfo clusterInfo;
    private InfoBaseInfo infoBaseInfo;
    private WorkingProcessList workingProcessList;
    private WorkingServerList workingServerList;
    private WorkingServerInfo workingServerInfo;
    private WorkingProcessForm workingProcessForm;
    private InfoBasesGrid infoBasesGrid;
    private ClustersGrid clustersGrid;
    private ClusterManagersGrid clusterManagersGrid;
    private ClusterManagerInfo clusterManagerInfo;
    private SessionsGrid sessionsGrid;
    private ConnectionsGrid connectionsGrid;
    /**
     * Kept apart from connectionsGrid and built with the flag set to true, so each grid keeps its
     * own state.
     */
    private ConnectionsGrid infobaseConnectionsGrid;
    private LocksGrid locksGrid;
    private AssignmentRulesGrid assignmentRulesGrid;
    private ClusterServicesGrid clusterServicesGrid;
    /**
     * Kind of panel currently in content. It starts null, so the first selection of any kind
     * always replaces mainInfo. Statistics is created just before infoType becomes STATISTIC, so
     * STATISTIC implies statistics is non-null.
     */
    private InfoType infoType;

    public ContentView(ServerServiceHelper serverServiceHelper, AsyncServerServiceHelper asyncServerServiceHelper) {
        serverTree = new ServerTreeView(serverServiceHelper, asyncServerServiceHelper);
        // Registered before the helper fields are assigned. This works because the handlers read
        // serverServiceHelper only when an event fires, after construction has finished.
        addContextMenuListener(serverTree);
        this.serverServiceHelper = serverServiceHelper;
        this.asyncServerServiceHelper = asyncServerServiceHelper;

        content = new HorizontalLayout();
        content.add(mainInfo);
        content.setSizeFull();
        content.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        setSizeFull();
        setPadding(false);

        // Adding content to a split layout below moves it out of this layout, because a Vaadin
        // component has only one parent.
        add(content);

        SplitLayout contentHorizontalLayout;
        // Only on Windows is a services grid shown. It is stacked under the tree in a vertical
        // split that becomes the left side of the main split.
        if (Utils.isWindows()) {
            servicesGrid = new ServicesGrid(serverServiceHelper);
            addContextMenuListener(servicesGrid);

            SplitLayout verticalSplitLayout = new SplitLayout(serverTree, servicesGrid);
            verticalSplitLayout.setOrientation(SplitLayout.Orientation.VERTICAL);
            // The tree is the primary component, so it gets 70 percent of the height and the
            // services grid the other 30.
            verticalSplitLayout.setSplitterPosition(70.0);

            contentHorizontalLayout = new SplitLayout(verticalSplitLayout, content);
        } else {
            contentHorizontalLayout = new SplitLayout(serverTree, content);
        }
        // In both branches the left side, tree or tree-plus-grid, gets 30 percent of the width and
        // content gets 70.
        contentHorizontalLayout.setSplitterPosition(30.0);
        contentHorizontalLayout.setSizeFull();
        add(contentHorizontalLayout);
        setSizeFull();
    }

    /**
     * When the services grid fires CreateServerEvent, the chosen service goes to
     * serverTree.createServer, which is why serverTree must exist before this runs.
     */
    private void addContextMenuListener(ServicesGrid servicesGrid) {
        servicesGrid.addListener(ServicesGrid.CreateServerEvent.class, e -> serverTree.createServer(e.getService()));
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // Runs on every attach and reads the current config, so style changes saved elsewhere take
        // effect on the next attach.
        applyUserSettings();

        // The listeners sit on the UI, not on this view, so components elsewhere in the layout can
        // fire these events through ComponentUtil.
        ComponentUtil.addListener(attachEvent.getUI(), LogoClickEvent.class, event -> {
            content.removeAll();
            content.add(mainInfo);
            infoType = InfoType.MAIN;
        });

        // Statistics events reload even when the panel is already shown. Then content is neither
        // cleared nor added to, and only the data changes.
        ComponentUtil.addListener(attachEvent.getUI(), OpenStatisticEvent.class, event -> {
            if (!InfoType.STATISTIC.equals(infoType)) {
                content.removeAll();
            }
            if (statistics == null) {
                statistics = new Statistics(serverServiceHelper);
            }
            // Loaded before being added, so the panel enters the page with data from the event's
            // server config.
            statistics.load(event.getServerConfig());
            if (!InfoType.STATISTIC.equals(infoType)) {
                content.add(statistics);
            }
            infoType = InfoType.STATISTIC;
        });

        // Reloads statistics with the no-argument load after settings are saved, but only while
        // statistics is showing. That state guarantees the field is non-null.
        ComponentUtil.addListener(attachEvent.getUI(), SettingsSaveEvent.class, event -> {
            if (InfoType.STATISTIC.equals(infoType)) {
                statistics.load();
            }
        });
    }

    /**
     * Reads StyleSettings from the helper's config and changes the whole current UI, not just this
     * view.
     */
    private void applyUserSettings() {
        StyleSettings styleSettings = serverServiceHelper.getConfig().getStyleSettings();
        if (styleSettings.isDarkTheme()) {
            // Adding the "dark" theme attribute to the UI root switches the page to the dark
            // variant of the theme.
            ThemeList themeList = UI.getCurrent().getElement().getThemeList();
            themeList.add("dark");
        }

        // Only SMALL triggers a change, by linking the extra stylesheet. Other sizes use the
        // default styles.
        if (Size.SMALL.equals(styleSettings.getSize())) {
            UI.getCurrent().getPage().addStyleSheet("size/small.css");
        }
    }

    /**
     * Registers one handler per tree event type, all sharing the pattern create-if-null, load
     * data, swap content if infoType differs, record infoType. A new event type needs its own
     * field and InfoType value so the swap check works.
     */
    private void addContextMenuListener(ServerTreeView serverTree) {
        serverTree.addListener(ServerTreeView.ClusterManagerSelectedEvent.class, event -> {
            // Lazy creation means only panels the user actually opens are built.
            if (clusterManagerInfo == null) {
                clusterManagerInfo = new ClusterManagerInfo(serverServiceHelper);
            }
            clusterManagerInfo.loadInfo(event.getServerConfig(), event.getClusterId(),
                    event.getManagerId(), event.getManagerDescr());
            // If a cluster manager is already shown, the reused component was just reloaded in
            // place, so removing and re-adding it is skipped.
            if (!InfoType.CLUSTER_MANAGER_INFO.equals(infoType)) {
                content.removeAll();
                content.add(clusterManagerInfo);
            }
            infoType = InfoType.CLUSTER_MANAGER_INFO;
        });

        serverTree.addListener(ServerTreeView.ClusterManagersSelectedEvent.class, event -> {
            if (clusterManagersGrid == null) {
                clusterManagersGrid = new ClusterManagersGrid(serverServiceHelper);
            }
            clusterManagersGrid.fillGrid(event.getServerConfig(), event.getClusterId());
            if (!InfoType.CLUSTER_MANAGER_GRID.equals(infoType)) {
                content.removeAll();
                content.add(clusterManagersGrid);
            }
            infoType = InfoType.CLUSTER_MANAGER_GRID;
        });

        serverTree.addListener(ServerTreeView.ClustersSelectedEvent.class, event -> {
            if (clustersGrid == null) {
                clustersGrid = new ClustersGrid(serverServiceHelper);
            }
            clustersGrid.fillGrid(event.getServerConfig());
            if (!InfoType.CLUSTERS_GRID.equals(infoType)) {
                content.removeAll();
                content.add(clustersGrid);
            }
            infoType = InfoType.CLUSTERS_GRID;
        });

        // Resets to mainInfo whatever was shown. Other panels stay in their fields for reuse.
        serverTree.addListener(ServerTreeView.ClearContentEvent.class, event -> {
            content.removeAll();
            content.add(mainInfo);
            infoType = InfoType.MAIN;
        });

        serverTree.addListener(ServerTreeView.InfoBasesSelectedEvent.class, event -> {
            if (infoBasesGrid == null) {
                infoBasesGrid = new InfoBasesGrid(serverServiceHelper);
            }
            // Unlike the other grids, this one gets its rows from the event's info base list along
            // with the config and cluster id.
            infoBasesGrid.fillGrid(event.getInfoBaseInfoList(), event.getServerConfig(), event.getClusterId());
            if (!InfoType.INFOBASE_GRID.equals(infoType)) {
                content.removeAll();
                content.add(infoBasesGrid);
            }
            infoType = InfoType.INFOBASE_GRID;
        });

        serverTree.addListener(ServerTreeView.ClusterSelectedEvent.class, event -> {
            if (clusterInfo == null) {
                clusterInfo = new ClusterInfo(serverServiceHelper);
            }
            clusterInfo.loadInfo(event.getClusterId(), event.getClusterName(), event.getServerConfig());
            if (!InfoType.CLUSTER.equals(infoType)) {
                content.removeAll();
                content.add(clusterInfo);
            }
            infoType = InfoType.CLUSTER;
        });

        serverTree.addListener(ServerTreeView.InfoBaseSelectedEvent.class, event -> {
            if (infoBaseInfo == null) {
                infoBaseInfo = new InfoBaseInfo(serverServiceHelper);
            }
            infoBaseInfo.loadInfo(event.getClusterId(), event.getInfoBaseInfoShort(), event.getServerConfig());
            if (!InfoType.INFOBASE_INFO.equals(infoType)) {
                content.removeAll();
                content.add(infoBaseInfo);
            }
            infoType = InfoType.INFOBASE_INFO;
        });

        serverTree.addListener(ServerTreeView.WorkingProcessSelectedEvent.class, event -> {
            if (workingProcessForm == null) {
                workingProcessForm = new WorkingProcessForm(serverServiceHelper);
            }
            workingProcessForm.bind(event.getServerConfig(), event.getClusterId(), event.getWorkingProcess());
            // Called on every selection. Vaadin keeps class names as a set, so repeats do not add
            // duplicates.
            workingProcessForm.addClassName("padding-form");
            if (!InfoType.WORKING_PROCESS_INFO.equals(infoType)) {
                content.removeAll();
                content.add(workingProcessForm);
            }
            infoType = InfoType.WORKING_PROCESS_INFO;
        });

        serverTree.addListener(ServerTreeView.WorkingProcessesSelectedEvent.class, event -> {
            if (workingProcessList == null) {
                workingProcessList = new WorkingProcessList(serverServiceHelper);
            }
            workingProcessList.loadInfo(event.getServerConfig(), event.getClusterId());
            if (!InfoType.WORKING_PROCESS_GRID.equals(infoType)) {
                content.removeAll();
                content.add(workingProcessList);
            }
            infoType = InfoType.WORKING_PROCESS_GRID;
        });

        serverTree.addListener(ServerTreeView.WorkingServerSelectedEvent.class, event -> {
            if (workingServerInfo == null) {
                workingServerInfo = new WorkingServerInfo(serverServiceHelper);
            }
            workingServerInfo.loadInfo(event.getClusterId(), event.getServerConfig(), event.getServerDto());
            if (!InfoType.WORKING_SERVER_INFO.equals(infoType)) {
                content.removeAll();
                content.add(workingServerInfo);
            }
            infoType = InfoType.WORKING_SERVER_INFO;
        });

        serverTree.addListener(ServerTreeView.WorkingServersSelectedEvent.class, event -> {
            if (workingServerList == null) {
                workingServerList = new WorkingServerList(serverServiceHelper);
            }
            workingServerList.loadInfo(event.getServerConfig(), event.getClusterId());
            if (!InfoType.WORKING_SERVER_GRID.equals(infoType)) {
                content.removeAll();
                content.add(workingServerList);
            }
            infoType = InfoType.WORKING_SERVER_GRID;
        });

        serverTree.addListener(ServerTreeView.SessionsSelectedEvent.class, event -> {
            if (sessionsGrid == null) {
                sessionsGrid = new SessionsGrid(serverServiceHelper);
            }
            // A null infobase id selects the cluster-wide overload. Otherwise the sessions shown
            // are those for that info base.
            if (event.getInfobaseId() == null) {
                sessionsGrid.fillGrid(event.getServerConfig(), event.getClusterId());
            } else {
                sessionsGrid.fillGrid(event.getServerConfig(), event.getClusterId(), event.getInfobaseId());
            }
            if (!InfoType.SESSIONS.equals(infoType)) {
                content.removeAll();
                content.add(sessionsGrid);
            }
            infoType = InfoType.SESSIONS;
        });

        serverTree.addListener(ServerTreeView.AssignmentRulesSelectedEvent.class, event -> {
            if (assignmentRulesGrid == null) {
                assignmentRulesGrid = new AssignmentRulesGrid(serverServiceHelper);
            }
            assignmentRulesGrid.fillGrid(event.getServerConfig(), event.getClusterId());
            if (!InfoType.ASSIGNMENT_RULE_GRID.equals(infoType)) {
                content.removeAll();
                content.add(assignmentRulesGrid);
            }
            infoType = InfoType.ASSIGNMENT_RULE_GRID;
        });

        serverTree.addListener(ServerTreeView.ClusterServicesSelectedEvent.class, event -> {
            if (clusterServicesGrid == null) {
                clusterServicesGrid = new ClusterServicesGrid(serverServiceHelper);
            }
            clusterServicesGrid.fillGrid(event.getServerConfig(), event.getClusterId());
            if (!InfoType.CLUSTER_SERVICES_GRID.equals(infoType)) {
                content.removeAll();
                content.add(clusterServicesGrid);
            }
            infoType = InfoType.CLUSTER_SERVICES_GRID;
        });

        serverTree.addListener(ServerTreeView.ConnectionsSelectedEvent.class, event -> {
            if (connectionsGrid == null) {
                // Built with the flag false and filled by cluster only. The info-base variant
                // below uses true and also passes an infobase id.
                connectionsGrid = new ConnectionsGrid(serverServiceHelper, false);
            }
            connectionsGrid.fillGrid(event.getServerConfig(), event.getClusterId());
            if (!InfoType.CONNECTIONS.equals(infoType)) {
                content.removeAll();
                content.add(connectionsGrid);
            }
            infoType = InfoType.CONNECTIONS;
        });

        // Uses infobaseConnectionsGrid and INFOBASE_CONNECTIONS, so switching between cluster and
        // info-base connections always swaps panels, even though both are ConnectionsGrid.
        serverTree.addListener(ServerTreeView.InfoBaseConnectionsSelectedEvent.class, event -> {
            if (infobaseConnectionsGrid == null) {
                infobaseConnectionsGrid = new ConnectionsGrid(serverServiceHelper, true);
            }
            infobaseConnectionsGrid.fillGrid(event.getServerConfig(), event.getClusterId(), event.getInfobaseId());
            if (!InfoType.INFOBASE_CONNECTIONS.equals(infoType)) {
                content.removeAll();
                content.add(infobaseConnectionsGrid);
            }
            infoType = InfoType.INFOBASE_CONNECTIONS;
        });

        serverTree.addListener(ServerTreeView.LocksSelectedEvent.class, event -> {
            if (locksGrid == null) {
                locksGrid = new LocksGrid(serverServiceHelper);
            }

            // As with sessions, a null infobase id lists locks for the whole cluster. A non-null
            // id narrows the grid to that info base.
            if (event.getInfobaseId() == null) {
                locksGrid.fillGrid(event.getServerConfig(), event.getClusterId());
            } else {
                locksGrid.fillGrid(event.getServerConfig(), event.getClusterId(), event.getInfobaseId());
            }
            if (!InfoType.LOCKS.equals(infoType)) {
                content.removeAll();
                content.add(locksGrid);
            }
            infoType = InfoType.LOCKS;
        });
    }

}
