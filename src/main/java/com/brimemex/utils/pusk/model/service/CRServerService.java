/*
 * Models the Windows service of the 1C:Enterprise configuration repository server in the same way
 * as the agent. The full constructor parses the service path through updateParameters, and the
 * no-argument constructor only sets the name and the default port 1542. getBinPathParams turns
 * srvinfo and port back into command-line options.
 */
package com.brimemex.utils.pusk.model.service;

import com.brimemex.utils.pusk.utils.RegExp;
import com.brimemex.utils.pusk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRServerService extends CommonService {
    private String srvinfo;
    private Integer port = 1542;
    private String version;
    private static final Logger LOGGER = LoggerFactory.getLogger(CRServerService.class);
    private static final String SERVICE_NAME = "1C:Enterprise 8 Configuration Repository Server";

    public CRServerService(String name, String displayName, String state, String path, String userName, String startType) {
        super(name, displayName, state, path, userName, startType);
        updateParameters();
    }

    public CRServerService() {
        name = SERVICE_NAME;
        displayName = SERVICE_NAME;
        port = 1542;
    }

    public void updateParameters() {
        LOGGER.debug("Обнаружена служба со следующим путем: " + path);

        int pos = path.indexOf("\" ");
        binPath = pos > 0 ? path.substring(1, pos) : path;

        // The value is trimmed before the empty check, so a blank value keeps the current port
        // instead of reaching Integer.valueOf; a non-numeric one throws NumberFormatException.
        String portString = RegExp.getParamValue(path, "port", false).trim();
        if (!portString.isEmpty()) {
            port = Integer.valueOf(portString.trim());
        }

        // srvinfo is replaced even when -d is absent, and version is read from the executable path
        // extracted above.
        srvinfo = RegExp.getParamValue(path, "d", true);
        version = Utils.getFileVersion(binPath);
    }

    @Override
    protected String getBinPathParams() {
        List<String> params = new ArrayList<>();
        Utils.addCmd(params, "-srvc", "", null);
        Utils.addCmd(params, "-port", String.valueOf(port), null);
        Utils.addCmd(params, "-d", srvinfo, "\\\"");
        return String.join(" ", params);
    }

    @Override
    public String getDescription() {
        // With no version read, String.format yields crserver (null).
        return String.format("crserver (%s)", version);
    }

    public String getSrvinfo() {
        return srvinfo;
    }

    public Integer getPort() {
        return port;
    }

    public String getVersion() {
        return version;
    }

    public void setSrvinfo(final String srvinfo) {
        this.srvinfo = srvinfo;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

}
