/*
 * Builds the ResponseEntity that each controller returns, so every endpoint answers with the same
 * status words and codes: "success" with 0 for what worked, "error" with -1 for a conflict.
 */
package com.cytatix.model.utils;

import com.cytatix.model.configuration.DeviceConfiguration;
import com.cytatix.model.configuration.DeviceConfigurationSummary;
import com.cytatix.model.response.BaseResponse;
import com.cytatix.model.response.CreateSuccessCreateTaskResponse;
import com.cytatix.model.response.CreateSuccessDeviceConfigurationResponse;
import com.cytatix.model.response.DeviceConfigurationSummaryResponse;
import com.cytatix.model.response.ParserSuccessResponse;
import com.cytatix.model.task.Task;
import java.util.List;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Static response builders shared by the controllers and DeviceService.
 */
public final class Utils {

    /**
     * These words go into the status field, paired with StatusCode 0 for success and -1 for error.
     */
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";

    private Utils() {
    }

    /**
     * Answers 200 as soon as the task is stored; the caller learns the outcome by polling the task
     * through taskId. A task that was never saved would give a null taskId.
     */
    public static ResponseEntity<CreateSuccessCreateTaskResponse> createSuccessCreateTaskResponse(final Task task) {
        return ResponseEntity.ok(CreateSuccessCreateTaskResponse.builder()
                .status(SUCCESS).message("Task created").StatusCode(0)
                .taskId(task.getId()).taskName(task.getName()).build());
    }

    /**
     * data is typed Object, so the same body carries JSON text as a string or CSV lines as a list,
     * and the tests read it in both forms.
     */
    public static ResponseEntity<ParserSuccessResponse> createParserResponse(final String message, final Object data) {
        return ResponseEntity.ok(ParserSuccessResponse.builder()
                .status(SUCCESS).message(message).StatusCode(0).data(data).build());
    }

    public static ResponseEntity<BaseResponse> createSuccessResponse() {
        // The success answer without a message carries an empty string rather than null.
        return createSuccessResponse("");
    }

    public static ResponseEntity<BaseResponse> createSuccessResponse(final String message) {
        return ResponseEntity.ok(BaseResponse.builder().status(SUCCESS).message(message).StatusCode(0).build());
    }

    public static ResponseEntity<CreateSuccessDeviceConfigurationResponse> createDeviceConfigurationResponse(
            final DeviceConfiguration deviceConfiguration) {
        // Answers 201 Created with the saved configuration, including its id, in the body.
        return ResponseEntity.status(HttpStatus.CREATED).body(CreateSuccessDeviceConfigurationResponse.builder()
                .status(SUCCESS).message("").StatusCode(0).deviceConfiguration(deviceConfiguration).build());
    }

    public static ResponseEntity<BaseResponse> createSuccessDeleteResponse() {
        // A 204 answer has no body at all, so status, message and code are absent despite the
        // declared BaseResponse type.
        return ResponseEntity.noContent().build();
    }

    public static ResponseEntity<DeviceConfigurationSummaryResponse> createDeviceConfigurationSummaryResponse(
            final List<DeviceConfigurationSummary> configurations) {
        // The list holds the summary projection, so it carries no configuration text.
        return ResponseEntity.ok(DeviceConfigurationSummaryResponse.builder()
                .status(SUCCESS).message("").StatusCode(0).configurations(configurations).build());
    }

    public static ResponseEntity<BaseResponse> createErrorDuplicateConfigurationResponse(final String message) {
        // This is the only error builder here: 409 with "error" and -1, used for a configuration
        // name that already exists.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(BaseResponse.builder().status(ERROR).message(message).StatusCode(-1).build());
    }
}
