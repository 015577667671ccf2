/*
 * Spring Data access to the stored TaskDetail rows.
 */
package com.cytatix.model.task;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository of {@link TaskDetail} rows.
 */
public interface TaskDetailRepository extends JpaRepository<TaskDetail, Long> {
}
