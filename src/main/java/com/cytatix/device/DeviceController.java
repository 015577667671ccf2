/*
 * Exposes device-facing endpoints that apply a configuration, push firmware and read PDU versions.
 * Each of these passes its request straight to DeviceService and returns the service's
 * ResponseEntity unchanged. One more endpoint serves a CSV template from the classpath. No state
 * is kept besides the injected service.
 */
package com.cytatix.device;

import com.cytatix.model.request.ConfigurationRequest;
import com.cytatix.model.request.FirmwareUpdateRequest;
import com.cytatix.model.request.ValidateDeviceRequest;
import com.cytatix.model.response.CreateSuccessCreateTaskResponse;
import com.cytatix.model.response.PduVersionListResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds a single DeviceService, injected through the Lombok-generated constructor; the class adds
 * no validation, mapping or error handling of its own, so status codes come from the service or
 * from exceptions leaving these methods.
 */
@RestController
@RequiredArgsConstructor
@Slf4j
public class DeviceController {

    /**
     * Service layer responsible for performing actual configuration-related business logic.
     */
    private final DeviceService deviceService;

    /**
     * Applies a device configuration to a PDU.
     *
     * <p>This method receives a JSON payload containing the configuration request, triggers
     * the creation of a configuration task, and returns a response indicating whether the task
     * was successfully submitted.</p>
     *
     * @param configurationRequest the incoming configuration request object
     * @return a {@link ResponseEntity} containing a {@link CreateSuccessCreateTaskResponse}
     *         indicating the success or failure of task creation
     * @throws IOException if an I/O error occurs while creating the task
     */
    @Operation(summary = "Applies a configuration to a device",
            description = "A configuration is converted and applied to a PDU.")
    @ApiResponses(value =
            {@ApiResponse(responseCode = "200",
                    content = @Content(schema = @Schema(implementation = CreateSuccessCreateTaskResponse.class),
                            mediaType = "application/json"))})
    @PostMapping(value = "/api/v1/configuration/apply")
    public ResponseEntity<CreateSuccessCreateTaskResponse> configureDevice(@RequestBody
                                                                           final ConfigurationRequest configurationRequest) throws IOException {
        // The service builds the whole ResponseEntity, status included, so this method cannot
        // alter the outcome; an IOException from task creation propagates out of the handler.
        return deviceService.createConfigurationTask(configurationRequest);
    }

    /**
     * Processes a firmware update request for one or more PDUs.
     *
     * <p>This endpoint handles a multipart request consisting of:
     * <ul>
     *   <li>A firmware metadata payload (JSON in the <code>request</code> part)</li>
     *   <li>A binary firmware file (via the <code>file</code> part)</li>
     * </ul>
     * </p>
     *
     * <p>The request and the firmware bytes are delegated to the {@link DeviceService}.
     * A response is returned indicating the outcome of the update process.</p>
     *
     * @param request metadata related to the firmware update
     * @param firmware the actual firmware file
     * @return ResponseEntity with success or failure details
     * @throws IOException if an I/O error occurs during file processing
     */
    @Operation(summary = "Updates the firmware",
            description = "Updates the firmware for the devices found at the specified IP addresses.")
    @ApiResponses(value =
            {@ApiResponse(responseCode = "200",
                    content = @Content(schema = @Schema(implementation = CreateSuccessCreateTaskResponse.class),
                            mediaType = "multipart/form-data"))})
    @PostMapping(value = "/api/v1/firmware/update")
    public ResponseEntity<CreateSuccessCreateTaskResponse> updateFirmware(
            @RequestPart final FirmwareUpdateRequest request,
            @RequestPart("file") final MultipartFile firmware) throws IOException {
        // Logged at debug before the upload is read, so the message appears even when reading the
        // file fails.
        log.debug("Handling firmware update request.");
        // getBytes reads the whole uploaded file into memory as one array and may throw
        // IOException, which propagates; the binary must arrive in the multipart part explicitly
        // named file.
        return deviceService.updateFirmware(request, firmware.getBytes());
    }

    /**
     * Retrieves firmware version information from the PDUs described by the given request,
     * including the daisy chain setup.
     *
     * <p>The result is returned as a {@link PduVersionListResponse}.</p>
     *
     * @param validateDeviceRequest the request describing the devices to query
     * @return a {@link ResponseEntity} containing the PDU version information
     */
    @Operation(summary = "Get PDU Firmware info", description = "Gets the PDUs firmware information including the daisy chain setup.")
    @ApiResponses(value =
            {@ApiResponse(responseCode = "200",
                    content = @Content(schema = @Schema(implementation = PduVersionListResponse.class),
                            mediaType = "application/json"))})
    @PostMapping(value = "/api/v1/getPduVersion")
    public ResponseEntity<PduVersionListResponse> getPduVersion(@RequestBody final ValidateDeviceRequest validateDeviceRequest) {
        // Pure pass-through: the request body goes to the service and its ResponseEntity is
        // returned as is.
        return deviceService.getPduVersion(validateDeviceRequest);
    }

    /**
     * Serves the bundled EL2P sample template as a downloadable CSV; the resource is looked up on
     * every request, so replacing the file in the packaged resources changes what clients receive
     * with no code change.
     */
    @Operation(
            summary = "Download EL2P CSV template",
            description = "Fetches a static el2p template from the application resources so users can use it as a model for configuration."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    content = @Content(mediaType = "text/csv")
            )
    })
    @GetMapping(value = "/api/v1/configuration/el2p/csvTemplate", produces = "text/csv")
    public ResponseEntity<Resource> downloadEl2pCsvTemplate() {
        // The path is relative to the classpath root, so the CSV must be packaged at the top level
        // of the application's resources.
        ClassPathResource resource = new ClassPathResource("EL2P_sample_pdu_template.csv");

        // A missing resource yields a 404 with an empty body instead of an error while streaming.
        if (!resource.exists()) {
            return ResponseEntity.notFound().build();
        }

        // The attachment disposition tells browsers to save the file under the given name instead
        // of displaying it; Spring streams the Resource as the body, and the explicit text/csv
        // type matches the produces value of the mapping.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "attachment; filename=EL2P_sample_pdu_template.csv")
                .contentType(MediaType.parseMediaType("text/csv"))
                .body(resource);
    }

}
