/*
 * Mutable holder, with Lombok getters and setters, for one batch edit of infobases in four blocks:
 * license distribution, scheduled job denial, session denial with its window, message and codes,
 * and the external session manager.
 */
package com.brimemex.utils.pusk.views.model;

import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * Групповое изменение параметров инфобаз: флаги use* отмечают, какие блоки применять
 */
@Getter
@Setter
public class InfoBasesUpdate {
    private boolean useLicenseDistributionAllowed;
    private int licenseDistributionAllowed;

    private boolean useScheduledJobsDenied;
    private boolean scheduledJobsDenied;

    private boolean useSessionsDenied;
    private boolean sessionsDenied;
    /**
     * The window bounds may stay null, and nothing here checks their order.
     */
    private Date deniedFrom;
    private Date deniedTo;
    private String deniedMessage;
    private String permissionCode;
    private String deniedParameter;

    private boolean useExternalSessionManager;
    private String externalSessionManagerConnectionString;
    private boolean externalSessionManagerRequired;
}
