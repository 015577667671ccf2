/*
 * The HTTP calls of the device protocol, shared by the three drivers: login with a JSON body that
 * answers a session token, reads and writes with that token as a bearer, and logout. The URL is
 * http or https, the address (IPv6 in brackets) and scu.device.port.
 */
package com.cytatix.drivers;

import com.cytatix.device.model.services.FirmwareUpdateData;
import java.util.List;
import java.util.Map;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * RestClient calls against a PDU or UPS.
 */
@Slf4j
@Component
class DeviceHttpClient {

    /**
     * Read timeout for every call, firmware uploads included. The connect timeout comes from
     * scu.discovery.connect.timeout.millis, a setting it shares with discovery.
     */
    private static final int READ_TIMEOUT_MILLIS = 60_000;

    private final RestClient restClient;
    private final int port;
    private final boolean https;

    DeviceHttpClient(@Value("${scu.device.port:443}") final int port,
                     @Value("${scu.device.https:false}") final boolean https,
                     @Value("${scu.discovery.connect.timeout.millis:1000}") final int connectTimeoutMillis) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(connectTimeoutMillis);
        requestFactory.setReadTimeout(READ_TIMEOUT_MILLIS);
        this.restClient = RestClient.builder().requestFactory(requestFactory).build();
        this.port = port;
        this.https = https;
    }

    /**
     * The configured scheme, which drivers use when a login is not given one.
     */
    boolean isHttps() {
        return https;
    }

    String baseUrl(final String ipAddress, final boolean useHttps) {
        String host = ipAddress.contains(":") ? "[" + ipAddress + "]" : ipAddress;
        return (useHttps ? "https" : "http") + "://" + host + ":" + port;
    }

    String login(final String baseUrl, final String username, final String password) {
        // A 401 becomes an IllegalStateException that names the URL; other error statuses are left
        // to RestClient's default handling, which throws.
        Map<?, ?> answer = restClient.post().uri(baseUrl + "/api/login")
                .contentType(MediaType.APPLICATION_JSON)
                .body(new LoginRequest(username, password))
                .retrieve()
                .onStatus(status -> status.isSameCodeAs(HttpStatus.UNAUTHORIZED), (request, response) -> {
                    throw new IllegalStateException("Login refused by " + baseUrl + ": wrong username or password");
                })
                .body(Map.class);
        log.debug("Logged in to {}", baseUrl);
        // The token is the body's token field; callers send it as a bearer on every later call and
        // to logout.
        return (String) answer.get("token");
    }

    <T> T get(final String baseUrl, final String token, final String path, final Class<T> type) {
        return restClient.get().uri(baseUrl + path).headers(h -> h.setBearerAuth(token)).retrieve().body(type);
    }

    boolean validateModel(final String baseUrl, final String token, final String model) {
        Map<?, ?> system = get(baseUrl, token, "/api/system", Map.class);
        // String.valueOf turns a missing model into the text null, which matches no model name;
        // the comparison ignores case.
        return model.equalsIgnoreCase(String.valueOf(system.get("model")));
    }

    @SuppressWarnings("unchecked")
    List<String> applyConfiguration(final String baseUrl, final String token, final Map<String, String> settings) {
        Map<?, ?> answer = restClient.post().uri(baseUrl + "/api/configuration")
                .headers(h -> h.setBearerAuth(token))
                .contentType(MediaType.APPLICATION_JSON)
                .body(settings)
                .retrieve()
                .body(Map.class);
        // The settings go out as one flat JSON object of dotted keys; an empty answer or one
        // without unknownAttributes gives an empty list.
        return answer == null || answer.get("unknownAttributes") == null
                ? List.of() : (List<String>) answer.get("unknownAttributes");
    }

    void updateFirmware(final FirmwareUpdateData data) {
        // Firmware logs in on its own, with the scheme taken from the data rather than from this
        // client's setting, and logs out in finally even when the upload fails.
        String baseUrl = baseUrl(data.getIpAddress(), data.isHttps());
        String token = login(baseUrl, data.getUsername(), data.getPassword());
        try {
            log.info("Sending {} bytes of firmware to {}", data.getBytes().length, baseUrl);
            restClient.post().uri(baseUrl + "/api/firmware")
                    .headers(h -> h.setBearerAuth(token))
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(data.getBytes())
                    .retrieve()
                    .toBodilessEntity();
        } finally {
            logout(baseUrl, token);
        }
    }

    void logout(final String baseUrl, final String token) {
        restClient.post().uri(baseUrl + "/api/logout").headers(h -> h.setBearerAuth(token)).retrieve().toBodilessEntity();
    }

    private record LoginRequest(String username, String password) {
    }
}
