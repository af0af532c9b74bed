/*
 * Mutable holder for one working server's settings, with Lombok generating accessors, equality,
 * toString, an all-fields constructor and an empty one.
 */
package com.brimemex.utils.pusk.model.dto;

import com._1c.v8.ibis.admin.IPortRangeInfo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.UUID;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WorkingServerDto {

    private UUID workingServerId;

    private String hostName;

    private int mainPort;

    private String name;

    private boolean mainServer;

    private int infoBasesPerWorkingProcessLimit;

    private long workingProcessMemoryLimit;

    private int connectionsPerWorkingProcessLimit;

    private int clusterMainPort;

    private boolean dedicatedManagers;

    /**
     * Equality compares this list element by element, so it depends on the admin API's
     * IPortRangeInfo implementations.
     */
    private List<IPortRangeInfo> portRanges;

    private long safeWorkingProcessesMemoryLimit;

    private long safeCallMemoryLimit;

    private long criticalProcessesTotalMemory;

    private long temporaryAllowedProcessesTotalMemory;

    private long temporaryAllowedProcessesTotalMemoryTimeLimit;

}
