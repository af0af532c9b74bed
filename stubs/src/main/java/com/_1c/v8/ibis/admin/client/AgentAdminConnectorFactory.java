// Stand-in for 1C's admin API (com._1c.v8.ibis.admin), used because the real library and a RAS server cannot be had here.
package com._1c.v8.ibis.admin.client;

import com._1c.v8.ibis.admin.IAgentAdminConnection;
import com._1c.v8.ibis.admin.StandInConnection;

/** Connects to the in-memory fake agent registered under "host:port" (see StandInConnection). */
public class AgentAdminConnectorFactory implements IAgentAdminConnectorFactory {
    public AgentAdminConnectorFactory() {}

    public IAgentAdminConnector createConnector(long timeout) {
        return new IAgentAdminConnector() {
            public IAgentAdminConnection connect(String address, int port) { return new StandInConnection(address, port); }
            public void close(IAgentAdminConnection connection) { ((StandInConnection) connection).close(); }
        };
    }
}
