/*
 * Driver of the UPS units.
 */
package com.cytatix.drivers;

import com.cytatix.device.model.services.FirmwareUpdateData;
import com.cytatix.model.ups.UpsConnection;
import com.cytatix.model.ups.UpsDeviceInfo;
import java.util.List;
import java.util.Map;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Logs in to a UPS, reads its description, applies settings and sends firmware.
 */
@Component
@RequiredArgsConstructor
public class UpsDriver {

    /**
     * Model name checked against the model field of /api/system.
     */
    private static final String MODEL = "UPS";

    private final DeviceHttpClient client;

    public UpsConnection login(final String ipAddress, final String username, final String password) {
        // Unlike SunriseDriver, this driver has no overload for choosing the scheme, so
        // scu.device.https always decides it.
        String baseUrl = client.baseUrl(ipAddress, client.isHttps());
        return new UpsConnection(ipAddress, baseUrl, client.login(baseUrl, username, password));
    }

    public boolean validateModel(final UpsConnection connection) {
        return client.validateModel(connection.getBaseUrl(), connection.getToken(), MODEL);
    }

    public UpsDeviceInfo getUpsDevice(final UpsConnection connection) {
        // Reads /api/ups into UpsDeviceInfo using the session token.
        return client.get(connection.getBaseUrl(), connection.getToken(), "/api/ups", UpsDeviceInfo.class);
    }

    public List<String> applyConfiguration(final UpsConnection connection, final Map<String, String> settings) {
        return client.applyConfiguration(connection.getBaseUrl(), connection.getToken(), settings);
    }

    public void updateFirmware(final FirmwareUpdateData data) {
        // Needs no open session; DeviceHttpClient opens and closes its own for the upload.
        client.updateFirmware(data);
    }

    public void logout(final UpsConnection connection) {
        // Ends the session; call it in finally after login, as
        // ConfigurationServiceProvider.configure does.
        client.logout(connection.getBaseUrl(), connection.getToken());
    }
}
