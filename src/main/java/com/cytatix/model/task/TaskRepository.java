/*
 * Spring Data access to the stored Task rows.
 */
package com.cytatix.model.task;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository of {@link Task} rows.
 */
public interface TaskRepository extends JpaRepository<Task, Long> {
}
