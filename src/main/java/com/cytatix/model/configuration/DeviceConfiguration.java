/*
 * A named configuration saved by DeviceConfigurationController: the device type and model it is
 * meant for and its settings as JSON text.
 */
package com.cytatix.model.configuration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stored configuration, unique by name.
 */
@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceConfiguration {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(unique = true, nullable = false)
    private String name;
    private String deviceType;
    private String deviceModel;
    @Lob
    private String configuration;
}
