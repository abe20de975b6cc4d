package com.jalsavex.scheduler.engine.cplusplus.runtime

/**
 * Base of the proxies. The engine writes the C++ object's pointer into cppPointer when it creates
 * the proxy, and 0 when it releases the C++ object.
 */
abstract class CppProxyImpl[S <: Sister] extends CppProxy {
  @volatile private var cppPointer: Long = 0
  private var sister: S = _

  protected final def setSister(sister: S): Unit = {
    this.sister = sister
  }

  final def cppReference(): Long = {
    val pointer = cppPointer
    if (pointer == 0) throw new IllegalStateException(s"${getClass.getSimpleName}: the C++ object has been released")
    pointer
  }

  /** A proxy that the C++ side hands back must still have its C++ object. */
  protected final def checkIsNotReleased(resultClass: Class[_], result: AnyRef): Unit =
    result match {
      case proxy: CppProxyImpl[_] if proxy.cppPointer == 0 =>
        throw new IllegalStateException(s"The C++ object returned as ${resultClass.getSimpleName} has been released")
      case _ =>
    }
}
