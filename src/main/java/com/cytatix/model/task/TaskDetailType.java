/*
 * What a task detail stands for, stored as its value string.
 */
package com.cytatix.model.task;

/**
 * Configuration of a device, firmware update of a device, or discovery over a range.
 */
public enum TaskDetailType {
    CONFIGURATION("Configuration"),
    FIRMWARE("Firmware"),
    DISCOVERY("Discovery");

    public final String value;

    TaskDetailType(final String value) {
        this.value = value;
    }
}
