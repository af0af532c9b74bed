/*
 * Models the Windows service that runs the 1C:Enterprise server agent, reading its settings from
 * the service's command line and rebuilding that command line from them. The full constructor
 * parses path at once through updateParameters, while the no-argument constructor fills defaults
 * for a new service. getBinPathParams turns the fields back into agent options. getServerConfig
 * chooses how to reach the cluster: through a running RAS service bound to this agent's port, or
 * through a local RAS pointed at that port.
 */
package com.brimemex.utils.pusk.model.service;

import com.brimemex.utils.pusk.exceptions.InitializationException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.RegExp;
import com.brimemex.utils.pusk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;

public class AgentService extends CommonService {
    /**
     * Data directory taken from the -d option; it stays null when the default constructor runs off
     * Windows.
     */
    private String srvinfo;
    private Integer agentPort = 1540;
    private Integer managerPort = 1541;
    /**
     * Both range bounds stay null unless a -range option is parsed or the default constructor sets
     * them.
     */
    private Integer portRangeStart;
    private Integer portRangeEnd;
    private String version;
    private boolean debug = false;
    private SystemInfo si = new SystemInfo();
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentService.class);
    private static final String SEPARATOR = File.separator;
    private static final String SERVICE_NAME = "1C:Enterprise 8.3 Server Agent";

    public AgentService(String name, String displayName, String state, String path, String userName, String startType) {
        super(name, displayName, state, path, userName, startType);
        updateParameters();
    }

    public AgentService() {
        name = SERVICE_NAME;
        displayName = SERVICE_NAME;
        agentPort = 1540;
        managerPort = 1541;
        portRangeStart = 1560;
        portRangeEnd = 1591;
        if (Utils.isWindows()) {
            srvinfo = String.format("C:%sProgram Files%s1cv8%ssrvinfo", SEPARATOR, SEPARATOR, SEPARATOR);
        }
    }

    /**
     * Expects path to be the quoted executable followed by its options. Ports and range are
     * overwritten only when their option is found; -port and -regport must be numeric or
     * Integer.valueOf throws NumberFormatException.
     */
    public void updateParameters() {
        LOGGER.debug("Обнаружена служба со следующим путем: " + path);
        // For a path of "C:\1cv8\bin\ragent.exe" -srvc, the quote-space follows the executable, so
        // substring(1, pos) drops the opening quote and gives C:\1cv8\bin\ragent.exe; with no
        // quote-space the whole path is used.
        int pos = path.indexOf("\" ");
        binPath = pos > 0 ? path.substring(1, pos) : path;

        String agentPortString = RegExp.getParamValue(path, "port", false);
        if (!agentPortString.isEmpty()) {
            agentPort = Integer.valueOf(agentPortString);
        }

        String managerPortString = RegExp.getParamValue(path, "regport", false);
        if (!managerPortString.isEmpty()) {
            managerPort = Integer.valueOf(managerPortString);
        }

        // Unlike the ports, srvinfo is replaced even when the -d option is absent.
        srvinfo = RegExp.getParamValue(path, "d", true);
        String portRange = RegExp.getParamValue(path, "range", false);
        if (!portRange.isEmpty()) {
            // For -range 1560:1591 the first replace cuts from the colon onward, giving 1560, and
            // the second cuts up to the last colon, giving 1591.
            portRangeStart = Integer.valueOf(portRange.replaceFirst(":.*", ""));
            portRangeEnd = Integer.valueOf(portRange.replaceFirst(".*:", ""));
        }
        debug = RegExp.isContainParam(path, "debug");
        version = Utils.getFileVersion(binPath);
    }

    @Override
    public ServerConfig getServerConfig() throws InitializationException {
        // Takes the first running RAS service whose agent address ends with a colon and this
        // agent's port, so for port 1540 an address ending in :1540 matches.
        List<CommonService> rasServices = getServices("ras", RasService.class);
        RasService rasService = null;
        for (CommonService commonService : rasServices) {
            RasService currentRasService = (RasService) commonService;
            if (currentRasService.isRunning()
                    && currentRasService.getAgentAddress().endsWith(":" + getAgentPort())) {
                rasService = currentRasService;
                break;
            }
        }
        ServerConfig serverConfig = new ServerConfig();
        if (rasService != null) {
            // Запущенная служба RAS, привязанная к порту этого агента, используется напрямую
            serverConfig.setRasHost("localhost");
            serverConfig.setRasPort(rasService.getPort());
        } else {
            // The RAS path comes from swapping the executable name; this changes binPath only when
            // it contains ragent.exe in that exact case.
            String rasBinPath = getBinPath().replace("ragent.exe", "ras.exe");
            if (new File(rasBinPath).exists()) {
                // Если рядом с ragent.exe есть ras.exe, то используем его
                serverConfig.setRasFilePath(rasBinPath);
            }
            // Локальный RAS подключается к порту этого агента
            serverConfig.setAgentPort(getAgentPort());
            serverConfig.setUseLocalRas(true);
        }
        return serverConfig;
    }


    @Override
    protected String getDependValue() {
        return "Dnscache/Tcpip/lanmanworkstation/lanmanserver";
    }


    @Override
    protected String getBinPathParams() {
        List<String> params = new ArrayList<>();
        // A range string such as 1560:1591 is built only when both bounds are known; otherwise
        // null is passed.
        String portRange = portRangeStart != null && portRangeEnd != null
                ? portRangeStart + ":" + portRangeEnd
                : null;
        Utils.addCmd(params, "-srvc", "", null);
        Utils.addCmd(params, "-agent", "", null);
        Utils.addCmd(params, "-port", agentPort.toString(), null);
        Utils.addCmd(params, "-regport", managerPort.toString(), null);
        Utils.addCmd(params, "-range", portRange, null);
        Utils.addCmd(params, "-d", srvinfo, "\\\"");
        // Debug passes an empty value when on and null when off, the same null used for an unset
        // range.
        Utils.addCmd(params, "-debug", debug ? "" : null, null);
        return String.join(" ", params);
    }

    @Override
    public String getDescription() {
        // With no version read, String.format yields ragent (null).
        return String.format("ragent (%s)", version);
    }

    public String getSrvinfo() {
        return srvinfo;
    }

    public Integer getAgentPort() {
        return agentPort;
    }

    public Integer getManagerPort() {
        return managerPort;
    }

    public Integer getPortRangeStart() {
        return portRangeStart;
    }

    public Integer getPortRangeEnd() {
        return portRangeEnd;
    }

    public String getVersion() {
        return version;
    }

    public boolean isDebug() {
        return debug;
    }

    public SystemInfo getSi() {
        return si;
    }

    public void setSrvinfo(final String srvinfo) {
        this.srvinfo = srvinfo;
    }

    public void setAgentPort(final Integer agentPort) {
        this.agentPort = agentPort;
    }

    public void setManagerPort(final Integer managerPort) {
        this.managerPort = managerPort;
    }

    public void setPortRangeStart(final Integer portRangeStart) {
        this.portRangeStart = portRangeStart;
    }

    public void setPortRangeEnd(final Integer portRangeEnd) {
        this.portRangeEnd = portRangeEnd;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public void setSi(final SystemInfo si) {
        this.si = si;
    }

}
