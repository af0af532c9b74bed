/*
 * Shows one working server of a cluster in two tabs: its form and its assignment rules grid. Both
 * components are built once in the constructor and reused for every server. loadInfo binds the
 * form, fetches the rules through the helper, fills the grid, relabels the tabs and then puts the
 * selected tab's component into the content area. Switching tabs only swaps which of the two
 * prebuilt components that area holds, and nothing appears there until loadInfo has run at least
 * once.
 */
package com.brimemex.utils.pusk.views.components.content;

import com._1c.v8.ibis.admin.IAssignmentRuleInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.views.components.forms.WorkingServerForm;
import com.brimemex.utils.pusk.views.components.grids.AssignmentRulesGrid;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Информация о рабочем сервере: форма сервера и требования назначения функциональности
 */
public class WorkingServerInfo extends VerticalLayout {

    private final Tab infoTab;
    private final Tab rulesTab;

    private Tabs tabs;
    private HorizontalLayout tabHorizontalLayout;
    private HorizontalLayout contentHorizontalLayout;

    private WorkingServerForm workingServerForm;
    private AssignmentRulesGrid assignmentRulesGrid;
    private final ServerServiceHelper serverServiceHelper;

    public WorkingServerInfo(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        tabHorizontalLayout = new HorizontalLayout();
        tabHorizontalLayout.setWidthFull();
        contentHorizontalLayout = new HorizontalLayout();
        contentHorizontalLayout.setSizeFull();
        contentHorizontalLayout.setJustifyContentMode(JustifyContentMode.CENTER);
        add(tabHorizontalLayout, contentHorizontalLayout);

        workingServerForm = new WorkingServerForm(serverServiceHelper);
        workingServerForm.addClassName("padding-form");
        assignmentRulesGrid = new AssignmentRulesGrid(serverServiceHelper);

        // The label stays empty until loadInfo sets it to the server name.
        infoTab = new Tab("");
        rulesTab = new Tab("Требования назначения функциональности");

        tabs = new Tabs();
        tabs.add(infoTab, rulesTab);
        tabs.setSizeFull();
        tabs.addClassName("pointer");
        // This runs before the selection listener below is registered, so it renders nothing; it
        // only decides that loadInfo shows the rules tab first.
        tabs.setSelectedTab(rulesTab);
        tabs.addSelectedChangeListener(event -> {
            // The selected tab can be null when the selection is cleared; the current content is
            // then left as it is.
            if (event.getSelectedTab() != null) {
                setContent(event.getSelectedTab());
            }
        });

        setPadding(false);
        tabHorizontalLayout.add(tabs);
    }

    private void setContent(Tab tab) {
        // Clearing first keeps exactly one component in the area; a tab other than these two would
        // leave it empty.
        contentHorizontalLayout.removeAll();
        if (tab.equals(rulesTab)) {
            contentHorizontalLayout.add(assignmentRulesGrid);
        } else if (tab.equals(infoTab)) {
            contentHorizontalLayout.add(workingServerForm);
        }
    }

    public void loadInfo(UUID clusterId, ServerConfig serverConfig, WorkingServerDto serverDto) {
        workingServerForm.bind(serverConfig, clusterId, serverDto);

        // null - ошибка получения требований
        List<IAssignmentRuleInfo> rules = serverServiceHelper.getAssignmentRules(serverConfig, clusterId,
                serverDto.getWorkingServerId());
        // On failure the helper has already shown a notification; an empty list clears the grid
        // and gives a badge of 0.
        if (rules == null) {
            rules = new ArrayList<>();
        }
        assignmentRulesGrid.fillGrid(serverConfig, clusterId, serverDto, rules);

        infoTab.setLabel(serverDto.getName());
        ViewUtil.setBadge(rulesTab, rules.size());

        // A reload does not change the tab selection, so the selection listener would not fire and
        // the area would keep the previous server's content or stay empty.
        setContent(tabs.getSelectedTab());
    }
}
