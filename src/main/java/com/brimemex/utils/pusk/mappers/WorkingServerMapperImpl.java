/*
 * Implements infoToDto for the Spring container, which registers it through @Component. Each
 * getter of the info object is read and written into the matching dto setter, one field at a time,
 * producing a fresh dto on every call. dtoToInfo is not overridden here, so the interface's
 * default method handles the opposite direction.
 */
package com.brimemex.utils.pusk.mappers;

import com._1c.v8.ibis.admin.IPortRangeInfo;
import com._1c.v8.ibis.admin.IWorkingServerInfo;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class WorkingServerMapperImpl implements WorkingServerMapper {
    @Override
    public WorkingServerDto infoToDto(IWorkingServerInfo workingServerInfo) {
        // Null input yields null rather than an empty dto, so callers get null back and must check
        // it before use.
        if ( workingServerInfo == null ) {
            return null;
        }

        WorkingServerDto workingServerDto = new WorkingServerDto();
        workingServerDto.setWorkingServerId( workingServerInfo.getWorkingServerId() );
        workingServerDto.setHostName( workingServerInfo.getHostName() );
        workingServerDto.setMainPort( workingServerInfo.getMainPort() );
        workingServerDto.setName( workingServerInfo.getName() );
        workingServerDto.setMainServer( workingServerInfo.isMainServer() );
        workingServerDto.setInfoBasesPerWorkingProcessLimit( workingServerInfo.getInfoBasesPerWorkingProcessLimit() );
        workingServerDto.setWorkingProcessMemoryLimit( workingServerInfo.getWorkingProcessMemoryLimit() );
        workingServerDto.setConnectionsPerWorkingProcessLimit( workingServerInfo.getConnectionsPerWorkingProcessLimit() );
        workingServerDto.setClusterMainPort( workingServerInfo.getClusterMainPort() );
        workingServerDto.setDedicatedManagers( workingServerInfo.isDedicatedManagers() );
        // The port-range list is copied into a new ArrayList, so adding or removing ranges on the
        // dto leaves the info's list unchanged; the range objects themselves are shared. When the
        // list is null the setter is skipped, and the dto keeps whatever port ranges it had after
        // construction.
        List<IPortRangeInfo> list = workingServerInfo.getPortRanges();
        if ( list != null ) {
            workingServerDto.setPortRanges( new ArrayList<>( list ) );
        }
        workingServerDto.setSafeWorkingProcessesMemoryLimit( workingServerInfo.getSafeWorkingProcessesMemoryLimit() );
        workingServerDto.setSafeCallMemoryLimit( workingServerInfo.getSafeCallMemoryLimit() );
        workingServerDto.setCriticalProcessesTotalMemory( workingServerInfo.getCriticalProcessesTotalMemory() );
        workingServerDto.setTemporaryAllowedProcessesTotalMemory( workingServerInfo.getTemporaryAllowedProcessesTotalMemory() );
        workingServerDto.setTemporaryAllowedProcessesTotalMemoryTimeLimit( workingServerInfo.getTemporaryAllowedProcessesTotalMemoryTimeLimit() );

        return workingServerDto;
    }
}
