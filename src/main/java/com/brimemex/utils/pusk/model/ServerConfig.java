/*
 * Describes one server entry together with the live resources attached to it at runtime. The
 * @Expose fields are the persisted settings: agent and RAS hosts and ports, whether a local RAS is
 * used and with which version and file path, autoconnect, a description and the agent version
 * text. The unannotated fields hold the local RAS process, the agent connector and the agent
 * connection. A Gson limited to @Expose fields neither saves nor restores those three, so they are
 * null after loading until their setters are called.
 */
package com.brimemex.utils.pusk.model;

import com._1c.v8.ibis.admin.IAgentAdminConnection;
import com._1c.v8.ibis.admin.client.IAgentAdminConnector;
import com.google.gson.annotations.Expose;

public class ServerConfig {
    @Expose
    private String description;
    @Expose
    private String agentHost;
    @Expose
    private Integer agentPort;
    @Expose
    private String rasHost;
    @Expose
    private Integer rasPort;
    @Expose
    private boolean useLocalRas;
    @Expose
    private String localRasV8version;
    @Expose
    private String rasFilePath;
    @Expose
    private boolean autoconnect;
    @Expose
    private String agentVersion;

    private Process localRASProcess;
    private IAgentAdminConnector agentConnector;
    private IAgentAdminConnection agentConnection;

    /**
     * Gson calls this no-argument constructor before writing JSON values, so these defaults apply
     * only to fields absent from the file.
     */
    public ServerConfig() {
        initEmptyFields();
    }

    private void initEmptyFields() {
        if (description == null) {
            description = "";
        }
        if (localRasV8version == null) {
            localRasV8version = "";
        }
        if (agentVersion == null) {
            // Until a real version is stored, this holds a fixed not-connected text instead of
            // null.
            agentVersion = "не подключено";
        }
    }

    /**
     * Builds "host:port" from the RAS settings; for example, rasHost "srv1" and rasPort 1545 give
     * "srv1:1545". A null rasHost throws NullPointerException, and so does a null rasPort when it
     * is unboxed for Integer.toString.
     */
    public String getServerKey() {
        return rasHost.concat(":").concat(Integer.toString(rasPort));
    }

    /**
     * Replaces the connection settings in one call. Description, agentVersion and the runtime
     * process, connector and connection are left as they were.
     */
    public void setServerNewProperties(String agentHost, Integer agentPort, String rasHost, Integer rasPort, boolean useLocalRas, String localRasV8version, String rasFilePath, boolean autoconnect) {
        this.agentHost = agentHost;
        this.agentPort = agentPort;
        this.rasHost = rasHost;
        this.rasPort = rasPort;
        this.useLocalRas = useLocalRas;
        this.localRasV8version = localRasV8version;
        this.rasFilePath = rasFilePath;
        this.autoconnect = autoconnect;
    }

    @Override
    public String toString() {
        // Uses the same host:port pair as getServerKey, but string concatenation prints "null" for
        // a missing value instead of throwing.
        return "ServerConfig{" + rasHost + ":" + rasPort + "}";
    }

    public String getDescription() {
        return this.description;
    }

    public String getAgentHost() {
        return this.agentHost;
    }

    public Integer getAgentPort() {
        return this.agentPort;
    }

    public String getRasHost() {
        return this.rasHost;
    }

    public Integer getRasPort() {
        return this.rasPort;
    }

    public boolean isUseLocalRas() {
        return this.useLocalRas;
    }

    public String getLocalRasV8version() {
        return this.localRasV8version;
    }

    public String getRasFilePath() {
        return this.rasFilePath;
    }

    public boolean isAutoconnect() {
        return this.autoconnect;
    }

    public String getAgentVersion() {
        return this.agentVersion;
    }

    public Process getLocalRASProcess() {
        return this.localRASProcess;
    }

    public IAgentAdminConnector getAgentConnector() {
        return this.agentConnector;
    }

    public IAgentAdminConnection getAgentConnection() {
        return this.agentConnection;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setAgentHost(final String agentHost) {
        this.agentHost = agentHost;
    }

    public void setAgentPort(final Integer agentPort) {
        this.agentPort = agentPort;
    }

    public void setRasHost(final String rasHost) {
        this.rasHost = rasHost;
    }

    public void setRasPort(final Integer rasPort) {
        this.rasPort = rasPort;
    }

    public void setUseLocalRas(final boolean useLocalRas) {
        this.useLocalRas = useLocalRas;
    }

    public void setLocalRasV8version(final String localRasV8version) {
        this.localRasV8version = localRasV8version;
    }

    public void setRasFilePath(final String rasFilePath) {
        this.rasFilePath = rasFilePath;
    }

    public void setAutoconnect(final boolean autoconnect) {
        this.autoconnect = autoconnect;
    }

    public void setAgentVersion(final String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public void setLocalRASProcess(final Process localRASProcess) {
        this.localRASProcess = localRASProcess;
    }

    public void setAgentConnector(final IAgentAdminConnector agentConnector) {
        this.agentConnector = agentConnector;
    }

    public void setAgentConnection(final IAgentAdminConnection agentConnection) {
        this.agentConnection = agentConnection;
    }
}
