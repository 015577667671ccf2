/*
 * Validates configuration and firmware-update requests, stores each as a queued task and publishes
 * it to a JMS queue. It also reads version details from devices through the driver that matches
 * the device model. For both task kinds the flow is the same: validate, serialize the request to
 * JSON, then either store one task with no per-address details (IP range) or one task with one
 * detail per normalized address (IP list). The task is saved through TaskService before it is
 * sent. The version lookup logs in to each address, reads the device, logs out in a finally block
 * and records a per-address result.
 */
package com.cytatix.device;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.cytatix.drivers.Es2pDriver;
import com.cytatix.drivers.SunriseDriver;
import com.cytatix.drivers.UpsDriver;
import com.cytatix.model.configuration.pdu.CytatixPdu;
import com.cytatix.model.configuration.pdu.PduItem;
import com.cytatix.model.request.ConfigurationRequest;
import com.cytatix.model.request.FirmwareUpdateRequest;
import com.cytatix.model.request.ValidateDeviceRequest;
import com.cytatix.model.response.CreateSuccessCreateTaskResponse;
import com.cytatix.model.response.PduVersionListResponse;
import com.cytatix.model.response.PduVersionResponse;
import com.cytatix.model.sunrise.DeviceConnection;
import com.cytatix.model.sunrise.SunrisePduInfo;
import com.cytatix.model.task.Task;
import com.cytatix.model.task.TaskDetail;
import com.cytatix.model.task.TaskDetailType;
import com.cytatix.model.task.TaskService;
import com.cytatix.model.task.TaskStatus;
import com.cytatix.model.ups.UpsConnection;
import com.cytatix.model.ups.UpsDevice;
import com.cytatix.model.ups.UpsDeviceInfo;
import com.cytatix.model.utils.IpAddressUtils;
import com.cytatix.model.utils.Utils;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Service;

import tools.jackson.databind.json.JsonMapper;

@Service
@RequiredArgsConstructor
@Slf4j
public class DeviceService {

    // Device model -> device type, used to validate that a request is internally consistent.
    private static final Map<String, String> DEVICE_TYPE_BY_MODEL = Map.of(
            "EL2P", "PDU",
            "ES2P", "PDU",
            "UPS", "UPS");

    private final JmsTemplate jmsTemplate;
    private final TaskService taskService;
    private final SunriseDriver sunriseDriver;
    private final Es2pDriver es2pDriver;
    private final UpsDriver upsDriver;

    /**
     * Create the configuration task request
     * @param configurationRequest configuration request object from the frontend
     * @return CreateSuccessCreateTaskResponse object
     */
    public ResponseEntity<CreateSuccessCreateTaskResponse> createConfigurationTask(final ConfigurationRequest configurationRequest) throws IOException {
        // This logs the raw request before validation, so a request that is later rejected still
        // shows up at debug level.
        log.debug("B4 Queue = ConfigurationRequest = {}", configurationRequest);

        // Validation must run before the chained getters below. It throws IllegalArgumentException
        // unless deviceConfiguration, its identification DTO, a supported deviceModel and a
        // matching non-blank deviceType are all present, so the chain cannot reach a null link.
        validateConfigurationRequest(configurationRequest);

        final String deviceType = configurationRequest.getDeviceConfiguration()
                .getDeviceIdentificationDTO()
                .getDeviceType();

        log.info("Device Type = {}", deviceType);

        // The whole request is serialized once. The same JSON text is stored as the task's request
        // on both the range path and the list path.
        final JsonMapper mapper = new JsonMapper();
        final String configurationRequestJson = mapper.writeValueAsString(configurationRequest);

        // IP range requests are queued as a single discovery task without per-address details.
        if (isRangeRequest(configurationRequest)) {
            return createConfigurationDiscoveryTask(configurationRequest, deviceType, configurationRequestJson);
        }

        // if the request is without errors, create the task and store it in the DB
        final Task task = Task.builder()
                .name(UUID.randomUUID().toString())
                .configurationRequest(configurationRequest)
                .deviceType(deviceType)
                .taskType("Configuration")
                .status(TaskStatus.IN_QUEUE.value)
                .sortColumn(1)
                .startTime(Timestamp.from(Instant.now()))
                .request(configurationRequestJson)
                .taskDetails(new ArrayList<>())
                .build();

        for (final String e : configurationRequest.getIpAddresses()) {
            final TaskDetail detail = TaskDetail.builder()
                    .task(task)
                    .ipAddress(IpAddressUtils.normalize(e))
                    .type(TaskDetailType.CONFIGURATION.value)
                    .status(TaskStatus.IN_QUEUE.value)
                    .build();
            // Each detail points back to the task through .task(task), and the task holds the
            // detail in its list, so both sides are linked before the save.
            task.getTaskDetails().add(detail);
        }

        // Saving comes before sending, so the task is stored by the time it is published. The
        // returned instance is used here only to log its id.
        final Task dbTask = taskService.saveTask(task);
        log.info("Task id = {}", dbTask.getId());
        // The Task object itself is the payload. How it is turned into a JMS message depends on
        // the converter configured on the JmsTemplate.
        jmsTemplate.convertAndSend("TASK-CONFIG-QUEUE", task);

        return Utils.createSuccessCreateTaskResponse(task);
    }

    /**
     * This builds the same task as the list path but leaves the detail list empty. The range and
     * any exclusions are carried only inside configurationRequest and the stored JSON.
     */
    private ResponseEntity<CreateSuccessCreateTaskResponse> createConfigurationDiscoveryTask(
            final ConfigurationRequest request, final String deviceType, final String configurationRequestJson) {
        log.info("Creating configuration discovery task for range {}", request.getIpRange());

        final Task task = Task.builder()
                .name(UUID.randomUUID().toString())
                .configurationRequest(request)
                .deviceType(deviceType)
                .taskType("Configuration")
                .status(TaskStatus.IN_QUEUE.value)
                .sortColumn(1)
                .startTime(Timestamp.from(Instant.now()))
                .request(configurationRequestJson)
                .taskDetails(new ArrayList<>())
                .build();

        taskService.saveTask(task);
        jmsTemplate.convertAndSend("TASK-CONFIG-QUEUE", task);

        return Utils.createSuccessCreateTaskResponse(task);
    }

    /**
     * A blank range counts as no range, matching hasRange in validation. So a request with an
     * address list and a range of "  " passes validation and takes the list path.
     */
    private boolean isRangeRequest(final ConfigurationRequest request) {
        return request.getIpRange() != null && !request.getIpRange().isBlank();
    }

    private void validateConfigurationRequest(final ConfigurationRequest request) {
        final boolean hasList = request.getIpAddresses() != null && !request.getIpAddresses().isEmpty();
        final boolean hasRange = request.getIpRange() != null && !request.getIpRange().isBlank();
        final boolean hasExclusions = request.getExclusions() != null && !request.getExclusions().isEmpty();

        if (hasList && hasRange) {
            throw new IllegalArgumentException("Provide either an IP address list or an IP range, not both.");
        }
        if (!hasList && !hasRange) {
            throw new IllegalArgumentException("An IP address list or an IP range is required.");
        }
        if (hasExclusions && !hasRange) {
            throw new IllegalArgumentException("An exclusion list is only supported with an IP range request.");
        }
        // This gives a range-specific message. Without it, a missing model would still be rejected
        // later, but by the generic "deviceModel is required." check.
        if (hasRange && !hasDeviceModel(request)) {
            throw new IllegalArgumentException("deviceModel is required for an IP range request.");
        }

        // Both values stay null when the configuration or its identification DTO is absent.
        // validateDeviceTypeAndModel then rejects the request for the missing model.
        String deviceType = null;
        String deviceModel = null;
        if (request.getDeviceConfiguration() != null && request.getDeviceConfiguration().getDeviceIdentificationDTO() != null) {
            deviceType = request.getDeviceConfiguration().getDeviceIdentificationDTO().getDeviceType();
            deviceModel = request.getDeviceConfiguration().getDeviceIdentificationDTO().getDeviceModel();
        }
        validateDeviceTypeAndModel(deviceType, deviceModel);
    }

    /**
     * The checks short-circuit, so each getter is called only after the previous link is known to
     * be non-null.
     */
    private boolean hasDeviceModel(final ConfigurationRequest request) {
        return request.getDeviceConfiguration() != null
                && request.getDeviceConfiguration().getDeviceIdentificationDTO() != null
                && request.getDeviceConfiguration().getDeviceIdentificationDTO().getDeviceModel() != null
                && !request.getDeviceConfiguration().getDeviceIdentificationDTO().getDeviceModel().isBlank();
    }

    /**
     * Create and send firmware update task
     * @param request object containing firmware update info
     * @param firmware firmware files
     * @return CreateSuccessCreateTaskResponse object
     * @throws JsonProcessingException could not convert firmware request object to JSON string
     */
    public ResponseEntity<CreateSuccessCreateTaskResponse> updateFirmware(final FirmwareUpdateRequest request, final byte[] firmware) throws JsonProcessingException {
        // Validation runs before serialization. The firmware bytes are not part of this JSON; they
        // are attached to the task separately through .firmware(firmware).
        validateFirmwareUpdateRequest(request);

        final JsonMapper mapper = new JsonMapper();
        final String firmwareRequestJson = mapper.writeValueAsString(request);

        // IP range requests are queued as a single discovery task without per-address details.
        if (isRangeRequest(request)) {
            return createFirmwareDiscoveryTask(request, firmware, firmwareRequestJson);
        }

        // Here ipAddresses is an array, unlike the configuration request's list. Validation
        // guarantees it is non-null and non-empty on this path.
        log.debug("Processing firmware upgrade for device " + Arrays.stream(request.getIpAddresses()).collect(Collectors.joining(", ")));

        // Unlike the configuration path, deviceType comes straight from the firmware request. That
        // value has already been checked against deviceModel by validation.
        final Task task = Task.builder()
                .name(UUID.randomUUID().toString())
                .firmwareUpdateRequest(request)
                .deviceType(request.getDeviceType())
                .taskType("Firmware Update")
                .status(TaskStatus.IN_QUEUE.value)
                .sortColumn(1)
                .startTime(Timestamp.from(Instant.now()))
                .request(firmwareRequestJson)
                .firmware(firmware)
                .build();

        // Each address becomes one IN_QUEUE FIRMWARE detail linked back to the task. Duplicate
        // addresses are kept as separate details.
        for (final String ip : request.getIpAddresses()) {
            final TaskDetail detail = TaskDetail.builder()
                    .task(task)
                    .ipAddress(IpAddressUtils.normalize(ip))
                    .type(TaskDetailType.FIRMWARE.value)
                    .status(TaskStatus.IN_QUEUE.value).build();
            task.getTaskDetails().add(detail);
        }

        taskService.saveTask(task);
        // The task goes to the firmware queue only after saveTask returns. The firmware bytes
        // travel with the task object.
        jmsTemplate.convertAndSend("FIRMWARE-UPDATE-QUEUE", task);

        return Utils.createSuccessCreateTaskResponse(task);
    }

    /**
     * The range variant stores the firmware and full request but no per-address details. The range
     * and exclusions stay inside firmwareUpdateRequest and the stored JSON.
     */
    private ResponseEntity<CreateSuccessCreateTaskResponse> createFirmwareDiscoveryTask(
            final FirmwareUpdateRequest request, final byte[] firmware, final String firmwareRequestJson) {
        log.info("Creating firmware discovery task for range {}", request.getIpRange());

        final Task task = Task.builder()
                .name(UUID.randomUUID().toString())
                .firmwareUpdateRequest(request)
                .deviceType(request.getDeviceType())
                .taskType("Firmware Update")
                .status(TaskStatus.IN_QUEUE.value)
                .sortColumn(1)
                .startTime(Timestamp.from(Instant.now()))
                .request(firmwareRequestJson)
                .firmware(firmware)
                .build();

        taskService.saveTask(task);
        jmsTemplate.convertAndSend("FIRMWARE-UPDATE-QUEUE", task);

        return Utils.createSuccessCreateTaskResponse(task);
    }

    /**
     * This is the overload for firmware requests, with the same blank-means-absent rule as the
     * configuration overload.
     */
    private boolean isRangeRequest(final FirmwareUpdateRequest request) {
        return request.getIpRange() != null && !request.getIpRange().isBlank();
    }

    /**
     * It applies the same rules as configuration validation. The list check uses the array length,
     * and model and type are read directly from the request with no nested null guards needed.
     */
    private void validateFirmwareUpdateRequest(final FirmwareUpdateRequest request) {
        final boolean hasList = request.getIpAddresses() != null && request.getIpAddresses().length > 0;
        final boolean hasRange = request.getIpRange() != null && !request.getIpRange().isBlank();
        final boolean hasExclusions = request.getExclusions() != null && !request.getExclusions().isEmpty();

        if (hasList && hasRange) {
            throw new IllegalArgumentException("Provide either an IP address list or an IP range, not both.");
        }
        if (!hasList && !hasRange) {
            throw new IllegalArgumentException("An IP address list or an IP range is required.");
        }
        if (hasExclusions && !hasRange) {
            throw new IllegalArgumentException("An exclusion list is only supported with an IP range request.");
        }
        if (hasRange && (request.getDeviceModel() == null || request.getDeviceModel().isBlank())) {
            throw new IllegalArgumentException("deviceModel is required for an IP range request.");
        }

        validateDeviceTypeAndModel(request.getDeviceType(), request.getDeviceModel());
    }

    /**
     * Validates that the device model is supported and that a device type matching that model is given.
     */
    private void validateDeviceTypeAndModel(final String deviceType, final String deviceModel) {
        // The model is checked first because the expected type is looked up from it. For example,
        // model "ups" with type "PDU" maps to "UPS", fails equalsIgnoreCase, and throws
        // "deviceType 'PDU' is not valid for deviceModel 'ups'. Expected 'UPS'."
        if (deviceModel == null || deviceModel.isBlank()) {
            throw new IllegalArgumentException("deviceModel is required.");
        }

        // Uppercasing makes the model case-insensitive against the uppercase map keys, so "es2p"
        // finds "PDU". A model outside the three keys gets null and is rejected.
        final String expectedDeviceType = DEVICE_TYPE_BY_MODEL.get(deviceModel.toUpperCase());
        if (expectedDeviceType == null) {
            throw new IllegalArgumentException("Unsupported deviceModel: " + deviceModel);
        }

        // The device type must be sent explicitly.
        if (deviceType == null || deviceType.isBlank()) {
            throw new IllegalArgumentException("deviceType is required.");
        }

        // It must be a valid value for the model.
        if (!expectedDeviceType.equalsIgnoreCase(deviceType)) {
            throw new IllegalArgumentException(
                    "deviceType '" + deviceType + "' is not valid for deviceModel '" + deviceModel + "'. Expected '" + expectedDeviceType + "'.");
        }
    }

    /**
     * The response is always 200 OK with status "success". Each outcome is reported per address:
     * statusCode 0 with the items read, or -1 with the exception message. An empty address list
     * yields an empty result list.
     */
    public ResponseEntity<PduVersionListResponse> getPduVersion(ValidateDeviceRequest validateDeviceRequest) {
        PduVersionListResponse pduVersionListResponse = PduVersionListResponse.builder()
                .status("success")
                .message("")
                .StatusCode(0)
                .build();
        // Multiple IP addresses if submitted in the request
        validateDeviceRequest.getIpAddressList().forEach(requestedIpAddress -> {
                    // The normalized address is used for the driver login and is also echoed back
                    // in cytatixPdu, so callers see the normalized form rather than their input.
                    String ipAddress = IpAddressUtils.normalize(requestedIpAddress);
                    CytatixPdu cytatixPdu = CytatixPdu.builder().ipAddress(ipAddress).build();
                    List<PduItem> pduItemList = new ArrayList<>();
                    try {
                        // The device model routes to the matching driver: ES2P to the ES2P driver,
                        // EL2P to the Sunrise driver, UPS to the UPS driver.
                        final String deviceModel = validateDeviceRequest.getDeviceModel();
                        // The model is checked inside the loop, so a missing or unsupported model
                        // produces one -1 entry per address instead of failing the call. For
                        // example, two addresses with model "XYZ" give two entries saying
                        // "Unsupported deviceModel: XYZ". The deviceType is not checked on this
                        // path.
                        if (deviceModel == null) {
                            throw new IllegalArgumentException("deviceModel is required (e.g. \"EL2P\" or \"ES2P\")");
                        }
                        switch (deviceModel.toUpperCase()) {
                            case "UPS": {
                                getUpsVersion(validateDeviceRequest, ipAddress, pduItemList);
                                break;
                            }
                            case "EL2P": {
                                getEl2pPduVersion(validateDeviceRequest, ipAddress, pduItemList);
                                break;
                            }
                            case "ES2P": {
                                getEs2pPduVersion(validateDeviceRequest, ipAddress, pduItemList);
                                break;
                            }
                            default: {
                                throw new IllegalArgumentException(
                                        "Unsupported deviceModel: " + deviceModel);
                            }
                        }

                        // The item list is attached only after the driver call returns normally.
                        // On failure the catch block reports cytatixPdu without it.
                        cytatixPdu.setPduItemList(pduItemList);

                        PduVersionResponse pduVersionResponse = PduVersionResponse.builder()
                                .statusCode(0)
                                .message("Success")
                                .cytatixPdu(cytatixPdu)
                                .build();
                        pduVersionListResponse.getPduVersionResponse().add(pduVersionResponse);
                    } catch (Exception e) {
                        // Catching Exception here keeps one failing address from stopping the
                        // lookups for the remaining addresses.
                        log.error(e.getMessage(), e);
                        // Capture the errors in the response
                        PduVersionResponse pduVersionResponse = PduVersionResponse.builder()
                                .statusCode(-1)
                                .cytatixPdu(cytatixPdu)
                                .message(e.getMessage())
                                .build();
                        pduVersionListResponse.getPduVersionResponse().add(pduVersionResponse);
                    }
                }
        );
        // The overall status code is fixed, so callers must inspect each PduVersionResponse to
        // find failures.
        return new ResponseEntity<>(pduVersionListResponse, HttpStatus.OK);
    }

    /**
     * Version lookup for an EL2P PDU through the Sunrise driver.
     */
    private void getEl2pPduVersion(ValidateDeviceRequest validateDeviceRequest, String ipAddress, List<PduItem> pduItemList) {
        // Login happens before the try block. If login throws, no logout is attempted, and the
        // exception reaches the per-address catch in getPduVersion.
        DeviceConnection sunriseConnection = sunriseDriver.login(ipAddress, validateDeviceRequest.getUsername(), validateDeviceRequest.getPassword());
        try {
            SunrisePduInfo sunrisePduInfo = sunriseDriver.getSunrisePdu(sunriseConnection);

            // One PduItem is added per element returned by getSunrisePdus(), so a single address
            // can report several items, each with a firmware version, serial number and part
            // number.
            sunrisePduInfo.getSunrisePdus().forEach(e -> {
                PduItem pduItem = new PduItem();
                pduItem.setFirmwareVersion(e.getFwVersionStr());
                pduItem.setSerialNumber(e.getSerialNum());
                pduItem.setPartNumber(e.getPartNum());
                pduItemList.add(pduItem);
            });
        } finally {
            try {
                // A logout failure is only logged. The result or exception from the try block
                // still decides the outcome for this address.
                sunriseDriver.logout(sunriseConnection);
            } catch (Exception ex) {
                // Logout is best-effort; never mask the real result
                log.warn("Logout failed for device {}: {}", ipAddress, ex.getMessage());
            }
        }
    }

    /**
     * Version lookup for an ES2P PDU through the ES2P driver.
     */
    private void getEs2pPduVersion(ValidateDeviceRequest validateDeviceRequest, String ipAddress, List<PduItem> pduItemList) {
        // As with EL2P, a failed login skips logout and propagates to the caller's catch.
        DeviceConnection connection = es2pDriver.login(ipAddress, validateDeviceRequest.getUsername(), validateDeviceRequest.getPassword());
        try {
            Es2pDriver.Es2pSystemInfo systemInfo = es2pDriver.getSystemInfo(connection);

            PduItem pduItem = new PduItem();
            // The firmware version comes from the system info's app version. The serial and part
            // numbers stay unset for ES2P items.
            pduItem.setFirmwareVersion(systemInfo.getAppVer());
            // Only the firmware version is populated for ES2P.
            pduItemList.add(pduItem);
        } finally {
            try {
                // A logout failure is only logged, so it cannot replace a successful read or the
                // original error.
                es2pDriver.logout(connection);
            } catch (Exception ex) {
                // Logout is best-effort; never mask the real result
                log.warn("Logout failed for device {}: {}", ipAddress, ex.getMessage());
            }
        }
    }

    /**
     * UPS results reuse PduItem. The device's model is reported in the partNumber field, alongside
     * its version and serial number.
     */
    private void getUpsVersion(ValidateDeviceRequest validateDeviceRequest, String ipAddress, List<PduItem> upsItemList) {
        UpsConnection upsConnection = upsDriver.login(ipAddress, validateDeviceRequest.getUsername(), validateDeviceRequest.getPassword());
        try {
            // Exactly one item is added per UPS address, built from the single device that
            // getUpsDevice returns.
            UpsDeviceInfo upsDeviceInfo = upsDriver.getUpsDevice(upsConnection);

            UpsDevice upsDevice = upsDeviceInfo.getUpsDevice();
            PduItem upsItem = new PduItem();
            upsItem.setFirmwareVersion(upsDevice.getVersion());
            upsItem.setSerialNumber(upsDevice.getSerialNumber());
            upsItem.setPartNumber(upsDevice.getModel());

            upsItemList.add(upsItem);
        } finally {
            try {
                // A logout failure is swallowed after logging, so the outcome is decided only by
                // login and the device read.
                upsDriver.logout(upsConnection);
            } catch (Exception ex) {
                // Logout is best-effort; never mask the real result
                log.warn("Logout failed for device {}: {}", ipAddress, ex.getMessage());
            }
        }
    }
}
