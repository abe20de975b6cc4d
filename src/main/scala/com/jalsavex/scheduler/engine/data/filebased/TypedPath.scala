package com.jalsavex.scheduler.engine.data.filebased

/**
 * The path of a file-based object together with its type, such as "job" and "/folder/name". Two
 * typed paths are equal when type and path are.
 */
final case class TypedPath(fileBasedType: String, path: String)
