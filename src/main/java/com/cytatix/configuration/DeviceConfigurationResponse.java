/*
 * What a device answered to an applied configuration.
 */
package com.cytatix.configuration;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The setting names the device did not know; empty when it took them all.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceConfigurationResponse {
    private List<String> errorsFromPdu;
}
