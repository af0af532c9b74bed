/*
 * Lists the clusters of one server in a clickable grid and reports a chosen cluster to the rest of
 * the UI. fillGrid loads the clusters through ServerServiceHelper and keeps the server config. The
 * selection listener sends that config, with the picked cluster id, in a
 * ClusterSelectedFromGridEvent fired on the current UI, so fillGrid must run before any selection.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IClusterInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.events.ClusterSelectedFromGridEvent;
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

public class ClustersGrid extends InfoGridLayout<IClusterInfo> {

    private ServerConfig serverConfig;

    private static final String PORT = "Порт";
    private static final String DESCRIPTION = "Описание";

    public ClustersGrid(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper, false);
        addClassNameToGrid("grid-pointer");
    }

    /**
     * Each call replaces the rows and the stored config, so events after a refill name the new
     * server.
     */
    public void fillGrid(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        List<IClusterInfo> clusters = serverServiceHelper.getClusters(serverConfig);
        setGridItems(clusters);
    }

    @Override
    protected String setClassNameGenerator(IClusterInfo i) {
        return null;
    }

    @Override
    protected void addSelectionListener(SelectionEvent<Grid<IClusterInfo>, IClusterInfo> e) {
        // Clearing the selection still raises a selection event; the size check skips it, so
        // getFirstSelectedItem().get() is only called when an item is present.
        if (e.getAllSelectedItems().size() != 0) {
            ComponentUtil.fireEvent(UI.getCurrent(), new ClusterSelectedFromGridEvent(this,
                    false, e.getFirstSelectedItem().get().getClusterId(), serverConfig));
        }
    }

    @Override
    protected void addItemClickListener(ItemClickEvent<IClusterInfo> e) {

    }

    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {
        // There are two columns in put order. The first is the main port with a numeric filter,
        // right-aligned. The second, under the DESCRIPTION header, shows the cluster name from
        // getName with a text filter.
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();
        columnsParts.put(PORT, new ColumnPartBuilder<>(IClusterInfo::getMainPort)
                .setFilter(new IntegerAdvancedFilter<>(IClusterInfo::getMainPort)).setColumnTextAlign(ColumnTextAlign.END).build());
        columnsParts.put(DESCRIPTION, new ColumnPartBuilder<>(IClusterInfo::getName)
                .setFilter(new StringAdvancedFilter<>(IClusterInfo::getName)).build());
        return columnsParts;
    }
}
