/*
 * Keeps the application settings, including a map of server configurations keyed by server key, in
 * one JSON file inside the configured folder. The settings are read lazily on the first
 * getCommonConfig call and cached in one Config instance. Each add, edit or remove changes that
 * cached map and then rewrites the whole file through saveConfig. Reading and writing both
 * serialize only exposed fields with the shared date format, and failures are logged and rethrown
 * as the service's checked exceptions.
 */
package com.brimemex.utils.pusk.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brimemex.utils.pusk.exceptions.AlreadyExistException;
import com.brimemex.utils.pusk.exceptions.ConfigFileReadException;
import com.brimemex.utils.pusk.exceptions.ConfigFileWriteException;
import com.brimemex.utils.pusk.model.Config;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ServerService {

    @Value("${config.file.path}")
    private String catalog;

    @Value("${application.version}")
    public String version;

    @Value("${application.build}")
    public String buildNumber;

    /**
     * Null until the first successful read; once set, later changes to the file on disk are not
     * re-read.
     */
    private Config commonConfig;
    private static final String DEFAULT_CONFIG_PATH = "config.json";

    private final Logger LOGGER;

    public String getApplicationVersion() {
        // For example, version "1.2" and build "34" give "1.2.34".
        return version + "." + buildNumber;
    }

    /**
     * Load config settings from file on first access
     */
    public Config getCommonConfig() throws ConfigFileReadException {
        if (commonConfig == null) {
            readConfig();
        }
        return commonConfig;
    }

    private void readConfig() throws ConfigFileReadException {
        var configFile = getConfigFile();
        LOGGER.debug("Reading settings from " + configFile.getPath());
        // A missing file gives an empty Config held only in memory; the file is created on the
        // next saveConfig.
        if (!configFile.exists()) {
            LOGGER.info("Configuration file does not exist, creating a new one");
            commonConfig = new Config();
            return;
        }
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8));
        } catch (FileNotFoundException excp) {
            LOGGER.error("Error reading configuration file", excp);
            throw new ConfigFileReadException("Ошибка чтения конфиг файла");
        }
        var gson = new GsonBuilder()
                .setDateFormat(Utils.DATE_FORMAT_STRING)
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        try {
            // If parsing throws, commonConfig keeps its previous value (null on first load), so
            // the next getCommonConfig call tries the read again.
            commonConfig = gson.fromJson(jsonReader, Config.class);
        } catch (Exception excp) {
            LOGGER.error("JSON conversion failed while reading settings");
            throw new ConfigFileReadException("Ошибка преобразования конфиг файла из json");
        } finally {
            // Runs whether or not parsing succeeded, so the file handle is released; a failure on
            // close is ignored.
            try { jsonReader.close(); } catch (IOException ignored) { }
        }

        // Gson returns null for an empty document, so an empty file also yields a fresh Config.
        if (commonConfig == null) {
            commonConfig = new Config();
        }
        LOGGER.debug("Configuration file is successfully read");
    }

    /**
     * Save config settings to file
     */
    public void saveConfig() throws ConfigFileWriteException {
        var configFile = getConfigFile();
        LOGGER.debug("Saving configuration to file " + configFile.getAbsolutePath());
        JsonWriter jsonWriter;
        try {
            // Opening the stream truncates the existing file, so the old contents are gone before
            // serialization starts.
            jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8));
        } catch (FileNotFoundException excp) {
            LOGGER.error("Error saving configuration to file", excp);
            throw new ConfigFileWriteException("Ошибка сохранения конфиг файла");
        }
        var gson = new GsonBuilder()
                .setDateFormat(Utils.DATE_FORMAT_STRING)
                .excludeFieldsWithoutExposeAnnotation()
                .setPrettyPrinting()
                .create();
        try {
            // Requires commonConfig to be loaded already; the server methods below reach it
            // through getCommonConfig before saving.
            gson.toJson(commonConfig, commonConfig.getClass(), jsonWriter);
        } catch (JsonIOException excp) {
            LOGGER.error("Error saving configuration to file", excp);
            try { jsonWriter.close(); } catch (IOException ignored) { }
            throw new ConfigFileWriteException("Ошибка сохранения конфиг файла");
        }
        try {
            // Closing flushes buffered output, so a failure here can leave the file incomplete and
            // is reported as a write error.
            jsonWriter.close();
        } catch (IOException excp) {
            LOGGER.error("Error saving configuration to file", excp);
            throw new ConfigFileWriteException("Ошибка сохранения конфиг файла");
        }
        LOGGER.debug("Configuration file is successfully written");
    }

    /**
     * Get config file, creating its folder if needed
     */
    private File getConfigFile() {
        File folder = new File(catalog);
        // mkdir creates only the last path level and its result is ignored; if it fails, opening
        // the file stream later reports the error.
        if (!folder.exists()) {folder.mkdir();}
        return new File(folder.getPath() + File.separator + DEFAULT_CONFIG_PATH);
    }

    /**
     * Get config folder, creating it if needed
     */
    public File getConfigFolder() {
        // The parent is the catalog folder, which getConfigFile has just tried to create.
        return getConfigFile().getParentFile();
    }

    /**
     * Adding new server configuration
     */
    public String addNewServer(ServerConfig server) throws AlreadyExistException, ConfigFileWriteException, ConfigFileReadException {
        var serverConfigMap = getCommonConfig().getServers();
        // On a duplicate key the map is left unchanged and nothing is written.
        if (serverConfigMap.containsKey(server.getServerKey())) {
            LOGGER.error("Server already exists");
            throw new AlreadyExistException("Данное подключение уже добавлено");
        }
        serverConfigMap.put(server.getServerKey(), server);
        saveConfig();
        return server.getServerKey();
    }

    /**
     * Get list of saved servers
     */
    public Map<String, ServerConfig> getServers() throws ConfigFileReadException {
        return getCommonConfig().getServers();
    }

    /**
     * Save changes in server configuration
     */
    public String saveServer(String editingServerKey, ServerConfig currentServer) throws ConfigFileWriteException, ConfigFileReadException {
        // Removing the old key first lets an edit rename a server: editing key "a" into "b" drops
        // "a" and adds "b". If the key is unchanged, put simply replaces the entry; if the new key
        // belongs to another server, that entry is replaced too.
        getCommonConfig().getServers().remove(editingServerKey);
        getCommonConfig().getServers().put(currentServer.getServerKey(), currentServer);
        saveConfig();
        return currentServer.getServerKey();
    }

    /**
     * Remove server configuration from settings
     */
    public void removeServer(String serverKey) throws ConfigFileWriteException, ConfigFileReadException {
        // An unknown key leaves the map unchanged, but the file is still rewritten.
        getCommonConfig().getServers().remove(serverKey);
        saveConfig();
    }

    /**
     * The logger is supplied by the caller rather than created here.
     */
    public ServerService(final Logger LOGGER) {
        this.LOGGER = LOGGER;
    }
}
