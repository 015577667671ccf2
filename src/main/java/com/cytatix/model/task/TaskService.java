/*
 * Stores tasks and their details and moves them through their statuses for DeviceService and
 * TaskManager.
 */
package com.cytatix.model.task;

/**
 * Storage and status changes of tasks and task details.
 */
public interface TaskService {

    /**
     * Saves a task with its details and leaves the generated ids on the task passed in.
     */
    Task saveTask(Task task);

    TaskDetail saveTaskDetail(TaskDetail taskDetail);

    /**
     * @return the stored task, or null when there is none with that id
     */
    Task findTaskById(Long id);

    void updateTaskAsProcessing(Task task);

    void updateTaskAsProcessed(Task task);

    void updateTaskAsFailed(Task task);

    void updateTaskDetailAsProcessing(TaskDetail taskDetail);

    void updateTaskDetailAsProcessed(TaskDetail taskDetail);

    void updateTaskDetailAsError(TaskDetail taskDetail, String message);
}
