/*
 * Carries the identifiers passed when an AssignmentRuleForm registers a rule: the cluster id, the
 * working server id, the rule id and the ServerConfig of the server. The constructor stores each
 * value as given and the getters return it unchanged, so the event holds nothing beyond what the
 * form passes in.
 */
package com.brimemex.utils.pusk.views.events;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.forms.AssignmentRuleForm;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

import java.util.UUID;

@DomEvent("assignmentRuleCreated")
public class AssignmentRuleRegEvent extends ComponentEvent<AssignmentRuleForm> {
    private UUID workingServerId;
    private ServerConfig serverConfig;
    private UUID clusterId;
    private UUID ruleId;

    public AssignmentRuleRegEvent(AssignmentRuleForm source, boolean fromClient,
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
