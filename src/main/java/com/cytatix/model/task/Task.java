/*
 * A queued configuration or firmware task and its per-device details. The requests are not columns:
 * they travel with the task in the JMS message, and the workers read them from there.
 */
package com.cytatix.model.task;

import com.cytatix.model.request.ConfigurationRequest;
import com.cytatix.model.request.FirmwareUpdateRequest;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Stored task with its status, request JSON, firmware image and details.
 */
@Entity
@Table(name = "tasks")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Task {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String deviceType;
    private String taskType;
    private String status;
    private int sortColumn;
    private Timestamp startTime;
    @Lob
    private String request;
    @Lob
    private byte[] firmware;
    @Builder.Default
    @OneToMany(mappedBy = "task", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    private List<TaskDetail> taskDetails = new ArrayList<>();
    @Transient
    private ConfigurationRequest configurationRequest;
    @Transient
    private FirmwareUpdateRequest firmwareUpdateRequest;
}
