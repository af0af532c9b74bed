/*
 * Flattens a cluster service and its optional manager into display fields and defines the order in
 * which services are listed. A static block fills a ranked list of priority service names and a
 * map from service name to resource-load characteristics. The constructor derives the priority
 * flag and the characteristics from those two tables. compareTo places priority services first, in
 * list order, and sorts the rest by description, ignoring case.
 */
package com.brimemex.utils.pusk.views.model.wrapper;

import com._1c.v8.ibis.admin.IClusterManagerInfo;
import com._1c.v8.ibis.admin.IClusterServiceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterServiceWrapper implements Comparable<ClusterServiceWrapper>{

    private String name;
    private String descr;
    private String serverInfo;
    private String pid;
    private boolean isMain;
    private Set<CharacteristicsEnum> characteristics;
    /**
     * Service name to the resources it loads heavily; names absent from the map get an empty set.
     */
    private static final Map<String, Set<CharacteristicsEnum>> serviceCharacteristicsMap;
    private boolean isPriority;
    /**
     * Position in this list is the rank among priority services used by compareTo.
     */
    private static final List<String> highPriorityServices;

    static {
        highPriorityServices = new ArrayList<>();

        highPriorityServices.add("EventLogService");
        highPriorityServices.add("JobService");
        highPriorityServices.add("LicenseService");
        highPriorityServices.add("FulltextSearchService");
        highPriorityServices.add("SessionDataService");

        serviceCharacteristicsMap = new LinkedHashMap<>();

        serviceCharacteristicsMap.put("EventLogService", Set.of(CharacteristicsEnum.DISK));
        serviceCharacteristicsMap.put("FulltextSearchService", Set.of(CharacteristicsEnum.DISK));
        serviceCharacteristicsMap.put("SessionDataService", Set.of(CharacteristicsEnum.DISK));
        serviceCharacteristicsMap.put("DataEditLockService", Set.of(CharacteristicsEnum.MEMORY));
        serviceCharacteristicsMap.put("DataAcceleratorService", Set.of(CharacteristicsEnum.MEMORY, CharacteristicsEnum.DISK));
        serviceCharacteristicsMap.put("CounterService", Set.of(CharacteristicsEnum.MEMORY, CharacteristicsEnum.DISK));
        serviceCharacteristicsMap.put("ExternalDataSourceODBCService", Set.of(CharacteristicsEnum.MEMORY));
        serviceCharacteristicsMap.put("TransactionLockService", Set.of(CharacteristicsEnum.MEMORY));
    }

    public ClusterServiceWrapper(IClusterServiceInfo clusterServiceInfo, IClusterManagerInfo managerInfo) {
        this.name = clusterServiceInfo.getName();
        this.descr = clusterServiceInfo.getDescr();
        // Without a manager, server info and pid are empty strings; otherwise host and main port
        // are joined, e.g. host srv1 and port 1540 give srv1:1540.
        this.serverInfo = managerInfo == null ? "" : managerInfo.getHostName() + ":" + managerInfo.getMainPort();
        this.pid = managerInfo == null ? "" : managerInfo.getPid();
        // True only when a manager exists and its description contains the exact, case-sensitive
        // text Главный.
        this.isMain = managerInfo != null && managerInfo.getDescr().contains("Главный");
        this.characteristics = getCharacteristics(clusterServiceInfo);
        // Matches the exact service name against the priority list.
        this.isPriority = highPriorityServices.contains(clusterServiceInfo.getName());
    }

    private static Set<CharacteristicsEnum> getCharacteristics(IClusterServiceInfo clusterServiceInfo) {

        Set<CharacteristicsEnum> characteristics = serviceCharacteristicsMap.get(clusterServiceInfo.getName());
        // Unknown names get a fresh mutable HashSet, while known names return the shared Set.of
        // instance, which throws UnsupportedOperationException if modified.
        return characteristics == null ? new HashSet<>() : characteristics;
    }


    @Override
    public int compareTo(ClusterServiceWrapper other) {
        if (this.isPriority && other.isPriority) {
            // When both are priority services, their list positions are subtracted, e.g.
            // JobService (1) against LicenseService (2) gives -1, so JobService sorts first.
            return highPriorityServices.indexOf(this.getName()) - highPriorityServices.indexOf(other.getName());
        } else if (this.isPriority) {
            // A priority service always precedes a non-priority one.
            return -1;
        } else if (other.isPriority) {
            return 1;
        } else {
            // When neither is a priority service, descriptions are compared ignoring case; the
            // receiver's description must be non-null here.
            return this.getDescr().compareToIgnoreCase(other.getDescr());
        }
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public String getPid() {
        return pid;
    }

    public boolean isMain() {
        return isMain;
    }

    public Set<CharacteristicsEnum> getCharacteristics() {
        return characteristics;
    }

    public boolean isPriority() {
        return isPriority;
    }

    /**
     * Resource categories, each with a short display label and a longer description.
     */
    public enum CharacteristicsEnum {
        DISK("Диск", "Ресурсоемко по нагрузке на Диск"),
        MEMORY("Память", "Ресурсоемко по нагрузке на Процессор или Память");

        private final String name;
        private final String description;

        CharacteristicsEnum(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Returns the constant name, such as DISK, not the label field; getName returns the label.
         */
        @Override
        public String toString() {
            return this.name();
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }


}
