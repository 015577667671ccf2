/*
 * Stand-in device: a plain stand-in for a real PDU (EL2P, ES2P) or UPS, which these machines lack.
 * It serves the device protocol that the drivers in com.cytatix.drivers speak, over plain HTTP on
 * one address and port, using only the JDK:
 *   POST /api/login {username, password} -> {token} or 401; the token then goes as a bearer
 *   POST /api/logout; GET /api/system {model, appVer}; GET /api/pdus (EL2P, a chain of two PDUs);
 *   GET /api/ups (UPS); POST /api/configuration {name: value} -> {unknownAttributes: [...]};
 *   POST /api/firmware (the image bytes).
 * It knows the setting names of its --attributes CSV, reports the others as unknown, and keeps and
 * prints what it was sent. Run it with
 *   java stubs/FakeDevice.java --model EL2P --host 127.0.0.2 --port 8443 --user admin \
 *        --password secret --attributes src/main/resources/EL2P_sample_pdu_template.csv
 * or start it from a test with FakeDevice.start(...).
 */
package com.cytatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * A PDU or UPS stand-in that serves the device protocol on one address.
 */
public final class FakeDevice {

    private final String model;
    private final String host;
    private final String user;
    private final String password;
    private final Set<String> knownAttributes;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Every setting applied so far, by name. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** SHA-256 (hex) of every firmware image received, in order. */
    public final List<String> firmwareSha256 = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private FakeDevice(final String model, final String host, final int port, final String user,
                       final String password, final Set<String> knownAttributes) throws IOException {
        this.model = model.toUpperCase();
        this.host = host;
        this.user = user;
        this.password = password;
        this.knownAttributes = knownAttributes;
        this.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/api/", this::handle);
    }

    /**
     * Starts a stand-in; port 0 picks a free port, which {@link #port()} tells.
     */
    public static FakeDevice start(final String model, final String host, final int port, final String user,
                                   final String password, final Path attributes) throws IOException {
        Set<String> known = attributes == null ? Set.of() : Files.readAllLines(attributes).stream().skip(1)
                .filter(line -> line.contains(",")).map(line -> line.substring(0, line.indexOf(',')).trim())
                .collect(Collectors.toSet());
        FakeDevice device = new FakeDevice(model, host, port, user, password, known);
        device.server.start();
        device.print("listening on port " + device.port() + ", knows " + known.size() + " setting(s)");
        return device;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        start(options.getOrDefault("model", "EL2P"), options.getOrDefault("host", "127.0.0.2"),
                Integer.parseInt(options.getOrDefault("port", "8443")), options.getOrDefault("user", "admin"),
                options.getOrDefault("password", "secret"),
                options.containsKey("attributes") ? Path.of(options.get("attributes")) : null);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (route.equals("POST /api/login")) {
                Map<String, String> login = parseObject(new String(body, StandardCharsets.UTF_8));
                if (!user.equals(login.get("username")) || !password.equals(login.get("password"))) {
                    print("login refused for user " + login.get("username"));
                    send(exchange, 401, "{\"error\":\"bad credentials\"}");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, "{\"token\":\"" + token + "\"}");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, "{\"error\":\"no valid token\"}");
                return;
            }
            switch (route) {
                case "POST /api/logout" -> {
                    tokens.remove(authorization.replaceFirst("^Bearer ", ""));
                    send(exchange, 200, "{}");
                }
                case "GET /api/system" -> send(exchange, 200,
                        "{\"model\":\"" + model + "\",\"appVer\":\"" + version(1) + "\"}");
                case "GET /api/pdus" -> {
                    if (!model.equals("EL2P")) {
                        send(exchange, 404, "{\"error\":\"not an EL2P\"}");
                        return;
                    }
                    List<String> pdus = new ArrayList<>();
                    for (int unit = 1; unit <= 2; unit++) {
                        pdus.add("{\"fwVersionStr\":\"" + version(unit) + "\",\"serialNum\":\"" + serial(unit)
                                + "\",\"partNum\":\"EL2P-PN-" + unit + "\"}");
                    }
                    send(exchange, 200, "{\"sunrisePdus\":[" + String.join(",", pdus) + "]}");
                }
                case "GET /api/ups" -> send(exchange, model.equals("UPS") ? 200 : 404, model.equals("UPS")
                        ? "{\"upsDevice\":{\"model\":\"UPS-3000\",\"version\":\"" + version(1)
                        + "\",\"serialNumber\":\"" + serial(1) + "\"}}"
                        : "{\"error\":\"not a UPS\"}");
                case "POST /api/configuration" -> {
                    Map<String, String> received = parseObject(new String(body, StandardCharsets.UTF_8));
                    List<String> unknown = new ArrayList<>();
                    received.forEach((name, value) -> {
                        if (knownAttributes.contains(name)) {
                            settings.put(name, value);
                            print("setting " + name + " = " + value);
                        } else {
                            unknown.add(name);
                            print("unknown setting " + name);
                        }
                    });
                    send(exchange, 200, "{\"unknownAttributes\":[" + unknown.stream()
                            .map(FakeDevice::jsonString).collect(Collectors.joining(",")) + "]}");
                }
                case "POST /api/firmware" -> {
                    String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
                    firmwareSha256.add(sha256);
                    print("firmware received: " + body.length + " bytes, SHA-256 " + sha256);
                    send(exchange, 200, "{}");
                }
                default -> send(exchange, 404, "{\"error\":\"unknown route\"}");
            }
        } catch (NoSuchAlgorithmException | RuntimeException e) {
            print("failed: " + e);
        }
    }

    private String version(final int unit) {
        return model + "-FW-2." + unit + ".0";
    }

    private String serial(final int unit) {
        return model + "-SN-" + host + "-" + unit;
    }

    private void print(final String message) {
        System.out.println("[FakeDevice " + model + " " + host + "] " + message);
    }

    private static void send(final HttpExchange exchange, final int status, final String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String jsonString(final String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Reads a flat JSON object whose values are strings (or null). */
    private static Map<String, String> parseObject(final String json) {
        Map<String, String> result = new LinkedHashMap<>();
        int[] at = {skip(json, 0)};
        expect(json, at, '{');
        while (json.charAt(at[0]) != '}') {
            String name = readString(json, at);
            expect(json, at, ':');
            String value = json.startsWith("null", at[0]) ? null : readString(json, at);
            at[0] = value == null ? skip(json, at[0] + 4) : at[0];
            result.put(name, value);
            if (json.charAt(at[0]) == ',') {
                at[0] = skip(json, at[0] + 1);
            }
        }
        return result;
    }

    private static String readString(final String json, final int[] at) {
        expect(json, at, '"');
        StringBuilder text = new StringBuilder();
        for (char c = json.charAt(at[0]++); c != '"'; c = json.charAt(at[0]++)) {
            if (c == '\\') {
                char escaped = json.charAt(at[0]++);
                switch (escaped) {
                    case 'n' -> text.append('\n');
                    case 't' -> text.append('\t');
                    case 'r' -> text.append('\r');
                    case 'b' -> text.append('\b');
                    case 'f' -> text.append('\f');
                    case 'u' -> {
                        text.append((char) Integer.parseInt(json.substring(at[0], at[0] + 4), 16));
                        at[0] += 4;
                    }
                    default -> text.append(escaped);
                }
            } else {
                text.append(c);
            }
        }
        at[0] = skip(json, at[0]);
        return text.toString();
    }

    private static void expect(final String json, final int[] at, final char c) {
        if (json.charAt(at[0]) != c) {
            throw new IllegalArgumentException("expected '" + c + "' at " + at[0] + " in " + json);
        }
        at[0] = skip(json, at[0] + 1);
    }

    private static int skip(final String json, final int from) {
        int i = from;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }
}
