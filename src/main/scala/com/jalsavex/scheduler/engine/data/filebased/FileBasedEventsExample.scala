package com.jalsavex.scheduler.engine.data.filebased

/**
 * Builds the file-based events for typed paths given as type:path (e.g. job:/folder/a) and prints
 * them.
 */
object FileBasedEventsExample {
  def main(args: Array[String]): Unit =
    for (arg <- args) {
      val Array(fileBasedType, path) = arg.split(":", 2)
      val typedPath = TypedPath(fileBasedType, path)
      val events = List(FileBasedAddedEvent(typedPath), FileBasedReplacedEvent(typedPath),
        FileBasedActivatedEvent(typedPath), FileBasedRemovedEvent(typedPath))
      events foreach println
    }
}
