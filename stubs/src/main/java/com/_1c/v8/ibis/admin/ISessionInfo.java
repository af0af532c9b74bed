// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface ISessionInfo {
    UUID getSid();
    int getSessionId();
    UUID getInfoBaseId();
    UUID getWorkingProcessId();
    UUID getConnectionId();
    String getUserName();
    String getHost();
    String getAppId();
    Date getStartedAt();
    Date getLastActiveAt();
    List<ILicenseInfo> getLicenses();
}
