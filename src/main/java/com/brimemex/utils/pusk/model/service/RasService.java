/*
 * Describes an installed remote administration server service. The full-argument constructor
 * parses the service's command line (path) into the executable path, the listening port, the agent
 * address and the file version. The no-argument constructor sets defaults instead: agent at
 * localhost:1540 and port 1545. getServerConfig turns this state into a ServerConfig that either
 * targets the running service or asks for a local server to be started from the executable.
 * getBinPathParams rebuilds the argument string from port and agentAddress.
 */
package com.brimemex.utils.pusk.model.service;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.RegExp;
import com.brimemex.utils.pusk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RasService extends CommonService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RasService.class);

    private static final String SERVICE_NAME = "1C:Enterprise 8.3 Remote Administration Server";
    private String agentAddress;
    /**
     * Kept when the parsed path carries no port parameter.
     */
    private Integer port = 1545;
    private String version;

    public RasService(String name, String displayName, String state, String path, String userName, String startType) {
        super(name, displayName, state, path, userName, startType);
        updateParameters();
    }

    public RasService() {
        this.name = SERVICE_NAME;
        this.displayName = SERVICE_NAME;
        this.agentAddress = "localhost:1540";
        this.port = 1545;
    }

    public void updateParameters() {

        LOGGER.debug("Обнаружена служба со следующим путем: " + path);

        // The path is expected to start with a quoted executable followed by arguments, so the
        // quote-space pair closes it. For example, "\"C:\\x\\ras.exe\" cluster --port=1545
        // localhost:1540" gives binPath C:\x\ras.exe. When the pair is absent (-1) or at index 0,
        // the whole path is kept.
        int pos = path.indexOf("\" ");
        binPath = pos > 0
                ? path.substring(1, pos)
                : path;

        String portString = RegExp.getParamValue(path, "port", false).trim();

        if (!portString.isEmpty()) {
            port = Integer.valueOf(portString.trim());
        }
        // Takes the last space-separated host:port token at the end of the path, e.g.
        // localhost:1540.
        agentAddress = RegExp.getParamValue(path, " ([^ ]+:\\d+)$");

        version = Utils.getFileVersion(binPath);

    }

    @Override
    public ServerConfig getServerConfig(){
        ServerConfig serverConfig = new ServerConfig();
        // A running service is reached on its own port. Otherwise useLocalRas makes the connection
        // code launch a server from binPath first.
        if (isRunning()) {
            serverConfig.setRasHost("localhost");
            serverConfig.setRasPort(getPort());
        } else {
            serverConfig.setRasFilePath(getBinPath());
            // Integer.valueOf throws NumberFormatException when the extracted text is not a whole
            // number.
            serverConfig.setAgentPort(Integer.valueOf(RegExp.getParamValue(getAgentAddress(), ".*", false)));
            serverConfig.setUseLocalRas(true);
        }
        return serverConfig;
    }

    @Override
    protected String getBinPathParams() {
        List<String> params = new ArrayList<>();
        Utils.addCmd(params, "cluster", "", null);
        Utils.addCmd(params, "--service", "", null);
        Utils.addCmd(params, "--port=" + port, "", null);
        Utils.addCmd(params, agentAddress, "", null);
        return String.join(" ", params);
    }

    @Override
    public String getDescription() {
        return String.format("ras (%s)", version);
    }

    public String getAgentAddress() {
        return agentAddress;
    }
    public Integer getPort() {
        return port;
    }

    public String getVersion() {
        return version;
    }

    public void setAgentAddress(final String agentAddress) {
        this.agentAddress = agentAddress;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public void setVersion(final String version) {
        this.version = version;
    }
}
