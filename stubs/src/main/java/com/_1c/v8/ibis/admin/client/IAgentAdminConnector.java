// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin.client;

import com._1c.v8.ibis.admin.IAgentAdminConnection;

public interface IAgentAdminConnector {
    IAgentAdminConnection connect(String address, int port);
    void close(IAgentAdminConnection connection);
}
