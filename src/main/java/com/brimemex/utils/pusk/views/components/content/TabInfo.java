/*
 * Provides an abstract tabbed panel: a row with four tabs sits above a content row that shows
 * whatever the selected tab needs. On a selection change, the content row is cleared and the
 * matching grid is built on first use, then reattached on later visits. Each grid's refresh event
 * updates its own tab's badge with the new row count. Subclasses create the connection grid and
 * fill each tab's content through the abstract hooks. The listener is registered only after
 * `sessionsTab` is selected, so that initial selection never calls `setContent` and the content
 * row starts empty.
 */
package com.brimemex.utils.pusk.views.components.content;

import com.brimemex.utils.pusk.views.components.grids.ConnectionsGrid;
import com.brimemex.utils.pusk.views.components.grids.LocksGrid;
import com.brimemex.utils.pusk.views.components.grids.SessionsGrid;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;

public abstract class TabInfo extends VerticalLayout {

    protected final Tab infoTab;
    protected final Tab sessionsTab;
    protected final Tab connectionsTab;
    protected final Tab locksTab;
    protected Tabs tabs;
    private HorizontalLayout tabHorizontalLayout;
    protected HorizontalLayout contentHorizontalLayout;
    protected SessionsGrid sessionGrid;
    protected ConnectionsGrid connectionGrid;
    protected LocksGrid locksGrid;
    private final ServerServiceHelper serverServiceHelper;

    public TabInfo(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        tabHorizontalLayout = new HorizontalLayout();
        tabHorizontalLayout.setWidthFull();
        contentHorizontalLayout = new HorizontalLayout();
        contentHorizontalLayout.setSizeFull();
        contentHorizontalLayout.setJustifyContentMode(JustifyContentMode.CENTER);

        add(tabHorizontalLayout, contentHorizontalLayout);

        // This tab is created without a label, unlike the other three.
        infoTab = new Tab();
        sessionsTab = new Tab("Сеансы");
        connectionsTab = new Tab("Соединения");
        locksTab = new Tab("Блокировки");
        tabs = new Tabs();
        tabs.add(infoTab, sessionsTab, connectionsTab, locksTab);
        tabs.setWidthFull();
        tabs.addClassName("pointer");
        tabs.setSelectedTab(sessionsTab);
        tabs.addSelectedChangeListener(event -> {
            // The selected tab can be null when the selection is cleared, and passing null on
            // would throw at `tab.equals`.
            if (event.getSelectedTab() != null) {
                setContent(event.getSelectedTab());
            }
        });
        setPadding(false);
        tabHorizontalLayout.add(tabs);
    }

    protected void setContent(Tab tab) {
        // This detaches the previous grid but keeps its field, so revisiting a tab reuses the same
        // grid instance.
        contentHorizontalLayout.removeAll();
        if (tab.equals(sessionsTab)) {
            // Creating the grid only when the field is null means the badge listener is registered
            // exactly once, not on every visit.
            if (sessionGrid == null) {
                sessionGrid = new SessionsGrid(serverServiceHelper);
                sessionGrid.addListener(SessionsGrid.SessionsRefreshedEvent.class,
                        event -> ViewUtil.setBadge(sessionsTab, event.getNewSize()));
            }
            contentHorizontalLayout.add(sessionGrid);
            fillSessionContent();
        } else if (tab.equals(connectionsTab)) {
            if (connectionGrid == null) {
                // The subclass must assign `connectionGrid` here, or the next line throws a
                // NullPointerException.
                initConnectionGrid();
                connectionGrid.addListener(ConnectionsGrid.ConnectionsRefreshedEvent.class,
                        event -> ViewUtil.setBadge(connectionsTab, event.getNewSize()));
            }
            contentHorizontalLayout.add(connectionGrid);
            fillConnectionContent();
        } else if (tab.equals(locksTab)) {
            if (locksGrid == null) {
                locksGrid = new LocksGrid(serverServiceHelper);
                locksGrid.addListener(LocksGrid.LocksRefreshedEvent.class,
                        event -> ViewUtil.setBadge(locksTab, event.getNewSize()));
            }
            contentHorizontalLayout.add(locksGrid);
            fillLocksContent();
        } else if (tab.equals(infoTab)) {
            fillInfoForm();
        }
    }

    /**
     * Called once, on the first visit to the connections tab, and must set `connectionGrid`.
     */
    protected abstract void initConnectionGrid();

    protected abstract void fillInfoForm();

    /**
     * The fill hooks run after their grid is already attached to the content row.
     */
    protected abstract void fillLocksContent();

    protected abstract void fillConnectionContent();

    protected abstract void fillSessionContent();
}
