/*
 * An immutable FileBasedEvent whose only field is a TypedPath, compared by value.
 */
package com.jalsavex.scheduler.engine.data.filebased

final case class FileBasedActivatedEvent(typedPath: TypedPath)
extends FileBasedEvent
