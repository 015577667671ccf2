/*
 * Answer listing the saved configurations by id, name, device type and model.
 */
package com.cytatix.model.response;

import com.cytatix.model.configuration.DeviceConfigurationSummary;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Answer listing the saved configurations by id, name, device type and model.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class DeviceConfigurationSummaryResponse extends BaseResponse {
    private List<DeviceConfigurationSummary> configurations;
}
