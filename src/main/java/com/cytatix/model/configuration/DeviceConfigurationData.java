/*
 * A configuration as the clients send it: which device it is for and its settings as JSON text.
 */
package com.cytatix.model.configuration;

import com.cytatix.model.DeviceIdentificationDTO;
import lombok.Data;

/**
 * Device identification and configuration JSON text.
 */
@Data
public class DeviceConfigurationData {
    private DeviceIdentificationDTO deviceIdentificationDTO;
    private String configuration;
}
