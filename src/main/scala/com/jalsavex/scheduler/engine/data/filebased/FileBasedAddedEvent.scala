/*
 * A FileBasedEvent case class that holds just one TypedPath; its equality and hashing use that
 * path.
 */
package com.jalsavex.scheduler.engine.data.filebased

final case class FileBasedAddedEvent(typedPath: TypedPath)
extends FileBasedEvent
