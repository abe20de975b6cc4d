package com.jalsavex.scheduler.engine.kernel.filebased

import com.jalsavex.scheduler.engine.cplusplus.runtime.Sister

/**
 * The Java sister of an object the engine reads from a configuration file.
 */
trait FileBased extends Sister
