/*
 * Root of the persisted settings. It holds the server entries keyed by string, the X64 and X32
 * directory paths, and column settings and saved filter lists for the session, connection,
 * infobase-connection, lock, working-server and working-process grids, plus export and style
 * options. The fields marked @Expose are the ones read and written by a Gson configured to require
 * that annotation. The constructor fills every grid setting, filter list and the style object with
 * defaults and probes the default directories on disk. As a result, a fresh Config has non-null
 * values in every field except exportSettings.
 */
package com.brimemex.utils.pusk.model;

import com.google.gson.annotations.Expose;
import com.brimemex.utils.pusk.model.gridFilter.GridFilters;
import com.brimemex.utils.pusk.model.gridSettings.GridSettings;
import com.brimemex.utils.pusk.model.gridSettings.GridSettingsWithFilter;
import com.brimemex.utils.pusk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config {

    @Expose
    private Map<String, ServerConfig> servers = new HashMap<String, ServerConfig>();
    @Expose
    private String filePathX64;
    @Expose
    private String filePathX32;

    /**
     * The working-server and working-process grids use plain GridSettings, while the four grids
     * below use GridSettingsWithFilter.
     */
    @Expose
    private GridSettings workingServerGridSettings;

    @Expose
    private GridSettingsWithFilter sessionGridSettings;
    @Expose
    private GridSettingsWithFilter connectionGridSettings;
    @Expose
    private GridSettingsWithFilter infobaseConnectionGridSettings;
    @Expose
    private GridSettingsWithFilter locksGridSettings;
    @Expose
    private GridSettings workingProcessGridSettings;

    /**
     * Each filter list starts as an empty ArrayList created in the constructor.
     */
    @Expose
    private List<GridFilters> sessionFilters;
    @Expose
    private List<GridFilters> connectionFilters;
    @Expose
    private List<GridFilters> infobaseConnectionFilters;
    @Expose
    private List<GridFilters> locksFilters;
    /**
     * Gets no default, so it stays null until it is set or read from a file; readers must check
     * for null.
     */
    @Expose
    private ExportSettings exportSettings;
    @Expose
    private StyleSettings styleSettings;

    /**
     * When a no-argument constructor exists, Gson builds objects through it and then overwrites
     * the fields present in the JSON. These defaults therefore survive only for fields missing
     * from the file. The fields have no initializers, so on a fresh object each check installs its
     * default.
     */
    public Config() {
        initFilePath();
        if (sessionGridSettings == null) {
            sessionGridSettings = new GridSettingsWithFilter();
        }
        if (connectionGridSettings == null) {
            connectionGridSettings = new GridSettingsWithFilter();
        }
        if (infobaseConnectionGridSettings == null) {
            infobaseConnectionGridSettings = new GridSettingsWithFilter();
        }
        if (locksGridSettings == null) {
            locksGridSettings = new GridSettingsWithFilter();
        }

        if (workingServerGridSettings == null) {
            workingServerGridSettings = new GridSettings();
        }
        if (workingProcessGridSettings == null) {
            workingProcessGridSettings = new GridSettings();
        }

        if (sessionFilters == null) {
            sessionFilters = new ArrayList<>();
        }
        if (connectionFilters == null) {
            connectionFilters = new ArrayList<>();
        }
        if (infobaseConnectionFilters == null) {
            infobaseConnectionFilters = new ArrayList<>();
        }
        if (locksFilters == null) {
            locksFilters = new ArrayList<>();
        }
        if (styleSettings == null) {
            styleSettings = new StyleSettings();
        }
    }

    /**
     * Fills the paths only when filePathX64 is null or empty; a non-empty X64 leaves both paths,
     * including X32, untouched. The defaults depend on the OS. On Windows, with separator "\",
     * they are C:\Program Files\1cv8 and C:\Program Files (x86)\1cv8. Elsewhere, with "/", they
     * are /opt/1cv8/x86_64 and /opt/1cv8/x86_32.
     */
    private void initFilePath() {
        if (!(filePathX64 == null || filePathX64.isEmpty())) {
            return;
        }

        String separator = File.separator;        // '\' или '/' в зависимости от системы
        if (Utils.isWindows()) {
            filePathX64 = String.format("C:%sProgram Files%s1cv8", separator, separator);
            filePathX32 = String.format("C:%sProgram Files (x86)%s1cv8", separator, separator);
        } else {
            filePathX64 = String.format("%sopt%s1cv8%sx86_64", separator, separator, separator);
            filePathX32 = String.format("%sopt%s1cv8%sx86_32", separator, separator, separator);
        }

        // Each candidate is checked on disk independently, and one that does not exist is blanked
        // to "". For example, a Windows machine with only the 32-bit directory ends with X64 as ""
        // and X32 set.
        File x32 = new File(filePathX32);
        if (!x32.exists()) {
            filePathX32 = "";
        }

        File x64 = new File(filePathX64);
        if (!x64.exists()) {
            filePathX64 = "";
        }
    }

    /**
     * Setters store the references as given, with no null checks, so a caller can put null back
     * into fields the constructor defaulted.
     */
    public void setServers(final Map<String, ServerConfig> servers) {
        this.servers = servers;
    }

    public void setFilePathX64(final String filePathX64) {
        this.filePathX64 = filePathX64;
    }

    public void setFilePathX32(final String filePathX32) {
        this.filePathX32 = filePathX32;
    }

    public void setWorkingServerGridSettings(final GridSettings workingServerGridSettings) {
        this.workingServerGridSettings = workingServerGridSettings;
    }

    public void setSessionGridSettings(final GridSettingsWithFilter sessionGridSettings) {
        this.sessionGridSettings = sessionGridSettings;
    }

    public void setConnectionGridSettings(final GridSettingsWithFilter connectionGridSettings) {
        this.connectionGridSettings = connectionGridSettings;
    }

    public void setInfobaseConnectionGridSettings(final GridSettingsWithFilter infobaseConnectionGridSettings) {
        this.infobaseConnectionGridSettings = infobaseConnectionGridSettings;
    }

    public void setLocksGridSettings(final GridSettingsWithFilter locksGridSettings) {
        this.locksGridSettings = locksGridSettings;
    }

    public void setWorkingProcessGridSettings(final GridSettings workingProcessGridSettings) {
        this.workingProcessGridSettings = workingProcessGridSettings;
    }

    public void setSessionFilters(final List<GridFilters> sessionFilters) {
        this.sessionFilters = sessionFilters;
    }

    public void setConnectionFilters(final List<GridFilters> connectionFilters) {
        this.connectionFilters = connectionFilters;
    }

    public void setInfobaseConnectionFilters(final List<GridFilters> infobaseConnectionFilters) {
        this.infobaseConnectionFilters = infobaseConnectionFilters;
    }

    public void setLocksFilters(final List<GridFilters> locksFilters) {
        this.locksFilters = locksFilters;
    }

    public void setExportSettings(final ExportSettings exportSettings) {
        this.exportSettings = exportSettings;
    }

    public void setStyleSettings(final StyleSettings styleSettings) {
        this.styleSettings = styleSettings;
    }

    /**
     * Getters return the live objects, so changing a returned map or list changes this Config
     * directly.
     */
    public Map<String, ServerConfig> getServers() {
        return this.servers;
    }

    public String getFilePathX64() {
        return this.filePathX64;
    }

    public String getFilePathX32() {
        return this.filePathX32;
    }

    public GridSettings getWorkingServerGridSettings() {
        return this.workingServerGridSettings;
    }

    public GridSettingsWithFilter getSessionGridSettings() {
        return this.sessionGridSettings;
    }

    public GridSettingsWithFilter getConnectionGridSettings() {
        return this.connectionGridSettings;
    }

    public GridSettingsWithFilter getInfobaseConnectionGridSettings() {
        return this.infobaseConnectionGridSettings;
    }

    public GridSettingsWithFilter getLocksGridSettings() {
        return this.locksGridSettings;
    }

    public GridSettings getWorkingProcessGridSettings() {
        return this.workingProcessGridSettings;
    }

    public List<GridFilters> getSessionFilters() {
        return this.sessionFilters;
    }

    public List<GridFilters> getConnectionFilters() {
        return this.connectionFilters;
    }

    public List<GridFilters> getInfobaseConnectionFilters() {
        return this.infobaseConnectionFilters;
    }

    public List<GridFilters> getLocksFilters() {
        return this.locksFilters;
    }

    public ExportSettings getExportSettings() {
        return this.exportSettings;
    }

    public StyleSettings getStyleSettings() {
        return this.styleSettings;
    }
}
