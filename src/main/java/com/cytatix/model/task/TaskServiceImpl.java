/*
 * The JPA implementation of TaskService: each update sets the status and saves at once, so the
 * stored task shows each step while it runs.
 */
package com.cytatix.model.task;

import java.sql.Timestamp;
import java.time.Instant;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Saves tasks and details through their repositories.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class TaskServiceImpl implements TaskService {

    private final TaskRepository taskRepository;
    private final TaskDetailRepository taskDetailRepository;

    @Override
    public Task saveTask(final Task task) {
        // save may return a different instance, so the generated id is copied back onto the
        // caller's task, and code holding the original object sees the id too.
        Task saved = taskRepository.save(task);
        task.setId(saved.getId());
        return saved;
    }

    @Override
    public TaskDetail saveTaskDetail(final TaskDetail taskDetail) {
        // No id is copied back here: the caller must use the returned detail to get the id.
        return taskDetailRepository.save(taskDetail);
    }

    @Override
    public Task findTaskById(final Long id) {
        // A null id answers null, like an unknown id, without querying the repository.
        return id == null ? null : taskRepository.findById(id).orElse(null);
    }

    @Override
    public void updateTaskAsProcessing(final Task task) {
        updateTask(task, TaskStatus.PROCESSING);
    }

    @Override
    public void updateTaskAsProcessed(final Task task) {
        updateTask(task, TaskStatus.PROCESSED);
    }

    @Override
    public void updateTaskAsFailed(final Task task) {
        updateTask(task, TaskStatus.FAILED);
    }

    @Override
    public void updateTaskDetailAsProcessing(final TaskDetail taskDetail) {
        // Only this step sets startTime, so a detail's start time marks when work on its address
        // began; the PROCESSED and ERROR steps keep it.
        taskDetail.setStartTime(Timestamp.from(Instant.now()));
        updateTaskDetail(taskDetail, TaskStatus.PROCESSING);
    }

    @Override
    public void updateTaskDetailAsProcessed(final TaskDetail taskDetail) {
        updateTaskDetail(taskDetail, TaskStatus.PROCESSED);
    }

    @Override
    public void updateTaskDetailAsError(final TaskDetail taskDetail, final String message) {
        // The message is set before the save, so the error text and the ERROR status are stored in
        // the same save.
        taskDetail.setMessage(message);
        updateTaskDetail(taskDetail, TaskStatus.ERROR);
    }

    private void updateTask(final Task task, final TaskStatus status) {
        // The whole entity is saved, so any other field the caller has changed on it is stored as
        // well.
        log.info("Task {} -> {}", task.getId(), status.value);
        task.setStatus(status.value);
        taskRepository.save(task);
    }

    private void updateTaskDetail(final TaskDetail taskDetail, final TaskStatus status) {
        // Each detail change is logged with its address, so the log can follow one device through
        // the task.
        log.info("Task detail {} ({}) -> {}", taskDetail.getId(), taskDetail.getIpAddress(), status.value);
        taskDetail.setStatus(status.value);
        taskDetailRepository.save(taskDetail);
    }
}
