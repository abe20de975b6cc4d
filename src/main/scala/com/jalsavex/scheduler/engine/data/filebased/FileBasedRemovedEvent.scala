/*
 * An immutable FileBasedEvent that carries a TypedPath and no other data.
 */
package com.jalsavex.scheduler.engine.data.filebased

final case class FileBasedRemovedEvent(typedPath: TypedPath)
extends FileBasedEvent
