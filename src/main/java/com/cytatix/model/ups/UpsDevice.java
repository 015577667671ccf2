/*
 * A UPS as it describes itself.
 */
package com.cytatix.model.ups;

import lombok.Data;

/**
 * Model, firmware version and serial number of a UPS.
 */
@Data
public class UpsDevice {
    private String model;
    private String version;
    private String serialNumber;
}
