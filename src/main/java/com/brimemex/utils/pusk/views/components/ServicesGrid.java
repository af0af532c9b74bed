/*
 * Lists the ras, ragent and crserver services in a one-column grid and lets the user add, edit,
 * start, stop, restart and delete them through ServerServiceHelper. getServices rebuilds the list
 * by asking the helper once per ServiceEnum entry; it runs on construction, on refresh and after a
 * dialog creates a service. ServiceEnum links each service type to its dialog class, model class
 * and whether a connection may be created from it. Restart events go to the current UI, while
 * CreateServerEvent goes to listeners added through addListener.
 */
package com.brimemex.utils.pusk.views.components;

import com.brimemex.utils.pusk.model.service.AgentService;
import com.brimemex.utils.pusk.model.service.CRServerService;
import com.brimemex.utils.pusk.model.service.CommonService;
import com.brimemex.utils.pusk.model.service.RasService;
import com.brimemex.utils.pusk.views.components.services.AgentServiceDialog;
import com.brimemex.utils.pusk.views.components.services.CRServerServiceDialog;
import com.brimemex.utils.pusk.views.components.services.RasServiceDialog;
import com.brimemex.utils.pusk.views.components.services.ServiceDialog;
import com.brimemex.utils.pusk.views.events.ServiceRestartEndEvent;
import com.brimemex.utils.pusk.views.events.ServiceRestartStartEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.utils.SettingsMenu;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicesGrid extends VerticalLayout {
    private static final Logger log = LoggerFactory.getLogger(ServicesGrid.class);
    private final ServerServiceHelper serverServiceHelper;
    private Grid<CommonService> grid;
    /**
     * Backing list for the grid; replaced by getServices and edited in place on delete.
     */
    private List<CommonService> services;

    public ServicesGrid(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        grid = new Grid<>();
        grid.addThemeVariants(GridVariant.LUMO_NO_ROW_BORDERS);
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);
        GridHeader gridHeader = new GridHeader("Службы");

        ContextMenu addBtnMenu = new ContextMenu(gridHeader.getAddBtn());
        addBtnMenu.setOpenOnClick(true);

        // One add-menu entry per service type, labelled with the enum's short name. Failures while
        // building the dialog by reflection are logged and shown as a notification instead of
        // being thrown.
        for (var value : ServiceEnum.values()) {
            addBtnMenu.addItem(value.name, event -> {
                try {
                    ServiceDialog serviceDialog = createServiceDialog(value);
                    serviceDialog.open();
                } catch (Exception ex) {
                    log.error("Не удалось создать диалог для создания службы", ex);
                    ViewUtil.showErrorNotification("Не удалось открыть диалог");
                    }
                });
        }

        gridHeader.getRefreshBtn().addClickListener(e -> getServices());

        // Each row renders as a Column. Sorting compares service names, and the tooltip shows the
        // service path.
        grid.addComponentColumn((i) -> new Column(i))
                .setSortable(true)
                .setComparator(Comparator.comparing(CommonService::getName))
                .setTooltipGenerator(CommonService::getPath)
                .setHeader(gridHeader);
        grid.addClassNames("grid-pointer", "grid-header-pointer");

        GridContextMenu<CommonService> contextMenu = grid.addContextMenu();
        // The menu is rebuilt for the row it opens on, so each trailing flag uses that row's state
        // at that moment. For example, the connection flag is true for any crserver row and for a
        // ragent row that is not running. Returning true lets the menu open.
        contextMenu.setDynamicContentHandler((i) -> {
            // Drops the entries from the previous opening so they do not pile up.
            contextMenu.removeAll();
            ViewUtil.addItemsToContextMenu(contextMenu,
                    new SettingsMenu<>(CustomIcon.SERVER, "Создать подключение", e -> {
                        fireEvent(new CreateServerEvent(this, (CommonService) e.getItem().get()));
                    }, !ServiceEnum.getValue(i.getClass()).canCreateConnection || i instanceof AgentService && !i.isRunning()),
                    new SettingsMenu<>(CustomIcon.EDIT_SERVICE, "Редактировать", e -> {
                        try {
                            // The dialog type is chosen by the row's exact class, and edit loads
                            // the clicked service into the dialog before it opens.
                            ServiceDialog serviceDialog = createServiceDialog(ServiceEnum.getValue(i.getClass()));
                            serviceDialog.edit((CommonService) e.getItem().get());
                            serviceDialog.open();
                        } catch (Exception ex) {
                            log.error("Не удалось создать диалог для редактирования службы", ex);
                            ViewUtil.showErrorNotification("Не удалось открыть диалог");
                        }
                    }),
                    new SettingsMenu<>(CustomIcon.STOP_SERVICE, "Остановить", e -> {
                        // Announces the stop to the UI before calling the helper, then redraws
                        // rows so the icon colour follows the new state.
                        ComponentUtil.fireEvent(UI.getCurrent(), new ServiceRestartStartEvent(this, false, (CommonService) e.getItem().get()));
                        serverServiceHelper.stopService((CommonService) e.getItem().get());
                        grid.getDataProvider().refreshAll();
                    }, i.isStopped() || !i.isRunning()),
                    new SettingsMenu<>(CustomIcon.START_SERVICE, "Запустить", e -> {
                        // The end event fires only after the start call returns and the rows are
                        // redrawn.
                        serverServiceHelper.startService((CommonService) e.getItem().get());
                        grid.getDataProvider().refreshAll();
                        ComponentUtil.fireEvent(UI.getCurrent(), new ServiceRestartEndEvent(this, false));
                    }, i.isRunning()),
                    new SettingsMenu<>(CustomIcon.RESTART_SERVICE, "Перезапустить", e -> {
                        // Restart is wrapped in both events: start is sent before the helper call,
                        // and end after the rows are redrawn.
                        ComponentUtil.fireEvent(UI.getCurrent(), new ServiceRestartStartEvent(this, false, (CommonService) e.getItem().get()));
                        serverServiceHelper.restartService((CommonService) e.getItem().get());
                        grid.getDataProvider().refreshAll();
                        ComponentUtil.fireEvent(UI.getCurrent(), new ServiceRestartEndEvent(this, false));

                    }, i.isStopped() || !i.isRunning()),
                    new SettingsMenu<>(CustomIcon.DELETE, "Удалить", e -> {
                        // The row leaves the backing list and the grid only when the helper
                        // reports that the delete succeeded.
                        if (serverServiceHelper.deleteService((CommonService) e.getItem().get())) {
                            services.remove(e.getItem().get());
                            grid.setItems(services);
                        }
                    }));
            return true;
        });
        getServices();
        add(grid);
    }

    /**
     * Builds the dialog through its constructor that takes a ServerServiceHelper, so each dialog
     * class in ServiceEnum needs one; reflection failures reach callers as the thrown exception. A
     * created service reloads the whole list, while a saved one only redraws existing rows.
     * create() runs here, so callers only call edit and open.
     */
    private ServiceDialog createServiceDialog(ServiceEnum service) throws Exception {
        ServiceDialog serviceDialog = (ServiceDialog) service.dialogClass.getConstructor(ServerServiceHelper.class)
                .newInstance(serverServiceHelper);
        serviceDialog.addSaveListener(ServiceDialog.ServiceCreatedEvent.class, (e) -> getServices());
        serviceDialog.addSaveListener(ServiceDialog.ServiceSavedEvent.class, (e) -> grid.getDataProvider().refreshAll());
        serviceDialog.create();
        return serviceDialog;
    }
    private void getServices(){
        // A fresh list drops entries from the earlier load. Rows come in enum order: ras, then
        // ragent, then crserver.
        services = new ArrayList<>();
        for (var service : ServiceEnum.values()) {
            services.addAll(serverServiceHelper.getServices(service.name, service.serviceClass));
        }
        grid.setItems(services);
    }

    /**
     * Lets outside code subscribe to CreateServerEvent, which this grid posts on its own event
     * bus.
     */
    public <T extends ComponentEvent<?>> Registration addListener(Class<T> eventType, ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }

    public static class CreateServerEvent extends ComponentEvent<ServicesGrid> {
        private CommonService service;

        protected CreateServerEvent(ServicesGrid source, CommonService service){
            super(source, false);
            this.service = service;
        }

        public CommonService getService(){
            return service;
        }
    }

    private class Column extends GridColumnComponent {
        public Column(CommonService service) {
            // The label gets a trailing asterisk when isSaved is false, so "Main" becomes "Main*".
            // The cog icon uses the primary colour when the service is running and the error
            // colour otherwise.
            super(service.getDisplayName() + (service.isSaved() ? "" : "*"), VaadinIcon.COGS, service.isRunning() ? "var(--lumo-primary-color)" : "var(--lumo-error-color)");
            // Moves the label out of the row into a nested layout so the description can sit under
            // it. setName still works after the move because it replaces the label in its current
            // parent.
            remove(getName());
            HorizontalLayout horizontalLayout = new HorizontalLayout();
            VerticalLayout column = new VerticalLayout(horizontalLayout);
            horizontalLayout.add(getName());

            column.setPadding(false);
            column.setSpacing(false);
            add(column);
            Span description = new Span(service.getDescription());
            description.setClassName("description");
            column.add(description);
        }
    }


    private enum ServiceEnum {
        RAS("ras", RasServiceDialog.class, RasService.class, true),
        RAGENT("ragent", AgentServiceDialog.class, AgentService.class, true),
        CRSERVER("crserver", CRServerServiceDialog.class, CRServerService.class, false);

        private final String name;
        private final Class dialogClass;
        private final Class serviceClass;
        private final boolean canCreateConnection;
        /**
         * Maps each exact model class to its entry; a subclass of a listed class finds no key and
         * gets null.
         */
        private static Map<Class, ServiceEnum> valueMap;

        ServiceEnum(String name, Class dialogClass, Class serviceClass, boolean canCreateConnection) {
            this.name = name;
            this.dialogClass = dialogClass;
            this.serviceClass = serviceClass;
            this.canCreateConnection = canCreateConnection;
        }

        /**
         * Synchronized, so concurrent first calls do not build the map twice or read it half
         * filled. The map is built on the first lookup.
         */
        public static synchronized ServiceEnum getValue(Class serviceClass) {
            if (serviceClass == null) return null;
            if (valueMap == null) {
                valueMap = new HashMap<>();
                for (ServiceEnum service : values()) {
                    valueMap.put(service.serviceClass, service);
                }
            }
            return valueMap.get(serviceClass);
        }

        @Override
        public String toString() {
            // Returns the short name, the same text used for the add-menu labels and the helper
            // queries.
            return name;
        }
    }
}
