/*
 * Shows the cluster managers of one cluster in a clickable grid and reports a picked manager to
 * the rest of the UI. fillGrid loads the managers through ServerServiceHelper for a server config
 * and cluster id, and keeps both values. The selection listener later sends those values, with the
 * chosen manager id, in a ClusterManagerSelectedFromGridEvent fired on the current UI. fillGrid
 * must therefore run before any selection, or the event carries a null config and a null cluster
 * id.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IClusterManagerInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.events.ClusterManagerSelectedFromGridEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.ColumnPart.ColumnPartBuilder;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.IntegerAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.StringAdvancedFilter;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.data.selection.SelectionEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClusterManagersGrid extends InfoGridLayout<IClusterManagerInfo> {

    private ServerConfig serverConfig;
    private UUID clusterId;

    private static final String PORT = "IP Порт";
    private static final String HOST_NAME = "Компьютер";
    private static final String PID = "PID";
    private static final String DESCRIPTION = "Описание";

    public ClusterManagersGrid(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper, false);
        addClassNameToGrid("grid-pointer");
    }

    /**
     * Stores the server config and cluster id before loading, so later selection events name the
     * cluster whose managers are shown; each call replaces the previous rows.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId) {
        this.clusterId = clusterId;
        this.serverConfig = serverConfig;
        List<IClusterManagerInfo> clusterManagers = serverServiceHelper.getClusterManagers(serverConfig, clusterId);
        setGridItems(clusterManagers);
    }

    @Override
    protected String setClassNameGenerator(IClusterManagerInfo i) {
        return null;
    }

    @Override
    protected void addSelectionListener(SelectionEvent<Grid<IClusterManagerInfo>, IClusterManagerInfo> e) {
        // Clearing the selection still raises a selection event with an empty set; this guard
        // skips it, so get() on the first selected item is only reached when an item exists.
        if (e.getAllSelectedItems().size() != 0) {
            ComponentUtil.fireEvent(UI.getCurrent(), new ClusterManagerSelectedFromGridEvent(this,
                    false, clusterId, e.getFirstSelectedItem().get().getClusterManagerId(), serverConfig));
        }
    }

    @Override
    protected void addItemClickListener(ItemClickEvent<IClusterManagerInfo> e) {

    }

    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {
        // The LinkedHashMap keeps the put order: description, host, PID, then port. PID is
        // filtered as text and the port with a numeric filter, and both are right-aligned.
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();
        columnsParts.put(DESCRIPTION, new ColumnPartBuilder<>(IClusterManagerInfo::getDescr)
                .setFilter(new StringAdvancedFilter<>(IClusterManagerInfo::getDescr)).build());
        columnsParts.put(HOST_NAME, new ColumnPartBuilder<>(IClusterManagerInfo::getHostName)
                .setFilter(new StringAdvancedFilter<>(IClusterManagerInfo::getHostName)).build());
        columnsParts.put(PID, new ColumnPartBuilder<>(IClusterManagerInfo::getPid)
                .setFilter(new StringAdvancedFilter<>(IClusterManagerInfo::getPid)).setColumnTextAlign(ColumnTextAlign.END).build());
        columnsParts.put(PORT, new ColumnPartBuilder<>(IClusterManagerInfo::getMainPort)
                .setFilter(new IntegerAdvancedFilter<>(IClusterManagerInfo::getMainPort)).setColumnTextAlign(ColumnTextAlign.END).build());
        return columnsParts;
    }
}
