/*
 * Shows one cluster manager in two tabs: a form with the manager's details and a grid of its
 * services, with the services tab selected at start. loadInfo stores the server and ids, fetches
 * the manager info, fills the services grid and labels the first tab with the manager description.
 * It then draws the selected tab and announces the load with a ClusterManagerInfoLoadedEvent on
 * the current UI. Switching tabs swaps the single component in the content layout, and opening the
 * manager tab fetches its info again. The services grid reports its row count, which becomes the
 * services tab badge.
 */
package com.brimemex.utils.pusk.views.components.content;

import com._1c.v8.ibis.admin.IClusterManagerInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.forms.ClusterManagerForm;
import com.brimemex.utils.pusk.views.components.grids.ClusterServicesGrid;
import com.brimemex.utils.pusk.views.events.ClusterManagerInfoLoadedEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;

import java.util.UUID;

/**
 *
 * Компонент для отображения информации о диспетчере кластера
 */
public class ClusterManagerInfo extends VerticalLayout {

    /**
     * The label stays empty until loadInfo sets the manager description.
     */
    private final Tab clusterManagerInfoTab;
    private final Tab clusterServicesTab;

    private Tabs tabs;
    private HorizontalLayout tabHorizontalLayout;
    private HorizontalLayout contentHorizontalLayout;

    private ClusterManagerForm clusterManagerForm;
    private ClusterServicesGrid clusterServicesGrid;
    private final ServerServiceHelper serverServiceHelper;

    /**
     * These three are set together by loadInfo, and loadClusterManagerInfo reads all of them, so
     * it must not run before loadInfo.
     */
    private UUID managerId;
    private ServerConfig serverConfig;
    private UUID clusterId;

    public ClusterManagerInfo(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        tabHorizontalLayout = new HorizontalLayout();
        tabHorizontalLayout.setWidthFull();
        contentHorizontalLayout = new HorizontalLayout();
        contentHorizontalLayout.setSizeFull();
        contentHorizontalLayout.setJustifyContentMode(JustifyContentMode.CENTER);
        add(tabHorizontalLayout, contentHorizontalLayout);

        clusterManagerForm = new ClusterManagerForm(serverServiceHelper);
        clusterServicesGrid = new ClusterServicesGrid(serverServiceHelper);

        clusterManagerInfoTab = new Tab("");
        clusterServicesTab = new Tab("Сервисы");

        tabs = new Tabs();
        tabs.add(clusterManagerInfoTab, clusterServicesTab);
        tabs.setSizeFull();
        tabs.addClassName("pointer");
        // Selected before the change listener is added, so this default does not trigger
        // setContent.
        tabs.setSelectedTab(clusterServicesTab);
        tabs.addSelectedChangeListener((event) -> {
            // The selected tab can be null, and then the current content is left in place.
            if (event.getSelectedTab() != null) {
                setContent(event.getSelectedTab());
            }
        });

        setPadding(false);

        tabHorizontalLayout.add(tabs);

        // Each grid refresh sets the badge to the number of rows it reported.
        clusterServicesGrid.addSaveListener(ClusterServicesGrid.ListRefreshEvent.class, (event) -> {
            ViewUtil.setBadge(clusterServicesTab, event.getSize());
        });
    }

    /**
     * Clears first so only one component is shown; a tab that matches neither branch leaves the
     * area empty.
     */
    private void setContent(Tab tab) {
        contentHorizontalLayout.removeAll();
        if (tab.equals(clusterServicesTab)) {
            contentHorizontalLayout.add(clusterServicesGrid);
        } else if (tab.equals(clusterManagerInfoTab)) {
            // The form is rebound to fresh server data every time this tab is shown.
            loadClusterManagerInfo();
            contentHorizontalLayout.add(clusterManagerForm);
        }
    }

    /**
     * When the manager tab is selected, the manager info is fetched twice: once below and again
     * inside setContent.
     */
    public void loadInfo(ServerConfig serverConfig, UUID clusterId, UUID managerId, String managerDescr) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.managerId = managerId;

        loadClusterManagerInfo();

        // Repeated calls add the same class name, and the class list keeps it only once.
        clusterManagerForm.addClassName("padding-form");

        clusterServicesGrid.fillGrid(serverConfig, clusterId, managerId);

        // устанавливаем название в таб
        clusterManagerInfoTab.setLabel(managerDescr);

        // отображаем информацию на экране
        setContent(tabs.getSelectedTab());
        // Fired after the content is drawn and carries the same server config and ids; the false
        // flag is passed to the event unchanged.
        ComponentUtil.fireEvent(UI.getCurrent(), new ClusterManagerInfoLoadedEvent(this, false, clusterId, managerId, serverConfig));
    }

    /**
     * Fetches the manager by cluster and manager id on the stored server and binds the result to
     * the form.
     */
    private void loadClusterManagerInfo() {
        IClusterManagerInfo clusterManagerInfo = serverServiceHelper.getClusterManagerInfo(serverConfig, clusterId, managerId);
        clusterManagerForm.bind(serverConfig, clusterId, clusterManagerInfo);
    }

}
