/*
 * Answer to a queued configuration or firmware task: the id and name of the stored task.
 */
package com.cytatix.model.response;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Answer to a queued configuration or firmware task: the id and name of the stored task.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class CreateSuccessCreateTaskResponse extends BaseResponse {
    private Long taskId;
    private String taskName;
}
