package com.jalsavex.scheduler.engine.data.filebased

/**
 * An event of a file-based object, named by its typed path.
 */
trait FileBasedEvent {
  def typedPath: TypedPath
}
