// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.Date;
import java.util.UUID;

public interface IInfoBaseInfo {
    UUID getInfoBaseId();
    String getName();
    void setName(String v);
    String getDescr();
    void setDescr(String v);
    int getSecurityLevel();
    String getDbServerName();
    void setDbServerName(String v);
    String getDbms();
    void setDbms(String v);
    String getDbName();
    void setDbName(String v);
    String getDbUser();
    void setDbUser(String v);
    String getDbPassword();
    void setDbPassword(String v);
    int getLicenseDistributionAllowed();
    void setLicenseDistributionAllowed(int v);
    String getLocale();
    void setLocale(String v);
    int getDateOffset();
    void setDateOffset(int v);
    boolean isSessionsDenied();
    void setSessionsDenied(boolean v);
    Date getDeniedFrom();
    void setDeniedFrom(Date v);
    Date getDeniedTo();
    void setDeniedTo(Date v);
    String getDeniedMessage();
    void setDeniedMessage(String v);
    String getDeniedParameter();
    void setDeniedParameter(String v);
    String getPermissionCode();
    void setPermissionCode(String v);
    boolean isScheduledJobsDenied();
    void setScheduledJobsDenied(boolean v);
    String getExternalSessionManagerConnectionString();
    void setExternalSessionManagerConnectionString(String v);
    boolean isExternalSessionManagerRequired();
    void setExternalSessionManagerRequired(boolean v);
    String getSecurityProfileName();
    void setSecurityProfileName(String v);
    String getSafeModeSecurityProfileName();
    void setSafeModeSecurityProfileName(String v);
}
