/*
 * Answer of the parser endpoints: the converted JSON text or CSV lines.
 */
package com.cytatix.model.response;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Answer of the parser endpoints: the converted JSON text or CSV lines.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ParserSuccessResponse extends BaseResponse {
    private Object data;
}
