// Stand-in for the C++ engine's Java side of the job proxies (see README, stubs/).
package enginestub;

import com.jalsavex.scheduler.engine.kernel.cppproxy.JobC;

import java.io.File;

/**
 * Stand-in for the C++ engine's side of the job proxies: loads the native library libenginestub.so
 * (the system property enginestub.library, else target/libenginestub.so). The thread that first
 * uses this class is the engine's thread.
 */
public final class EngineStub {

    static {
        System.load(new File(System.getProperty("enginestub.library", "target/libenginestub.so")).getAbsolutePath());
    }

    private EngineStub() {
    }

    /** Creates a job and its proxy, as the engine does when it loads a job. */
    public static native JobC newJob(String path, String title, String description, String script, byte[] sourceXml, int maxTasks);

    /** Releases the C++ job; its proxy refuses every call from then on. */
    public static native void release(JobC job);
}
