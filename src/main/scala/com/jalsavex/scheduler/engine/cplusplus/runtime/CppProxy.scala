package com.jalsavex.scheduler.engine.cplusplus.runtime

/**
 * Java proxy of an object of the C++ engine.
 */
trait CppProxy

object CppProxy {
  /** The thread the engine runs Java on. The engine sets it when it loads. */
  @volatile var cppThread: Thread = null

  def requireCppThread(): Unit = {
    val thread = Thread.currentThread
    if (thread ne cppThread)
      throw new IllegalStateException(s"A C++ proxy is called in thread '${thread.getName}', not in the engine's thread")
  }
}
