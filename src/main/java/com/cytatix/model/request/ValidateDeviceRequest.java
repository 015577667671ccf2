/*
 * Body of POST /api/v1/getPduVersion: the addresses to read, their credentials and model.
 */
package com.cytatix.model.request;

import java.util.List;
import lombok.Data;

/**
 * Request to read the firmware versions of a list of devices.
 */
@Data
public class ValidateDeviceRequest {
    private List<String> ipAddressList;
    private String username;
    private String password;
    private String deviceModel;
}
