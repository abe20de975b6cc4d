package com.jalsavex.scheduler.engine.data.job

/**
 * A task of a job as it is kept to be enqueued again.
 */
final case class TaskPersistentState(taskId: Int)
