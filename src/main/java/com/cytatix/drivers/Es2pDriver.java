/*
 * Driver of the ES2P PDU, which reports its application firmware version in its system information.
 */
package com.cytatix.drivers;

import com.cytatix.device.model.services.FirmwareUpdateData;
import com.cytatix.model.sunrise.DeviceConnection;
import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Logs in to an ES2P, reads its system information, applies settings and sends firmware.
 */
@Component
@RequiredArgsConstructor
public class Es2pDriver {

    private static final String MODEL = "ES2P";

    private final DeviceHttpClient client;

    public DeviceConnection login(final String ipAddress, final String username, final String password) {
        return login(ipAddress, username, password, client.isHttps());
    }

    public DeviceConnection login(final String ipAddress, final String username, final String password,
                                  final boolean https) {
        String baseUrl = client.baseUrl(ipAddress, https);
        return new DeviceConnection(ipAddress, baseUrl, client.login(baseUrl, username, password));
    }

    public boolean validateModel(final DeviceConnection connection) {
        return client.validateModel(connection.getBaseUrl(), connection.getToken(), MODEL);
    }

    /**
     * @throws IllegalStateException when the device is not an ES2P
     */
    public Es2pSystemInfo getSystemInfo(final DeviceConnection connection) {
        Es2pSystemInfo info = client.get(connection.getBaseUrl(), connection.getToken(), "/api/system",
                Es2pSystemInfo.class);
        if (!MODEL.equalsIgnoreCase(info.getModel())) {
            throw new IllegalStateException("Device at " + connection.getIpAddress() + " is a " + info.getModel()
                    + ", not an " + MODEL);
        }
        return info;
    }

    public List<String> applyConfiguration(final DeviceConnection connection, final Map<String, String> settings) {
        return client.applyConfiguration(connection.getBaseUrl(), connection.getToken(), settings);
    }

    public void updateFirmware(final FirmwareUpdateData data) {
        client.updateFirmware(data);
    }

    public void logout(final DeviceConnection connection) {
        client.logout(connection.getBaseUrl(), connection.getToken());
    }

    /**
     * System information of an ES2P: its model and application firmware version.
     */
    @Data
    public static class Es2pSystemInfo {
        private String appVer;
        private String model;
    }
}
