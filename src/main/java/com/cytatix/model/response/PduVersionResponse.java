/*
 * The versions read from one address, or the reason they could not be read.
 */
package com.cytatix.model.response;

import com.cytatix.model.configuration.pdu.CytatixPdu;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status code (0 success, -1 error), message and the device read at one address.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PduVersionResponse {
    private int statusCode;
    private String message;
    private CytatixPdu cytatixPdu;
}
