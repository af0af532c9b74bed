// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.Date;
import java.util.UUID;

public class InfoBaseInfo implements IInfoBaseInfo, IInfoBaseInfoShort {
    UUID infoBaseId = Agent.ZERO;
    int securityLevel, licenseDistributionAllowed, dateOffset;
    String name = "", descr = "", dbServerName = "", dbms = "", dbName = "", dbUser = "", dbPassword = "", locale = "",
            deniedMessage = "", deniedParameter = "", permissionCode = "", externalSessionManagerConnectionString = "",
            securityProfileName = "", safeModeSecurityProfileName = "";
    boolean sessionsDenied, scheduledJobsDenied, externalSessionManagerRequired;
    Date deniedFrom = new Date(0), deniedTo = new Date(0);

    public InfoBaseInfo() {}
    public InfoBaseInfo(int securityLevel) { this.securityLevel = securityLevel; }
    public InfoBaseInfo(UUID infoBaseId, int securityLevel) { this.infoBaseId = infoBaseId; this.securityLevel = securityLevel; }

    public UUID getInfoBaseId() { return infoBaseId; }
    public String getName() { return name; }
    public void setName(String v) { name = Agent.str(v); }
    public String getDescr() { return descr; }
    public void setDescr(String v) { descr = Agent.str(v); }
    public int getSecurityLevel() { return securityLevel; }
    public String getDbServerName() { return dbServerName; }
    public void setDbServerName(String v) { dbServerName = Agent.str(v); }
    public String getDbms() { return dbms; }
    public void setDbms(String v) { dbms = Agent.str(v); }
    public String getDbName() { return dbName; }
    public void setDbName(String v) { dbName = Agent.str(v); }
    public String getDbUser() { return dbUser; }
    public void setDbUser(String v) { dbUser = Agent.str(v); }
    public String getDbPassword() { return dbPassword; }
    public void setDbPassword(String v) { dbPassword = Agent.str(v); }
    public int getLicenseDistributionAllowed() { return licenseDistributionAllowed; }
    public void setLicenseDistributionAllowed(int v) { licenseDistributionAllowed = v; }
    public String getLocale() { return locale; }
    public void setLocale(String v) { locale = Agent.str(v); }
    public int getDateOffset() { return dateOffset; }
    public void setDateOffset(int v) { dateOffset = v; }
    public boolean isSessionsDenied() { return sessionsDenied; }
    public void setSessionsDenied(boolean v) { sessionsDenied = v; }
    public Date getDeniedFrom() { return deniedFrom; }
    public void setDeniedFrom(Date v) { deniedFrom = Agent.date(v); }
    public Date getDeniedTo() { return deniedTo; }
    public void setDeniedTo(Date v) { deniedTo = Agent.date(v); }
    public String getDeniedMessage() { return deniedMessage; }
    public void setDeniedMessage(String v) { deniedMessage = Agent.str(v); }
    public String getDeniedParameter() { return deniedParameter; }
    public void setDeniedParameter(String v) { deniedParameter = Agent.str(v); }
    public String getPermissionCode() { return permissionCode; }
    public void setPermissionCode(String v) { permissionCode = Agent.str(v); }
    public boolean isScheduledJobsDenied() { return scheduledJobsDenied; }
    public void setScheduledJobsDenied(boolean v) { scheduledJobsDenied = v; }
    public String getExternalSessionManagerConnectionString() { return externalSessionManagerConnectionString; }
    public void setExternalSessionManagerConnectionString(String v) { externalSessionManagerConnectionString = Agent.str(v); }
    public boolean isExternalSessionManagerRequired() { return externalSessionManagerRequired; }
    public void setExternalSessionManagerRequired(boolean v) { externalSessionManagerRequired = v; }
    public String getSecurityProfileName() { return securityProfileName; }
    public void setSecurityProfileName(String v) { securityProfileName = Agent.str(v); }
    public String getSafeModeSecurityProfileName() { return safeModeSecurityProfileName; }
    public void setSafeModeSecurityProfileName(String v) { safeModeSecurityProfileName = Agent.str(v); }
}
