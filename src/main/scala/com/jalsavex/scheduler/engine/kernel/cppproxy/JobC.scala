/*
 * Declares the calls that Java can make on the engine's C++ job, and links that proxy to its Java
 * sister. Most members return plain values, millisecond or other long counts, or string arrays. A
 * few hand back other proxies (Variable_setC, Prefix_logC) or a sister (FileBased).
 * JobC.sisterType is how a Job gets made: its sister method wraps the given proxy in a new Job and
 * ignores the context sister.
 */
package com.jalsavex.scheduler.engine.kernel.cppproxy

import com.jalsavex.scheduler.engine.cplusplus.runtime.{CppProxy, Sister, SisterType}
import com.jalsavex.scheduler.engine.data.job.TaskPersistentState
import com.jalsavex.scheduler.engine.kernel.filebased.FileBased
import com.jalsavex.scheduler.engine.kernel.job.Job

/**
 * Proxy of the engine's C++ job object.
 */
trait JobC extends CppProxy {
  def default_params(): Variable_setC
  def default_process_class_path(): String
  def description(): String
  def enabled(): Boolean
  def enqueue_taskPersistentState(taskPersistentState: TaskPersistentState): Unit
  def error_code(): String
  def error_message(): String
  def file(): String
  def file_based_error_string(): String
  def file_based_state(): Int
  def file_modification_time_t(): Long
  def has_base_file(): Boolean
  def has_error(): Boolean
  def is_file_based(): Boolean
  def is_file_based_reread(): Boolean
  def is_in_period(): Boolean
  def is_order_controlled(): Boolean
  def is_permanently_stopped(): Boolean
  def is_task_ready_for_order(subprocessJobSchedulerId: Long): Boolean
  def is_to_be_removed(): Boolean
  def is_visible(): Boolean
  /**
   * The element types are left open, so callers must cast the entries they read.
   */
  def java_node_keys(): java.util.List[_]
  def java_tasks(): java.util.List[_]
  def late_task_count(): Int
  def log(): Prefix_logC
  def max_tasks(): Int
  def missing_requisites_java(): Array[String]
  def name(): String
  def name_is_fixed(): Boolean
  def next_possible_start_millis(): Long
  def next_start_time_millis(): Long
  def path(): String
  def queued_task_count(): Int
  /**
   * The result is a Java sister, not a proxy, and is typed only as FileBased.
   */
  def replacement_java(): FileBased
  def running_tasks_count(): Int
  def script_text(): String
  def set_force_file_reread(): Unit
  def set_state_cmd(value: String): Unit
  def source_xml_bytes(): Array[Byte]
  def state_name(): String
  def state_text(): String
  def title(): String
  def unavailable_lock_path_strings(): Array[String]
  def waiting_for_process(): Boolean
}

object JobC {
  val sisterType: SisterType[JobC, Job] = new SisterType[JobC, Job] {
    // Each call creates a new Job, so two calls for one proxy give two distinct sisters.
    def sister(proxy: JobC, context: Sister) = new Job(proxy)
  }
}
