/*
 * Projection of a saved configuration without its settings, listed by GET /api/v1/configuration/getAll.
 */
package com.cytatix.model.configuration;

/**
 * Id, name, device type and model of a saved configuration.
 */
public interface DeviceConfigurationSummary {

    Long getId();

    String getName();

    String getDeviceType();

    String getDeviceModel();
}
