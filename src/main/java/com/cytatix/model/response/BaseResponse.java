/*
 * Common body of the service's answers: a status word, a message and a numeric status code (0 for
 * success, -1 for an error). Subclasses add the data of each endpoint.
 */
package com.cytatix.model.response;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Status, message and status code shared by every response body.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class BaseResponse {
    private String status;
    private String message;
    private int StatusCode;
}
