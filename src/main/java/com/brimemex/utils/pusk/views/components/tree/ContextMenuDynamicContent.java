/*
 * Builds the right-click menu of a Vaadin server tree grid anew for each row and turns menu clicks
 * into forms, dialogs or events. The test method clears the shared GridContextMenu and dispatches
 * on the row's TreeItem subtype, and for InfoTreeItem group rows also on getType, to one builder
 * per kind of node. Each builder resolves the owning cluster and server through TreeUtil and adds
 * items whose handlers open one of the forms and dialogs built once in the constructor, open a
 * freshly built delete or terminate dialog, or fire a ComponentEvent that outside code receives
 * through addListener. The server add and edit flow shares state across calls: currentServer and
 * editingServerItem must be set before serverDialog opens, because its save listener reads both to
 * choose between adding and editing.
 */
package com.brimemex.utils.pusk.views.components.tree;

import com._1c.v8.ibis.admin.IAssignmentRuleInfo;
import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com.brimemex.utils.pusk.exceptions.AlreadyExistException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.GridHeader;
import com.brimemex.utils.pusk.views.components.dialogs.DeleteClusterDialog;
import com.brimemex.utils.pusk.views.components.dialogs.DeleteInfoBaseDialog;
import com.brimemex.utils.pusk.views.components.dialogs.DeleteWorkingServerDialog;
import com.brimemex.utils.pusk.views.components.dialogs.DraggableDialog;
import com.brimemex.utils.pusk.views.components.dialogs.TerminateSessionDialog;
import com.brimemex.utils.pusk.views.components.forms.AssignmentRuleForm;
import com.brimemex.utils.pusk.views.components.forms.ClusterForm;
import com.brimemex.utils.pusk.views.components.forms.InfoBaseForm;
import com.brimemex.utils.pusk.views.components.forms.ServerForm;
import com.brimemex.utils.pusk.views.components.forms.WorkingServerForm;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.model.treeItem.ClusterTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.InfoBaseTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.InfoTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.ServerTreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.brimemex.utils.pusk.views.model.treeItem.WorkingServerTreeItem;
import com.brimemex.utils.pusk.views.utils.SettingsMenu;
import com.brimemex.utils.pusk.views.utils.TreeUtil;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.shared.Registration;

import java.util.List;

/**
 * Это класс-помощник для создания контекстного меню. Предоставляет формы и меню для реализации функциональности.
 */
@Tag("dynamicContent")
public class ContextMenuDynamicContent extends Component implements SerializablePredicate<TreeItem> {

    /**
     * The one backend gateway, handed to every form and every delete or terminate dialog created
     * here, so all of them act through the same helper.
     */
    private final ServerServiceHelper serverServiceHelper;

    /**
     * The ServerConfig bound into serverForm, and the object that the save listener passes to
     * writeBean; it is null until an add or edit path assigns it.
     */
    private ServerConfig currentServer;
    /**
     * Mode switch for the server save listener: null means the next save adds a new server,
     * non-null means it edits this tree item.
     */
    private ServerTreeItem editingServerItem;
    /**
     * These forms are created once in the constructor and reused on every menu opening; each menu
     * action loads them with bind or createNew just before its dialog opens.
     */
    private ServerForm serverForm;
    private WorkingServerForm workingServerForm;
    private InfoBaseForm infoBaseForm;
    private ClusterForm clusterForm;

    /**
     * Dialogs wrapping the forms above, also built once, so menu handlers only relabel and open
     * them.
     */
    private DraggableDialog serverDialog;
    private DraggableDialog clusterDialog;
    private DraggableDialog infoBaseDialog;
    private DraggableDialog workingServerDialog;

    /**
     * The grid's shared menu, which test clears and refills for whichever row was right-clicked.
     */
    private GridContextMenu contextMenu;

    /**
     * Walks from a tree node up to its cluster and server rows in the same grid, which every
     * builder needs to get a ServerConfig.
     */
    private TreeUtil treeUtil;

    /**
     * Unlike the other forms, this one is opened from worker server rows rather than from a group
     * row.
     */
    private AssignmentRuleForm assignmentRuleForm;
    private DraggableDialog assignmentRuleDialog;


    //region configure
    public ContextMenuDynamicContent(ServerServiceHelper serverServiceHelper,
                                     GridContextMenu<TreeItem> contextMenu,
                                     TreeGrid treeGrid) {
        // Stored before the forms are built because every form constructor below receives the same
        // helper.
        this.serverServiceHelper = serverServiceHelper;
        this.contextMenu = contextMenu;
        // TreeUtil is bound to the grid passed in, so all parent lookups resolve within that
        // grid's data.
        this.treeUtil = new TreeUtil(treeGrid);

        // Настройка формы серверов
        this.serverForm = new ServerForm(serverServiceHelper);
        // configureServerDialog also wires the server form's cancel and save listeners, so the
        // server dialog needs no further setup here apart from the footer.
        this.serverDialog = configureServerDialog(serverForm);
        // The server form's button row is moved into the dialog footer without first being removed
        // from the form, unlike the cluster, infobase and worker server forms below.
        serverDialog.getFooter().add(serverForm.getBtnHorizontalLayout());


        // Настройка формы кластера
        this.clusterForm = new ClusterForm(serverServiceHelper);
        this.clusterForm.remove(clusterForm.getBtnHorizontalLayout());

        this.clusterDialog = new DraggableDialog("Добавление нового кластера", clusterForm, "50%");
        clusterDialog.getFooter().add(clusterForm.getBtnHorizontalLayout());
        // Cancel only closes the dialog; nothing from the form is written or sent by this class.
        clusterForm.getCancelBtn().addClickListener(e -> {
            clusterDialog.close();
        });

        // Настройка формы для инфобазы
        this.infoBaseForm = new InfoBaseForm(serverServiceHelper);
        // Same move as for the cluster form: detach the buttons from the form, then put them in
        // the footer.
        infoBaseForm.remove(infoBaseForm.getBtnHorizontalLayout());

        this.infoBaseDialog = new DraggableDialog("Добавление новой информационной базы", infoBaseForm, "50%");
        infoBaseDialog.getFooter().add(infoBaseForm.getBtnHorizontalLayout());
        infoBaseForm.getCancelBtn().addClickListener(e -> {
            infoBaseDialog.close();
        });

        // Настройка формы для рабочего сервера
        this.workingServerForm = new WorkingServerForm(serverServiceHelper);
        // Same footer move for the worker server form.
        this.workingServerForm.remove(workingServerForm.getBtnHorizontalLayout());

        this.workingServerDialog = new DraggableDialog("Добавление нового подключения", workingServerForm, "50%");
        workingServerDialog.getFooter().add(workingServerForm.getBtnHorizontalLayout());
        workingServerForm.getCancelBtn().addClickListener(e -> {
            workingServerDialog.close();
        });

        // настройка формы требований назначения функциональности
        this.assignmentRuleForm = new AssignmentRuleForm(serverServiceHelper);

        // This form's button row goes to the footer at 118 without a prior remove call.
        this.assignmentRuleDialog = new DraggableDialog("Требование назначения функциональности", assignmentRuleForm, "30%");
        assignmentRuleDialog.getFooter().add(assignmentRuleForm.getBtnHorizontalLayout());
        assignmentRuleForm.getCancelBtn().addClickListener(e -> {
            assignmentRuleDialog.close();
        });
    }


    //endregion


    //region test
    @Override
    public boolean test(TreeItem item) {
        // Clearing first is required because test runs for every right-click on the same shared
        // menu; without it, items from earlier rows would pile up.
        contextMenu.removeAll();
        // Concrete row types get their own builders; InfoTreeItem group rows are further split by
        // getType in the switch below.
        if (item instanceof ServerTreeItem) {
            setServerMenuBar(((ServerTreeItem) item), serverForm, serverDialog, contextMenu);

        } else if (item instanceof ClusterTreeItem) {
            setClusterMenuBar((ClusterTreeItem) item, contextMenu);

        } else if (item instanceof InfoBaseTreeItem) {
            setInfoBaseMenuBar(((InfoBaseTreeItem) item), contextMenu);

        } else if (item instanceof WorkingServerTreeItem) {
            setWorkingServerMenuBar((WorkingServerTreeItem) item, contextMenu);

        } else if (item instanceof InfoTreeItem) {
            InfoTreeItem infoTreeItem = (InfoTreeItem) item;
            switch (infoTreeItem.getType()) {
                case INFOBASE:
                    // The infobase group row's menu offers adding an infobase and refreshing the
                    // group.
                    setInfoBaseInfoMenuBar((InfoTreeItem) item, contextMenu, infoBaseForm, infoBaseDialog);
                break;

                case CLUSTER:
                    setClusterInfoMenuBar((InfoTreeItem) item, contextMenu, clusterForm, clusterDialog);
                break;

                case WORKING_SERVER:
                    setWorkingServerInfoMenuBar((InfoTreeItem)item, contextMenu, workingServerForm, workingServerDialog);
                break;

                // These six group types share one menu holding only a refresh item.
                case ASSIGNMENT_RULES:
                case CLUSTER_SERVICES:
                case CLUSTER_SESSIONS:
                case CLUSTER_LOCKS:
                case CLUSTER_CONNECTIONS:
                case WORKING_PROCESS: {
                    setSimpleMenuBar((InfoTreeItem) item, contextMenu);
                } break;

                case CLUSTER_MANAGER:
                    setClusterManagerInfoMenuBar((InfoTreeItem) item, contextMenu);
                break;

                // Any other InfoTreeItem type leaves the menu empty, as does a row matching none
                // of the instanceof checks.
                default:
                    break;
            }
        }
        // Returns true for every row, so a context menu that uses this predicate as its dynamic
        // content handler opens even when no items were added.
        return true;
    }

    /**
     * The cluster manager group row is resolved to its cluster and server when the menu is built,
     * and its single refresh item captures that config.
     */
    private void setClusterManagerInfoMenuBar(InfoTreeItem item, GridContextMenu menu) {
        ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromInfo(item);
        ServerConfig serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();

        ViewUtil.addItemsToContextMenu(menu,
                new SettingsMenu<>(CustomIcon.REFRESH, "Обновить",
                        e -> {
                            this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, item));
                        })
        );
    }
    //endregion


    //region server form
    public GridHeader getAddServerBtnLayout() {
        // The header's add button always switches to add mode: editingServerItem is cleared before
        // a blank ServerConfig is bound.
        GridHeader serverLayout = new GridHeader("Подключения");
        serverLayout.getAddBtn().addClickListener(e -> {
            this.editingServerItem = null;
            this.currentServer = new ServerConfig();
            createNewServer(currentServer);
        });

        return serverLayout;
    }

    /**
     * Public entry point for opening the server dialog with a given config; it does not clear
     * editingServerItem, so callers that want the add branch on save must set it to null first, as
     * getAddServerBtnLayout does.
     */
    public void createNewServer(ServerConfig serverConfig) {
        this.currentServer = serverConfig;
        // The second argument is true on this add path and false on the edit path in
        // setServerMenuBar.
        this.serverForm.bind(serverConfig, true);
        serverDialog.getHeaderH3().setText("Добавление нового подключения");
        serverDialog.open();
    }

    private DraggableDialog configureServerDialog(ServerForm serverForm) {
        // Server dialog factory that also attaches the form's cancel and save handlers; it uses
        // the fields currentServer and editingServerItem at click time, not at creation time.
        DraggableDialog dialog = new DraggableDialog("Добавление нового подключения", serverForm, "500px");

        // добавление формы и слушателей событий
        dialog.add(serverForm);
        serverForm.getCancelBtn().addClickListener(e -> {
            dialog.close();
        });

        // Save flow: write the form into currentServer, then either save an edit or add a new
        // server, and close the dialog only when that step succeeds.
        serverForm.getSaveBtn().addClickListener(e -> {
            // дополнительная проверка введенных данных
            if (!serverForm.writeBean(currentServer)) {
                return;
            }

            boolean successSaving = false;
            if (editingServerItem != null) {
                // The old name comes from the tree item, and saveServer returns the new name; the
                // event carries the original item together with that returned name and the config.
                String newName = serverServiceHelper.saveServer(editingServerItem.getName(), currentServer);
                this.fireEvent(new ContextMenuDynamicContent.ServerEditedEvent(this, editingServerItem, newName, currentServer));
                // The edit branch counts as success as soon as saveServer returns; any exception
                // it throws is not caught here and stops the handler before the dialog is closed.
                successSaving = true;
            } else {
                // For example, adding a server whose name already exists makes addNewServer return
                // false, so the dialog stays open and no success notification is shown.
                successSaving = addNewServer(currentServer);
            }

            if (successSaving) {
                dialog.close();
                ViewUtil.showSuccessNotification("Подключение успешно сохранено");
            }
        });

        return dialog;
    }

    /**
     * Adds a server through the helper and announces it with ServerCreatedEvent carrying the name
     * the helper returns; only AlreadyExistException is turned into an error notification and a
     * false result, and other exceptions reach the caller.
     */
    public boolean addNewServer(ServerConfig serverConfig) {
        try {
            String name = serverServiceHelper.addNewServer(serverConfig);
            this.fireEvent(new ContextMenuDynamicContent.ServerCreatedEvent(this, name, serverConfig));

            return true;
        } catch (AlreadyExistException e1) {
            ViewUtil.showErrorNotification(e1.getMessage());

            return false;
        }
    }

    /**
     * The connect item is chosen once, when the menu is built: a connected server gets a
     * disconnect item in error color, otherwise a connect item in success color.
     */
    private void setServerMenuBar(ServerTreeItem item, ServerForm serverForm,
                                  DraggableDialog dialog, GridContextMenu menu) {
        SettingsMenu connect;
        if (ViewUtil.isConnected(item.getServerConfig())) {
            connect = new SettingsMenu<>(CustomIcon.CONNECT, "error-color", "Отключиться",
                    e -> {
                        this.fireEvent(new ServerDisconnectEvent(this, item));
                    });

        } else {
            connect = new SettingsMenu<>(CustomIcon.CONNECT, "success-color", "Подключиться",
                    e -> {
                        this.fireEvent(new ServerConnectEvent(this, item));
                    });
        }

        // The no-argument SettingsMenu entries sit between the item groups: connection, edit and
        // refresh, then delete.
        ViewUtil.addItemsToContextMenu(menu,
                connect,
                new SettingsMenu<>(),
                new SettingsMenu<>(CustomIcon.EDIT, "Редактировать подключение",
                        e -> {
                            // Edit mode: currentServer becomes the item's own ServerConfig
                            // reference, so the later save passes that same object to writeBean
                            // and then to saveServer.
                            this.editingServerItem = item;
                            this.currentServer = item.getServerConfig();
                            serverForm.bind(currentServer, false);
                            dialog.getHeaderH3().setText("Редактирование подключения");
                            dialog.open();
                        }),
                new SettingsMenu<>(CustomIcon.REFRESH, "Обновить",
                        e -> {
                            // Refresh depends on connection state at click time: a connected
                            // server fires a refresh event, while a disconnected one fires a
                            // connect event instead.
                            if (ViewUtil.isConnected(item.getServerConfig())) {
                                this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, item.getServerConfig(), item));
                            } else {
                                this.fireEvent(new ContextMenuDynamicContent.ServerConnectEvent(this, item));
                            }
                        }),
                new SettingsMenu<>(),
                new SettingsMenu<>(CustomIcon.DELETE, "Удалить подключение",
                        e -> {
                            // Delete only fires an event; removing the server and its row is left
                            // to listeners.
                            this.fireEvent(new ServerDeleteEvent(this, item));
                        })
        );
    }

    public class ServerDeleteEvent extends ComponentEvent<ContextMenuDynamicContent> {
        private ServerTreeItem treeItem;

        public ServerDeleteEvent(ContextMenuDynamicContent source, ServerTreeItem treeItem) {
            // Every event here passes false as the Vaadin fromClient flag, because they are raised
            // from server-side handlers.
            super(source, false);
            this.treeItem = treeItem;
        }

        public ServerTreeItem getTreeItem() {
            return treeItem;
        }
    }

    public static class ServerDisconnectEvent extends ComponentEvent<ContextMenuDynamicContent> {
        private ServerTreeItem treeItem;

        public ServerDisconnectEvent(ContextMenuDynamicContent source, ServerTreeItem treeItem) {
            super(source, false);
            this.treeItem = treeItem;
        }

        public ServerTreeItem getTreeItem() {
            return treeItem;
        }
    }

    /**
     * Fired both by the connect item and by refresh on a disconnected server.
     */
    public static class ServerConnectEvent extends ComponentEvent<ContextMenuDynamicContent> {
        private ServerTreeItem serverTreeItem;

        public ServerConnectEvent(ContextMenuDynamicContent source, ServerTreeItem serverTreeItem) {
            super(source, false);
            this.serverTreeItem = serverTreeItem;
        }

        public ServerTreeItem getServerTreeItem() {
            return serverTreeItem;
        }
    }

    /**
     * Carries the name returned by the helper's addNewServer together with the config that was
     * added.
     */
    public static class ServerCreatedEvent extends ComponentEvent<ContextMenuDynamicContent> {
        private ServerConfig serverConfig;
        private String name;

        public ServerCreatedEvent(ContextMenuDynamicContent source,
                                  String name,
                                  ServerConfig serverConfig) {
            super(source, false);
            this.name = name;
            this.serverConfig = serverConfig;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Carries the tree item as it was before editing, the name returned by saveServer and the
     * edited config.
     */
    public static class ServerEditedEvent extends ComponentEvent<ContextMenuDynamicContent> {
        private ServerConfig serverConfig;
        private String name;
        private ServerTreeItem editingServerItem;

        public ServerEditedEvent(ContextMenuDynamicContent source,
                                 ServerTreeItem editingServerItem,
                                 String name,
                                 ServerConfig serverConfig) {
            super(source, false);
            this.name = name;
            this.editingServerItem = editingServerItem;
            this.serverConfig = serverConfig;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }

        public String getName() {
            return name;
        }

        public ServerTreeItem getEditingServerItem() {
            return editingServerItem;
        }
    }
    //endregion


    //region cluster form
    private void setClusterMenuBar(ClusterTreeItem item, GridContextMenu menu) {
        // The server config is resolved once when the menu is built, and every handler below
        // captures it.
        ServerConfig serverConfig = treeUtil.getServerFromCluster(item).getServerConfig();


        ViewUtil.addItemsToContextMenu(menu,
                new SettingsMenu<>(CustomIcon.CLUSTER_PARAMS, "Свойства",
                        e -> {
                            clusterDialog.getHeaderH3().setText("Параметры кластера");
                            // Cluster properties are fetched from the backend at click time, so
                            // the form shows the current state rather than what the tree row
                            // holds.
                            clusterForm.bind(serverConfig, serverServiceHelper.getClusterInfo(serverConfig,
                                    item.getCluster().getClusterId()), true);
                            clusterDialog.open();
                        }),
                new SettingsMenu<>(),
                new SettingsMenu<>(CustomIcon.ASSIGNMENT_RULE_PART,"Применить требования назначения функциональности (частичное)",
                        e -> {
                            // The partial variant passes 0 and the full variant at 416 passes 1;
                            // the tree is refreshed and success shown only when the helper returns
                            // true, and a false result adds no message here.
                            boolean status = serverServiceHelper.applyAssignmentRule(serverConfig, item.getCluster().getClusterId(), 0);
                            if (status) {
                                ViewUtil.showSuccessNotification("Требования назначения функциональности успешно применены");
                                this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, item));
                            }
                        }
                ),
                new SettingsMenu<>(CustomIcon.ASSIGNMENT_RULE_FULL,"Применить требования назначения функциональности (полное)",
                        e -> {
                            boolean status = serverServiceHelper.applyAssignmentRule(serverConfig, item.getCluster().getClusterId(), 1);
                            if (status) {
                                ViewUtil.showSuccessNotification("Требования назначения функциональности успешно применены");
                                this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, item));
                            }
                        }
                ),
                new SettingsMenu<>(),
                new SettingsMenu<>(CustomIcon.REFRESH, "Обновить",
                        e -> {
                            this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, item));
                        }),
                new SettingsMenu<>(),
                new SettingsMenu<>(CustomIcon.DELETE_CLUSTER, "Удалить кластер",
                        e -> {
                            // A new delete dialog is built on each click and no listener is
                            // attached, so this class does not refresh the tree after a deletion.
                            DeleteClusterDialog dropDialog = new DeleteClusterDialog(serverServiceHelper, serverConfig, item.getCluster());

                            dropDialog.open();
                        })
        );
    }

    private void setClusterInfoMenuBar(InfoTreeItem infoTreeItem, GridContextMenu menu,
                                       ClusterForm clusterForm, DraggableDialog clusterDialog) {
        // This builder resolves the server directly from the group row with
        // getServerFromClusterInfo, unlike the other group builders, which go through the cluster
        // first.
        ServerConfig serverConfig = treeUtil.getServerFromClusterInfo(infoTreeItem).getServerConfig();

        ViewUtil.addItemsToContextMenu(menu,
                new SettingsMenu<>(CustomIcon.ADD, "Добавить кластер",
                        e -> {
                            // The header is reset here because the same dialog is retitled to
                            // cluster properties by the cluster row menu.
                            clusterDialog.getHeaderH3().setText("Добавление нового кластера");
                            clusterForm.createNew(serverConfig);
                            clusterDialog.open();
                        }),
                new SettingsMenu<>(CustomIcon.REFRESH, "Обновить",
                        e -> {
                            this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, infoTreeItem));
                        })
        );
    }

    //endregion


    //region infobase form
    private void setInfoBaseMenuBar(InfoBaseTreeItem item, GridContextMenu menu) {
        // A concrete infobase row reaches its cluster through getClusterFromItem, while group rows
        // use getClusterFromInfo.
        ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromItem(item);
        ServerConfig serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();

        // The two lock toggles appear only when the row reports access; the terminate and delete
        // items below are added in either case.
        if (item.isHasAccess()) {
            final IInfoBaseInfo infoBaseInfoFull = item.getInfoBaseInfoFull();

            ViewUtil.addItemsToContextMenu(menu,
                    new SettingsMenu<>(item.getInfoBaseInfoFull().isScheduledJobsDenied()
                            ? CustomIcon.SCHEDULED_JOBS_DENIED_UNLOCK : CustomIcon.SCHEDULED_JOBS_DENIED_LOCK,
                            (item.getInfoBaseInfoFull().isScheduledJobsDenied()
                                    ? "Разблокировать" : "Заблокировать") + " регламентные задания",
                            e -> {
                                infoBaseInfoFull.setScheduledJobsDenied(!infoBaseInfoFull.isScheduledJobsDenied());

                                if (serverServiceHelper.updateInfoBase(serverConfig, clusterTreeItem.getCluster().getClusterId(),
                                        infoBaseInfoFull)) {
                                    this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, item));
                                } else {
                                    infoBaseInfoFull.setScheduledJobsDenied(!infoBaseInfoFull.isScheduledJobsDenied());
                                }
                            }),
                    new SettingsMenu<>(infoBaseInfoFull.isSessionsDenied() ? CustomIcon.SESSIONS_DENIED_UNLOCK : CustomIcon.SESSIONS_DENIED_LOCK,
                            (infoBaseInfoFull.isSessionsDenied() ? "Разблокировать" : "Заблокировать") + " сеансы",
                            e -> {
                                // Same flip, send and revert-on-failure pattern, applied to the
                                // sessions flag.
                                infoBaseInfoFull.setSessionsDenied(!infoBaseInfoFull.isSessionsDenied());

                                if (serverServiceHelper.updateInfoBase(serverConfig, clusterTreeItem.getCluster().getClusterId(),
                                        infoBaseInfoFull)) {
                                    this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, item));
                                } else {
                                    infoBaseInfoFull.setSessionsDenied(!infoBaseInfoFull.isSessionsDenied());
                                }
                            })
            );
        }

        ViewUtil.addItemsToContextMenu(menu,
                new SettingsMenu<>(CustomIcon.TERMINATE_SESSIONS,"Завершить сеансы",
                        e -> {
                            // The dialog targets every session of this infobase in this cluster,
                            // and the last argument is passed as null.
                            TerminateSessionDialog terminateSessionDialog = new TerminateSessionDialog(serverServiceHelper,
                                    serverConfig, clusterTreeItem.getCluster().getClusterId(), item.getInfoBase().getInfoBaseId(),
                                    null);
                            // Refreshes the infobase row only after the dialog reports
                            // disconnected sessions, not when it is merely closed.
                            terminateSessionDialog.addListener(TerminateSessionDialog.SessionDisconnectedEvent.class, event -> {
                                this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, item));
                            });

                            terminateSessionDialog.open();
                        }),
                new SettingsMenu<>(),
                new SettingsMenu<>(CustomIcon.DELETE_INFOBASE, "Удалить инфобазу",
                        e -> {
                            // As with clusters, the delete dialog is built per click and this
                            // class attaches no refresh listener to it.
                            DeleteInfoBaseDialog dropDialog = new DeleteInfoBaseDialog(serverServiceHelper, serverConfig,
                                    clusterTreeItem.getCluster().getClusterId(),
                                    item.getInfoBase());

                            dropDialog.open();
                        })
        );
    }

    /**
     * Receives the form and dialog as parameters; test passes the shared infoBaseForm and
     * infoBaseDialog fields.
     */
    private void setInfoBaseInfoMenuBar(InfoTreeItem infoTreeItem, GridContextMenu menu,
                                        InfoBaseForm infoBaseForm, Dialog infoBaseDialog) {
        ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromInfo(infoTreeItem);
        ServerConfig serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();

        ViewUtil.addItemsToContextMenu(menu,
                new SettingsMenu<>(CustomIcon.ADD, "Добавить инфобазу",
                        e -> {
                            // createNew gets the server config and cluster id resolved when the
                            // menu was built, so the new infobase goes into the cluster above the
                            // clicked group row.
                            infoBaseForm.createNew(serverConfig, clusterTreeItem.getCluster().getClusterId());
                            infoBaseDialog.open();
                        }),
                new SettingsMenu<>(CustomIcon.REFRESH, "Обновить",
                        e -> {
                            this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, infoTreeItem));
                        })
        );
    }

    //endregion


    //region workingServer form
    private void setWorkingServerMenuBar(WorkingServerTreeItem item, GridContextMenu menu) {
        // Unlike the other builders, this one resolves the cluster and server inside each click
        // handler rather than when the menu is built.
        ViewUtil.addItemsToContextMenu(menu,
                new SettingsMenu<>(CustomIcon.ADD, "Добавить требования назначения функциональности",
                        e -> {
                            ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromItem(item);
                            ServerConfig serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();
                            // Existing rules are fetched first because their count is passed to
                            // the form; for example, 3 existing rules make createNew receive 3.
                            List<IAssignmentRuleInfo> assignmentRuleInfos = serverServiceHelper.getAssignmentRules(serverConfig,
                                    clusterTreeItem.getCluster().getClusterId(), item.getServerDto().getWorkingServerId());
                            // A null list means the fetch failed, so the form is not opened and an
                            // error is shown; an empty list is valid and passes 0.
                            if (assignmentRuleInfos == null) {
                                ViewUtil.showErrorNotification("Ошибка при попытке создания требования назначения функциональности. " +
                                        "Не удалось получить список существующих требований назначения функциональности");
                                return;
                            }

                            int existedRulesSize = assignmentRuleInfos.size();
                            assignmentRuleForm.createNew(serverConfig, clusterTreeItem.getCluster().getClusterId(),
                                    item.getServerDto(), existedRulesSize);
                            assignmentRuleDialog.open();
                        }),
                new SettingsMenu<>(CustomIcon.DELETE, "Удалить рабочий сервер",
                        e -> {
                            ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromItem(item);
                            ServerTreeItem serverItem = treeUtil.getServerFromCluster(clusterTreeItem);

                            // The delete dialog receives the worker server's data object and the
                            // cluster id; no refresh is wired here.
                            DeleteWorkingServerDialog dropDialog = new DeleteWorkingServerDialog(serverServiceHelper,
                                    serverItem.getServerConfig(),
                                    clusterTreeItem.getCluster().getClusterId(),
                                    item.getServerDto());
                            dropDialog.open();
                        })
        );
    }

    /**
     * Same shape as the infobase group menu: add through the shared form and dialog, or refresh
     * the group.
     */
    private void setWorkingServerInfoMenuBar(InfoTreeItem infoTreeItem, GridContextMenu menu,
                                             WorkingServerForm workingServerForm, Dialog workingServerDialog) {
        ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromInfo(infoTreeItem);
        ServerConfig serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();

        ViewUtil.addItemsToContextMenu(menu,
                new SettingsMenu<>(CustomIcon.ADD, "Добавить рабочий сервер",
                        e -> {
                            workingServerForm.createNew(serverConfig, clusterTreeItem.getCluster().getClusterId());
                            workingServerDialog.open();
                        }),
                new SettingsMenu<>(CustomIcon.REFRESH, "Обновить",
                        e -> {
                            this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, infoTreeItem));
                        })
        );
    }
    //endregion


    private void setSimpleMenuBar(InfoTreeItem infoTreeItem, GridContextMenu menu) {
        // Used for the six group types that only support refresh; the event carries the group row
        // itself.
        ClusterTreeItem clusterTreeItem = treeUtil.getClusterFromInfo(infoTreeItem);
        ServerConfig serverConfig = treeUtil.getServerFromCluster(clusterTreeItem).getServerConfig();

        ViewUtil.addItemsToContextMenu(menu,
                new SettingsMenu<>(CustomIcon.REFRESH, "Обновить",
                        e -> {
                            this.fireEvent(new ContextMenuDynamicContent.RefreshTreeItemEvent(this, serverConfig, infoTreeItem));
                        })
        );
    }


    /**
     * Refresh request for any node type, whether server, cluster, infobase or group row, carrying
     * the config needed to reach the backend along with the node to reload.
     */
    public static class RefreshTreeItemEvent extends ComponentEvent<ContextMenuDynamicContent> {
        private TreeItem treeItem;
        private ServerConfig serverConfig;

        public RefreshTreeItemEvent(ContextMenuDynamicContent source, ServerConfig serverConfig, TreeItem treeItem) {
            super(source, false);
            this.treeItem = treeItem;
            this.serverConfig = serverConfig;
        }

        public TreeItem getTreeItem() {
            return treeItem;
        }

        public ServerConfig getServerConfig() {
            return serverConfig;
        }
    }


    /**
     * Public wrapper over the protected getEventBus so outside code can subscribe to the events
     * above; the returned Registration removes the listener.
     */
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType,
                                                                  ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }

    //region getters
    /**
     * Получает сервис сервера для взаимодействия с ним
     *
     * @return {@link ServerServiceHelper}
     */
    public ServerServiceHelper getServerServiceHelper() {
        return serverServiceHelper;
    }

    /**
     * Получает текущий сервер
     *
     * @return {@link ServerConfig}
     */
    public ServerConfig getCurrentServer() {
        // Null until the add button, createNewServer or the edit item has assigned a config;
        // afterwards it holds the config most recently bound into serverForm.
        return currentServer;
    }

    /**
     * Получает редактируемый сервер
     *
     * @return {@link ServerTreeItem}
     */
    public ServerTreeItem getEditingServerItem() {
        // Null in add mode, and set to the row being edited after the edit item is clicked.
        return editingServerItem;
    }

    /**
     * Получает форму добавления-редактирования серверов
     * @return {@link ServerForm}
     */
    public ServerForm getServerForm() {
        return serverForm;
    }

    /**
     * Получает форму добавления-редактирования рабочих серверов
     * @return {@link WorkingServerForm}
     */
    public WorkingServerForm getWorkingServerForm() {
        return workingServerForm;
    }

    /**
     * Получает форму добавления-редактирования инфобаз
     * @return {@link InfoBaseForm}
     */
    public InfoBaseForm getInfoBaseForm() {
        return infoBaseForm;
    }

    /**
     * Получает форму добавления-редактирования кластеров
     * @return {@link ClusterForm}
     */
    public ClusterForm getClusterForm() {
        return clusterForm;
    }

    /**
     * Получает диалоговое окно для добавления-редактирования серверов
     * @return {@link DraggableDialog}
     */
    public DraggableDialog getServerDialog() {
        return serverDialog;
    }

    /**
     * Получает диалоговое окно для добавления-редактирования кластеров
     * @return {@link DraggableDialog}
     */
    public DraggableDialog getClusterDialog() {
        return clusterDialog;
    }

    /**
     * Получает диалоговое окно для добавления-редактирования информационных баз
     * @return {@link DraggableDialog}
     */
    public DraggableDialog getInfoBaseDialog() {
        return infoBaseDialog;
    }

    /**
     * Получает диалоговое окно для добавления-редактирования рабочих серверов
     * @return {@link DraggableDialog}
     */
    public DraggableDialog getWorkingServerDialog() {
        return workingServerDialog;
    }

    /**
     * Получает основное контекстное меню
     * @return {@link GridContextMenu}
     */
    public GridContextMenu getContextMenu() {
        // The same GridContextMenu that test clears and refills on each right-click.
        return contextMenu;
    }

    /**
     * Получает класс-помощник для работы с деревом серверов
     * @return {@link TreeUtil}
     */
    public TreeUtil getTreeUtil() {
        return treeUtil;
    }

    /**
     * Получает форму добавления требований назначения функциональности
     * @return {@link AssignmentRuleForm}
     */
    public AssignmentRuleForm getAssignmentRuleForm() {
        return assignmentRuleForm;
    }

    /**
     * Получает диалоговое окно для добавления требований назначения функциональности
     * @return {@link DraggableDialog}
     */
    public DraggableDialog getAssignmentRuleDialog() {
        return assignmentRuleDialog;
    }
    //endregion

}
