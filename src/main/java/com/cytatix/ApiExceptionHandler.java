/*
 * Turns the exceptions of the services into the statuses the controllers document: a bad request
 * 400, an absent configuration 404, a taken name 409, each with a BaseResponse body.
 */
package com.cytatix;

import com.cytatix.model.response.BaseResponse;
import jakarta.persistence.EntityExistsException;
import jakarta.persistence.EntityNotFoundException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Maps IllegalArgumentException, EntityNotFoundException and EntityExistsException to 400, 404 and 409.
 */
@RestControllerAdvice
public class ApiExceptionHandler {

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<BaseResponse> badRequest(final IllegalArgumentException e) {
        return error(HttpStatus.BAD_REQUEST, e);
    }

    @ExceptionHandler(EntityNotFoundException.class)
    public ResponseEntity<BaseResponse> notFound(final EntityNotFoundException e) {
        return error(HttpStatus.NOT_FOUND, e);
    }

    @ExceptionHandler(EntityExistsException.class)
    public ResponseEntity<BaseResponse> conflict(final EntityExistsException e) {
        return error(HttpStatus.CONFLICT, e);
    }

    private static ResponseEntity<BaseResponse> error(final HttpStatus status, final Exception e) {
        return ResponseEntity.status(status)
                .body(BaseResponse.builder().status("error").message(e.getMessage()).StatusCode(-1).build());
    }
}
