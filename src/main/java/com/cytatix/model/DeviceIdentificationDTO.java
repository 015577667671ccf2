/*
 * Names the kind of device a configuration is meant for, bound from form or query fields by the
 * parser endpoints and nested in saved and applied configurations.
 */
package com.cytatix.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Device type (PDU or UPS) and device model (EL2P, ES2P or UPS).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceIdentificationDTO {
    private String deviceType;
    private String deviceModel;
}
