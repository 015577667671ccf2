/*
 * One PDU of an EL2P chain as the device reports it.
 */
package com.cytatix.model.sunrise;

import lombok.Data;

/**
 * Firmware version, serial number and part number of one EL2P PDU.
 */
@Data
public class SunrisePdu {
    private String fwVersionStr;
    private String serialNum;
    private String partNum;
}
