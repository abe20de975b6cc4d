/*
 * Marker proxy type that JobC.log returns; it declares no methods.
 */
package com.jalsavex.scheduler.engine.kernel.cppproxy

import com.jalsavex.scheduler.engine.cplusplus.runtime.CppProxy

trait Prefix_logC extends CppProxy
