package com.jalsavex.scheduler.engine.cplusplus.runtime

object CppProxies {
  /** The exception a proxy throws for a failure of its C++ object, naming the proxy. */
  def propagateCppException(x: Exception, proxy: CppProxy): RuntimeException =
    new RuntimeException(s"${proxy.getClass.getSimpleName}: $x", x)
}
