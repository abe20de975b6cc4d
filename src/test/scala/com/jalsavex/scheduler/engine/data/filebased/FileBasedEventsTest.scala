/*
 * Checks that file-based events compare by kind and typed path. Events of one kind for equal typed
 * paths are equal and share hash codes. A different path, a different type or a different event
 * kind makes them unequal.
 */
package com.jalsavex.scheduler.engine.data.filebased

import org.junit.jupiter.api.Assertions.{assertFalse, assertTrue}
import org.junit.jupiter.api.Test

final class FileBasedEventsTest {
  private val job = TypedPath("job", "/folder/a")

  @Test def eventsForOneTypedPathAreEqual(): Unit = {
    assertTrue(FileBasedAddedEvent(job) == FileBasedAddedEvent(TypedPath("job", "/folder/a")))
    assertTrue(FileBasedReplacedEvent(job).hashCode == FileBasedReplacedEvent(TypedPath("job", "/folder/a")).hashCode)
    // The ascription reads typedPath through the FileBasedEvent trait.
    assertTrue((FileBasedActivatedEvent(job): FileBasedEvent).typedPath == job)
  }

  @Test def eventsForAnotherPathTypeOrKindDiffer(): Unit = {
    assertFalse(FileBasedRemovedEvent(job) == FileBasedRemovedEvent(TypedPath("job", "/folder/b")))
    assertFalse(FileBasedRemovedEvent(job) == FileBasedRemovedEvent(TypedPath("jobChain", "/folder/a")))
    assertFalse((FileBasedAddedEvent(job): FileBasedEvent) == FileBasedRemovedEvent(job))
  }
}
