/*
 * Converts between the admin library's working-server info objects and WorkingServerDto in both
 * directions. The info-to-dto direction is declared for MapStruct, and WorkingServerMapperImpl
 * implements it. The reverse direction is written by hand as a default method, so every
 * implementation inherits it. With componentModel "spring", the implementation is a Spring bean
 * that callers inject rather than construct.
 */
package com.brimemex.utils.pusk.mappers;

import com._1c.v8.ibis.admin.IWorkingServerInfo;
import com._1c.v8.ibis.admin.WorkingServerInfo;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface WorkingServerMapper {

    //IWorkingServerInfo --> WorkingServerDto
    WorkingServerDto infoToDto(IWorkingServerInfo workingServerInfo);

    //WorkingServerDto --> IWorkingServerInfo
    default IWorkingServerInfo dtoToInfo(WorkingServerDto dto) {
        WorkingServerInfo info = new WorkingServerInfo();
        // The id decides which constructor runs. A non-null id goes to the three-argument
        // constructor. A null id uses the two-argument one, so the info carries no id from the
        // dto. A null dto throws NullPointerException here.
        if (dto.getWorkingServerId() != null) {
            info = new WorkingServerInfo(
                    dto.getWorkingServerId(),
                    dto.getName(),
                    dto.getClusterMainPort());
        } else {
            info = new WorkingServerInfo(
                    dto.getName(),
                    dto.getClusterMainPort());
        }
        // The remaining fields are copied with setters after construction. They are the same set
        // infoToDto reads, except id, name and cluster main port, which went through the
        // constructor.
        info.setHostName(dto.getHostName());
        info.setMainPort(dto.getMainPort());
        info.setMainServer(dto.isMainServer());

        info.setInfoBasesPerWorkingProcessLimit(dto.getInfoBasesPerWorkingProcessLimit());
        info.setWorkingProcessMemoryLimit(dto.getWorkingProcessMemoryLimit());
        info.setConnectionsPerWorkingProcessLimit(dto.getConnectionsPerWorkingProcessLimit());

        info.setDedicatedManagers(dto.isDedicatedManagers());
        // Unlike infoToDto, this side makes no copy of the list before passing it on.
        info.setPortRanges(dto.getPortRanges());

        info.setSafeWorkingProcessesMemoryLimit(dto.getSafeWorkingProcessesMemoryLimit());
        info.setSafeCallMemoryLimit(dto.getSafeCallMemoryLimit());
        info.setCriticalProcessesTotalMemory(dto.getCriticalProcessesTotalMemory());
        info.setTemporaryAllowedProcessesTotalMemory(dto.getTemporaryAllowedProcessesTotalMemory());
        info.setTemporaryAllowedProcessesTotalMemoryTimeLimit(dto.getTemporaryAllowedProcessesTotalMemoryTimeLimit());
        return info;
    }
}
