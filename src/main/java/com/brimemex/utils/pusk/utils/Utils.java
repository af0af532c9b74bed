/*
 * Shared helpers that run external commands and collect their output, read a file's version
 * through WMI, read files, build argument lists and classify error text. createAndRunProcess reads
 * standard output on a separate thread through getInputStreamData. It turns start failures,
 * timeouts and non-zero exit codes into ScriptException. The OS family and a description of the
 * current user and network are computed once, when the class loads.
 */
package com.brimemex.utils.pusk.utils;

import com.brimemex.utils.pusk.exceptions.ScriptException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.service.AgentService;
import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.software.os.NetworkParams;
import oshi.util.platform.windows.WmiQueryHandler;
import oshi.util.platform.windows.WmiUtil;

public class Utils {
    private static final String CP_866 = "Cp866";
    public static String CLUSTER_LOGIN_FAILED_MESSAGE = "Cluster login failed";
    public static String INFOBASE_LOGIN_FAILED_MESSAGE = "Infobase login failed";
    public static String UNABLE_CONNECT_TO_SERVER_MESSAGE = "Unable to connect to server";
    public static String NOT_FOUND_CONNECTION_MESSAGE = "Отсутствует соединение с сервером";

    public static final String DATE_FORMAT_STRING = "dd.MM.yyyy HH:mm:ss";
    private final static Logger LOGGER = LoggerFactory.getLogger(AgentService.class);
    private static final String osFamily = new SystemInfo().getOperatingSystem().getFamily().toLowerCase();
    private static final String SCRIPT_ERROR_MESSAGE = "Не удалось выполнить команду";
    public static final String CURRENT_USER_INFO;

    static {
        // This runs once at class load. If the domain name cannot be resolved, the host name is
        // reported in place of an address.
        String userName = SystemUtils.USER_NAME;
        NetworkParams networkParams = new SystemInfo().getOperatingSystem().getNetworkParams();
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(networkParams.getDomainName());
        } catch (UnknownHostException e) {
            LOGGER.error(String.format("Failed to get inet address for %s", networkParams.getDomainName()));
        }
        CURRENT_USER_INFO = String.format("userName = %s, address = %s, dnsServers = %s",
                userName,
                inetAddress == null ? networkParams.getHostName() : inetAddress,
                String.join(", ", networkParams.getDnsServers()));
    }

    public static boolean isConnected(ServerConfig serverConfig) {
        return serverConfig.getAgentConnection() != null;
    }

    // Проверка системы Windows
    public static boolean isWindows() {
        return osFamily.toLowerCase().contains("windows");
    }

    /**
     * This is a case-insensitive substring check against Russian and English words for cluster, so
     * any message that mentions the cluster counts. A null message throws NullPointerException.
     */
    public static boolean isClusterAuthenticationException(String errorMessage) {
        String[] rightStrings = new String[]{"кластером", "кластера", "cluster"};
        for (String rightString : rightStrings) {
            if (errorMessage.toLowerCase().contains(rightString.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOGGER.error("Ошибка метода sleep");
            // Restores the interrupt flag so callers still see the interruption after the sleep
            // ends early.
            Thread.currentThread().interrupt();
        }
    }

    // Запуск процесса на основе массива строк с командой
    public static String createAndRunProcess(List<String> cmd) throws ScriptException {
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);

        String stdOut = "";
        int exitCode;
        int timeout = 60;

        try {
            // Standard error is discarded, so only standard output reaches the result or the
            // exception message.
            Process process = processBuilder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Вывод читается, пока команда выполняется, иначе она остановится на заполненном канале
            FutureTask<String> output = new FutureTask<>(() -> getInputStreamData(process.getInputStream()));
            new Thread(output).start();
            // Waits at most 60 seconds. On timeout the process is killed, and exit code 1 with a
            // timeout message is used, which then raises ScriptException below.
            boolean isProcessTerminated = process.waitFor(timeout, TimeUnit.SECONDS);
            if (isProcessTerminated) {

                stdOut = output.get();
                exitCode = process.exitValue();
            } else {
                process.destroyForcibly();
                stdOut = String.format("Не удалось дождаться завершения выполнения команды. Таймаут: %s секунд", timeout);
                exitCode = 1;
            }
        } catch (Exception e) {
            // Any failure to start the process, wait for it or collect its output, including
            // interruption, is logged and rethrown as ScriptException.
            LOGGER.error(SCRIPT_ERROR_MESSAGE, e);
            throw new ScriptException(SCRIPT_ERROR_MESSAGE);
        }

        if (exitCode != 0) {
            LOGGER.error("Код возврата команды: " + exitCode + ". Вывод: " + stdOut);
            // The message is the exit code followed by the output, e.g. exit 2 with output "Access
            // denied" gives "2 Access denied" plus a trailing line separator.
            throw new ScriptException(exitCode + " " + stdOut);
        }

        return stdOut;
    }

    enum DatafileProperty {
        VERSION
    }

    public static String getFileVersion(String filePath) {
        WbemcliUtil.WmiQuery<DatafileProperty> fileQuery = new WbemcliUtil.WmiQuery<>("CIM_DataFile WHERE name=\"" + filePath + "\"", DatafileProperty.class);
        WmiQueryHandler wmiQueryHandler = WmiQueryHandler.createInstance();
        WbemcliUtil.WmiResult<DatafileProperty> files = wmiQueryHandler.queryWMI(fileQuery);

        // The loop returns on its first pass, so only the first matching file's version is used.
        // No results gives an empty string.
        for (int index = 0; index < files.getResultCount(); index++) {
            // Версия первого найденного файла
            return WmiUtil.getString(files, DatafileProperty.VERSION, index);
        }

        return "";
    }

    private static String getInputStreamData(InputStream inputStream) throws IOException {
        // Decodes the output as Cp866, the DOS Cyrillic code page, and appends the platform line
        // separator after every line, so non-empty output always ends with one.
        try (BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, CP_866))) {
            StringBuilder builder = new StringBuilder();
            String readLine;

            while ((readLine = input.readLine()) != null) {
                builder.append(readLine);
                builder.append(System.lineSeparator());
            }
            return builder.toString();
        }
    }

    public static String readFile(String filePath) {
        try {
            return Files.readString(Paths.get(filePath), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file yields an empty string, the same result as an empty
            // file.
            return "";
        }
    }

    public static boolean isValidPath(String path) {
        try {
            // This only checks that the string parses as a path; the file need not exist.
            Paths.get(path);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void addCmd(List<String> cmd, String param, String value, String escapeCharacters) {
        // A null value adds nothing, not even the flag. Otherwise the value is wrapped in
        // escapeCharacters when they are given, e.g. param /F, value a b and escape " add /F and
        // "a b". An empty value with no wrapping adds only the flag.
        if (value == null) {
            return;
        }

        if (escapeCharacters != null) {
            value = escapeCharacters + value + escapeCharacters;
        }

        cmd.add(param);

        if (!value.isEmpty()) {
            cmd.add(value);
        }
    }
}
