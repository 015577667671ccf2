/*
 * Checks a device identification and a configuration JSON against the two JSON schemas under
 * src/main/resources/schemas, so a wrong model or an empty configuration is a 400.
 */
package com.cytatix.model.configuration;

import com.cytatix.model.DeviceIdentificationDTO;
import com.networknt.schema.Error;
import com.networknt.schema.Schema;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.SpecificationVersion;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Validates identifications and configurations; a failure throws IllegalArgumentException naming
 * what is wrong.
 */
@Service
public class SchemaValidationService {

    /**
     * One mapper is used both to turn the identification DTO into a tree for the schema and to
     * parse configuration text.
     */
    private final JsonMapper mapper = new JsonMapper();
    /**
     * Both schemas load as the service is built; an unreadable schema file throws
     * UncheckedIOException, so the bean cannot be created.
     */
    private final Schema identificationSchema = load("schemas/device-identification.schema.json");
    private final Schema configurationSchema = load("schemas/device-configuration.schema.json");

    public void validateIdentification(final DeviceIdentificationDTO identificationDTO) {
        // A null identification is rejected with its own message rather than being checked against
        // the schema.
        if (identificationDTO == null) {
            throw new IllegalArgumentException("deviceType and deviceModel are required.");
        }
        check("device identification", identificationSchema, mapper.valueToTree(identificationDTO));
    }

    public void validateConfiguration(final String json) {
        JsonNode node;
        try {
            // Null text is checked as a JSON null node, so the schema decides whether it passes.
            // Malformed text becomes an IllegalArgumentException carrying Jackson's original
            // message, without location details.
            node = json == null ? mapper.nullNode() : mapper.readTree(json);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("Configuration is not valid JSON: " + e.getOriginalMessage());
        }
        check("configuration", configurationSchema, node);
    }

    private static void check(final String what, final Schema schema, final JsonNode node) {
        // Every schema error goes into one message, joined with "; ", as in "Invalid
        // configuration: <first>; <second>".
        List<Error> errors = schema.validate(node);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid " + what + ": "
                    + errors.stream().map(Error::toString).collect(Collectors.joining("; ")));
        }
    }

    private static Schema load(final String path) {
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            // Each call builds a new registry with draft 2020-12 as its default dialect.
            return SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_2020_12).getSchema(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
