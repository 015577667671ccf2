/*
 * Saves, changes, renames, lists and deletes the named configurations. Absent rows throw
 * EntityNotFoundException and taken names EntityExistsException, which the controller advice turns
 * into 404 and 409.
 */
package com.cytatix.model.configuration;

import com.cytatix.model.DeviceIdentificationDTO;
import jakarta.persistence.EntityExistsException;
import jakarta.persistence.EntityNotFoundException;
import java.util.List;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Business rules of the saved configurations.
 */
@Service
@RequiredArgsConstructor
public class DeviceConfigurationService {

    private final DeviceConfigurationRepository repository;
    private final SchemaValidationService schemaValidationService;

    public DeviceConfiguration saveConfiguration(final DeviceConfiguration deviceConfiguration) {
        // Type, model and settings are validated before the name is checked, so invalid content
        // fails validation even under a taken name.
        schemaValidationService.validateIdentification(new DeviceIdentificationDTO(
                deviceConfiguration.getDeviceType(), deviceConfiguration.getDeviceModel()));
        schemaValidationService.validateConfiguration(deviceConfiguration.getConfiguration());
        // A taken name fails with EntityExistsException (409) before saving; the unique name
        // column enforces the same rule in the database.
        if (checkIfNameExists(deviceConfiguration.getName())) {
            throw new EntityExistsException("Configuration '" + deviceConfiguration.getName() + "' already exists.");
        }
        return repository.save(deviceConfiguration);
    }

    public DeviceConfiguration updateConfiguration(final DeviceConfiguration deviceConfiguration) {
        // Only the configuration text changes, and the argument's name, type and model are
        // ignored. A null id gives IllegalArgumentException and an absent id gives
        // EntityNotFoundException.
        DeviceConfiguration stored = getConfigurationById(deviceConfiguration.getId());
        schemaValidationService.validateConfiguration(deviceConfiguration.getConfiguration());
        stored.setConfiguration(deviceConfiguration.getConfiguration());
        return repository.save(stored);
    }

    public void deleteConfiguration(final Long id) {
        // Looks the row up first, so an absent id fails with EntityNotFoundException.
        repository.delete(getConfigurationById(id));
    }

    public List<DeviceConfigurationSummary> getConfigurations() {
        return repository.findAllProjectedBy();
    }

    public DeviceConfiguration getConfigurationByName(final String name) {
        return repository.findByName(name).orElseThrow(
                () -> new EntityNotFoundException("Configuration '" + name + "' does not exist."));
    }

    public DeviceConfiguration getConfigurationById(final Long id) {
        // A null id is rejected here with a readable message, since findById does not accept null.
        if (id == null) {
            throw new IllegalArgumentException("id is required.");
        }
        return repository.findById(id).orElseThrow(
                () -> new EntityNotFoundException("Configuration with id " + id + " does not exist."));
    }

    public void renameConfiguration(final Long id, final String oldName, final String newName) {
        DeviceConfiguration stored = getConfigurationById(id);
        // The old name guards against renaming the wrong row: for id 7 named a, a call with
        // oldName b fails with EntityNotFoundException.
        if (!stored.getName().equals(oldName)) {
            throw new EntityNotFoundException("Configuration with id " + id + " is not named '" + oldName + "'.");
        }
        // Renaming a row to its current name also fails, because that name exists: renaming a to a
        // gives 409.
        if (checkIfNameExists(newName)) {
            throw new EntityExistsException("Configuration '" + newName + "' already exists.");
        }
        stored.setName(newName);
        repository.save(stored);
    }

    public boolean checkIfNameExists(final String name) {
        return repository.existsByName(name);
    }
}
