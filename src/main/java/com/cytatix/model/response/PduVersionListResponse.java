/*
 * Answer of POST /api/v1/getPduVersion: one entry per requested address.
 */
package com.cytatix.model.response;

import java.util.ArrayList;
import java.util.List;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Answer of POST /api/v1/getPduVersion: one entry per requested address.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class PduVersionListResponse extends BaseResponse {
    @Builder.Default
    private List<PduVersionResponse> pduVersionResponse = new ArrayList<>();
}
