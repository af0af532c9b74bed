/*
 * Builds and maintains the connection tree of configured servers, each of which, once connected,
 * gets a clusters node whose clusters carry infobases, working processes, working servers, cluster
 * managers and leaf nodes for sessions, connections, locks, assignment rules and services. Tree
 * contents come from synchronous calls on ServerServiceHelper and live in the grid's TreeData. The
 * full info for each infobase is then loaded asynchronously, one infobase at a time, through a
 * per-server InfoBaseInfoHelper, and the results are applied back under UI.access. Selecting a row
 * fires a typed event on this view's own bus for the content pane. Events fired on the UI by other
 * views drive refreshes, reselection, and disconnect/reconnect around local service restarts. Two
 * fields carry state between calls: stopFireEvent swallows one selection, and
 * reconnectServerTreeItem remembers a server to reconnect.
 */
package com.brimemex.utils.pusk.views;

import com._1c.v8.ibis.admin.IClusterInfo;
import com._1c.v8.ibis.admin.IClusterManagerInfo;
import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import com._1c.v8.ibis.admin.IWorkingProcessInfo;
import com.brimemex.utils.pusk.exceptions.ClusterAuthenticationException;
import com.brimemex.utils.pusk.exceptions.InfoBaseAuthenticationException;
import com.brimemex.utils.pusk.exceptions.InitializationException;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.model.service.AgentService;
import com.brimemex.utils.pusk.model.service.CommonService;
import com.brimemex.utils.pusk.model.service.RasService;
import com.brimemex.utils.pusk.utils.Utils;
import com.brimemex.utils.pusk.views.components.GridHeader;
import com.brimemex.utils.pusk.views.components.dialogs.AuthorizationDialog;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.tree.CommonColumn;
import com.brimemex.utils.pusk.views.components.tree.ContextMenuDynamicContent;
import com.brimemex.utils.pusk.views.components.tree.InfoBaseColumn;
import com.brimemex.utils.pusk.views.components.tree.InfoBaseInfoColumn;
import com.brimemex.utils.pusk.views.components.tree.InfoColumn;
import com.brimemex.utils.pusk.views.components.tree.ServerColumn;
import com.brimemex.utils.pusk.views.events.AssignmentRuleDeletedEvent;
import com.brimemex.utils.pusk.views.events.AssignmentRulePositionChangedEvent;
import com.brimemex.utils.pusk.views.events.AssignmentRuleRegEvent;
import com.brimemex.utils.pusk.views.events.ClusterCreatedEvent;
import com.brimemex.utils.pusk.views.events.ClusterDeletedEvent;
import com.brimemex.utils.pusk.views.events.ClusterEditedEvent;
import com.brimemex.utils.pusk.views.events.ClusterManagerInfoLoadedEvent;
import com.brimemex.utils.pusk.views.events.ClusterManagerSelectedFromGridEvent;
import com.brimemex.utils.pusk.views.events.ClusterSelectedFromGridEvent;
import com.brimemex.utils.pusk.views.events.InfoBaseCreatedEvent;
import com.brimemex.utils.pusk.views.events.InfoBaseDeletedEvent;
import com.brimemex.utils.pusk.views.events.InfoBaseLogInEvent;
import com.brimemex.utils.pusk.views.events.InfoBaseSelectedFromGridEvent;
import com.brimemex.utils.pusk.views.events.InfoBasesInitRefreshingEvent;
import com.brimemex.utils.pusk.views.events.OpenStatisticEvent;
import com.brimemex.utils.pusk.views.events.ServiceRestartEndEvent;
import com.brimemex.utils.pusk.views.events.ServiceRestartStartEvent;
import com.brimemex.utils.pusk.views.events.WorkingProcessGridFilledEvent;
import com.brimemex.utils.pusk.views.events.WorkingProcessSelectedFromGridEvent;
import com.brimemex.utils.pusk.views.events.WorkingServerCreatedEvent;
import com.brimemex.utils.pusk.views.events.WorkingServerDeletedEvent;
import com.brimemex.utils.pusk.views.events.WorkingServerSelectedFromGridEvent;
import com.brimemex.utils.pusk.views.helpers.AsyncServerServiceHelper;
import com.brimemex.utils.pusk.views.helpers.InfoBaseInfoHelper;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.model.InfoBaseInfoWrapper;
import com.brimemex.utils.pusk.views.model.treeItem.ClusterManagerTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.ClusterTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.InfoBaseTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.InfoTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.InfoTreeItemType;
import com.brimemex.utils.pusk.views.model.treeItem.ServerTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.WorkingProcessTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.WorkingServerTreeItem;
import com.brimemex.utils.pusk.views.utils.AuthorizationDataUtil;
import com.brimemex.utils.pusk.views.utils.TreeUtil;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * A vertical layout that holds the tree grid. It is also the source of every selection event
 * declared at the end of this class, and content panes subscribe to those events through
 * addListener.
 */
public class ServerTreeView extends VerticalLayout{
    private final ServerServiceHelper serverServiceHelper;
    private final AsyncServerServiceHelper asyncServerServiceHelper;
    /**
     * Holds the whole hierarchy in its TreeData, with servers as root items. Every fill and clear
     * method mutates that TreeData directly and then refreshes the data provider so the grid shows
     * the change.
     */
    private TreeGrid<TreeItem> treeGrid;
    /**
     * Builds the per-row context menu and owns the cluster, infobase, working server and
     * assignment rule dialogs that the UI event listeners close once the matching operation
     * reports success.
     */
    private ContextMenuDynamicContent contextMenuDynamicContent;
    /**
     * Performs lookups over the same TreeData as the grid, such as finding an item by server
     * config and ids, or walking up from an item to its cluster or server.
     */
    private TreeUtil treeUtil;
    /**
     * One-shot flag. When it is true, the next selection that reaches the event branch of the
     * selection listener clears it instead of firing select events. refreshClusterManagerTree sets
     * it just before it reselects a manager.
     */
    private boolean stopFireEvent;

    /**
     * Created lazily by getInfoBaseInfoHelper, with one helper per server key. All clusters of a
     * server and every refresh share that helper, and therefore share its connection state.
     */
    private Map<String, InfoBaseInfoHelper> infoBaseInfoHelperMap;
    /**
     * Remembers the server that closeConnection disconnected when a local service restart began,
     * so that connectClosedConnection can reconnect it afterwards. Only one item is held at a
     * time, and a later restart overwrites it.
     */
    private ServerTreeItem reconnectServerTreeItem;

    /**
     * Host part of the server keys and agent lookups used to match tree items to services on this
     * machine. For example, a RAS service on port 1545 is looked up under the key
     * "localhost:1545".
     */
    private static final String LOCALHOST = "localhost";

    /**
     * Wires up the grid, the context menu, the header refresh button, the hierarchy column with
     * its comparator, and the selection, expand and collapse listeners, and only then loads the
     * servers. fillServers runs before the grid is added to the layout, so the tree is already
     * populated when it first renders.
     */
    public ServerTreeView(ServerServiceHelper serverServiceHelper,
                          AsyncServerServiceHelper asyncServerServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        this.asyncServerServiceHelper = asyncServerServiceHelper;
        treeGrid = new TreeGrid<>();
        treeUtil = new TreeUtil(treeGrid);

        // The context menu's content is built per click by the dynamic content handler. Its events
        // are subscribed before the handler is installed, so no menu action can fire before the
        // view reacts to it.
        GridContextMenu<TreeItem> contextMenu = treeGrid.addContextMenu();
        contextMenuDynamicContent = new ContextMenuDynamicContent(serverServiceHelper, contextMenu, treeGrid);
        addContextMenuListener(contextMenuDynamicContent);
        contextMenu.setDynamicContentHandler(contextMenuDynamicContent);

        // The column header comes from the context menu content and carries both the add-server
        // control and the refresh button configured here.
        GridHeader gridHeader = contextMenuDynamicContent.getAddServerBtnLayout();
        gridHeader.getRefreshBtn().setTooltipText("Обновить выделенный элемент и все связанные с ним");
        // With nothing selected, a confirmation dialog offers to rebuild the whole tree. Otherwise
        // the selected item's parent is refreshed, so its siblings are rebuilt too; a root server
        // with no parent is refreshed itself. For example, a selected infobase causes its
        // cluster's infobase list node to be refreshed.
        gridHeader.getRefreshBtn().addClickListener(e -> {
            if (treeGrid.getSelectedItems().isEmpty()) {
                MessageDialog messageDialog = new MessageDialog(
                        new MessageDialog.Message("Нет выделенных элементов. Обновить все дерево подключений?"),
                        new MessageDialog.Message("Это может занять длительное время")
                );
                messageDialog.setOkBtnText("Обновить");
                messageDialog.getOkBtn().addClickListener(ev -> {
                    messageDialog.close();
                    // Clearing removes the server root items as well, so fillServers re-adds every
                    // configured server from scratch and then fills the ones that are already
                    // connected.
                    treeGrid.getTreeData().clear();
                    treeGrid.getDataProvider().refreshAll();
                    fillServers();
                });
                messageDialog.open();
                return;
            }
            // Only the first selected item is used, which fits the grid's single-selection use in
            // this view.
            TreeItem item = treeGrid.getSelectedItems().iterator().next();
            TreeItem parent = treeGrid.getTreeData().getParent(item);
            if (parent != null) {
                refresh(parent);
            } else {
                refresh(item);
            }
        });

        // Chooses a cell component from the item's class. Info nodes are told apart by their type,
        // and each type maps to its icon. Any item that no branch matches falls through to a plain
        // Span showing the item's name.
        treeGrid.addComponentHierarchyColumn(item -> {
            if (item instanceof ServerTreeItem) {
                return new ServerColumn(treeGrid, (ServerTreeItem) item);
            }
            if (item instanceof ClusterTreeItem) {
                return new CommonColumn(treeGrid, item, CustomIcon.CLUSTERS);
            }
            if (item instanceof InfoBaseTreeItem) {
                return new InfoBaseColumn(treeGrid, (InfoBaseTreeItem) item);
            }
            if (item instanceof WorkingProcessTreeItem) {
                return new CommonColumn(treeGrid, item, CustomIcon.WORKING_PROCESSES);
            }
            if (item instanceof ClusterManagerTreeItem) {
                return new CommonColumn(treeGrid, item, CustomIcon.CLUSTER_MANAGERS);
            }
            if (item instanceof WorkingServerTreeItem) {
                return new CommonColumn(treeGrid, item, CustomIcon.WORKING_SERVERS);
            }
            if (item instanceof InfoTreeItem) {
                InfoTreeItem infoTreeItem = (InfoTreeItem) item;
                switch (infoTreeItem.getType()) {
                    case INFOBASE:
                        return new InfoBaseInfoColumn(treeGrid, infoTreeItem);
                    case WORKING_SERVER:
                        return new InfoColumn(treeGrid, infoTreeItem, CustomIcon.WORKING_SERVERS);
                    case WORKING_PROCESS:
                        return new InfoColumn(treeGrid, (InfoTreeItem) item, CustomIcon.WORKING_PROCESSES);
                    case CLUSTER_MANAGER:
                        return new InfoColumn(treeGrid, (InfoTreeItem) item, CustomIcon.CLUSTER_MANAGERS);
                    case CLUSTER_SESSIONS:
                    case INFOBASE_SESSIONS:
                        return new InfoColumn(treeGrid, infoTreeItem, CustomIcon.SESSIONS);
                    case CLUSTER_CONNECTIONS:
                    case INFOBASE_CONNECTIONS:
                        return new InfoColumn(treeGrid, (InfoTreeItem) item, CustomIcon.CONNECTIONS);
                    case CLUSTER_LOCKS:
                    case INFOBASE_LOCKS:
                        return new InfoColumn(treeGrid, (InfoTreeItem) item, CustomIcon.LOCKS);
                    case ASSIGNMENT_RULES:
                        return new InfoColumn(treeGrid, (InfoTreeItem) item, CustomIcon.ASSIGNMENT_RULES);
                    case CLUSTER_SERVICES:
                        return new InfoColumn(treeGrid, (InfoTreeItem) item, CustomIcon.SERVICES);
                    case CLUSTER:
                        return new InfoColumn(treeGrid, infoTreeItem, CustomIcon.CLUSTERS);
                }
            }
            return new Span(item.getName());
        })
                .setHeader(gridHeader)
                .setSortable(true)
                .setComparator(Comparator.comparing(i -> {
                    if (i instanceof ServerTreeItem) {
                        ServerConfig serverConfig = ((ServerTreeItem) i).getServerConfig();
                        return (serverConfig.getDescription() + serverConfig.getServerKey()).toLowerCase();
                    }
                    return "";
                }));

        // An empty selection, that is a deselection, is ignored. A cluster with no children is a
        // cluster whose tree was dropped after a failed authentication, so selecting it retries
        // fillClusterTree, and with it the credential prompt, instead of firing a select event.
        treeGrid.addSelectionListener(event -> {
            if (event.getAllSelectedItems().isEmpty()) {
                return;
            }
            TreeItem item = event.getAllSelectedItems().iterator().next();
            if (item instanceof ClusterTreeItem && !treeGrid.getDataProvider().hasChildren(item)) {
                fillClusterTree(treeUtil.getServerFromCluster(item), (ClusterTreeItem) item);
                return;
            }
            // Consumes the one-shot suppression: a selection made while the flag is set fires
            // nothing, and the next selection fires normally.
            if (stopFireEvent) {
                stopFireEvent = false;
            } else {
                fireSelectEvents(item);
            }
        });

        // Refreshing the expanded or collapsed row re-runs the class name generator, whose
        // "server-last-el" result depends on the row's expanded state, and re-renders its column
        // component.
        treeGrid.addExpandListener(expandEvent -> {
            Iterator<TreeItem> iterator = expandEvent.getItems().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            TreeItem item = iterator.next();
            treeGrid.getDataProvider().refreshItem(item);
        });
        treeGrid.addCollapseListener(collapseEvent -> {
            Iterator<TreeItem> iterator = collapseEvent.getItems().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            TreeItem item = iterator.next();
            treeGrid.getDataProvider().refreshItem(item);
        });

        treeGrid.addThemeVariants(GridVariant.LUMO_NO_ROW_BORDERS);
        // Must run after the grid exists, because the generator reads the grid's root items and
        // expanded state for every row.
        addClassToTreeGridColumn();
        treeGrid.addClassNames("grid-pointer", "grid-header-pointer");

        fillServers();

        setSizeFull();
        setPadding(false);
        setFlexGrow(0);
        add(treeGrid);
    }

    /**
     * Translates context menu actions into tree operations. For a newly created server, the root
     * item is added first and the connection attempted after, so a failed connect still leaves the
     * server visible in the tree.
     */
    private void addContextMenuListener(ContextMenuDynamicContent contextMenuDynamicContent) {
        contextMenuDynamicContent.addListener(ContextMenuDynamicContent.RefreshTreeItemEvent.class, event -> {
            refresh(event.getTreeItem());
        });
        contextMenuDynamicContent.addListener(ContextMenuDynamicContent.ServerDeleteEvent.class, event -> {
            removeServerItem(event.getTreeItem());
        });
        contextMenuDynamicContent.addListener(ContextMenuDynamicContent.ServerConnectEvent.class, event -> {
            connectToServer(event.getServerTreeItem());
        });
        contextMenuDynamicContent.addListener(ContextMenuDynamicContent.ServerDisconnectEvent.class, event -> {
            disconnectFromServer(event.getTreeItem());
        });
        contextMenuDynamicContent.addListener(ContextMenuDynamicContent.ServerEditedEvent.class, event -> {
            refreshServerItem(event.getEditingServerItem(), event.getName(), event.getServerConfig());
        });
        contextMenuDynamicContent.addListener(ContextMenuDynamicContent.ServerCreatedEvent.class, event -> {
            ServerTreeItem treeItem = addNewServerItemToTree(event.getName(), event.getServerConfig());
            connectToServer(treeItem);
        });
    }

    /**
     * Server rows get "server-last-el" when they are expanded or are the last root item, and
     * "server-el" otherwise; non-server rows get no class. Example: with three collapsed servers,
     * the first two get "server-el" and the third gets "server-last-el".
     */
    private void addClassToTreeGridColumn() {
        treeGrid.setClassNameGenerator(item -> {
            List<TreeItem> servers = treeGrid.getTreeData().getRootItems();
            if (item instanceof ServerTreeItem) {
                if (treeGrid.isExpanded(item) || servers.indexOf(item) == servers.size() - 1) {
                    return "server-last-el";
                }
                return "server-el";
            }
            return null;
        });
    }

    /**
     * Starts the background load of full infobase info for one cluster. It finds the cluster's
     * infobase list node, wraps that node's current children into InfoBaseInfoWrappers stored on
     * the cluster item, and begins the sequential chain. The UI is captured here because
     * UI.getCurrent() is thread-bound and is not available in the future's callbacks.
     */
    private void loadInfoBaseFullInfo(ServerConfig serverConfig, ClusterTreeItem clusterTreeItem) {
        InfoBaseInfoHelper infoBaseInfoHelper = getInfoBaseInfoHelper(serverConfig);
        InfoTreeItem infoBaseInfo = treeUtil.findClusterInfo(serverConfig, clusterTreeItem.getCluster().getClusterId(), InfoTreeItemType.INFOBASE);
        List<TreeItem> infoBaseInfoShorts = treeGrid.getTreeData().getChildren(infoBaseInfo);
        UI ui = UI.getCurrent();
        clusterTreeItem.setInfoBaseInfos(infoBaseInfoHelper.getInfoBaseInfoWrappers(infoBaseInfoShorts));
        showInfoBasesWithAccess(infoBaseInfoHelper, ui, serverConfig, clusterTreeItem, infoBaseInfo);
    }

    /**
     * Returns the cached helper for the server key, creating it on first use. Reusing one helper
     * per server lets a later login join a chain that is already running instead of opening a
     * second one.
     */
    private InfoBaseInfoHelper getInfoBaseInfoHelper(ServerConfig serverConfig) {
        if (infoBaseInfoHelperMap == null) {
            infoBaseInfoHelperMap = new HashMap<>();
        }
        InfoBaseInfoHelper infoBaseInfoHelper = infoBaseInfoHelperMap.get(serverConfig.getServerKey());
        if (infoBaseInfoHelper == null) {
            infoBaseInfoHelper = new InfoBaseInfoHelper(serverConfig, asyncServerServiceHelper);
            infoBaseInfoHelperMap.put(serverConfig.getServerKey(), infoBaseInfoHelper);
        }
        return infoBaseInfoHelper;
    }

    /**
     * Called after a user logs into an infobase. isLoadingInfoFinished is read before authorizing:
     * every ending path of showInfoBasesWithAccess calls closeConnection, so a helper that is not
     * connected means no chain is running and a new one must be started. A running chain instead
     * picks up the wrappers flagged below.
     */
    private void loadInfoBaseFullInfo(ServerConfig serverConfig, ClusterTreeItem clusterTreeItem, AuthorizationCredentials authorizationCredentials) {
        InfoBaseInfoHelper infoBaseInfoHelper = getInfoBaseInfoHelper(serverConfig);

        boolean isLoadingInfoFinished = !infoBaseInfoHelper.isConnect();

        infoBaseInfoHelper.makeAuthorization(clusterTreeItem.getCluster().getClusterId(), authorizationCredentials);
        // Flags every wrapper that is neither loading nor accessible so it is tried again with the
        // new credentials. When a new chain starts instead, the two-argument overload replaces the
        // list with wrappers the helper builds anew.
        clusterTreeItem.getInfoBaseInfos().forEach(c -> {
            if (!c.isLoading() && !c.isHasAccess()) {
                c.setLoading(true);
            }
        });

        if (isLoadingInfoFinished) {
            loadInfoBaseFullInfo(serverConfig, clusterTreeItem);
        }
    }

    // Loads full infobase info one at a time; each completion schedules the next one
    private void showInfoBasesWithAccess(InfoBaseInfoHelper infoBaseInfoHelper, UI ui, ServerConfig serverConfig, ClusterTreeItem clusterTreeItem, TreeItem parent) {
        // The chain stops and releases the helper's connection once the server is disconnected or
        // the infobase list node has left the tree, for example after a refresh has rebuilt it.
        if (!ViewUtil.isConnected(serverConfig) || !treeGrid.getTreeData().contains(parent)) {
            infoBaseInfoHelper.closeConnection();
            return;
        }
        // When no wrapper is still marked as loading, every infobase has been handled and the
        // chain ends.
        InfoBaseInfoWrapper infoBaseInfoFin = getNextToLoadInfoBase(clusterTreeItem);
        if (infoBaseInfoFin == null) {
            infoBaseInfoHelper.closeConnection();
            return;
        }

        // Built before the request is sent, with the cluster's wrapper list, so that firing the
        // event after each step shows the wrappers in their updated state.
        InfoBasesSelectedEvent selectedEvent = new InfoBasesSelectedEvent(this,
                clusterTreeItem.getInfoBaseInfos(), clusterTreeItem.getCluster().getClusterId(), serverConfig);

        CompletableFuture<IInfoBaseInfo> completableFuture = infoBaseInfoHelper.getInfoBaseInfo(clusterTreeItem.getCluster().getClusterId(), infoBaseInfoFin.getInfoBaseInfo().getInfoBaseId());
        // On success, applies the result under ui.access, which takes the session lock and lets
        // the change be pushed. Before recursing to the next infobase, it checks that a result
        // arrived, that the server is still connected, and that the infobase row still exists.
        completableFuture.thenApply(infoBaseInfoFull -> {

            ui.access(() -> {
                if (infoBaseInfoFull == null || !ViewUtil.isConnected(serverConfig) || !treeGrid.getTreeData().contains(infoBaseInfoFin.getInfoBaseTreeItem())) {
                    infoBaseInfoHelper.closeConnection();
                    return;
                }
                infoBaseInfoFin.setInfoBaseInfo(infoBaseInfoFull);
                markInfobaseWithAccess(serverConfig, clusterTreeItem.getCluster().getClusterId(), infoBaseInfoFin);

                showInfoBasesWithAccess(infoBaseInfoHelper, ui, serverConfig, clusterTreeItem, parent);
                // Re-fires the list event only while the infobase list node is selected, so the
                // content grid is updated as each infobase is loaded.
                if (treeGrid.getSelectedItems().contains(parent)) {
                    fireEvent(selectedEvent);
                }
            });
            return null;
        });
        // Registered on the same future as thenApply, so it runs only when the request itself
        // fails. The code looks at e.getCause() to tell an access-denied failure apart from any
        // other error.
        completableFuture.exceptionally(e -> {
            ui.access(() -> {
                // For an error other than authentication, the wrapper is marked unsuccessful and,
                // while canLoadAgain allows it, the same wrapper is requested again because its
                // loading flag is still set. An authentication failure counts as a completed load
                // without access.
                if (!(e.getCause() instanceof InfoBaseAuthenticationException)) {
                    infoBaseInfoFin.setSuccessLoading(false);
                    if (infoBaseInfoFin.canLoadAgain()) {
                        showInfoBasesWithAccess(infoBaseInfoHelper, ui, serverConfig, clusterTreeItem, parent);
                        return;
                    }
                } else {
                    infoBaseInfoFin.setSuccessLoading(true);
                }
                // Clearing the loading flag is what moves the chain forward. Without it,
                // getNextToLoadInfoBase would keep returning this same wrapper.
                infoBaseInfoFin.setLoading(false);
                if (ViewUtil.isConnected(serverConfig)
                        && treeGrid.getTreeData().contains(infoBaseInfoFin.getInfoBaseTreeItem())) {
                    showInfoBasesWithAccess(infoBaseInfoHelper, ui, serverConfig, clusterTreeItem, parent);
                    if (treeGrid.getSelectedItems().contains(parent)) {
                        fireEvent(selectedEvent);
                    }
                } else {
                    infoBaseInfoHelper.closeConnection();
                }
            });
            return null;
        });
    }

    /**
     * Returns the first wrapper, in list order, whose loading flag is set, or null when there is
     * none. The list follows the name-sorted order of the tree rows, so for the sequence A(done),
     * B(loading), C(loading) it returns B.
     */
    private InfoBaseInfoWrapper getNextToLoadInfoBase(ClusterTreeItem clusterTreeItem) {
        InfoBaseInfoWrapper currentInfoBase = null;
        for (InfoBaseInfoWrapper infoBaseInfo : clusterTreeItem.getInfoBaseInfos()) {
            if (infoBaseInfo.isLoading()) {
                currentInfoBase = infoBaseInfo;
                break;
            }
        }
        return currentInfoBase;
    }

    /**
     * Looks the row up again by server, cluster and infobase id, because the row object may have
     * been replaced. A null result, meaning the row is gone, is skipped; otherwise the row's full
     * info is set and the row re-rendered.
     */
    private void markInfobaseWithAccess(ServerConfig serverConfig, UUID clusterId, InfoBaseInfoWrapper infoBaseInfoWrapper) {
        InfoBaseTreeItem infoBaseItem = treeUtil.findInfoBaseTreeItem(serverConfig, clusterId, infoBaseInfoWrapper.getInfoBaseInfo().getInfoBaseId());
        if (infoBaseItem != null) {
            infoBaseItem.setInfoBaseInfoFull(infoBaseInfoWrapper.getInfoBaseInfo());
            treeGrid.getDataProvider().refreshItem(infoBaseItem);
        }
    }

    /**
     * Subscribes to events fired on the UI by other views, so grids and dialogs elsewhere can
     * steer the tree. Each listener resolves its target by server config and ids, because tree
     * item objects are recreated on every refresh.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // Requires that the logged-in infobase's row exists, since the lookup result is used
        // without a check. The row and its cluster are updated first, and then the remaining
        // inaccessible infobases are retried with the same credentials.
        ComponentUtil.addListener(attachEvent.getUI(), InfoBaseLogInEvent.class, event -> {
            InfoBaseTreeItem infoBaseTreeItem = treeUtil.findInfoBaseTreeItem(event.getServerConfig(), event.getClusterId(), event.getInfoBaseInfo().getInfoBaseId());
            infoBaseTreeItem.setHasAccess(true);
            infoBaseTreeItem.setInfoBaseInfoFull(event.getInfoBaseInfo());
            ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromItem(infoBaseTreeItem);
            clusterTreeItem.setInfoBaseInfo(infoBaseTreeItem.getInfoBaseInfoFull());
            treeGrid.getDataProvider().refreshItem(infoBaseTreeItem);
            loadInfoBaseFullInfo(event.getServerConfig(), clusterTreeItem, event.getAuthorizationCredentials());
        });

        ComponentUtil.addListener(attachEvent.getUI(), InfoBasesInitRefreshingEvent.class, event -> {
            refresh(treeUtil.findClusterInfo(event.getServerConfig(), event.getClusterId(), InfoTreeItemType.INFOBASE));
        });
        // The select-from-grid listeners mirror a row chosen in a content grid into the tree.
        // select expands the item's ancestors, and the resulting selection fires the matching
        // select event unless stopFireEvent is set.
        ComponentUtil.addListener(attachEvent.getUI(), ClusterManagerSelectedFromGridEvent.class, event -> {
            findAndSelectClusterManager(event.getServerConfig(), event.getClusterId(), event.getManagerId());
        });
        ComponentUtil.addListener(attachEvent.getUI(), ClusterSelectedFromGridEvent.class, event -> {
            ClusterTreeItem clusterTreeItem = treeUtil.findClusterItem(event.getServerConfig(), event.getClusterId());
            select(clusterTreeItem);
        });
        ComponentUtil.addListener(attachEvent.getUI(), WorkingProcessGridFilledEvent.class, event -> {
            refreshWorkingProcessTree(event.getServerConfig(), event.getClusterId());
        });
        ComponentUtil.addListener(attachEvent.getUI(), ClusterManagerInfoLoadedEvent.class, event -> {
            TreeItem clusterManagerInfo = treeUtil.findClusterInfo(event.getServerConfig(), event.getClusterId(), InfoTreeItemType.CLUSTER_MANAGER);
            refreshClusterManagerTree(clusterManagerInfo, event.getServerConfig(), event.getClusterId(), event.getManagerId());
        });

        ComponentUtil.addListener(attachEvent.getUI(), WorkingServerSelectedFromGridEvent.class, event -> {
            WorkingServerTreeItem workingServerTreeItem = treeUtil.findWorkingServerTreeItem(event.getServerConfig(), event.getClusterId(), event.getWorkingServerId());
            select(workingServerTreeItem);
        });
        ComponentUtil.addListener(attachEvent.getUI(), WorkingProcessSelectedFromGridEvent.class, event -> {
            WorkingProcessTreeItem workingProcessTreeItem = treeUtil.findWorkingProcessTreeItem(event.getServerConfig(), event.getClusterId(), event.getWorkingProcessId());
            select(workingProcessTreeItem);
        });
        ComponentUtil.addListener(attachEvent.getUI(), InfoBaseSelectedFromGridEvent.class, event -> {
            InfoBaseTreeItem infoBaseTreeItem = treeUtil.findInfoBaseTreeItem(event.getServerConfig(), event.getClusterId(), event.getInfoBaseId());
            select(infoBaseTreeItem);
        });


        // The assignment rule handlers refresh whatever tree item is currently selected, so a
        // selection must exist when these events arrive; with an empty selection, next() throws
        // NoSuchElementException.
        ComponentUtil.addListener(attachEvent.getUI(), AssignmentRuleRegEvent.class, event -> {
            contextMenuDynamicContent.getAssignmentRuleDialog().close();
            refresh(treeGrid.getSelectedItems().iterator().next());
        });
        ComponentUtil.addListener(attachEvent.getUI(), AssignmentRulePositionChangedEvent.class, event -> {
            refresh(treeGrid.getSelectedItems().iterator().next());
        });
        ComponentUtil.addListener(attachEvent.getUI(), AssignmentRuleDeletedEvent.class, event -> {
            refresh(treeGrid.getSelectedItems().iterator().next());
        });

        // Finds the server's clusters node, then adds and fills only the new cluster instead of
        // rebuilding every cluster of that server.
        ComponentUtil.addListener(attachEvent.getUI(), ClusterCreatedEvent.class, event -> {
            contextMenuDynamicContent.getClusterDialog().close();
            TreeItem infoBaseInfo = treeUtil.findClusterInfoItem(event.getServerConfig());
            addNewClusterItem(event.getClusterId(), infoBaseInfo);
        });
        // Renames the row first, because refresh rebuilds only the item's children and keeps the
        // item itself.
        ComponentUtil.addListener(attachEvent.getUI(), ClusterEditedEvent.class, event -> {
            contextMenuDynamicContent.getClusterDialog().close();
            TreeItem clusterItem = treeUtil.findClusterItem(event.getServerConfig(), event.getCluster().getClusterId());
            clusterItem.setName(event.getCluster().getName());
            refresh(clusterItem);
        });

        // Creating or deleting an infobase rebuilds the cluster's whole infobase list, which also
        // restarts the background full-info load for it.
        ComponentUtil.addListener(attachEvent.getUI(), InfoBaseCreatedEvent.class, event -> {
            contextMenuDynamicContent.getInfoBaseDialog().close();
            TreeItem infoBaseInfo = treeUtil.findClusterInfo(event.getServerConfig(), event.getClusterId(), InfoTreeItemType.INFOBASE);
            refresh(infoBaseInfo);
        });
        ComponentUtil.addListener(attachEvent.getUI(), InfoBaseDeletedEvent.class, event -> {
            TreeItem infoBaseInfo = treeUtil.findClusterInfo(event.getServerConfig(), event.getClusterId(), InfoTreeItemType.INFOBASE);
            refresh(infoBaseInfo);
        });

        // Adds the single new working server row under the cluster's working servers node instead
        // of refilling the whole list.
        ComponentUtil.addListener(attachEvent.getUI(), WorkingServerCreatedEvent.class, event -> {
            contextMenuDynamicContent.getWorkingServerDialog().close();
            TreeItem workingServerInfo = treeUtil.findClusterInfo(event.getServerConfig(), event.getClusterId(), InfoTreeItemType.WORKING_SERVER);
            addNewWorkingServerItem(event.getServerConfig(), event.getClusterId(), event.getWorkingServerId(), workingServerInfo);
        });

        // The content pane is cleared first if it shows the deleted cluster. Removing the item
        // also removes its subtree. The clusters node is collapsed once it has no children left.
        ComponentUtil.addListener(attachEvent.getUI(), ClusterDeletedEvent.class, event -> {
            ClusterTreeItem clusterTreeItem = treeUtil.findClusterItem(event.getServerConfig(), event.getClusterId());
            TreeItem infoTreeItem = treeGrid.getTreeData().getParent(clusterTreeItem);
            if (treeGrid.getSelectedItems().contains(clusterTreeItem)) {
                fireEvent(new ClearContentEvent(this));
            }
            treeGrid.getTreeData().removeItem(clusterTreeItem);
            treeGrid.getDataProvider().refreshItem(infoTreeItem, true);
            if (!treeGrid.getDataProvider().hasChildren(infoTreeItem)) {
                treeGrid.collapse(infoTreeItem);
            }
        });

        // Like cluster deletion, the content is cleared only if it showed this working server, and
        // then the parent row is re-rendered with its remaining children.
        ComponentUtil.addListener(attachEvent.getUI(), WorkingServerDeletedEvent.class, event -> {
            WorkingServerTreeItem workingServerItem = treeUtil.findWorkingServerTreeItem(event.getServerConfig(), event.getClusterId(), event.getServerId());
            if (treeGrid.getSelectedItems().contains(workingServerItem)) {
                fireEvent(new ClearContentEvent(this));
            }
            TreeItem parentItem = treeGrid.getTreeData().getParent(workingServerItem);
            treeGrid.getTreeData().removeItem(workingServerItem);
            treeGrid.getDataProvider().refreshItem(parentItem, true);
        });

        // A local service restart disconnects the matching server, and the restart's end
        // reconnects it, so the tree never queries a service while it is down.
        ComponentUtil.addListener(attachEvent.getUI(), ServiceRestartStartEvent.class, event -> {
            closeConnection(event.getService());
        });
        ComponentUtil.addListener(attachEvent.getUI(), ServiceRestartEndEvent.class, event -> {
            connectClosedConnection();
        });
    }

    /**
     * Reconnects only when a server was remembered, is still disconnected, and is still in the
     * tree. The field is cleared after the attempt even if connecting fails, so a later restart
     * end does nothing.
     */
    private void connectClosedConnection() {
        if (Objects.nonNull(reconnectServerTreeItem) &&
                !ViewUtil.isConnected(reconnectServerTreeItem.getServerConfig()) &&
                treeGrid.getTreeData().contains(reconnectServerTreeItem)) {
            connectToServer(reconnectServerTreeItem);
            reconnectServerTreeItem = null;
        }
    }

    /**
     * A RAS service maps to the key "localhost:<ras port>". An agent service is matched by agent
     * host and port, and failing that through a running RAS service that points at this agent,
     * using that RAS service's key. A match is disconnected and remembered only if it is currently
     * connected; other service types are ignored.
     */
    private void closeConnection(CommonService service) {
        ServerTreeItem serverTreeItem = null;
        if (service instanceof RasService) {
            RasService rasService = (RasService) service;
            serverTreeItem = treeUtil.findServerTreeItemByKey(LOCALHOST + ":" + rasService.getPort());
        } else if (service instanceof AgentService) {
            AgentService agentService = (AgentService) service;
            serverTreeItem = treeUtil.findServerTreeItemByAgentInfo(LOCALHOST, agentService.getAgentPort());
            if (Objects.isNull(serverTreeItem)) {
                RasService rasService = findRasServiceByAgentInfo(agentService.getAgentPort());
                if (Objects.nonNull(rasService)) {
                    serverTreeItem = treeUtil.findServerTreeItemByKey(LOCALHOST + ":" + rasService.getPort());
                }
            }
        }
        if (Objects.nonNull(serverTreeItem)) {
            if (ViewUtil.isConnected(serverTreeItem.getServerConfig())) {
                disconnectFromServer(serverTreeItem);
                reconnectServerTreeItem = serverTreeItem;
            }
        }
    }

    /**
     * Returns the first running RAS service whose agent address contains the port's decimal text,
     * or null when none does. For example, port 1540 matches an address of "localhost:1540".
     */
    private RasService findRasServiceByAgentInfo(Integer agentPort) {
        List<CommonService> rasServices = serverServiceHelper.getServices("ras", RasService.class);
        for (CommonService commonService : rasServices) {
            RasService currentRasService = (RasService) commonService;
            if (currentRasService.isRunning() && currentRasService.getAgentAddress().contains(String.valueOf(agentPort))) {
                return currentRasService;
            }
        }
        return null;
    }

    /**
     * Ancestors are expanded before selecting so the selected row is visible. The selection then
     * goes through the selection listener like a user click.
     */
    private void select(TreeItem treeItem) {
        expandParentItems(treeItem);
        treeGrid.select(treeItem);
    }

    private void findAndSelectClusterManager(ServerConfig serverConfig, UUID clusterId, UUID managerId) {
        ClusterManagerTreeItem clusterManagerTreeItem = treeUtil.findClusterManagerTreeItem(serverConfig, clusterId, managerId);
        select(clusterManagerTreeItem);
    }

    /**
     * Rebuilds the item's children and then restores the selection. The old selection and its
     * cluster are captured before anything is removed, because rebuilt rows are new objects that
     * have to be found again by id. Example: with infobase X selected, refreshing the infobase
     * list node recreates X's row, and the cluster-based select finds the new row by X's id and
     * selects it.
     */
    private void refresh(TreeItem item) {
        TreeItem oldSelectedItem = !treeGrid.getSelectedItems().isEmpty() ? treeGrid.getSelectedItems().iterator().next() : null;
        ClusterTreeItem clusterItemOfSelectedItem = getClusterItemOfSelectedItem(oldSelectedItem);
        // Deselecting the refreshed item means selecting it again afterwards is a real selection
        // change, so its select event fires once more.
        if (treeGrid.getSelectedItems().contains(item)) {
            treeGrid.deselect(item);
        }

        clearItemTree(item);
        if (item instanceof ServerTreeItem) {
            fillServerTree((ServerTreeItem) item);
        } else if (item instanceof InfoBaseTreeItem) {
            fillInfoBaseItem((InfoBaseTreeItem) item);
        } else if (item instanceof ClusterTreeItem) {
            fillClusterTree(treeUtil.getServerFromCluster(item), (ClusterTreeItem) item);
        } else if (item instanceof InfoTreeItem && ((InfoTreeItem) item).getType().equals(InfoTreeItemType.CLUSTER)) {
            fillClusters(treeUtil.getServerFromClusterInfo(item), item);
        } else if (item instanceof InfoTreeItem) {
            InfoTreeItem infoTreeItem = (InfoTreeItem) item;
            clearItemTree(infoTreeItem);
            ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromInfo(infoTreeItem);
            ServerTreeItem serverItem = treeUtil.getServerFromCluster(clusterTreeItem);
            // Only info nodes that have children are refilled. Session, connection, lock, rule and
            // service nodes are just cleared, since they never have children.
            switch (infoTreeItem.getType()) {
                case INFOBASE:
                    fillInfoBaseTree(serverItem, clusterTreeItem, infoTreeItem);
                    break;
                case WORKING_SERVER:
                    fillWorkingServers(serverItem.getServerConfig(), clusterTreeItem.getCluster().getClusterId(), infoTreeItem);
                    break;
                case WORKING_PROCESS:
                    fillWorkingProcesses(serverItem.getServerConfig(), clusterTreeItem.getCluster().getClusterId(), infoTreeItem);
                    break;
                case CLUSTER_MANAGER:
                    fillClusterManagers(serverItem.getServerConfig(), clusterTreeItem.getCluster().getClusterId(), infoTreeItem);
                    break;
            }
        }


        treeGrid.getDataProvider().refreshItem(item, true);

        // A selection inside a cluster is restored through an id lookup. Otherwise only a selected
        // server is reselected, so a selected clusters node or an infobase-level leaf stays
        // unselected.
        if (clusterItemOfSelectedItem != null) {
            select(clusterItemOfSelectedItem, oldSelectedItem);
        } else if (oldSelectedItem instanceof ServerTreeItem) {
            select(oldSelectedItem);
        }
    }

    /**
     * Returns the cluster that the selected item belongs to, or null for no selection, a server,
     * the clusters node, or an infobase-level leaf. Those types fall outside every branch here.
     */
    private ClusterTreeItem getClusterItemOfSelectedItem(TreeItem oldSelectedItem) {
        ClusterTreeItem clusterItem = null;
        if (oldSelectedItem instanceof ClusterTreeItem) {
            clusterItem = (ClusterTreeItem) oldSelectedItem;
        } else if (oldSelectedItem instanceof InfoBaseTreeItem || oldSelectedItem instanceof WorkingProcessTreeItem ||
                oldSelectedItem instanceof ClusterManagerTreeItem || oldSelectedItem instanceof WorkingServerTreeItem) {
            clusterItem = treeUtil.getClusterFromItem(oldSelectedItem);
        } else if (oldSelectedItem instanceof InfoTreeItem) {
            InfoTreeItem infoTreeItem = (InfoTreeItem) oldSelectedItem;
            switch (infoTreeItem.getType()) {
                case INFOBASE:
                case WORKING_SERVER:
                case WORKING_PROCESS:
                case CLUSTER_MANAGER:
                case CLUSTER_SESSIONS:
                case CLUSTER_CONNECTIONS:
                case CLUSTER_LOCKS:
                case ASSIGNMENT_RULES:
                case CLUSTER_SERVICES:
                    clusterItem = treeUtil.getClusterFromInfo(oldSelectedItem);
                    break;
            }
        }
        return clusterItem;
    }

    /**
     * Finds the counterpart of the old selection in the rebuilt tree by type and ids under the
     * given cluster. If the lookup yields null, nothing is selected.
     */
    private void select(ClusterTreeItem clusterTreeItem, TreeItem oldSelectedItem) {
        UUID clusterId = clusterTreeItem.getCluster().getClusterId();
        TreeItem currentItem = null;
        ServerTreeItem serverTreeItem = treeUtil.getServerFromCluster(clusterTreeItem);
        ServerConfig serverConfig = serverTreeItem.getServerConfig();

        if (oldSelectedItem instanceof ServerTreeItem) {
            currentItem = serverTreeItem;
        } else if (oldSelectedItem instanceof ClusterTreeItem) {
            currentItem = treeUtil.findClusterItem(serverConfig, clusterId);
        } else if (oldSelectedItem instanceof InfoBaseTreeItem) {
            currentItem = treeUtil.findInfoBaseTreeItem(serverConfig, clusterId, ((InfoBaseTreeItem) oldSelectedItem).getInfoBase().getInfoBaseId());
        } else if (oldSelectedItem instanceof WorkingProcessTreeItem) {
            currentItem = treeUtil.findWorkingProcessTreeItem(serverConfig, clusterId, ((WorkingProcessTreeItem) oldSelectedItem).getWorkingProcess().getWorkingProcessId());
        } else if (oldSelectedItem instanceof ClusterManagerTreeItem) {
            currentItem = treeUtil.findClusterManagerTreeItem(serverConfig, clusterId, ((ClusterManagerTreeItem) oldSelectedItem).getClusterManagerInfo().getClusterManagerId());

        }

        // This chain is separate from the one above, and the two cover disjoint item types, so at
        // most one branch sets currentItem for a given old selection.
        if (oldSelectedItem instanceof WorkingServerTreeItem) {
            currentItem = treeUtil.findWorkingServerTreeItem(serverConfig, clusterId, ((WorkingServerTreeItem) oldSelectedItem).getServerDto().getWorkingServerId());
        } else if (oldSelectedItem instanceof InfoTreeItem) {
            InfoTreeItem infoTreeItem = (InfoTreeItem) oldSelectedItem;
            switch (infoTreeItem.getType()) {
                case INFOBASE:
                case WORKING_SERVER:
                case WORKING_PROCESS:
                case CLUSTER_MANAGER:
                case CLUSTER_SESSIONS:
                case CLUSTER_CONNECTIONS:
                case CLUSTER_LOCKS:
                case ASSIGNMENT_RULES:
                case CLUSTER_SERVICES:
                    currentItem = treeUtil.findClusterInfo(serverConfig, clusterId, infoTreeItem.getType());
                    break;
                case CLUSTER:
                    currentItem = treeUtil.findClusterInfoItem(serverConfig);
                    break;
            }
        }
        if (currentItem != null) {
            select(currentItem);
        }
    }

    /**
     * Walks upward and expands collapsed ancestors, stopping at the first ancestor that is already
     * expanded and leaving the levels above it untouched.
     */
    private void expandParentItems(TreeItem child) {
        TreeItem parent = treeGrid.getTreeData().getParent(child);
        if (!treeGrid.isExpanded(parent)) {
            treeGrid.expand(parent);
            expandParentItems(parent);
        }
    }

    /**
     * Called once a working process grid has been filled, so the tree's process list matches the
     * grid. A selected list node is selected again so its ancestors stay expanded.
     */
    private void refreshWorkingProcessTree(ServerConfig serverConfig, UUID clusterId) {
        TreeItem infoTreeItem = treeUtil.findClusterInfo(serverConfig, clusterId, InfoTreeItemType.WORKING_PROCESS);
        clearItemTree(infoTreeItem);
        ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromInfo(infoTreeItem);
        ServerTreeItem serverItem = treeUtil.getServerFromCluster(clusterTreeItem);
        fillWorkingProcesses(serverItem.getServerConfig(), clusterTreeItem.getCluster().getClusterId(), infoTreeItem);
        if (treeGrid.getSelectedItems().contains(infoTreeItem)) {
            select(infoTreeItem);
        }
    }

    /**
     * The flag is set after the rebuild and just before the manager is reselected, so the
     * selection listener swallows the event that reselection would fire. The content pane already
     * shows the manager whose info was loaded.
     */
    private void refreshClusterManagerTree(TreeItem infoTreeItem, ServerConfig serverConfig, UUID clusterId, UUID managerId) {
        refreshClusterManagerTree(infoTreeItem);
        stopFireEvent = true;
        findAndSelectClusterManager(serverConfig, clusterId, managerId);
    }

    /**
     * Rebuilds the manager rows of one cluster. If the managers node itself is selected, the list
     * event is fired again so its grid shows the new rows.
     */
    private void refreshClusterManagerTree(TreeItem infoTreeItem) {
        clearItemTree(infoTreeItem);
        ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromInfo(infoTreeItem);
        ServerTreeItem serverItem = treeUtil.getServerFromCluster(clusterTreeItem);
        fillClusterManagers(serverItem.getServerConfig(), clusterTreeItem.getCluster().getClusterId(), infoTreeItem);
        treeGrid.getDataProvider().refreshItem(infoTreeItem, true);
        if (treeGrid.getSelectedItems().contains(infoTreeItem)) {
            fireEvent(new ClusterManagersSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), serverItem.getServerConfig()));
        }
    }

    /**
     * The given clusters node sits directly under a server item, which the cast relies on. The
     * cluster's info is fetched from the server, and its subtree is then filled, which can open
     * the authentication dialog.
     */
    private void addNewClusterItem(UUID clusterId, TreeItem infoBaseInfo) {
        ServerTreeItem serverTreeItem = (ServerTreeItem) treeGrid.getTreeData().getParent(infoBaseInfo);
        IClusterInfo clusterInfo = serverServiceHelper.getClusterInfo(serverTreeItem.getServerConfig(), clusterId);
        ClusterTreeItem newClusterItem = new ClusterTreeItem(clusterInfo.getName(), clusterInfo);
        treeGrid.getTreeData().addItem(infoBaseInfo, newClusterItem);
        treeGrid.getDataProvider().refreshItem(infoBaseInfo, true);
        fillClusterTree(serverTreeItem, newClusterItem);
    }

    /**
     * Fetches the working server's data by id and appends one row under the given node.
     */
    private void addNewWorkingServerItem(ServerConfig serverConfig, UUID clusterId, UUID serverId, TreeItem infoBaseInfo) {
        WorkingServerDto serverDto = serverServiceHelper.getWorkingServer(serverConfig, clusterId, serverId);
        treeGrid.getTreeData().addItem(infoBaseInfo, new WorkingServerTreeItem(serverDto.getName(), serverDto));
        treeGrid.getDataProvider().refreshItem(infoBaseInfo);
    }

    /**
     * Expands the server, its clusters node and, when there is exactly one cluster, that cluster
     * too. A single-cluster server therefore opens straight to its cluster contents.
     */
    private void expandServerTree(TreeItem item) {
        treeGrid.expand(item);
        List<TreeItem> serverChildren = treeGrid.getTreeData().getChildren(item);
        TreeItem clusterInfo = serverChildren.stream().filter(i -> i instanceof InfoTreeItem &&
                ((InfoTreeItem) i).getType().equals(InfoTreeItemType.CLUSTER)).findFirst().get();

        if (clusterInfo != null && !treeGrid.isExpanded(clusterInfo)) {
            treeGrid.expand(clusterInfo);
            List<TreeItem> clusterInfoChildren = treeGrid.getTreeData().getChildren(clusterInfo);
            if (clusterInfoChildren.size() == 1 && !treeGrid.isExpanded(clusterInfoChildren.get(0))) {
                treeGrid.expand(clusterInfoChildren.get(0));
            }
        }
    }

    /**
     * Resolves the selected item's cluster and server config by walking up the tree, then fires
     * the typed event for that item on this view's bus. Infobase-level leaves resolve their
     * cluster through their infobase row. Selecting a server connects, fills or expands it
     * depending on its state, and opens statistics in every case.
     */
    private void fireSelectEvents(TreeItem item) {
        if (item instanceof ServerTreeItem) {
            // For a server, a failed connect still falls through to the statistics event below,
            // because connectToServer changes nothing when it fails.
            if (!ViewUtil.isConnected(((ServerTreeItem) item).getServerConfig())) {
                connectToServer((ServerTreeItem) item);
            } else if (treeGrid.getTreeData().getChildren(item).size() == 0) {
                fillServerTree((ServerTreeItem) item);
            } else if (!treeGrid.isExpanded(item)) {
                expandServerTree(item);
            }
            fireOpenStatisticEvent(((ServerTreeItem) item).getServerConfig());
        } else if (item instanceof ClusterTreeItem) {
            ClusterTreeItem clusterTreeItem = (ClusterTreeItem) item;
            fireEvent(new ClusterSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), clusterTreeItem.getCluster().getName(), treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig()));
        } else if (item instanceof InfoBaseTreeItem) {
            ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromItem(item);
            fireEvent(new InfoBaseSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), ((InfoBaseTreeItem) item).getInfoBase(), treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig()));
        } else if (item instanceof WorkingProcessTreeItem) {
            ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromItem(item);
            fireEvent(new WorkingProcessSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), ((WorkingProcessTreeItem) item).getWorkingProcess(), treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig()));
        } else if (item instanceof ClusterManagerTreeItem) {
            ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromItem(item);
            IClusterManagerInfo clusterManagerInfo = ((ClusterManagerTreeItem) item).getClusterManagerInfo();
            fireEvent(new ClusterManagerSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), clusterManagerInfo.getClusterManagerId(), clusterManagerInfo.getDescr(), treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig()));
        } else if (item instanceof WorkingServerTreeItem) {
            ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromItem(item);
            fireEvent(new WorkingServerSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), ((WorkingServerTreeItem) item).getServerDto(), treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig()));
        } else if (item instanceof InfoTreeItem) {
            InfoTreeItem infoTreeItem = (InfoTreeItem) item;
            ClusterTreeItem clusterTreeItem;
            ServerConfig serverConfig;
            switch (infoTreeItem.getType()) {
                case INFOBASE:
                    clusterTreeItem = treeUtil.getClusterFromInfo(item);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new InfoBasesSelectedEvent(this, clusterTreeItem.getInfoBaseInfos(), clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case WORKING_SERVER:
                    clusterTreeItem = treeUtil.getClusterFromInfo(item);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new WorkingServersSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case WORKING_PROCESS:
                    clusterTreeItem = treeUtil.getClusterFromInfo(item);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new WorkingProcessesSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case CLUSTER_MANAGER:
                    clusterTreeItem = treeUtil.getClusterFromInfo(item);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new ClusterManagersSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case CLUSTER_SESSIONS:
                    clusterTreeItem = treeUtil.getClusterFromInfo(item);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new SessionsSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case CLUSTER_CONNECTIONS:
                    clusterTreeItem = treeUtil.getClusterFromInfo(item);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new ConnectionsSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case CLUSTER_LOCKS:
                    clusterTreeItem = treeUtil.getClusterFromInfo(item);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new LocksSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case ASSIGNMENT_RULES:
                    clusterTreeItem = treeUtil.getClusterFromInfo(item);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new AssignmentRulesSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case CLUSTER_SERVICES:
                    clusterTreeItem = treeUtil.getClusterFromInfo(item);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new ClusterServicesSelectedEvent(this, clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case CLUSTER:
                    serverConfig = treeUtil.getServerFromClusterInfo(item).getServerConfig();
                    fireEvent(new ClustersSelectedEvent(this, serverConfig));
                    break;
                case INFOBASE_SESSIONS:
                    InfoBaseTreeItem infoBaseTreeItem = treeUtil.getInfoBaseFromLeaf(item);
                    clusterTreeItem = treeUtil.getClusterFromItem(infoBaseTreeItem);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new SessionsSelectedEvent(this, infoBaseTreeItem.getInfoBase().getInfoBaseId(),
                            clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case INFOBASE_CONNECTIONS:
                    infoBaseTreeItem = treeUtil.getInfoBaseFromLeaf(item);
                    clusterTreeItem = treeUtil.getClusterFromItem(infoBaseTreeItem);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new InfoBaseConnectionsSelectedEvent(this, infoBaseTreeItem.getInfoBase().getInfoBaseId(),
                            clusterTreeItem.getCluster().getClusterId(), serverConfig));
                    break;
                case INFOBASE_LOCKS:
                    infoBaseTreeItem = treeUtil.getInfoBaseFromLeaf(item);
                    clusterTreeItem = treeUtil.getClusterFromItem(infoBaseTreeItem);
                    serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                    fireEvent(new LocksSelectedEvent(this, infoBaseTreeItem.getInfoBase().getInfoBaseId(),
                            clusterTreeItem.getCluster().getClusterId(), serverConfig));
            }
        }
    }

    /**
     * A connected server is disconnected first, which also clears the content pane. Its
     * configuration is then removed by item name before the row is dropped.
     */
    private void removeServerItem(ServerTreeItem item) {
        if (ViewUtil.isConnected(item.getServerConfig())) {
            disconnectFromServer(item);
        }
        serverServiceHelper.removeServer(item.getName());
        treeGrid.getTreeData().removeItem(item);
        treeGrid.getDataProvider().refreshAll();
    }

    /**
     * Adds every configured server as a root row but fills only servers that are already
     * connected. The others wait until they are selected or connected from the menu.
     */
    private void fillServers() {
        for (Map.Entry<String, ServerConfig> serverSet : serverServiceHelper.getServers().entrySet()) {
            ServerConfig serverConfig = serverSet.getValue();
            ServerTreeItem item = addNewServerItemToTree(serverSet.getKey(), serverConfig);
            if (Utils.isConnected(serverConfig)) {
                fillServerTree(item);
            }
        }
    }

    /**
     * Expects a server row with no children; its callers use a fresh row, a cleared row or a size
     * check to ensure this. It adds the clusters node, fills it, and expands both the server and
     * the clusters node.
     */
    private void fillServerTree(ServerTreeItem serverItem) {
        TreeData treeData = treeGrid.getTreeData();
        InfoTreeItem clusterInfo = new InfoTreeItem("Кластеры", InfoTreeItemType.CLUSTER);

        treeData.addItem(serverItem, clusterInfo);

        fillClusters(serverItem, clusterInfo);

        treeGrid.getDataProvider().refreshItem(serverItem, true);
        treeGrid.expand(serverItem);
        treeGrid.expand(clusterInfo);
    }

    /**
     * Adds and fills each cluster returned by the server. Exactly one cluster is also expanded:
     * with one cluster it opens, with two both stay collapsed.
     */
    private void fillClusters(ServerTreeItem serverItem, TreeItem clusterInfo) {
        List<IClusterInfo> clusters = serverServiceHelper.getClusters(serverItem.getServerConfig());
        for (IClusterInfo cluster : clusters) {
            ClusterTreeItem clusterItem = new ClusterTreeItem(cluster.getName(), cluster);
            treeGrid.getTreeData().addItem(clusterInfo, clusterItem);
            fillClusterTree(serverItem, clusterItem);
        }
        if (clusters.size() == 1) {
            treeGrid.expand((treeGrid.getTreeData().getChildren(clusterInfo)).get(0));
        }
    }

    /**
     * The infobase list is filled first because it is the step that detects missing cluster
     * credentials. On failure, the list node is removed and the cluster is left with no children,
     * which is the state the selection listener uses to retry.
     */
    private void fillClusterTree(ServerTreeItem serverItem, ClusterTreeItem clusterItem) {
        TreeData treeData = treeGrid.getTreeData();
        UUID clusterId = clusterItem.getCluster().getClusterId();

        InfoTreeItem infoBaseInfo = new InfoTreeItem("Информационные базы", InfoTreeItemType.INFOBASE);
        treeData.addItem(clusterItem, infoBaseInfo);
        ServerConfig serverConfig = serverItem.getServerConfig();

        if (!fillInfoBaseTree(serverItem, clusterItem, infoBaseInfo)) {
            treeGrid.getTreeData().removeItem(infoBaseInfo);
            return;
        }

        // Working processes, working servers and managers are filled right away. The rule,
        // service, session, connection and lock nodes stay empty, and their data is shown by the
        // content pane when they are selected.
        InfoTreeItem workingProcessInfo = new InfoTreeItem("Рабочие процессы", InfoTreeItemType.WORKING_PROCESS);
        treeData.addItem(clusterItem, workingProcessInfo);
        fillWorkingProcesses(serverConfig, clusterId, workingProcessInfo);

        InfoTreeItem workingServersInfo = new InfoTreeItem("Рабочие серверы", InfoTreeItemType.WORKING_SERVER);
        treeData.addItem(clusterItem, workingServersInfo);
        fillWorkingServers(serverConfig, clusterId, workingServersInfo);

        InfoTreeItem assignmentRules = new InfoTreeItem("Требования назначения функциональности", InfoTreeItemType.ASSIGNMENT_RULES);
        treeData.addItem(clusterItem, assignmentRules);

        InfoTreeItem clusterServices = new InfoTreeItem("Сервисы кластера", InfoTreeItemType.CLUSTER_SERVICES);
        treeData.addItem(clusterItem, clusterServices);

        InfoTreeItem sessions = new InfoTreeItem("Сеансы", InfoTreeItemType.CLUSTER_SESSIONS);
        treeData.addItem(clusterItem, sessions);

        InfoTreeItem connections = new InfoTreeItem("Соединения", InfoTreeItemType.CLUSTER_CONNECTIONS);
        treeData.addItem(clusterItem, connections);

        InfoTreeItem clusterManagerInfo = new InfoTreeItem("Менеджеры кластера", InfoTreeItemType.CLUSTER_MANAGER);
        treeData.addItem(clusterItem, clusterManagerInfo);
        fillClusterManagers(serverConfig, clusterId, clusterManagerInfo);

        InfoTreeItem locks = new InfoTreeItem("Блокировки", InfoTreeItemType.CLUSTER_LOCKS);
        treeData.addItem(clusterItem, locks);

    }

    /**
     * Labels each manager as host:port plus PID, adding " Главный" when the manager's description
     * contains that word. Example: host srv, port 1541, pid 1234 gives "srv:1541 PID:1234" before
     * any suffix.
     */
    private void fillClusterManagers(ServerConfig serverConfig, UUID clusterId, TreeItem parent) {
        List<IClusterManagerInfo> clusterManagers = serverServiceHelper.getClusterManagers(serverConfig, clusterId);
        for (IClusterManagerInfo clusterManagerInfo : clusterManagers) {
            TreeItem managerTreeItem = new ClusterManagerTreeItem(clusterManagerInfo.getHostName() + ":" + clusterManagerInfo.getMainPort() +
                    " PID:" + clusterManagerInfo.getPid() + (clusterManagerInfo.getDescr().contains("Главный") ? " Главный" : ""), clusterManagerInfo);
            treeGrid.getTreeData().addItem(parent, managerTreeItem);
        }
    }

    /**
     * Prompts for cluster credentials. On OK they are tried; if accepted, they are stored under
     * the server key and cluster id for reuse by later connects, and the cluster tree is filled
     * again. If rejected, the dialog stays open. Cancel only closes the dialog and makes sure the
     * server row is expanded.
     */
    private void tryAuthorization(ServerTreeItem serverTreeItem, ClusterTreeItem clusterItem) {
        AuthorizationDialog authorizationDialog = new AuthorizationDialog("Аутентификация в кластер "
                + clusterItem.getName());
        authorizationDialog.open();

        authorizationDialog.getOkBtn().addClickListener(event -> {
            AuthorizationCredentials credentials = new AuthorizationCredentials();
            authorizationDialog.writeBean(credentials);
            boolean isAuthorizate = serverServiceHelper.addClusterAuthorization(serverTreeItem.getServerConfig(),
                    clusterItem.getCluster().getClusterId(), credentials);
            if (isAuthorizate) {
                authorizationDialog.close();
                AuthorizationDataUtil.addClusterData(serverTreeItem.getServerConfig().getServerKey(),
                        clusterItem.getCluster().getClusterId(), credentials);
                fillClusterTree(serverTreeItem, clusterItem);

                treeGrid.getDataProvider().refreshItem(clusterItem);
                if (!treeGrid.isExpanded(serverTreeItem)) {
                    treeGrid.expand(serverTreeItem);
                } else {
                    treeGrid.expand(clusterItem);
                }
            }
        });

        authorizationDialog.getCancelBtn().addClickListener(e -> {
            authorizationDialog.close();
            if (!treeGrid.isExpanded(serverTreeItem)) {
                treeGrid.expand(serverTreeItem);
            }
        });
    }

    /**
     * Returns false, after asking for credentials, when the cluster rejects access, and the caller
     * then discards the list node. Otherwise infobases are added sorted by name, ignoring case,
     * each with its three leaf nodes, and the background full-info load starts for the new rows.
     */
    private boolean fillInfoBaseTree(ServerTreeItem serverItem, ClusterTreeItem clusterItem, TreeItem parent) {
        List<IInfoBaseInfoShort> infoBases = null;
        try {
            infoBases = serverServiceHelper.getInfoBasesShort(serverItem.getServerConfig(), clusterItem.getCluster().getClusterId());
        } catch (ClusterAuthenticationException e) {
            tryAuthorization(serverItem, clusterItem);
            return false;
        }
        Collections.sort(infoBases, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        List<InfoBaseTreeItem> infoBaseTreeItems = new ArrayList<>();
        for (IInfoBaseInfoShort infoBase : infoBases) {
            InfoBaseTreeItem infoBaseItem = new InfoBaseTreeItem(infoBase.getName(), infoBase);
            infoBaseTreeItems.add(infoBaseItem);
            treeGrid.getTreeData().addItem(parent, infoBaseItem);
            fillInfoBaseItem(infoBaseItem);
        }
        loadInfoBaseFullInfo(serverItem.getServerConfig(), clusterItem);
        return true;
    }

    /**
     * Adds the fixed session, connection and lock leaves under an infobase row; selecting one
     * fires an event filtered to that infobase.
     */
    private void fillInfoBaseItem(InfoBaseTreeItem infoBaseItem) {
        treeGrid.getTreeData().addItem(infoBaseItem, new InfoTreeItem("Сеансы", InfoTreeItemType.INFOBASE_SESSIONS));
        treeGrid.getTreeData().addItem(infoBaseItem, new InfoTreeItem("Соединения", InfoTreeItemType.INFOBASE_CONNECTIONS));
        treeGrid.getTreeData().addItem(infoBaseItem, new InfoTreeItem("Блокировки", InfoTreeItemType.INFOBASE_LOCKS));
    }

    /**
     * Labels each working process as host:port plus PID. Example: host srv, port 1560, pid 42
     * gives "srv:1560 PID:42".
     */
    private void fillWorkingProcesses(ServerConfig serverConfig, UUID clusterId, TreeItem parent) {
        List<IWorkingProcessInfo> workingProcesses = serverServiceHelper.getWorkingProcesses(serverConfig, clusterId);
        for (IWorkingProcessInfo workingProcess : workingProcesses) {
            TreeItem workingProcessItem = new WorkingProcessTreeItem(workingProcess.getHostName() +
                    ":" + workingProcess.getMainPort() + " PID:" + workingProcess.getPid(), workingProcess);
            treeGrid.getTreeData().addItem(parent, workingProcessItem);
        }
    }

    /**
     * Working server rows are labelled with the host name only.
     */
    private void fillWorkingServers(ServerConfig serverConfig, UUID clusterId, InfoTreeItem parent) {
        List<WorkingServerDto> workingServers = serverServiceHelper.getWorkingServers(serverConfig, clusterId);
        for (WorkingServerDto workingServer : workingServers) {
            TreeItem workingServerItem = new WorkingServerTreeItem(workingServer.getHostName(), workingServer);
            treeGrid.getTreeData().addItem(parent, workingServerItem);
        }
    }

    /**
     * Copies the child list before removing, because removeItem changes the list being iterated.
     * Each removal takes the child's whole subtree with it.
     */
    private void clearItemTree(TreeItem item) {
        TreeData treeData = treeGrid.getTreeData();
        new ArrayList<>(treeData.getChildren(item)).forEach(child -> treeData.removeItem(child));
        treeGrid.getDataProvider().refreshItem(item, true);
    }

    /**
     * Saved server and cluster credentials are applied right after connecting and before any
     * cluster query, so clusters that need authentication load without a prompt. If connecting
     * fails, the tree is left unchanged.
     */
    private void connectToServer(ServerTreeItem serverTreeItem) {
        if (serverServiceHelper.connectToServer(serverTreeItem.getServerConfig())) {
            serverServiceHelper.makeAuthorization(serverTreeItem.getServerConfig(),
                    AuthorizationDataUtil.getServerData(serverTreeItem.getServerConfig().getServerKey()),
                    AuthorizationDataUtil.getClusterData(serverTreeItem.getServerConfig().getServerKey()));
            fillServerTree(serverTreeItem);
            fireOpenStatisticEvent(serverTreeItem.getServerConfig());
        }
    }

    /**
     * A null parent makes the item a root, and refreshAll is needed because the set of root rows
     * changes.
     */
    private ServerTreeItem addNewServerItemToTree(String name, ServerConfig serverConfig) {
        ServerTreeItem serverItem = new ServerTreeItem(name, serverConfig);
        treeGrid.getTreeData().addItem(null, serverItem);
        treeGrid.getDataProvider().refreshAll();
        return serverItem;
    }

    /**
     * An edited server is replaced rather than updated in place. The old row is disconnected and
     * removed, and a new row with the new name and config is appended as a root and connected.
     */
    private void refreshServerItem(ServerTreeItem item, String newName, ServerConfig newServerConfig) {
        disconnectFromServer(item);
        if (treeGrid.getTreeData().contains(item)) {
            treeGrid.getTreeData().removeItem(item);
        }
        ServerTreeItem serverTreeItem = addNewServerItemToTree(newName, newServerConfig);
        connectToServer(serverTreeItem);
    }

    /**
     * Fired on the UI rather than on this view's bus, so listeners registered elsewhere on the UI
     * receive it; false marks it as not coming from the client.
     */
    private void fireOpenStatisticEvent(ServerConfig serverConfig) {
        ComponentUtil.fireEvent(UI.getCurrent(), new OpenStatisticEvent(this, false, serverConfig));
    }

    /**
     * Disconnects, drops the server's subtree, collapses the row and clears the content pane, so
     * nothing keeps showing data from the closed connection.
     */
    private void disconnectFromServer(ServerTreeItem serverItem) {
        serverServiceHelper.disconectFromServer(serverItem.getServerConfig());
        clearItemTree(serverItem);
        treeGrid.collapse(serverItem);
        treeGrid.getDataProvider().refreshAll();
        fireEvent(new ClearContentEvent(this));
    }

    /**
     * Builds a server entry from a running service's config. Without a RAS host or port the entry
     * is created through createNewServer; otherwise it goes through addNewServer. If the config
     * cannot be initialized, an error notification is shown and no server is added.
     */
    public void createServer(CommonService service) {
        try {
            ServerConfig serverConfig = service.getServerConfig();
            if (serverConfig.getRasHost() == null || serverConfig.getRasPort() == null) {
                contextMenuDynamicContent.createNewServer(serverConfig);
            } else {
                contextMenuDynamicContent.addNewServer(serverConfig);
            }
        } catch (InitializationException e) {
            ViewUtil.showErrorNotification("Не удалось создать подключение");
        }
    }

    /**
     * Exposes the component's protected event bus, so other views can subscribe to the select and
     * clear events below.
     */
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType, ComponentEventListener<T> listener) {
        return this.getEventBus().addListener(eventType, listener);
    }

    /**
     * Tells subscribers to blank the content pane. It is fired when the item they show is
     * disconnected or deleted.
     */
    public static class ClearContentEvent extends ComponentEvent<ServerTreeView> {
        public ClearContentEvent(ServerTreeView source) {
            // Every event here passes false as fromClient, because all of them are fired by
            // server-side code.
            super(source, false);
        }
    }

    /**
     * Fired when a working server row is selected, carrying that server's data and the cluster and
     * server it belongs to.
     */
    public static class WorkingServerSelectedEvent extends ComponentEvent<ServerTreeView> {
        private WorkingServerDto serverDto;
        private ServerConfig serverConfig;
        private UUID clusterId;

        public WorkingServerSelectedEvent(ServerTreeView source, UUID clusterId, WorkingServerDto serverDto, ServerConfig serverConfig) {
            super(source, false);
            this.clusterId = clusterId;
            this.serverConfig = serverConfig;
            this.serverDto = serverDto;
        }

        public WorkingServerDto getServerDto() {
            return serverDto;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }

        public UUID getClusterId() {
            return clusterId;
        }
    }

    /**
     * Fired when a cluster's working servers node is selected; it identifies only the cluster and
     * server.
     */
    public static class WorkingServersSelectedEvent extends ComponentEvent<ServerTreeView> {
        private ServerConfig serverConfig;
        private UUID clusterId;

        public WorkingServersSelectedEvent(ServerTreeView source, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.clusterId = clusterId;
            this.serverConfig = serverConfig;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }

        public UUID getClusterId() {
            return clusterId;
        }
    }

    /**
     * Fired when a working process row is selected, with the process info from the tree row.
     */
    public static class WorkingProcessSelectedEvent extends ComponentEvent<ServerTreeView> {
        private IWorkingProcessInfo workingProcess;
        private ServerConfig serverConfig;
        private UUID clusterId;

        public WorkingProcessSelectedEvent(ServerTreeView source, UUID clusterId, IWorkingProcessInfo workingProcess,
                                           ServerConfig serverConfig) {
            super(source, false);
            this.clusterId = clusterId;
            this.serverConfig = serverConfig;
            this.workingProcess = workingProcess;
        }

        public IWorkingProcessInfo getWorkingProcess() {
            return workingProcess;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }

        public UUID getClusterId() {
            return clusterId;
        }
    }

    /**
     * Fired when a cluster's working processes node is selected.
     */
    public static class WorkingProcessesSelectedEvent extends ComponentEvent<ServerTreeView> {
        private ServerConfig serverConfig;
        private UUID clusterId;

        public WorkingProcessesSelectedEvent(ServerTreeView source, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.clusterId = clusterId;
            this.serverConfig = serverConfig;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }

        public UUID getClusterId() {
            return clusterId;
        }
    }

    /**
     * Fired when a cluster row is selected, carrying the cluster's name as well as its id.
     */
    public static class ClusterSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID clusterId;
        private String clusterName;
        private ServerConfig serverConfig;

        public ClusterSelectedEvent(ServerTreeView source, UUID clusterId, String clusterName,
                                    ServerConfig serverConfig) {
            super(source, false);
            this.serverConfig = serverConfig;
            this.clusterName = clusterName;
            this.clusterId = clusterId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public String getClusterName() {
            return clusterName;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Fired when an infobase row is selected, carrying the short info from the list query rather
     * than the full info.
     */
    public static class InfoBaseSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID clusterId;
        private IInfoBaseInfoShort infoBaseInfoShort;
        private ServerConfig serverConfig;

        public InfoBaseSelectedEvent(ServerTreeView source, UUID clusterId, IInfoBaseInfoShort infoBaseInfo,
                                     ServerConfig serverConfig) {
            super(source, false);
            this.infoBaseInfoShort = infoBaseInfo;
            this.serverConfig = serverConfig;
            this.clusterId = clusterId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public IInfoBaseInfoShort getInfoBaseInfoShort() {
            return infoBaseInfoShort;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Fired when a manager row is selected, with the manager's id and description.
     */
    public static class ClusterManagerSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID clusterId;
        private UUID managerId;
        private String managerDescr;
        private ServerConfig serverConfig;

        public ClusterManagerSelectedEvent(ServerTreeView source, UUID clusterId, UUID managerId, String managerDescr,
                                           ServerConfig serverConfig) {
            super(source, false);
            this.managerId = managerId;
            this.managerDescr = managerDescr;
            this.serverConfig = serverConfig;
            this.clusterId = clusterId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public UUID getManagerId() {
            return managerId;
        }

        public String getManagerDescr() {
            return managerDescr;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Declared without static, so each instance is tied to an enclosing ServerTreeView and can
     * only be created from an instance method of the view. It is fired on selecting a managers
     * node and after a manager rebuild while that node is selected.
     */
    public class ClusterManagersSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID clusterId;
        private ServerConfig serverConfig;

        public ClusterManagersSelectedEvent(ServerTreeView source, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.serverConfig = serverConfig;
            this.clusterId = clusterId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Fired when a server's clusters node is selected; it carries only the server config.
     */
    public static class ClustersSelectedEvent extends ComponentEvent<ServerTreeView> {
        private ServerConfig serverConfig;

        public ClustersSelectedEvent(ServerTreeView source, ServerConfig serverConfig) {
            super(source, false);
            this.serverConfig = serverConfig;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Carries the cluster's wrapper list as returned at construction. The loading chain fires it
     * again after each step, so subscribers see the current loading and access flags.
     */
    public static class InfoBasesSelectedEvent extends ComponentEvent<ServerTreeView> {
        private List<InfoBaseInfoWrapper> infoBaseInfoList;
        private UUID clusterId;
        private ServerConfig serverConfig;

        public InfoBasesSelectedEvent(ServerTreeView source, List<InfoBaseInfoWrapper> infoBaseInfoList, UUID clusterId,
                                      ServerConfig serverConfig) {
            super(source, false);
            this.infoBaseInfoList = infoBaseInfoList;
            this.serverConfig = serverConfig;
            this.clusterId = clusterId;
        }

        public List<InfoBaseInfoWrapper> getInfoBaseInfoList() {
            return infoBaseInfoList;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Has two constructors: cluster session nodes leave infobaseId null, while infobase session
     * leaves set it. Subscribers can tell the two cases apart by a null infobase id.
     */
    public static class SessionsSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID infobaseId;
        private UUID clusterId;
        private ServerConfig serverConfig;

        public SessionsSelectedEvent(ServerTreeView source, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.serverConfig = serverConfig;
            this.clusterId = clusterId;
        }

        public SessionsSelectedEvent(ServerTreeView source, UUID infobaseId, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.infobaseId = infobaseId;
            this.clusterId = clusterId;
            this.serverConfig = serverConfig;
        }

        public UUID getInfobaseId() {
            return infobaseId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Fired for a cluster's connections node. Infobase connection leaves use
     * InfoBaseConnectionsSelectedEvent instead.
     */
    public static class ConnectionsSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID clusterId;
        private ServerConfig serverConfig;

        public ConnectionsSelectedEvent(ServerTreeView source, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.serverConfig = serverConfig;
            this.clusterId = clusterId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Fired when a cluster's assignment rules node is selected.
     */
    public static class AssignmentRulesSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID clusterId;
        private ServerConfig serverConfig;

        public AssignmentRulesSelectedEvent(ServerTreeView source, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.serverConfig = serverConfig;
            this.clusterId = clusterId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Fired when a cluster's services node is selected.
     */
    public static class ClusterServicesSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID clusterId;
        private ServerConfig serverConfig;

        public ClusterServicesSelectedEvent(ServerTreeView source, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.serverConfig = serverConfig;
            this.clusterId = clusterId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Fired for an infobase's connections leaf, always with the infobase id set.
     */
    public static class InfoBaseConnectionsSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID infobaseId;
        private UUID clusterId;
        private ServerConfig serverConfig;

        public InfoBaseConnectionsSelectedEvent(ServerTreeView source, UUID infobaseId, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.infobaseId = infobaseId;
            this.clusterId = clusterId;
            this.serverConfig = serverConfig;
        }

        public UUID getInfobaseId() {
            return infobaseId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }

    /**
     * Shared by cluster lock nodes, where infobaseId stays null, and infobase lock leaves, where
     * it is set, just like SessionsSelectedEvent.
     */
    public static class LocksSelectedEvent extends ComponentEvent<ServerTreeView> {
        private UUID infobaseId;
        private UUID clusterId;
        private ServerConfig serverConfig;

        public LocksSelectedEvent(ServerTreeView source, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.serverConfig = serverConfig;
            this.clusterId = clusterId;
        }

        public LocksSelectedEvent(ServerTreeView source, UUID infobaseId, UUID clusterId, ServerConfig serverConfig) {
            super(source, false);
            this.infobaseId = infobaseId;
            this.clusterId = clusterId;
            this.serverConfig = serverConfig;
        }

        public UUID getInfobaseId() {
            return infobaseId;
        }

        public UUID getClusterId() {
            return clusterId;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }
}
