/*
 * Answer carrying one saved device configuration.
 */
package com.cytatix.model.response;

import com.cytatix.model.configuration.DeviceConfiguration;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Answer carrying one saved device configuration.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class CreateSuccessDeviceConfigurationResponse extends BaseResponse {
    private DeviceConfiguration deviceConfiguration;
}
