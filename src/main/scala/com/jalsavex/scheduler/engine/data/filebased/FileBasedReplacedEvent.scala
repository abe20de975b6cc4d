/*
 * A final case class extending FileBasedEvent, equal to another exactly when their TypedPath
 * values match.
 */
package com.jalsavex.scheduler.engine.data.filebased

final case class FileBasedReplacedEvent(typedPath: TypedPath)
extends FileBasedEvent
