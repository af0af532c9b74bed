// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.UUID;

public class AssignmentRuleInfo implements IAssignmentRuleInfo {
    UUID assignmentRuleId = Agent.ZERO;
    String objectType = "", infoBaseName = "", applicationExt = "";
    int ruleType, priority;

    public AssignmentRuleInfo() {}

    public UUID getAssignmentRuleId() { return assignmentRuleId; }
    public String getObjectType() { return objectType; }
    public void setObjectType(String v) { objectType = Agent.str(v); }
    public int getRuleType() { return ruleType; }
    public void setRuleType(int v) { ruleType = v; }
    public String getInfoBaseName() { return infoBaseName; }
    public void setInfoBaseName(String v) { infoBaseName = Agent.str(v); }
    public String getApplicationExt() { return applicationExt; }
    public void setApplicationExt(String v) { applicationExt = Agent.str(v); }
    public int getPriority() { return priority; }
    public void setPriority(int v) { priority = v; }
}
