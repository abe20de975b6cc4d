/*
 * Tests JobCImpl through job proxies made by the native EngineStub code. One test reads a job's
 * properties and commands it, and three check how failures reach the caller. Each test builds its
 * job with newJob and releases it through EngineStub.release; the last test releases it before its
 * call rather than after.
 */
package com.jalsavex.scheduler.engine.kernel.cppproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsavex.scheduler.engine.data.job.TaskPersistentState;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import enginestub.EngineStub;

import org.junit.jupiter.api.Test;

/** JobCImpl on the engine stand-in, which this test's thread loads, so it is the engine's thread. */
class JobCImplTest {

    /**
     * Compared byte for byte with what source_xml_bytes returns, so the job must hand back exactly
     * the bytes it was given.
     */
    private static final byte[] SOURCE = "<job order=\"yes\"><script>echo</script></job>".getBytes(StandardCharsets.UTF_8);

    private static JobC newJob() {
        return EngineStub.newJob("/folder/hello", "Hello", "says hello", "echo hello", SOURCE, 1);
    }

    @Test
    void readsAndCommandsTheJob() {
        JobC job = newJob();
        assertInstanceOf(JobCImpl.class, job);
        assertEquals("/folder/hello", job.path());
        // The name is expected to be the last segment of the path, "hello", not the title "Hello".
        assertEquals("hello", job.name());
        assertEquals("Hello", job.title());
        assertEquals("says hello", job.description());
        assertEquals("echo hello", job.script_text());
        assertArrayEquals(SOURCE, job.source_xml_bytes());
        assertEquals(1, job.max_tasks());

        job.enqueue_taskPersistentState(new TaskPersistentState(1));
        job.enqueue_taskPersistentState(new TaskPersistentState(2));
        assertEquals(2, job.queued_task_count());
        // With max_tasks 1 and two tasks queued, start is expected to leave one task queued and
        // one running.
        job.set_state_cmd("start");
        assertEquals(1, job.queued_task_count());
        assertEquals(1, job.running_tasks_count());
        job.set_state_cmd("stop");
        assertTrue(job.is_permanently_stopped());
        assertFalse(job.is_file_based_reread());
        job.set_force_file_reread();
        assertTrue(job.is_file_based_reread());
        EngineStub.release(job);
    }

    @Test
    void aCallOffTheEnginesThreadFails() throws Exception {
        JobC job = newJob();
        // supplyAsync runs path on a common-pool thread, off the engine's thread, and get wraps
        // the proxy's IllegalStateException in an ExecutionException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> CompletableFuture.supplyAsync(job::path).get());
        assertInstanceOf(IllegalStateException.class, e.getCause());
        EngineStub.release(job);
    }

    @Test
    void aNativeFailureComesOutThroughPropagateCppException() {
        JobC job = newJob();
        // "jump" is refused on the native side, and its IllegalArgumentException must arrive as
        // the cause of a RuntimeException whose message starts "JobCImpl: ".
        RuntimeException e = assertThrows(RuntimeException.class, () -> job.set_state_cmd("jump"));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        assertTrue(e.getMessage().startsWith("JobCImpl: "), e.getMessage());
        EngineStub.release(job);
    }

    @Test
    void aReleasedProxyIsRefused() {
        JobC job = newJob();
        EngineStub.release(job);
        // The job is already released here, so the test does not release it again.
        RuntimeException e = assertThrows(RuntimeException.class, job::title);
        assertInstanceOf(IllegalStateException.class, e.getCause());
    }
}
