/*
 * Exposes four POST endpoints that convert device configuration between CSV and JSON and that
 * encrypt or decrypt its password fields. Each handler first checks the identification metadata,
 * bound from request parameters, with the schema validation service. It then hands the actual work
 * to the configuration service provider and wraps the result with a fixed message via
 * Utils.createParserResponse. Only the CSV-to-JSON path also validates its output before
 * responding.
 */
package com.cytatix.parser;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE;

import com.cytatix.configuration.ConfigurationServiceProvider;
import com.cytatix.model.DeviceIdentificationDTO;
import com.cytatix.model.configuration.SchemaValidationService;
import com.cytatix.model.response.ParserSuccessResponse;
import com.cytatix.model.utils.Utils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Slf4j
@AllArgsConstructor
@Tag(name = "Parser API", description = "CSV/JSON conversion utilities for device configuration")
public class ParserController {

    /**
     * Performs the conversions and the password field encryption and decryption for the device
     * described by the identification metadata.
     */
    private final ConfigurationServiceProvider serviceProvider;
    /**
     * Checks the identification in every handler, and the generated configuration JSON in the CSV
     * path.
     */
    private final SchemaValidationService schemaValidationService;

    /**
     * Expects a multipart request in which the CSV arrives as the "file" part and the
     * identification arrives as ordinary form fields of the same request. An IOException from
     * reading the part propagates out of the handler.
     */
    @Operation(
            summary = "Parses device CSV to JSON",
            description = "Accepts a CSV file and converts it to an device configuration JSON object."
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    content = @Content(
                            schema = @Schema(implementation = ParserSuccessResponse.class),
                            mediaType = APPLICATION_JSON_VALUE)),
            @ApiResponse(responseCode = "500", description = "Fallback error")
    })
    @PostMapping(value = "/api/v1/parser/csvToJson", consumes = MULTIPART_FORM_DATA_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<ParserSuccessResponse> csvToJson(
            @Parameter(description = "CSV file following the device template", required = true)
            @RequestPart("file") MultipartFile file,
            @Parameter(description = "Device identification metadata sent as form fields", in = ParameterIn.DEFAULT)
            @ModelAttribute DeviceIdentificationDTO identificationDTO) throws IOException {
        // Runs before the upload is read, so a rejected identification stops the request before
        // any conversion.
        schemaValidationService.validateIdentification(identificationDTO);
        // Reads the whole uploaded part into memory as raw bytes, leaving decoding of the CSV to
        // the provider.
        String json = serviceProvider.csvToJson(identificationDTO, file.getBytes());
        // Checks the converted result rather than the CSV, so that output which does not fit the
        // configuration schema is caught before it reaches the client.
        schemaValidationService.validateConfiguration(json);
        // Wraps the JSON string in the shared parser response body.
        return Utils.createParserResponse("CSV successfully converted to JSON", json);
    }

    @Operation(
            summary = "Parses device JSON to CSV",
            description = "Accepts a device configuration JSON object and returns a CSV based on the device template."
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    content = @Content(
                            schema = @Schema(implementation = ParserSuccessResponse.class),
                            mediaType = APPLICATION_JSON_VALUE)),
            @ApiResponse(responseCode = "500", description = "Fallback error")
    })
    @PostMapping(value = "/api/v1/parser/jsonToCsv", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<ParserSuccessResponse> jsonToCsv(
            @Parameter(description = "Device configuration JSON", required = true)
            @RequestBody String configurationJson,
            @Parameter(description = "Device identification metadata", in = ParameterIn.DEFAULT)
            @ModelAttribute DeviceIdentificationDTO identificationDTO) {
        schemaValidationService.validateIdentification(identificationDTO);
        // Only the identification was checked above; the JSON body is passed to the provider as
        // received. The provider returns a list of strings, and that list goes into the response
        // unchanged.
        List<String> csv = serviceProvider.jsonToCsv(identificationDTO, configurationJson);
        return Utils.createParserResponse("JSON successfully converted to CSV", csv);
    }

    /**
     * Takes the same inputs as the JSON-to-CSV handler. The provider returns the JSON with its
     * password fields encrypted, and the result is not re-validated before it is returned.
     */
    @Operation(
            summary = "Encrypts password fields in JSON",
            description = "Accepts a device configuration JSON object and returns password fields encrypted JSON object"
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    content = @Content(
                            schema = @Schema(implementation = ParserSuccessResponse.class),
                            mediaType = APPLICATION_JSON_VALUE)),
            @ApiResponse(responseCode = "500", description = "Fallback error")
    })
    @PostMapping(value = "/api/v1/parser/encryptPasswordFieldsInJson", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<ParserSuccessResponse> encryptPasswordFieldsInJson(
            @Parameter(description = "Device configuration JSON", required = true)
            @RequestBody String configurationJson,
            @Parameter(description = "Device identification metadata", in = ParameterIn.DEFAULT)
            @ModelAttribute DeviceIdentificationDTO identificationDTO) {
        schemaValidationService.validateIdentification(identificationDTO);
        String encryptedJson = serviceProvider.encryptPasswordFieldsInJson(identificationDTO, configurationJson);
        return Utils.createParserResponse("JSON successfully encrypted", encryptedJson);
    }

    /**
     * Follows the same sequence as the encryption handler: identification check, provider call,
     * then wrapping. The provider's output string becomes the response payload unchanged.
     */
    @Operation(
            summary = "Decrypts password fields in JSON",
            description = "Accepts a device configuration JSON object with encrypted password fields and returns decrypted JSON object"
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    content = @Content(
                            schema = @Schema(implementation = ParserSuccessResponse.class),
                            mediaType = APPLICATION_JSON_VALUE)),
            @ApiResponse(responseCode = "500", description = "Fallback error")
    })
    @PostMapping(value = "/api/v1/parser/decryptPasswordFieldsInJson", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<ParserSuccessResponse> decryptPasswordFieldsInJson(
            @Parameter(description = "Device configuration JSON", required = true)
            @RequestBody String configurationJson,
            @Parameter(description = "Device identification metadata", in = ParameterIn.DEFAULT)
            @ModelAttribute DeviceIdentificationDTO identificationDTO) {
        schemaValidationService.validateIdentification(identificationDTO);
        String decryptedJson = serviceProvider.decryptPasswordFieldsInJson(identificationDTO, configurationJson);
        return Utils.createParserResponse("JSON successfully decrypted", decryptedJson);
    }
}
