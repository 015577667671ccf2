/*
 * An open session with a UPS: its address, the base URL of its API and the session token that
 * login returned.
 */
package com.cytatix.model.ups;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Session with a UPS.
 */
@Data
@AllArgsConstructor
public class UpsConnection {
    private String ipAddress;
    private String baseUrl;
    private String token;
}
