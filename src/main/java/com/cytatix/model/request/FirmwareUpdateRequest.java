/*
 * The JSON part "request" of POST /api/v1/firmware/update: the devices to update, by address list or
 * by range with exclusions, their credentials, type and model.
 */
package com.cytatix.model.request;

import java.util.List;
import lombok.Data;

/**
 * Request to send a firmware image to a list or a range of devices.
 */
@Data
public class FirmwareUpdateRequest {
    private String[] ipAddresses;
    private String ipRange;
    private List<String> exclusions;
    private String username;
    private String password;
    private String deviceType;
    private String deviceModel;
}
