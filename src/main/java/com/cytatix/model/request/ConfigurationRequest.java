/*
 * Body of POST /api/v1/configuration/apply: the devices to configure, by address list or by range
 * with exclusions, their credentials and the configuration to apply.
 */
package com.cytatix.model.request;

import com.cytatix.model.configuration.DeviceConfigurationData;
import java.util.List;
import lombok.Data;

/**
 * Request to apply a configuration to a list or a range of devices.
 */
@Data
public class ConfigurationRequest {
    private List<String> ipAddresses;
    private String ipRange;
    private List<String> exclusions;
    private String username;
    private String password;
    private DeviceConfigurationData deviceConfiguration;
}
