/*
 * Base class for a Windows service that is managed through the sc command and discovered through
 * WMI. getServices queries Win32_Service by executable name and builds one subclass instance per
 * match through its six-String constructor. create, config, start, stop, delete and getStatus each
 * build an sc argument list and run it with Utils.createAndRunProcess. The state field is a cache
 * that only getStatus and setState refresh, and isRunning, start and stop rely on it. Subclasses
 * supply getDescription and can extend the binPath and depend= values.
 */
package com.brimemex.utils.pusk.model.service;

import com.brimemex.utils.pusk.exceptions.InitializationException;
import com.brimemex.utils.pusk.exceptions.ScriptException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.ServiceState;
import com.brimemex.utils.pusk.utils.Utils;
import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import oshi.util.platform.windows.WmiQueryHandler;
import oshi.util.platform.windows.WmiUtil;

public abstract class CommonService {
    protected String name;
    protected String displayName;
    protected String userName;
    protected String password;
    protected String path;
    protected String binPath;
    protected String startType;
    protected ServiceState state;
    /**
     * Cleared by config and set to true again only by a start or stop that actually ran, so false
     * marks a config that no start or stop has followed yet.
     */
    protected boolean isSaved = true;

    /**
     * The parameter order must match the six values getServices passes by reflection. startType is
     * lowercased, so WMI "Auto" becomes "auto", and a null startType throws NullPointerException.
     */
    public CommonService(String name, String displayName, String state, String path, String userName, String startType) {
        this.name = name;
        this.displayName = displayName;
        this.state = ServiceState.getValue(state);
        this.path = path;
        this.userName = userName;
        this.startType = startType.toLowerCase();
    }

    /**
     * Defaults for a new service: the logon account is ".<separator>USR1CV8" and the start type is
     * auto. name, binPath and state stay null until they are set.
     */
    public CommonService() {
        userName = String.format(".%sUSR1CV8", File.separator);
        startType = "auto";
    }

    /**
     * Passes the same parameters as create to sc config, then clears isSaved; configAndRestart
     * follows this with restart.
     */
    public void config() throws ScriptException {
        List<String> cmd = new ArrayList<>();
        cmd.add("sc");
        cmd.add("config");
        addServiceParams(cmd);
        Utils.createAndRunProcess(cmd);
        setSaved(false);
    }

    public void configAndRestart() throws ScriptException {
        config();
        restart();
    }

    public void create() throws ScriptException {
        List<String> cmd = new ArrayList<>();
        cmd.add("sc");
        cmd.add("create");
        addServiceParams(cmd);
        Utils.createAndRunProcess(cmd);
    }

    /**
     * Appends the arguments in sc's "option= value" form: the quoted name, then binPath, start
     * type, account, password, display name and dependencies. Whether null values are written is
     * decided by Utils.addCmd.
     */
    private void addServiceParams(List<String> cmd) {
        cmd.add("\"" + name + "\"");
        Utils.addCmd(cmd, "binPath=", getBinPathValue(), "\"");
        Utils.addCmd(cmd, "start=", startType, null);
        Utils.addCmd(cmd, "obj=", userName, "\"");
        Utils.addCmd(cmd, "password=", password, "\"");
        Utils.addCmd(cmd, "displayname=", displayName, "\"");
        Utils.addCmd(cmd, "depend=", getDependValue(), null);
    }

    public ServerConfig getServerConfig() throws InitializationException {
        return new ServerConfig();
    }

    protected String getDependValue() {
        return null;
    }

    /**
     * Wraps binPath in backslash-escaped quotes so the path keeps its quotes inside the binPath=
     * value, then appends the subclass parameters after a space. Example: C:\srv\app.exe with
     * params "-port 1540" gives \"C:\srv\app.exe\" -port 1540; empty params add nothing.
     */
    private String getBinPathValue() {
        String binPathValue = "\\\"" + binPath + "\\\"";
        String params = getBinPathParams();
        if (!params.isEmpty()) {
            binPathValue += " " + params;
        }
        return binPathValue;
    }

    /**
     * Empty by default; a null return from an override would throw at the isEmpty check in
     * getBinPathValue.
     */
    protected String getBinPathParams() {
        return "";
    }

    /**
     * Returns without running any command when the cached state is not RUNNING, so a stale cache
     * can skip the stop. isSaved becomes true only after the wait succeeds.
     */
    public void stop() throws ScriptException {
        if (!isRunning()) return;
        List<String> cmd = new ArrayList<>();
        cmd.add("sc");
        cmd.add("stop");
        cmd.add(name);
        Utils.createAndRunProcess(cmd);
        checkStatus(ServiceState.STOPPED, "Остановка");
        isSaved = true;
    }

    /**
     * Polls up to 10 times and sleeps 2.5 s before each sc query, so the wait is at least 2.5 s
     * and at most about 25 s plus query time. getStatus stores each result in state, so the check
     * after the loop sees the last polled value and throws with the action name if it differs from
     * the target.
     */
    private void checkStatus(ServiceState resultState, String action) throws ScriptException {
        for (int i = 0; i < 10; i++) {
            Utils.sleep(2500);
            if (getStatus().equals(resultState)) {
                break;
            }
        }
        if (!state.equals(resultState)) {
            throw new ScriptException(action + " службы выполняется дольше ожидаемого времени. ");
        }
    }

    /**
     * Mirrors stop: it skips when the cache already says RUNNING, otherwise it runs sc start and
     * waits for RUNNING.
     */
    public void start() throws ScriptException {
        if (isRunning()) return;
        List<String> cmd = new ArrayList<>();
        cmd.add("sc");
        cmd.add("start");
        cmd.add(name);
        Utils.createAndRunProcess(cmd);
        checkStatus(ServiceState.RUNNING, "Запуск");
        isSaved = true;
    }


    /**
     * Runs sc delete without stopping the service first and leaves the cached state unchanged.
     */
    public void delete() throws ScriptException {
        List<String> cmd = new ArrayList<>();
        cmd.add("sc");
        cmd.add("delete");
        cmd.add(name);
        Utils.createAndRunProcess(cmd);
    }

    /**
     * A failed stop ends the call before start runs, and each failure message gets a hint
     * appended. If the cache did not say RUNNING, the call only starts the service.
     */
    public void restart() throws ScriptException {
        try {
            stop();
        } catch (ScriptException e) {
            throw new ScriptException(e.getMessage() + " Попробуйте выполнить запуск службы самостоятельно.");
        }
        try {
            start();
        } catch (ScriptException e) {
            throw new ScriptException(e.getMessage() + " Попробуйте обновить статус службы самостоятельно.");
        }
    }

    /**
     * Classifies the sc query output by substring, testing STOPPED before RUNNING; any other
     * output maps to OTHER. The result is also stored in state, which refreshes the cache the
     * other methods read.
     */
    public ServiceState getStatus() throws ScriptException {
        List<String> cmd = new ArrayList<>();
        cmd.add("sc");
        cmd.add("query");
        cmd.add(name);
        String fullInfo = Utils.createAndRunProcess(cmd);
        if (fullInfo.contains("STOPPED")) {
            state = ServiceState.STOPPED;
        } else if (fullInfo.contains("RUNNING")) {
            state = ServiceState.RUNNING;
        } else {
            state = ServiceState.OTHER;
        }
        return state;
    }

    /**
     * Matches services whose PathName contains exe through a WMI LIKE pattern; no matches give an
     * empty list. Each match is built through commonServiceClass's public six-String constructor
     * in this order: name, display name, state, path, start account, start mode. A missing
     * constructor or a failed instantiation is wrapped in InitializationException, but the WMI
     * query itself runs outside the try.
     */
    public static List<CommonService> getServices(String exe, Class commonServiceClass) throws InitializationException {
        List<CommonService> commonServices = new ArrayList<>();
        WbemcliUtil.WmiQuery<ServiceProperty> serviceQuery = new WbemcliUtil.WmiQuery("Win32_Service WHERE PathName LIKE \"%" + exe + "%\"", ServiceProperty.class);
        WmiQueryHandler wmiQueryHandler = WmiQueryHandler.createInstance();
        WbemcliUtil.WmiResult<ServiceProperty> services = wmiQueryHandler.queryWMI(serviceQuery);
        try {
            Constructor<CommonService> commonServiceConstructor = commonServiceClass.getConstructor(String.class, String.class, String.class, String.class, String.class, String.class);
            for (int i = 0; i < services.getResultCount(); i++) {
                commonServices.add(commonServiceConstructor.newInstance(
                        WmiUtil.getString(services, ServiceProperty.NAME, i),
                        WmiUtil.getString(services, ServiceProperty.DISPLAYNAME, i),
                        WmiUtil.getString(services, ServiceProperty.STATE, i),
                        WmiUtil.getString(services, ServiceProperty.PATHNAME, i),
                        WmiUtil.getString(services, ServiceProperty.STARTNAME, i),
                        WmiUtil.getString(services, ServiceProperty.STARTMODE, i)
                ));
            }
            return commonServices;
        } catch (Exception e) {
            throw new InitializationException("Не удалось создать сервис " + exe + ". " + e);
        }
    }

    /**
     * Compares by name only. It overloads Object.equals instead of overriding it, so collections
     * still compare instances by identity.
     */
    public boolean equals(CommonService service) {
        return this.name.equals(service.name);
    }

    /**
     * Reads only the cached state; call getStatus first to get a live answer.
     */
    public boolean isRunning() {
        return ServiceState.RUNNING.equals(this.state);
    }

    public boolean isStopped() {
        return ServiceState.STOPPED.equals(this.state);
    }

    public abstract String getDescription();

    @Override
    public String toString() {
        return "CommonService{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * The constant names serve as the Win32_Service property names the WMI query requests and as
     * keys when each result is read, so they must match those properties.
     */
    enum ServiceProperty {
        NAME,
        DISPLAYNAME,
        STATE,
        PATHNAME,
        STARTNAME,
        STARTMODE
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getPath() {
        return path;
    }

    public String getBinPath() {
        return binPath;
    }

    public String getStartType() {
        return startType;
    }

    public ServiceState getState() {
        return state;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setBinPath(final String binPath) {
        this.binPath = binPath;
    }

    public void setStartType(final String startType) {
        this.startType = startType;
    }

    /**
     * Overwrites the cache without querying; isRunning, start and stop act on this value.
     */
    public void setState(final ServiceState state) {
        this.state = state;
    }

    public void setSaved(final boolean saved) {
        isSaved = saved;
    }
}
