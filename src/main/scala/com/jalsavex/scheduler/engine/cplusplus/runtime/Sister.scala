package com.jalsavex.scheduler.engine.cplusplus.runtime

/**
 * The Java object that stands beside a C++ object and its proxy.
 */
trait Sister

trait SisterType[P <: CppProxy, S <: Sister] {
  def sister(proxy: P, context: Sister): S
}
