/*
 * A device at one address, with one item per PDU in its daisy chain (or one for an ES2P or a UPS).
 */
package com.cytatix.model.configuration.pdu;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Address and the firmware items read from it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CytatixPdu {
    private String ipAddress;
    private List<PduItem> pduItemList;
}
