/*
 * Holds the target device's type, IP type and address, login credentials, the HTTPS choice and the
 * firmware image bytes, with Lombok generating accessors and a builder so an instance can be
 * assembled in one expression.
 */
package com.cytatix.device.model.services;

import lombok.Builder;
import lombok.Data;

/**
 * DTO carrying firmware update metadata and binary file.
 *
 * Example:
 * <pre>{@code
 * FirmwareUpdateData data = FirmwareUpdateData.builder()
 *     .deviceType(deviceType)
 *     .ipType("IPV4")
 *     .ipAddress("203.0.113.10")
 *     .username("<username>")
 *     .password("<password>")
 *     .https(true)
 *     .bytes(fileBytes)
 *     .build();
 * }</pre>
 */
@Data
@Builder
public class FirmwareUpdateData {
    private String deviceType;
    private String ipType;
    private String ipAddress;
    private String username;
    private String password;
    private boolean https;
    private byte[] bytes;
}
