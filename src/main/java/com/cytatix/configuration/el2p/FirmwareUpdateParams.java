/*
 * What TaskManager hands to ConfigurationServiceProvider for the firmware update of one device.
 */
package com.cytatix.configuration.el2p;

import lombok.Builder;
import lombok.Data;

/**
 * Credentials, address, type, model and firmware image of one firmware update.
 */
@Data
@Builder
public class FirmwareUpdateParams {
    private String userName;
    private String password;
    private String ipAddress;
    private String deviceType;
    private String deviceModel;
    private byte[] firmware;
}
