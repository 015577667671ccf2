/*
 * Body of POST /api/v1/configuration/save.
 */
package com.cytatix.model.configuration;

import lombok.Data;

/**
 * Name under which a configuration is saved, and the configuration.
 */
@Data
public class DeviceConfigurationDTO {
    private String name;
    private DeviceConfigurationData configuration;
}
