// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.UUID;

public interface IAssignmentRuleInfo {
    UUID getAssignmentRuleId();
    String getObjectType();
    void setObjectType(String v);
    int getRuleType();
    void setRuleType(int v);
    String getInfoBaseName();
    void setInfoBaseName(String v);
    String getApplicationExt();
    void setApplicationExt(String v);
    int getPriority();
    void setPriority(int v);
}
