/*
 * Carries what a listener needs after an assignment rule is moved within an AssignmentRulesGrid:
 * the cluster id, the working server id, the rule id and the ServerConfig of the server. The
 * constructor sets all four values once, and they are only read back through getters, so each
 * event keeps exactly what it was built with.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.grids.AssignmentRulesGrid;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("assignmentRulePositionChanged")
public class AssignmentRulePositionChangedEvent extends ComponentEvent<AssignmentRulesGrid> {
    private UUID workingServerId;
    private ServerConfig serverConfig;
    private UUID clusterId;
    private UUID ruleId;

    /**
     * The parameter order differs from the field order, but each value goes to its own field. None
     * is checked for null, so a getter returns null for any value the caller left out.
     */
    public AssignmentRulePositionChangedEvent(AssignmentRulesGrid source, boolean fromClient,
                                        @EventData("clusterId") UUID clusterId,
                                        @EventData("workingServerId") UUID workingServerId,
                                        @EventData("ruleId") UUID ruleId,
                                        @EventData("serverConfig") ServerConfig serverConfig) {
        super(source, fromClient);
        this.clusterId = clusterId;
        this.serverConfig = serverConfig;
        this.workingServerId = workingServerId;
        this.ruleId = ruleId;
    }

    public UUID getWorkingServerId() {
        return workingServerId;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public UUID getRuleId() {
        return ruleId;
    }
}
