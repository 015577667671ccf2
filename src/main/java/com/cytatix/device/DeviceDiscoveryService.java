/*
 * Finds devices of one model within a CIDR range. The range is expanded with maxTargets as its
 * limit, excluded addresses are removed after canonicalizing, and each remaining address is probed
 * in its own task on the injected executor. A probe first tries a plain TCP connect to the
 * configured port, then logs in through the driver for the model, asks it to validate the model
 * and logs out in a finally block. Addresses whose probe succeeds are returned in range order.
 * Failed probes count as not found, while an unsupported model name surfaces as an
 * IllegalArgumentException.
 */
package com.cytatix.device;

import com.cytatix.drivers.Es2pDriver;
import com.cytatix.drivers.SunriseDriver;
import com.cytatix.drivers.UpsDriver;
import com.cytatix.model.sunrise.DeviceConnection;
import com.cytatix.model.ups.UpsConnection;
import com.cytatix.model.utils.IpAddressUtils;
import com.cytatix.model.utils.IpRangeUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Discovers devices across an IP range by probing each address and
 * reporting which ones respond as the requested device model.
 */
@Service
@Slf4j
public class DeviceDiscoveryService {

    /**
     * One driver per supported model; probe picks among them by the upper-cased model name: EL2P
     * uses sunriseDriver, ES2P es2pDriver and UPS upsDriver.
     */
    private final SunriseDriver sunriseDriver;
    private final Es2pDriver es2pDriver;
    private final UpsDriver upsDriver;
    /**
     * Runs one probe task per target, so how many hosts are contacted at once depends on this
     * executor.
     */
    private final Executor discoveryTaskExecutor;
    /**
     * Limit handed to IpRangeUtils.expandCidr with every range, 4096 unless configured otherwise.
     */
    private final int maxTargets;
    /**
     * TCP port used by the reachability check, 443 by default.
     */
    private final int devicePort;
    /**
     * Connect timeout for the reachability check; at the default of 1000 ms a dead host costs
     * about one second of a worker's time before it is skipped.
     */
    private final int connectTimeoutMillis;

    public DeviceDiscoveryService(SunriseDriver sunriseDriver, Es2pDriver es2pDriver, UpsDriver upsDriver,
                                  Executor discoveryTaskExecutor,
                                  @Value("${scu.discovery.max.targets:4096}") int maxTargets,
                                  @Value("${scu.discovery.device.port:443}") int devicePort,
                                  @Value("${scu.discovery.connect.timeout.millis:1000}") int connectTimeoutMillis) {
        this.sunriseDriver = sunriseDriver;
        this.es2pDriver = es2pDriver;
        this.upsDriver = upsDriver;
        this.discoveryTaskExecutor = discoveryTaskExecutor;
        this.maxTargets = maxTargets;
        this.devicePort = devicePort;
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    /**
     * Expands the CIDR range into individual IPs, drops anything in the exclusion
     * list, then probes each target concurrently and returns the ones that respond
     * as {@code deviceModel}. The credentials are reused as a login probe, so a
     * device with different credentials is omitted. Probe failures are
     * treated as "not discovered" rather than errors; an unsupported model is rejected.
     */
    public List<String> discover(String deviceModel, String username, String password, String ipRange,
                                 List<String> exclusions) {
        // Only a null or blank model is rejected up front; any other unknown model is caught per
        // host inside probe, after the port check. Example: model XYZ over a range where no host
        // has the port open returns an empty list without error.
        if (deviceModel == null || deviceModel.isBlank()) {
            throw new IllegalArgumentException("deviceModel is required for range discovery");
        }

        // The addresses produced here are the exact strings that exclusions are compared against
        // and that the result reports.
        List<String> candidates = IpRangeUtils.expandCidr(ipRange, maxTargets);
        Set<String> excluded = normalizeExclusions(exclusions);
        // Exclusion is an exact string match, so an entered address only removes a target if its
        // canonical form equals the expanded string.
        List<String> targets = candidates.stream().filter(ip -> !excluded.contains(ip)).toList();

        log.info("Discovery for model {} over range {}: {} candidate(s), {} excluded, {} to probe",
                deviceModel, ipRange, candidates.size(), excluded.size(), targets.size());

        // Each task yields its address when the probe succeeds and null otherwise, so null marks
        // not found.
        List<CompletableFuture<String>> futures = targets.stream()
                .map(ip -> CompletableFuture.supplyAsync(
                        () -> probe(deviceModel, ip, username, password) ? ip : null, discoveryTaskExecutor))
                .toList();
        // Waits for every task; if any probe threw, for example the IllegalArgumentException for
        // an unsupported model, join throws a CompletionException wrapping it and no partial list
        // is returned.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        List<String> discovered = new ArrayList<>();
        // Reads futures in target order, not completion order, so the result follows the expanded
        // range; each join returns at once because all tasks are already done.
        for (CompletableFuture<String> future : futures) {
            String ip = future.join();
            if (ip != null) {
                discovered.add(ip);
            }
        }

        log.info("Discovery for model {} over range {} found {} device(s)", deviceModel, ipRange, discovered.size());
        return discovered;
    }

    /** Canonicalizes entered IPs so they match expanded targets. */
    private Set<String> normalizeExclusions(List<String> exclusions) {
        // Null and empty lists both yield an immutable empty set, so nothing is excluded.
        if (exclusions == null || exclusions.isEmpty()) {
            return Set.of();
        }
        // Entries that canonicalize to null or blank are dropped; the LinkedHashSet removes
        // duplicates while keeping input order.
        return exclusions.stream()
                .map(IpAddressUtils::canonicalize)
                .filter(ip -> ip != null && !ip.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private boolean probe(String deviceModel, String ipAddress, String username, String password) {
        // Cheap reachability gate: skip the expensive auth/model probe for dead hosts,
        // so scanning an empty subnet returns quickly instead of one timeout per host.
        if (!isPortOpen(ipAddress)) {
            // A closed or unreachable port counts as not discovered without touching any driver.
            return false;
        }
        try {
            // Model names match case-insensitively, so el2p and EL2P select the same driver.
            return switch (deviceModel.toUpperCase()) {
                case "EL2P" -> probeEl2p(ipAddress, username, password);
                case "ES2P" -> probeEs2p(ipAddress, username, password);
                case "UPS" -> probeUps(ipAddress, username, password);
                default -> throw new IllegalArgumentException("Unsupported deviceModel: " + deviceModel);
            };
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            log.debug("Discovery probe skipped {} ({}): {}", ipAddress, deviceModel, e.getMessage());
            return false;
        }
    }

    /** Fast TCP connect check to the configured device port; false on refusal/timeout/unreachable. */
    private boolean isPortOpen(String ipAddress) {
        // try-with-resources closes the socket right after the check, so only the connect result
        // is used.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ipAddress, devicePort), connectTimeoutMillis);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * If login throws, connection is never assigned and no logout runs; once logged in, logout
     * runs in finally whether validateModel returns or throws, so a logout is attempted for every
     * successful login.
     */
    private boolean probeEl2p(String ipAddress, String username, String password) {
        DeviceConnection connection = sunriseDriver.login(ipAddress, username, password, false);
        try {
            return sunriseDriver.validateModel(connection);
        } finally {
            safeLogout(() -> sunriseDriver.logout(connection), ipAddress);
        }
    }

    /**
     * Same login, validate and logout sequence as probeEl2p, using the ES2P driver.
     */
    private boolean probeEs2p(String ipAddress, String username, String password) {
        DeviceConnection connection = es2pDriver.login(ipAddress, username, password, false);
        try {
            return es2pDriver.validateModel(connection);
        } finally {
            safeLogout(() -> es2pDriver.logout(connection), ipAddress);
        }
    }

    /**
     * Same sequence for UPS; this driver's login takes no fourth argument and returns a
     * UpsConnection.
     */
    private boolean probeUps(String ipAddress, String username, String password) {
        UpsConnection connection = upsDriver.login(ipAddress, username, password);
        try {
            return upsDriver.validateModel(connection);
        } finally {
            safeLogout(() -> upsDriver.logout(connection), ipAddress);
        }
    }

    /**
     * Swallows logout failures so they cannot replace the validation result, or the exception from
     * validateModel, that the calling finally block is returning or propagating.
     */
    private void safeLogout(Runnable logout, String ipAddress) {
        try {
            logout.run();
        } catch (Exception e) {
            log.debug("Discovery logout failed for {}: {}", ipAddress, e.getMessage());
        }
    }
}
