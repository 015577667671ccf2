/*
 * Body of POST /api/v1/configuration/update.
 */
package com.cytatix.model.configuration;

import lombok.Data;

/**
 * Id of a saved configuration and its new JSON text.
 */
@Data
public class DeviceConfigurationUpdateDTO {
    private Long id;
    private String configuration;
}
