/*
 * Spring Data access to the saved configurations.
 */
package com.cytatix.model.configuration;

import java.util.List;
import java.util.Optional;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository of {@link DeviceConfiguration} rows, looked up by id or by name.
 */
public interface DeviceConfigurationRepository extends JpaRepository<DeviceConfiguration, Long> {

    Optional<DeviceConfiguration> findByName(String name);

    boolean existsByName(String name);

    List<DeviceConfigurationSummary> findAllProjectedBy();
}
