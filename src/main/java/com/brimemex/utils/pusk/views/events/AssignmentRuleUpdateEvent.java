/*
 * Gives a listener the IAssignmentRuleInfo of a rule edited in an AssignmentRuleForm; the
 * constructor stores it once and getRule returns it.
 */
package com.brimemex.utils.pusk.views.events;

import com._1c.v8.ibis.admin.IAssignmentRuleInfo;
import com.brimemex.utils.pusk.views.components.forms.AssignmentRuleForm;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.EventData;

@DomEvent("assignmentRuleCreated")
public class AssignmentRuleUpdateEvent extends ComponentEvent<AssignmentRuleForm> {
    private IAssignmentRuleInfo rule;

    /**
     * Unlike the registration event, only the rule object travels here, with no cluster id, server
     * id or ServerConfig.
     */
    public AssignmentRuleUpdateEvent(AssignmentRuleForm source, boolean fromClient,
                                     @EventData("rule") IAssignmentRuleInfo rule) {
        super(source, fromClient);
        this.rule = rule;
    }

    public IAssignmentRuleInfo getRule() {
        return rule;
    }
}
