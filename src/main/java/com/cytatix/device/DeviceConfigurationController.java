/*
 * Exposes HTTP endpoints for stored device configurations and hands each request to
 * DeviceConfigurationService, wrapping the service result in a response built by Utils. Save and
 * update bodies are first turned into DeviceConfiguration entities by two private overloads of
 * buildDeviceConfiguration. The save overload copies name, device type, device model and the
 * configuration payload, while the update overload copies only id and payload. Lookups, delete,
 * rename and name checks pass their query parameters or record fields straight to the service. The
 * controller keeps no state besides the injected service, so requests do not depend on each
 * other's order.
 */
package com.cytatix.device;

import com.cytatix.model.configuration.DeviceConfiguration;
import com.cytatix.model.configuration.DeviceConfigurationDTO;
import com.cytatix.model.configuration.DeviceConfigurationService;
import com.cytatix.model.configuration.DeviceConfigurationSummary;
import com.cytatix.model.configuration.DeviceConfigurationUpdateDTO;
import com.cytatix.model.response.BaseResponse;
import com.cytatix.model.response.CreateSuccessDeviceConfigurationResponse;
import com.cytatix.model.response.DeviceConfigurationSummaryResponse;
import com.cytatix.model.utils.Utils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for managing device configurations.
 * Provides APIs for updating, saving, deleting, retrieving, and renaming configurations,
 * and for checking whether a configuration name is available.
 * Integrates with {@link DeviceConfigurationService} and returns standardized API responses.
 */
@RestController
@RequiredArgsConstructor
@Slf4j
@Tag(name = "Device Configuration API", description = "Operations related to device configurations")
public class DeviceConfigurationController {

    /**
     * Sole collaborator, injected through the constructor that Lombok's RequiredArgsConstructor
     * generates for this final field; every endpoint delegates its work to it.
     */
    private final DeviceConfigurationService deviceConfigurationService;

    /**
     * Updates an existing configuration identified by its ID and payload.
     * (POST /api/v1/configuration/update)
     *
     * @param configurationUpdateDTO the updated configuration data
     * @return a BaseResponse indicating success or failure
     */
    @Operation(summary = "Updates a configuration",
            description = "Modifies an existing configuration based on the configuration id.")
    @ApiResponses(value = {@ApiResponse(responseCode = "200",
            content = @Content(schema = @Schema(implementation = BaseResponse.class),
                    mediaType = "application/json")),
            @ApiResponse(responseCode = "404",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class),
                            mediaType = "application/json")),
            @ApiResponse(responseCode = "500", description = "Fallback error")})
    @PostMapping(value = "/api/v1/configuration/update")
    public ResponseEntity<BaseResponse> update(
            @RequestBody final DeviceConfigurationUpdateDTO configurationUpdateDTO) {
        // The declared type DeviceConfigurationUpdateDTO selects the update overload of
        // buildDeviceConfiguration, so the entity carries only the id and the new configuration
        // payload; name, device type and device model stay unset on what the service receives.
        DeviceConfiguration deviceConfiguration = buildDeviceConfiguration(configurationUpdateDTO);
        // Nothing from the service call feeds the response; the update counts as done once this
        // call returns without throwing.
        deviceConfigurationService.updateConfiguration(deviceConfiguration);
        // Builds a success response with no payload or message; the 404 and 500 statuses listed
        // above are not produced by any line of this method.
        return Utils.createSuccessResponse();
    }

    /**
     * Saves a new configuration.
     * (POST /api/v1/configuration/save)
     *
     * @param configurationDTO the new configuration data
     * @return a success response with configuration details
     */
    @Operation(summary = "Saves a configuration",
            description = "Saves a new configuration based on its name.")
    @ApiResponses(value = {@ApiResponse(responseCode = "201",
            content = @Content(schema = @Schema(implementation = CreateSuccessDeviceConfigurationResponse.class),
                    mediaType = "application/json")),
            @ApiResponse(responseCode = "409",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class),
                            mediaType = "application/json"),
                    description = "Entity already exists"),
            @ApiResponse(responseCode = "500", description = "Fallback error")})
    @PostMapping(value = "/api/v1/configuration/save")
    public ResponseEntity<CreateSuccessDeviceConfigurationResponse> save(
            @RequestBody final DeviceConfigurationDTO configurationDTO) {
        // Uses the DeviceConfigurationDTO overload, which copies name, device type, device model
        // and payload but no id, so the service receives an entity without an identifier.
        DeviceConfiguration deviceConfiguration = buildDeviceConfiguration(configurationDTO);
        // The instance returned by the service, not the one built above, is what the response
        // reports, so any values the service fills in while saving reach the client.
        DeviceConfiguration saved = deviceConfigurationService.saveConfiguration(deviceConfiguration);
        // Wraps the saved entity in a CreateSuccessDeviceConfigurationResponse; the same helper
        // serves both lookup endpoints below, so all three share one body shape.
        return Utils.createDeviceConfigurationResponse(saved);
    }

    /**
     * Deletes a configuration based on its unique identifier.
     * (DELETE /api/v1/configuration/deleteById?id=123)
     *
     * @param id unique configuration ID
     * @return success response after deletion
     */
    @Operation(summary = "Deletes a configuration",
            description = "Deletes an existing configuration based on its ID")
    @ApiResponses(value = {@ApiResponse(responseCode = "204",
            content = @Content(schema = @Schema(implementation = BaseResponse.class),
                    mediaType = "application/json")),
            @ApiResponse(responseCode = "404",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class),
                            mediaType = "application/json"),
                    description = "Entity does not exist"),
            @ApiResponse(responseCode = "500", description = "Fallback error")})
    @DeleteMapping(value = "/api/v1/configuration/deleteById", params = "id")
    public ResponseEntity<BaseResponse> delete(@RequestParam final Long id) {
        // The mapping's params = "id" condition means this handler matches only DELETE requests that
        // carry an id query parameter; unlike getById, the id has no @Min constraint, so zero or
        // negative values reach the service unchanged.
        deviceConfigurationService.deleteConfiguration(id);
        // Success comes from a dedicated delete response helper rather than createSuccessResponse;
        // this method adds no check of its own that anything was removed.
        return Utils.createSuccessDeleteResponse();
    }

    /**
     * Retrieves all saved configurations, including name, device type, and device model.
     * (GET /api/v1/configuration/getAll)
     *
     * @return list of configuration summaries
     */
    @Operation(summary = "Retrieves all configurations",
            description = "Retrieves a list of all configurations which include the name, device type and device model")
    @ApiResponses(value = {@ApiResponse(responseCode = "200",
            content = @Content(schema = @Schema(implementation = DeviceConfigurationSummaryResponse.class),
                                mediaType = "application/json"))})
    @GetMapping(value = "/api/v1/configuration/getAll")
    public ResponseEntity<DeviceConfigurationSummaryResponse> getAllConfigurations() {
        // Takes no parameters and no paging, so the whole list of summaries the service returns is
        // fetched in one call.
        List<DeviceConfigurationSummary> deviceConfigurationSummaries =
                deviceConfigurationService.getConfigurations();
        // No check for an empty list happens here; whatever the service returns goes to the
        // response helper unchanged.
        return Utils.createDeviceConfigurationSummaryResponse(deviceConfigurationSummaries);
    }

    /**
     * Retrieves a configuration using its name.
     * (GET /api/v1/configuration/getByName?name=myConfig)
     *
     * @param name unique name identifying the configuration
     * @return detailed configuration object
     */
    @Operation(summary = "Retrieves a configuration",
            description = "Retrieves a configuration based on its name")
    @ApiResponses(value = {@ApiResponse(responseCode = "201",
            content = @Content(schema = @Schema(implementation = CreateSuccessDeviceConfigurationResponse.class),
                    mediaType = "application/json")),
            @ApiResponse(responseCode = "404",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class),
                            mediaType = "application/json"),
                    description = "Entity does not exist")})
    @GetMapping(value = "/api/v1/configuration/getByName", params = "name")
    public ResponseEntity<CreateSuccessDeviceConfigurationResponse> getConfigurationByName(
            @Parameter(in = ParameterIn.QUERY, description = "Unique name to identify the configuration")
            @RequestParam final String name) {
        // The name is matched by the service; this method applies no trimming or blank check of
        // its own, and params = "name" only requires the parameter to be present.
        DeviceConfiguration deviceConfiguration = deviceConfigurationService.getConfigurationByName(name);
        // Shares the response helper with save and getById, so a found configuration comes back in
        // the same shape as a freshly saved one.
        return Utils.createDeviceConfigurationResponse(deviceConfiguration);
    }

    /**
     * Retrieves a configuration by its ID.
     * (GET /api/v1/configuration/getById?id=10)
     *
     * @param id unique numeric identifier
     * @return configuration object
     */
    @Operation(summary = "Retrieves a configuration",
            description = "Retrieves a configuration based on its id")
    @ApiResponses(value = {@ApiResponse(responseCode = "201",
            content = @Content(schema = @Schema(implementation = CreateSuccessDeviceConfigurationResponse.class),
                    mediaType = "application/json")),
            @ApiResponse(responseCode = "400",
                    description = "Mismatched type or validation error.",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))),
            @ApiResponse(responseCode = "404",
                    description = "Entity does not exist",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class),
                            mediaType = "application/json")),
            @ApiResponse(responseCode = "500",
                    description = "Internal Server Error",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class)))})
    @GetMapping(value = "/api/v1/configuration/getById", params = "id")
    public ResponseEntity<CreateSuccessDeviceConfigurationResponse> getConfigurationById(
            @Parameter(in = ParameterIn.QUERY, description = "Unique numeric id to identify the configuration")
            @RequestParam @Min(1) final Long id) {
        // @Min(1) on the parameter declares that ids of 0 or below are invalid, the case
        // documented as 400; an id that passes is handed to the service unchanged.
        DeviceConfiguration deviceConfiguration = deviceConfigurationService.getConfigurationById(id);
        // Same wrapping as getConfigurationByName, so callers can look a configuration up by
        // either key and parse one body type.
        return Utils.createDeviceConfigurationResponse(deviceConfiguration);
    }

    /**
     * Renames an existing configuration.
     * (POST /api/v1/configuration/rename)
     *
     * @param request object containing id, oldName, and newName
     * @return success message on completion
     */
    @Operation(summary = "Rename a configuration",
            description = "Updates the unique name for a saved configuration.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Renamed successfully",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))),
            @ApiResponse(responseCode = "404",
                    description = "Configuration for ID or old name not found",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))),
            @ApiResponse(responseCode = "409",
                    description = "Duplicate configuration for new name",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))),
            @ApiResponse(responseCode = "400",
                    description = "Name is blank or null.",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))),
            @ApiResponse(responseCode = "500",
                    description = "Backup error.",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))
            )})
    @PostMapping("/api/v1/configuration/rename")
    public ResponseEntity<BaseResponse> renameConfiguration(@Valid @RequestBody RenameRequest request) {
        // @Valid on the record makes Bean Validation check it before this line runs: a null id or
        // a blank oldName or newName fails validation and the service is never called. The three
        // fields go to the service separately, in the order id, old name, new name.
        deviceConfigurationService.renameConfiguration(request.id(), request.oldName(), request.newName());
        // Unlike update, this success response carries a fixed message text.
        return Utils.createSuccessResponse("Configuration renamed successfully.");
    }

    /**
     * Checks if a requested configuration name is available.
     * (POST /api/v1/configuration/checkNameExists)
     *
     * @param request object containing the name to validate
     * @return 200 if available, 409 if duplicate exists
     */
    @Operation(summary = "Check if a name is available",
            description = "Check if the given name is available and not allocated to an already saved configuration.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Name is available.",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))),
            @ApiResponse(responseCode = "409",
                    description = "Name already exists.",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))),
            @ApiResponse(responseCode = "400",
                    description = "Mismatched type or validation error.",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))),
            @ApiResponse(responseCode = "500",
                    description = "Backup error.",
                    content = @Content(schema = @Schema(implementation = BaseResponse.class))
            )})
    @PostMapping("/api/v1/configuration/checkNameExists")
    public ResponseEntity<BaseResponse> checkNameExists(@Valid @RequestBody NameCheckRequest request) {
        // configurationName has already passed @NotBlank validation, so the service is only asked
        // about non-blank names.
        boolean exists = deviceConfigurationService.checkIfNameExists(request.configurationName());
        // True means the name is taken, so the branches are inverted relative to the question:
        // taken leads to an error, free leads to success.
        if (exists) {
            // Reuses the duplicate-configuration error response, documented as 409, so an existing
            // name is reported the same way as a save conflict.
            return Utils.createErrorDuplicateConfigurationResponse("Name already exists.");
        } else {
            // A free name yields the success response, documented as 200; nothing is reserved by
            // this check.
            return Utils.createSuccessResponse("Name is available.");
        }
    }

    /**
     * Converts the incoming DeviceConfigurationDTO object into a DeviceConfiguration entity.
     */
    private DeviceConfiguration buildDeviceConfiguration(final DeviceConfigurationDTO configurationDTO) {
        // Reads the nested configuration object three times. Device model and type come from its
        // device identification, the payload comes from its own configuration field, and the name
        // comes from the top level. A null nested configuration or device identification ends in a
        // NullPointerException before any entity is built; no id is set.
        return DeviceConfiguration.builder()
                .deviceModel(configurationDTO.getConfiguration().getDeviceIdentificationDTO().getDeviceModel())
                .deviceType(configurationDTO.getConfiguration().getDeviceIdentificationDTO().getDeviceType())
                .configuration(configurationDTO.getConfiguration().getConfiguration())
                .name(configurationDTO.getName())
                .build();
    }

    /**
     * Converts the incoming DeviceConfigurationUpdateDTO object into a DeviceConfiguration entity for update operations.
     */
    private DeviceConfiguration buildDeviceConfiguration(final DeviceConfigurationUpdateDTO configurationUpdateDTO) {
        // Sets only id and configuration; name, device type and device model stay unset on the
        // built entity, so this path never carries them to the service.
        return DeviceConfiguration.builder()
                .id(configurationUpdateDTO.getId())
                .configuration(configurationUpdateDTO.getConfiguration())
                .build();
    }

    /**
     * Request payload for renaming an existing device configuration.
     */

    @Schema(description = "Request to rename an existing device configuration"
    )
    public record RenameRequest(
            @Schema(
                    description = "The current ID of the configuration",
                    example = "default_config"
            )
            @NotNull
            Long id,
            @Schema(
                    description = "The current name of the configuration",
                    example = "default_config"
            )
            @NotBlank
            String oldName,

            @Schema(
                    description = "The new desired name",
                    example = "office_setup_v2"
            )
            @NotBlank
            String newName
    ) {
    }
    /**
     * Request payload for checking whether a configuration name is available.
     */
    @Schema(description = "Request to check if a configuration name is available"
    )
    public record NameCheckRequest(
            @Schema(description = "The configuration name to check availability"
            )
            @NotBlank
            String configurationName) {
    }

}
