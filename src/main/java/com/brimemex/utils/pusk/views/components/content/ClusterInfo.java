/*
 * Shows one cluster's details in the tabbed view built by TabInfo, supplying a cluster form and
 * cluster-scoped grids for the info, sessions, connections and locks tabs. loadInfo stores the
 * server config and cluster id that every fill method reads, so it must run before any tab content
 * is filled. While the view is attached, a UI-wide listener keeps the info tab label in step with
 * edits to the same cluster.
 */
package com.brimemex.utils.pusk.views.components.content;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.forms.ClusterForm;
import com.brimemex.utils.pusk.views.components.grids.ConnectionsGrid;
import com.brimemex.utils.pusk.views.events.ClusterEditedEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.shared.Registration;

import java.util.UUID;

/**
 * Информация о кластере
 */
public class ClusterInfo extends TabInfo {

    private ClusterForm clusterForm;
    private ServerConfig serverConfig;
    private UUID clusterId;
    private ServerServiceHelper serverServiceHelper;
    /**
     * Kept so onDetach can remove the UI listener added in onAttach; each attach registers a new
     * one.
     */
    private Registration clusterEditedRegistration;

    public ClusterInfo(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper);
        this.serverServiceHelper = serverServiceHelper;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {

        // при изменении кластера обновляем его название в табе
        clusterEditedRegistration = ComponentUtil.addListener(attachEvent.getUI(), ClusterEditedEvent.class,
                (event) -> {
                   // Before loadInfo the stored id is null, so no event matches.
                   if (event.getCluster().getClusterId().equals(clusterId))
                       infoTab.setLabel(event.getCluster().getName());
        });
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Without this removal the listener would stay registered on the UI and keep relabelling a
        // detached tab.
        clusterEditedRegistration.remove();
    }

    @Override
    protected void initConnectionGrid() {
        connectionGrid = new ConnectionsGrid(serverServiceHelper, false);
    }

    @Override
    protected void fillInfoForm() {
        // The form is built once and reused, and each call rebinds it to cluster info fetched
        // again from the server.
        if (clusterForm == null) {
            clusterForm = new ClusterForm(serverServiceHelper);
            clusterForm.addClassName("padding-form");
        }
        clusterForm.bind(serverConfig, serverServiceHelper.getClusterInfo(serverConfig, clusterId), false);
        contentHorizontalLayout.add(clusterForm);
    }

    @Override
    protected void fillLocksContent() {
        // Locks, connections and sessions are each limited to the stored cluster on the stored
        // server.
        locksGrid.fillGrid(serverConfig, clusterId);
    }

    @Override
    protected void fillConnectionContent() {
        connectionGrid.fillGrid(serverConfig, clusterId);
    }

    @Override
    protected void fillSessionContent() {
        sessionGrid.fillGrid(serverConfig, clusterId);
    }

    /**
     * Stores the target before the tabs are relabelled and redrawn, because the fill methods read
     * these fields.
     */
    public void loadInfo(UUID clusterId, String clusterName, ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;

        // зануляем бэйджи в табах, содержимое каждого таба отображается при переключении между табами
        ViewUtil.deleteBadge(sessionsTab);
        ViewUtil.deleteBadge(connectionsTab);
        ViewUtil.deleteBadge(locksTab);

        // устанавливаем название в таб
        infoTab.setLabel(clusterName);

        // отображаем информацию на экране
        setContent(tabs.getSelectedTab());
    }

}
