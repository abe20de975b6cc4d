package com.jalsavex.scheduler.engine.kernel.job

import com.jalsavex.scheduler.engine.kernel.cppproxy.JobC
import com.jalsavex.scheduler.engine.kernel.filebased.FileBased

/**
 * The Java sister of the engine's C++ job.
 */
final class Job(val cppProxy: JobC) extends FileBased
