/*
 * The states of tasks and task details, stored as their value strings.
 */
package com.cytatix.model.task;

/**
 * Status of a task or of one of its details.
 */
public enum TaskStatus {
    IN_QUEUE("IN_QUEUE"),
    RUNNING("RUNNING"),
    PROCESSING("PROCESSING"),
    PROCESSED("PROCESSED"),
    FAILED("FAILED"),
    ERROR("ERROR");

    public final String value;

    TaskStatus(final String value) {
        this.value = value;
    }
}
