/*
 * Firmware version, serial number and part number of one PDU or UPS.
 */
package com.cytatix.model.configuration.pdu;

import lombok.Data;

/**
 * One unit's firmware version, serial number and part number.
 */
@Data
public class PduItem {
    private String firmwareVersion;
    private String serialNumber;
    private String partNumber;
}
