/*
 * Driver of the EL2P PDU, whose daisy chain reports one entry per PDU.
 */
package com.cytatix.drivers;

import com.cytatix.device.model.services.FirmwareUpdateData;
import com.cytatix.model.sunrise.DeviceConnection;
import com.cytatix.model.sunrise.SunrisePduInfo;
import java.util.List;
import java.util.Map;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Logs in to an EL2P, reads its chain, applies settings and sends firmware.
 */
@Component
@RequiredArgsConstructor
public class SunriseDriver {

    /**
     * Model name that validateModel expects from /api/system, compared ignoring case.
     */
    private static final String MODEL = "EL2P";

    private final DeviceHttpClient client;

    public DeviceConnection login(final String ipAddress, final String username, final String password) {
        // Uses the scheme from scu.device.https; the four-argument overload lets a caller choose
        // http or https itself.
        return login(ipAddress, username, password, client.isHttps());
    }

    public DeviceConnection login(final String ipAddress, final String username, final String password,
                                  final boolean https) {
        String baseUrl = client.baseUrl(ipAddress, https);
        // The connection carries the address, base URL and session token that each later call of
        // this driver needs until logout.
        return new DeviceConnection(ipAddress, baseUrl, client.login(baseUrl, username, password));
    }

    public boolean validateModel(final DeviceConnection connection) {
        return client.validateModel(connection.getBaseUrl(), connection.getToken(), MODEL);
    }

    public SunrisePduInfo getSunrisePdu(final DeviceConnection connection) {
        // Reads /api/pdus into SunrisePduInfo using the session token.
        return client.get(connection.getBaseUrl(), connection.getToken(), "/api/pdus", SunrisePduInfo.class);
    }

    public List<String> applyConfiguration(final DeviceConnection connection, final Map<String, String> settings) {
        return client.applyConfiguration(connection.getBaseUrl(), connection.getToken(), settings);
    }

    public void updateFirmware(final FirmwareUpdateData data) {
        // Takes no connection: DeviceHttpClient logs in and out with the credentials in the data.
        client.updateFirmware(data);
    }

    public void logout(final DeviceConnection connection) {
        client.logout(connection.getBaseUrl(), connection.getToken());
    }
}
