/*
 * The answer of an EL2P to GET /api/pdus: one entry per PDU in its daisy chain.
 */
package com.cytatix.model.sunrise;

import java.util.List;
import lombok.Data;

/**
 * The PDUs of an EL2P chain.
 */
@Data
public class SunrisePduInfo {
    private List<SunrisePdu> sunrisePdus;
}
