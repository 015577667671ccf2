/*
 * Converts configurations between the CSV layout of EL2P_sample_pdu_template.csv (one dotted setting
 * path a row) and nested JSON, encrypts and decrypts their password fields with AES-GCM, and applies
 * configurations and firmware to devices through the driver of their model.
 */
package com.cytatix.configuration;

import com.cytatix.configuration.el2p.FirmwareUpdateParams;
import com.cytatix.device.model.services.FirmwareUpdateData;
import com.cytatix.drivers.Es2pDriver;
import com.cytatix.drivers.SunriseDriver;
import com.cytatix.drivers.UpsDriver;
import com.cytatix.model.DeviceIdentificationDTO;
import com.cytatix.model.request.ConfigurationRequest;
import com.cytatix.model.sunrise.DeviceConnection;
import com.cytatix.model.task.Task;
import com.cytatix.model.task.TaskDetail;
import com.cytatix.model.ups.UpsConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * CSV and JSON conversion, password-field encryption, and device configuration and firmware.
 */
@Slf4j
@Service
public class ConfigurationServiceProvider {

    /**
     * The header row that csvToJson skips when it is the first line (compared trimmed and ignoring
     * case) and that jsonToCsv always writes first.
     */
    private static final String CSV_HEADER = "attribute,value";
    /**
     * Length in bytes of the random GCM nonce that encrypt puts in front of each ciphertext and
     * decrypt reads back from the start.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM tag length in bits; doFinal appends the 16-byte tag, so with the nonce every encrypted
     * value holds at least 28 bytes.
     */
    private static final int TAG_BITS = 128;

    private final JsonMapper mapper = new JsonMapper();
    private final SecureRandom random = new SecureRandom();
    private final SunriseDriver sunriseDriver;
    private final Es2pDriver es2pDriver;
    private final UpsDriver upsDriver;
    private final SecretKeySpec key;
    /**
     * Scheme for firmware uploads, copied into each FirmwareUpdateData.
     */
    private final boolean https;

    public ConfigurationServiceProvider(final SunriseDriver sunriseDriver, final Es2pDriver es2pDriver,
                                        final UpsDriver upsDriver,
                                        @Value("${scu.configuration.secret}") final String secret,
                                        @Value("${scu.device.https:false}") final boolean https)
            throws GeneralSecurityException {
        this.sunriseDriver = sunriseDriver;
        this.es2pDriver = es2pDriver;
        this.upsDriver = upsDriver;
        // The AES key is the 32-byte SHA-256 digest of scu.configuration.secret, so a secret of
        // any length works, but a changed secret leaves passwords encrypted earlier undecryptable.
        this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
        this.https = https;
    }

    /**
     * @return nested JSON text of the CSV rows (header {@code attribute,value}, one dotted path a row)
     */
    public String csvToJson(final DeviceIdentificationDTO identificationDTO, final byte[] csv) {
        ObjectNode root = mapper.createObjectNode();
        // Removes any byte order mark character, then splits on LF or CRLF line ends.
        String[] lines = new String(csv, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\r?\n");
        for (int row = 0; row < lines.length; row++) {
            String line = lines[row];
            // Blank lines are skipped anywhere, but the header only on row 0; a header-like row
            // further down is parsed as attribute 'attribute' with value 'value'.
            if (line.isBlank() || (row == 0 && line.trim().equalsIgnoreCase(CSV_HEADER))) {
                continue;
            }
            int comma = line.indexOf(',');
            // A missing comma (-1) or an empty attribute name (0) fails with
            // IllegalArgumentException, with rows numbered from 1.
            if (comma <= 0) {
                throw new IllegalArgumentException("CSV row " + (row + 1) + " is not 'attribute,value': " + line);
            }
            // Only the first comma separates; the rest, commas included, is the value before
            // unquote. For example, a.b.c,"x, y" gives the path [a, b, c] and the value x, y.
            String[] path = line.substring(0, comma).trim().split("\\.");
            ObjectNode parent = root;
            for (int i = 0; i < path.length - 1; i++) {
                JsonNode child = parent.get(path[i]);
                // Reuses an object already stored under this name; if a plain value sits there,
                // putObject replaces it with a new, empty object.
                parent = child instanceof ObjectNode object ? object : parent.putObject(path[i]);
            }
            // Every value is stored as a JSON string, numbers and booleans included, and a path
            // that repeats keeps its last row.
            parent.put(path[path.length - 1], unquote(line.substring(comma + 1)));
        }
        return mapper.writeValueAsString(root);
    }

    /**
     * @return the CSV lines of the JSON settings, header first
     */
    public List<String> jsonToCsv(final DeviceIdentificationDTO identificationDTO, final String json) {
        List<String> lines = new ArrayList<>();
        lines.add(CSV_HEADER);
        // flatten keeps the JSON field order, so the rows follow the order of the configuration's
        // fields.
        flatten(json).forEach((path, value) -> lines.add(path + "," + quote(value)));
        return lines;
    }

    public String encryptPasswordFieldsInJson(final DeviceIdentificationDTO identificationDTO, final String json) {
        // Each call draws a fresh nonce, so one password encrypts to different text each time, and
        // a field that is already encrypted is encrypted again.
        return transformPasswordFields(json, this::encrypt);
    }

    /**
     * @throws IllegalArgumentException when a password field does not decrypt with the configured key
     */
    public String decryptPasswordFieldsInJson(final DeviceIdentificationDTO identificationDTO, final String json) {
        return transformPasswordFields(json, this::decrypt);
    }

    /**
     * Logs in to the detail's device with the request's credentials and applies the flattened settings.
     */
    public DeviceConfigurationResponse configure(final Task task, final TaskDetail detail) {
        ConfigurationRequest request = task.getConfigurationRequest();
        String model = request.getDeviceConfiguration().getDeviceIdentificationDTO().getDeviceModel();
        // Nested settings become dotted keys: {"snmp":{"port":161}} gives snmp.port with the value
        // 161 as text.
        Map<String, String> settings = flatten(request.getDeviceConfiguration().getConfiguration());
        String ip = detail.getIpAddress();
        log.info("Applying {} setting(s) to {} {}", settings.size(), model, ip);
        // Upper-casing lets el2p, Es2p or ups match. Each branch logs out in finally, so the
        // session ends even when applying throws; a failed login throws before any session exists.
        List<String> unknown = switch (model.toUpperCase()) {
            case "EL2P" -> {
                DeviceConnection connection = sunriseDriver.login(ip, request.getUsername(), request.getPassword());
                try {
                    yield sunriseDriver.applyConfiguration(connection, settings);
                } finally {
                    sunriseDriver.logout(connection);
                }
            }
            case "ES2P" -> {
                DeviceConnection connection = es2pDriver.login(ip, request.getUsername(), request.getPassword());
                try {
                    yield es2pDriver.applyConfiguration(connection, settings);
                } finally {
                    es2pDriver.logout(connection);
                }
            }
            case "UPS" -> {
                UpsConnection connection = upsDriver.login(ip, request.getUsername(), request.getPassword());
                try {
                    yield upsDriver.applyConfiguration(connection, settings);
                } finally {
                    upsDriver.logout(connection);
                }
            }
            default -> throw new IllegalArgumentException("Unsupported deviceModel: " + model);
        };
        // The list holds the setting names the device reported as unknown; DeviceHttpClient turns
        // a missing report into an empty list.
        return new DeviceConfigurationResponse(unknown);
    }

    /**
     * Hands the firmware image to the driver of the device's model.
     */
    public void updateFirmware(final FirmwareUpdateParams params) {
        FirmwareUpdateData data = FirmwareUpdateData.builder()
                .deviceType(params.getDeviceType())
                .ipType(params.getIpAddress().contains(":") ? "IPV6" : "IPV4")
                .ipAddress(params.getIpAddress())
                .username(params.getUserName())
                .password(params.getPassword())
                .https(https)
                .bytes(params.getFirmware())
                .build();
        switch (params.getDeviceModel().toUpperCase()) {
            case "EL2P" -> sunriseDriver.updateFirmware(data);
            case "ES2P" -> es2pDriver.updateFirmware(data);
            case "UPS" -> upsDriver.updateFirmware(data);
            default -> throw new IllegalArgumentException("Unsupported deviceModel: " + params.getDeviceModel());
        }
    }

    /**
     * The result maps each dotted path to its text, in the order the JSON lists its fields.
     */
    private Map<String, String> flatten(final String json) {
        Map<String, String> settings = new LinkedHashMap<>();
        flatten("", readTree(json), settings);
        return settings;
    }

    private static void flatten(final String prefix, final JsonNode node, final Map<String, String> settings) {
        // An object recurses, with its key and a dot added to the prefix; anything else, arrays
        // included, is a leaf whose key is the prefix without its trailing dot. An empty object
        // adds no entry.
        if (node.isObject()) {
            node.properties().forEach(e -> flatten(prefix + e.getKey() + ".", e.getValue(), settings));
        } else {
            // Strings keep their raw text; numbers, booleans, null and arrays keep their JSON
            // form, such as 5, true, null or [1,2].
            settings.put(prefix.substring(0, prefix.length() - 1), node.isString() ? node.asString() : node.toString());
        }
    }

    private String transformPasswordFields(final String json, final UnaryOperator<String> transform) {
        JsonNode root = readTree(json);
        transformPasswordFields(root, transform);
        return mapper.writeValueAsString(root);
    }

    private static void transformPasswordFields(final JsonNode node, final UnaryOperator<String> transform) {
        if (node instanceof ObjectNode object) {
            // The entries are copied before the loop, so put writes to the node while the loop
            // walks the copy.
            for (Map.Entry<String, JsonNode> e : new ArrayList<>(object.properties())) {
                // A string field whose name contains password in any case, such as adminPassword
                // or SNMP_PASSWORD, is transformed; any other field, including a non-string field
                // under such a name, is searched further.
                if (e.getValue().isString() && e.getKey().toLowerCase().contains("password")) {
                    object.put(e.getKey(), transform.apply(e.getValue().asString()));
                } else {
                    transformPasswordFields(e.getValue(), transform);
                }
            }
        } else if (node.isArray()) {
            // Array elements are searched as well, unlike in flatten.
            node.forEach(child -> transformPasswordFields(child, transform));
        }
    }

    private String encrypt(final String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each value gets a new random nonce, since GCM must not reuse a nonce under the same
            // key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is the nonce followed by the ciphertext and its tag, all in Base64. A
            // 5-byte password gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length)
                    .put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    private String decrypt(final String encoded) {
        try {
            byte[] data = Base64.getDecoder().decode(encoded);
            // Under 28 bytes there is no room for both a nonce and a tag; even an empty plaintext
            // encrypts to exactly 28 bytes.
            if (data.length < IV_LENGTH + TAG_BITS / 8) {
                throw new IllegalArgumentException("too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce comes from the first 12 bytes; doFinal checks the tag and throws
            // AEADBadTagException, a GeneralSecurityException, when the key or the data differ.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("A password field does not decrypt with the configured key.", e);
        }
    }

    private JsonNode readTree(final String json) {
        try {
            // Null text is parsed as empty text.
            return mapper.readTree(json == null ? "" : json);
        } catch (JacksonException e) {
            // Parse errors are rethrown as IllegalArgumentException, which ApiExceptionHandler
            // answers with 400.
            throw new IllegalArgumentException("Configuration is not valid JSON: " + e.getOriginalMessage(), e);
        }
    }

    private static String quote(final String value) {
        // Quotes a value that holds a comma, double quote, CR or LF, or that has outer spaces, and
        // doubles its inner quotes: say "hi", x becomes "say ""hi"", x".
        return value.matches(".*[,\"\r\n].*") || !value.equals(value.trim())
                ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    private static String unquote(final String value) {
        // Trims, then strips one pair of outer quotes and undoes the doubling, so " a" keeps its
        // leading space, while an unquoted value loses its outer spaces.
        String text = value.trim();
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")
                ? text.substring(1, text.length() - 1).replace("\"\"", "\"") : text;
    }
}
