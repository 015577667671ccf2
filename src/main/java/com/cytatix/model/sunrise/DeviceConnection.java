/*
 * An open session with an EL2P or ES2P PDU: its address, the base URL of its API and the session
 * token that login returned.
 */
package com.cytatix.model.sunrise;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Session with a PDU.
 */
@Data
@AllArgsConstructor
public class DeviceConnection {
    private String ipAddress;
    private String baseUrl;
    private String token;
}
