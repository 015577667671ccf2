/*
 * Takes task messages from two JMS queues and, when a request holds a non-blank IP range, turns
 * that range into per-device details through discovery before running the work. Both paths end in
 * processTask. It reloads the stored task, runs each non-discovery detail on a dedicated executor,
 * waits for all of them, and marks the task processed only if every worker returned true. Workers
 * set the status of their own detail, while processTask sets only the task status. The persisted
 * task in TaskService is the state that the discovery step hands on to the processing step.
 */
package com.cytatix.task;

import com.cytatix.configuration.ConfigurationServiceProvider;
import com.cytatix.configuration.DeviceConfigurationResponse;
import com.cytatix.configuration.el2p.FirmwareUpdateParams;
import com.cytatix.device.DeviceDiscoveryService;
import com.cytatix.model.request.ConfigurationRequest;
import com.cytatix.model.request.FirmwareUpdateRequest;
import com.cytatix.model.task.Task;
import com.cytatix.model.task.TaskDetail;
import com.cytatix.model.task.TaskDetailType;
import com.cytatix.model.task.TaskService;
import com.cytatix.model.task.TaskStatus;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiPredicate;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.stereotype.Service;

/**
 * TaskManager is responsible for consuming tasks from two distinct JMS queues—
 * one for configuration tasks and another for firmware update tasks—and processing
 * them concurrently using their respective thread pools.
 * <ul>
 *   <li>It listens for new configuration tasks on the TASK-CONFIG-QUEUE and firmware update tasks on the FIRMWARE-UPDATE-QUEUE.
 *       When a request carries an IP range, devices are discovered first and a task detail is added per device found.</li>
 *   <li>For each task, it processes the task details (devices) in parallel using
 *       {@link CompletableFuture}.</li>
 *   <li>Status updates (e.g., processing, error, done, failed) for tasks and their details are managed and persisted
 *       using the {@link TaskService} interface, providing a clear lifecycle for each operation.</li>
 *   <li>Errors encountered during task or detail processing are logged and reflected in the respective task/detail status.</li>
 *   <li>Utility methods are provided for retrieving tasks from the database and validating their existence.</li>
 * </ul>
 *
 * Dependency injection is used to provide thread pools, task services, the discovery service and the configuration provider.
 */
@Slf4j
@Service
@AllArgsConstructor
public class TaskManager {

    /**
     * Does the device-side work: configure for configuration details and updateFirmware for
     * firmware details.
     */
    private final ConfigurationServiceProvider configurationServiceProvider;
    private final TaskService taskService;
    private final DeviceDiscoveryService deviceDiscoveryService;
    /**
     * Each firmware detail becomes one supplyAsync job on this executor, so the pool decides how
     * many devices are updated at the same time.
     */
    private final Executor firmwareTaskExecutor;
    /**
     * Runs the configuration detail jobs in the same way, apart from the firmware pool, so one
     * kind of work does not queue behind the other.
     */
    private final Executor configurationTaskExecutor;

    /**
     * Entry point for configuration tasks. The call blocks the listener thread until every detail
     * has finished, because processTask joins on its futures.
     */
    @JmsListener(destination = "TASK-CONFIG-QUEUE")
    private void consumeConfigurationRequest(Task task) {
        ConfigurationRequest cr = task.getConfigurationRequest();
        // A null request, a null range or a whitespace-only range such as "   " all skip discovery
        // and process the details already stored with the task.
        if (cr != null && cr.getIpRange() != null && !cr.getIpRange().isBlank()) {
            runConfigurationDiscoveryThenApply(task);
        } else {
            processTask("Configuration", task, configurationTaskExecutor, this::processDevice);
        }
    }

    /**
     * Same routing as the configuration listener, but with the firmware executor and
     * updateFirmware as the worker.
     */
    @JmsListener(destination = "FIRMWARE-UPDATE-QUEUE")
    private void consumeUpdateFirmwareRequest(Task task) {
        FirmwareUpdateRequest fr = task.getFirmwareUpdateRequest();
        if (fr != null && fr.getIpRange() != null && !fr.getIpRange().isBlank()) {
            runFirmwareDiscoveryThenUpdate(task);
        } else {
            processTask("FirmwareUpdate", task, firmwareTaskExecutor, this::updateFirmware);
        }
    }

    private void runConfigurationDiscoveryThenApply(Task task) {
        ConfigurationRequest cr = task.getConfigurationRequest();
        // The device model is read from the nested device configuration, so a configuration
        // request that carries a range must also include that structure.
        String deviceModel = cr.getDeviceConfiguration().getDeviceIdentificationDTO().getDeviceModel();
        Task dbTask = getTaskFromDb(task);

        log.info("[Configuration] Discovery start: taskId={}, range={}", dbTask.getId(), cr.getIpRange());

        TaskDetail discoveryDetail = TaskDetail.builder()
                .task(dbTask)
                .type(TaskDetailType.DISCOVERY.value)
                .ipAddress(cr.getIpRange())
                .status(TaskStatus.RUNNING.value)
                .startTime(Timestamp.from(Instant.now()))
                .build();
        // The saved instance replaces the built one, so later status updates act on the stored
        // discovery row.
        discoveryDetail = taskService.saveTaskDetail(discoveryDetail);
        dbTask.getTaskDetails().add(discoveryDetail);
        taskService.updateTaskAsProcessing(dbTask);

        List<String> discovered;
        try {
            // Any exception from discovery ends the flow here with the discovery detail in error
            // and the task failed. No device details are created in that case.
            discovered = deviceDiscoveryService.discover(
                    deviceModel, cr.getUsername(), cr.getPassword(), cr.getIpRange(), cr.getExclusions());
        } catch (Exception e) {
            log.error("[Configuration] Discovery failed for task {}: {}", dbTask.getId(), e.getMessage(), e);
            taskService.updateTaskDetailAsError(discoveryDetail, "Discovery failed: " + e.getMessage());
            taskService.updateTaskAsFailed(dbTask);
            return;
        }

        // An empty result is not a failure. The discovery detail and the task are both marked
        // processed, and processTask is never reached.
        if (discovered.isEmpty()) {
            log.info("[Configuration] No supported {} devices found in range {}", deviceModel, cr.getIpRange());
            discoveryDetail.setMessage("0 devices found");
            taskService.updateTaskDetailAsProcessed(discoveryDetail);
            taskService.updateTaskAsProcessed(dbTask);
            return;
        }

        // For example, three discovered addresses give the message "3 devices found".
        discoveryDetail.setMessage("%d devices found".formatted(discovered.size()));
        taskService.updateTaskDetailAsProcessed(discoveryDetail);

        // New details are only added to the in-memory list and are persisted together by saveTask.
        // They start as IN_QUEUE with no start time.
        for (String ip : discovered) {
            TaskDetail detail = TaskDetail.builder()
                    .task(dbTask)
                    .ipAddress(ip)
                    .type(TaskDetailType.CONFIGURATION.value)
                    .status(TaskStatus.IN_QUEUE.value)
                    .build();
            dbTask.getTaskDetails().add(detail);
        }
        taskService.saveTask(dbTask);
        log.info("[Configuration] Discovery complete: taskId={}, {} device(s) to configure", dbTask.getId(), discovered.size());

        // processTask reloads the task by id, so it sees the details saved above. Workers still
        // receive the message task, and they read credentials and request data from it.
        processTask("Configuration", task, configurationTaskExecutor, this::processDevice);
    }

    /**
     * Same sequence as the configuration discovery, except that the device model comes straight
     * from the firmware request and the created details are of the firmware type.
     */
    private void runFirmwareDiscoveryThenUpdate(Task task) {
        FirmwareUpdateRequest fr = task.getFirmwareUpdateRequest();
        Task dbTask = getTaskFromDb(task);

        log.info("[FirmwareUpdate] Discovery start: taskId={}, range={}", dbTask.getId(), fr.getIpRange());

        TaskDetail discoveryDetail = TaskDetail.builder()
                .task(dbTask)
                .type(TaskDetailType.DISCOVERY.value)
                .ipAddress(fr.getIpRange())
                .status(TaskStatus.RUNNING.value)
                .startTime(Timestamp.from(Instant.now()))
                .build();
        discoveryDetail = taskService.saveTaskDetail(discoveryDetail);
        dbTask.getTaskDetails().add(discoveryDetail);
        taskService.updateTaskAsProcessing(dbTask);

        List<String> discovered;
        try {
            discovered = deviceDiscoveryService.discover(
                    fr.getDeviceModel(), fr.getUsername(), fr.getPassword(), fr.getIpRange(), fr.getExclusions());
        } catch (Exception e) {
            log.error("[FirmwareUpdate] Discovery failed for task {}: {}", dbTask.getId(), e.getMessage(), e);
            taskService.updateTaskDetailAsError(discoveryDetail, "Discovery failed: " + e.getMessage());
            taskService.updateTaskAsFailed(dbTask);
            return;
        }

        if (discovered.isEmpty()) {
            log.info("[FirmwareUpdate] No supported {} devices found in range {}", fr.getDeviceModel(), fr.getIpRange());
            discoveryDetail.setMessage("0 devices found");
            taskService.updateTaskDetailAsProcessed(discoveryDetail);
            taskService.updateTaskAsProcessed(dbTask);
            return;
        }

        discoveryDetail.setMessage("%d devices found".formatted(discovered.size()));
        taskService.updateTaskDetailAsProcessed(discoveryDetail);

        for (String ip : discovered) {
            TaskDetail detail = TaskDetail.builder()
                    .task(dbTask)
                    .ipAddress(ip)
                    .type(TaskDetailType.FIRMWARE.value)
                    .status(TaskStatus.IN_QUEUE.value)
                    .build();
            dbTask.getTaskDetails().add(detail);
        }
        taskService.saveTask(dbTask);
        log.info("[FirmwareUpdate] Discovery complete: taskId={}, {} device(s) to update", dbTask.getId(), discovered.size());

        processTask("FirmwareUpdate", task, firmwareTaskExecutor, this::updateFirmware);
    }

    /**
     * Generic task processor shared by the configuration and firmware update flows.
     * Discovery details are skipped; every other detail is handed to the worker on the given executor.
     * */
    private void processTask(String actionName,
                             Task task,
                             Executor executor,
                             BiPredicate<Task, TaskDetail> worker) {
        log.info("[{}] Task received: id={}", actionName, task.getId());
        // The reload picks up details added by discovery. If the id is not stored, an exception is
        // thrown before any status change.
        Task dbTask = getTaskFromDb(task);
        taskService.updateTaskAsProcessing(dbTask);

        // The discovery detail is skipped because its status is already final. Worker exceptions
        // are logged and turned into false, so one failing device does not stop the others.
        List<CompletableFuture<Boolean>> futures = dbTask.getTaskDetails().stream()
                .filter(d -> !TaskDetailType.DISCOVERY.value.equals(d.getType()))
                .map(detail -> CompletableFuture.supplyAsync(() -> {
                    long detailId = detail.getId();
                    log.debug("[{}] detailId={} start", actionName, detailId);
                    try {
                        return worker.test(task, detail);
                    } catch (Exception e) {
                        log.error("[{}] detailId={} error", actionName, detailId, e);
                        return false;
                    } finally {
                        log.debug("[{}] detailId={} end", actionName, detailId);
                    }
                }, executor))
                .toList();

        // allOf waits for every job, and allMatch then joins futures that are already complete.
        // For example, results true, false, true give false, and the task is marked failed. With
        // no details, allOf completes at once and allMatch over an empty stream is true, so the
        // task is marked processed.
        boolean allSucceeded = CompletableFuture
                .allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream().allMatch(CompletableFuture::join))
                .exceptionally(ex -> {
                    log.error("[{}] One or more details failed with an exception", actionName, ex);
                    return false;
                })
                .join();

        if (allSucceeded) {
            taskService.updateTaskAsProcessed(dbTask);
            log.info("[{}] Task {} completed successfully", actionName, dbTask.getId());
        } else {
            taskService.updateTaskAsFailed(dbTask);
            log.warn("[{}] Task {} failed (at least one detail failed)", actionName, dbTask.getId());
        }
    }

    /**
     * Looks the task up by the message's id. When nothing is found, checkTaskWasSaved throws a
     * RuntimeException that propagates out of the calling listener.
     */
    private Task getTaskFromDb(Task task) {
        Task dbTask = taskService.findTaskById(task.getId());
        checkTaskWasSaved(task, dbTask);
        return dbTask;
    }

    private void checkTaskWasSaved(Task task, Task dbTask) {
        if (dbTask == null) {
            throw new RuntimeException("Unable to find task with ID: " + task.getId());
        }
    }

    /**
     * Configuration worker: marks the detail as processing, applies the configuration and returns
     * whether this device succeeded.
     */
    private boolean processDevice(Task task, TaskDetail detail) {
        taskService.updateTaskDetailAsProcessing(detail);
        try {
            DeviceConfigurationResponse response = configureDevice(task, detail);
            // The device can report errors without throwing. Any entry in the list fails the
            // detail, even though configure returned normally.
            if (!response.getErrorsFromPdu().isEmpty()) {
                // The errors are joined one per line under a fixed heading, and then cut to at
                // most the first 19990 characters before they are stored.
                String error = "Device returned unknown attributes...\n" + String.join("\n", response.getErrorsFromPdu());
                taskService.updateTaskDetailAsError(detail, StringUtils.left(error, 19990));
                return false;
            }
            taskService.updateTaskDetailAsProcessed(detail);
            return true;
        } catch (Exception ex) {
            log.error("Error while configuring device: {}", ex.getMessage(), ex);
            // The exception message becomes the detail's error text, and false makes processTask
            // mark the whole task failed.
            taskService.updateTaskDetailAsError(detail, ex.getMessage());
            return false;
        }
    }

    private DeviceConfigurationResponse configureDevice(Task task, TaskDetail detail) {
        return configurationServiceProvider.configure(task, detail);
    }

    /**
     * Firmware worker: the detail is marked as processing before the parameters are built, so a
     * failure while building them is still recorded as an error on this detail.
     */
    private boolean updateFirmware(Task task, TaskDetail taskDetail) {
        log.trace("In update firmware");
        taskService.updateTaskDetailAsProcessing(taskDetail);
        log.debug("Status put to IN PROCESSING for task detail " +  taskDetail.getId());
        return executeFirmwareUpdate(task, taskDetail);
    }

    /**
     * Returns true only when updateFirmware completes without throwing. Any exception, including
     * one raised while building the parameters, is stored on the detail and gives false.
     */
    private boolean executeFirmwareUpdate(Task task, TaskDetail detail) {
        try {
            FirmwareUpdateParams params = getFirmwareUpdateParams(task, detail);
            log.trace("Calling method for firmware update from TaskManager for task detail " +  detail.getId());
            configurationServiceProvider.updateFirmware(params);
            log.debug("Firmware updated for task detail " +  detail.getId());
            taskService.updateTaskDetailAsProcessed(detail);
            return true;
        } catch (Exception e) {
            log.error("Firmware update failed: {}", e.getMessage(), e);
            taskService.updateTaskDetailAsError(detail, e.getMessage());
            return false;
        }
    }

    /**
     * Combines the request's credentials, device type and model with this detail's IP address.
     * Every detail of a task therefore gets the same firmware and credentials and differs only by
     * address. A missing firmware request raises an exception that executeFirmwareUpdate catches.
     */
    private FirmwareUpdateParams getFirmwareUpdateParams(Task task, TaskDetail taskDetail) {
        return FirmwareUpdateParams.builder()
                .userName(task.getFirmwareUpdateRequest().getUsername())
                .password(task.getFirmwareUpdateRequest().getPassword())
                .ipAddress(taskDetail.getIpAddress())
                .deviceType(task.getFirmwareUpdateRequest().getDeviceType())
                .deviceModel(task.getFirmwareUpdateRequest().getDeviceModel())
                .firmware(task.getFirmware())
                .build();
    }

}
