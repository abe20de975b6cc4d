/*
 * Marker proxy type that JobC.default_params returns; it declares no methods.
 */
package com.jalsavex.scheduler.engine.kernel.cppproxy

import com.jalsavex.scheduler.engine.cplusplus.runtime.CppProxy

trait Variable_setC extends CppProxy
