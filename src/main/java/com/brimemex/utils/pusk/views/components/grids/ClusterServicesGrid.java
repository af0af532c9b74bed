/*
 * Shows a cluster's services as one row per service and per cluster manager it runs on, with
 * toggle buttons that filter by load characteristics and a refresh button. There are two public
 * fillGrid forms: one for all managers, and one for a single manager whose id is kept in
 * managerId. Both hand the fetched services to a private fillGrid, which stores the config and
 * cluster id, wraps each service with its manager info, sets the rows and fires ListRefreshEvent.
 * The refresh button and the wrapping step read the stored fields, so a public fillGrid must run
 * first.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IClusterManagerInfo;
import com._1c.v8.ibis.admin.IClusterServiceInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.ColumnPart.ColumnPartBuilder;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.StringAdvancedFilter;
import com.brimemex.utils.pusk.views.model.wrapper.ClusterServiceWrapper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ClusterServicesGrid extends InfoGridLayout<ClusterServiceWrapper> {

    private UUID managerId;
    private ServerConfig serverConfig;
    private UUID clusterId;
    private Button refreshBtn;
    /**
     * Holds the names of the toggled characteristics, taken from the enum's toString; this same
     * set instance is passed to the filter on each click.
     */
    private Set<String> characteristicFilterValues;

    private static final String NAME = "Имя";
    private static final String SERVER_INFO = "Сервер:Порт";
    private static final String PID = "PID";
    private static final String MAIN = "Главный";
    private static final String DESCRIPTION = "Описание";
    private static final String CHARACTERISTICS  = "Характеристики нагрузки";

    public ClusterServicesGrid(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper, false);
        addContextMenu();
        createGridManagementSettings();
        characteristicFilterValues = new HashSet<>();
        addCharacteristicFilterBtns();
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        clearCharacteristicsFilter();
    }

    private void clearCharacteristicsFilter() {
        characteristicFilterValues.clear();
        // Every Button child of the search row loses the primary variant, whichever characteristic
        // it stands for.
        searchHorizontalLayout.getChildren().forEach(component -> {
            if (component instanceof Button) {
                ((Button) component).removeThemeVariants(ButtonVariant.LUMO_PRIMARY);
            }
        });
    }

    private void addCharacteristicFilterBtns() {
        for (ClusterServiceWrapper.CharacteristicsEnum characteristic : ClusterServiceWrapper.CharacteristicsEnum.values()) {
            searchHorizontalLayout.add(getCharacteristicBtn(characteristic));
        }
        // The clear button resets both the field filters and the characteristic toggles.
        searchHorizontalLayout.add(ViewUtil.getClearButton(e -> {
            clearFields();
            clearCharacteristicsFilter();
        }));
    }

    private Button getCharacteristicBtn(ClusterServiceWrapper.CharacteristicsEnum characteristicsEnum) {
        // The enum's toString must equal a CustomIcon constant name, because valueOf throws
        // IllegalArgumentException otherwise.
        String value = characteristicsEnum.toString();
        Button btn = new Button(CustomIcon.valueOf(value).create());
        btn.addThemeVariants(ButtonVariant.LUMO_SMALL);
        // Toggles this characteristic in the filter and highlights the button while it is active
        btn.addClickListener(event -> {
            if (characteristicFilterValues.contains(value)) {
                btn.removeThemeVariants(ButtonVariant.LUMO_PRIMARY);
                characteristicFilterValues.remove(value);
            } else {
                btn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
                characteristicFilterValues.add(value);
            }
            // After each toggle the whole current set is pushed to the CHARACTERISTICS column. For
            // example, clicking two buttons and then the first one again leaves a one-element set.
            filter.setFilterColumnValue(CHARACTERISTICS, characteristicFilterValues);
        });
        btn.setTooltipText("Отобрать сервисы по нагрузке на " + characteristicsEnum.getName());
        return btn;
    }

    private void addContextMenu() {
        GridContextMenu<ClusterServiceWrapper> contextMenu = addContextMenuToGrid();
        // The menu is rebuilt each time it opens. Filter items are added only when
        // filterItemContextMenu exists, and if nothing was added the menu is closed instead of
        // showing empty.
        contextMenu.setDynamicContentHandler(clusterServiceWrapper -> {
            contextMenu.removeAll();
            if (filterItemContextMenu != null) ViewUtil.addItemsToContextMenu(contextMenu, filterItemContextMenu);
            if (contextMenu.getChildren().toList().size() == 0) {
                contextMenu.close();
            }
            return true;
        });
    }

    private void createGridManagementSettings() {
        // Refresh repeats the last kind of load: a null managerId means all services, otherwise
        // only that manager's services.
        refreshBtn = getRefreshBtn(event -> {
            if (managerId == null) {
                fillGrid(serverConfig, clusterId);
            } else {
                fillGrid(serverConfig, clusterId, managerId);
            }
        });
        btnLayout.add(refreshBtn);
    }

    public void fillGrid(ServerConfig serverConfig, UUID clusterId) {
        // managerId is cleared before wrapping because getClusterServiceWrappers reads the field
        // to decide which managers produce rows.
        this.managerId = null;
        List<IClusterServiceInfo> allClusterServices = serverServiceHelper.getClusterServices(serverConfig, clusterId);
        fillGrid(serverConfig, clusterId, allClusterServices);
    }

    public void fillGrid(ServerConfig serverConfig, UUID clusterId, UUID managerId) {
        // The field is set first for the same reason; the services are then narrowed to those
        // whose manager list contains this id.
        this.managerId = managerId;
        List<IClusterServiceInfo> allClusterServices = serverServiceHelper.getClusterServices(serverConfig, clusterId);
        List<IClusterServiceInfo> clusterServiceInfos = allClusterServices.stream().filter(m -> m.getClusterManagerIds().contains(managerId)).toList();
        fillGrid(serverConfig, clusterId, clusterServiceInfos);
    }

    private void fillGrid(ServerConfig serverConfig, UUID clusterId, List<IClusterServiceInfo> clusterServiceInfos) {
        // These are stored before wrapping because getClusterServiceWrappers reads them to fetch
        // the managers.
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        List<ClusterServiceWrapper> serviceWrappers = getClusterServiceWrappers(clusterServiceInfos);
        setGridItems(serviceWrappers);
        // The size counts rows, not services: a service on two managers counts twice when no
        // manager is chosen.
        fireEvent(new ListRefreshEvent(this, serviceWrappers.size()));
    }

    private List<ClusterServiceWrapper> getClusterServiceWrappers(List<IClusterServiceInfo> clusterServiceInfos) {
        // Collectors.toMap throws IllegalStateException if two managers share an id. A service
        // whose manager id is absent from the map gets a null manager info.
        Map<UUID, IClusterManagerInfo> clusterManagerInfos = serverServiceHelper.getClusterManagers(serverConfig, clusterId)
                .stream().collect(Collectors.toMap(IClusterManagerInfo::getClusterManagerId, i -> i));
        // For example, service A on managers M1 and M2 gives two rows when managerId is null and
        // one row when managerId is M2. Inside the lambdas, managerId is the stream element and
        // this.managerId is the field.
        List<ClusterServiceWrapper> clusterServiceInfoWrappers = new ArrayList<>();
        // One row per service and each cluster manager it runs on (only the chosen manager, if there is one)
        clusterServiceInfos.forEach(service -> service.getClusterManagerIds().stream()
                .filter(managerId -> this.managerId == null || managerId.equals(this.managerId))
                .forEach(managerId -> clusterServiceInfoWrappers.add(new ClusterServiceWrapper(service, clusterManagerInfos.get(managerId)))));
        // Collections.sort relies on ClusterServiceWrapper's natural order.
        Collections.sort(clusterServiceInfoWrappers);
        return clusterServiceInfoWrappers;
    }

    @Override
    protected String setClassNameGenerator(ClusterServiceWrapper i) {
        if (i.isPriority()) {
            return "bold-text";
        } else {
            return null;
        }
    }

    @Override
    protected void addSelectionListener(SelectionEvent<Grid<ClusterServiceWrapper>, ClusterServiceWrapper> e) {

    }

    @Override
    protected void addItemClickListener(ItemClickEvent<ClusterServiceWrapper> e) {

    }

    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();
        columnsParts.put(SERVER_INFO, new ColumnPartBuilder<>(ClusterServiceWrapper::getServerInfo)
                .setFilter(new StringAdvancedFilter<>(ClusterServiceWrapper::getServerInfo)).build());
        columnsParts.put(PID, new ColumnPartBuilder<>(ClusterServiceWrapper::getPid)
                .setFilter(new StringAdvancedFilter<>(ClusterServiceWrapper::getPid)).build());
        columnsParts.put(DESCRIPTION, new ColumnPartBuilder<>(ClusterServiceWrapper::getDescr)
                .setFilter(new StringAdvancedFilter<>(ClusterServiceWrapper::getDescr)).build());
        columnsParts.put(NAME, new ColumnPartBuilder<>(ClusterServiceWrapper::getName)
                .setFilter(new StringAdvancedFilter<>(ClusterServiceWrapper::getName)).build());
        // Each cell is a layout with one icon per characteristic, tinted with the Lumo primary
        // color and titled with its description. Filtering matches the characteristics joined with
        // ", ". Sorting counts them, so in ascending order a row with two characteristics comes
        // after a row with one.
        columnsParts.put(CHARACTERISTICS, new ColumnPartBuilder<ClusterServiceWrapper>(wrapper -> {
            HorizontalLayout horizontalLayout = new HorizontalLayout();
            wrapper.getCharacteristics().stream().forEach(characteristic -> {
                Icon icon = CustomIcon.valueOf(characteristic.name()).create();
                icon.setColor("var(--lumo-primary-color)");
                icon.setTooltipText(characteristic.getDescription());
                horizontalLayout.add(icon);
            });
            return horizontalLayout;
                }).setFilter(new StringAdvancedFilter<>(item -> StringUtils.join(item.getCharacteristics(), ", ")))
            .setComparator(Comparator.comparingInt(serviceWrapper -> serviceWrapper.getCharacteristics().size()))
            .setComponent(true).build());
        // Only main services show a read-only ticked checkbox; other rows get an empty Span.
        // Sorting on the boolean puts non-main rows first in ascending order.
        columnsParts.put(MAIN, new ColumnPartBuilder<ClusterServiceWrapper>(wrapper -> {
                    if (!wrapper.isMain()) {
                        return new Span();
                    }

                    Checkbox checkbox = new Checkbox();
                    checkbox.setReadOnly(true);
                    checkbox.setValue(wrapper.isMain());
                    return checkbox;
                    }).setComparator(Comparator.comparing(ClusterServiceWrapper::isMain))
            .setComponent(true).build());
        return columnsParts;
    }

    /**
     * Carries the number of rows just set, flagged as not coming from the client.
     */
    public static class ListRefreshEvent extends ComponentEvent<ClusterServicesGrid> {
        private int size;

        protected ListRefreshEvent(ClusterServicesGrid source, int size) {
            super(source, false);
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Registers a listener for any ComponentEvent type on this component's event bus, for example
     * the ListRefreshEvent fired by fillGrid.
     */
    public <T extends ComponentEvent<?>> Registration addSaveListener(
            Class<T> eventType,
            ComponentEventListener<T> listener) {
        return getEventBus()
                .addListener(eventType, listener);
    }

    public UUID getManagerId() {
        return managerId;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public Button getRefreshBtn() {
        return refreshBtn;
    }

    /**
     * Returns the live set, so a caller's changes alter the toggle state without touching the
     * button highlights or the filter.
     */
    public Set<String> getCharacteristicFilterValues() {
        return characteristicFilterValues;
    }
}
