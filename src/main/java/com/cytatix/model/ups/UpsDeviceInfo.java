/*
 * The answer of a UPS to GET /api/ups.
 */
package com.cytatix.model.ups;

import lombok.Data;

/**
 * Wrapper of the UPS description.
 */
@Data
public class UpsDeviceInfo {
    private UpsDevice upsDevice;
}
