// Example of the engine stand-in's host part (see README, stubs/).
package enginestub;

import com.jalsavex.scheduler.engine.data.job.TaskPersistentState;
import com.jalsavex.scheduler.engine.kernel.cppproxy.JobC;

import java.nio.charset.StandardCharsets;

/**
 * Does the host's part: has the engine stand-in create a job from the command line, reads it and
 * commands it through JobC.
 *
 * Arguments: path title description script max_tasks [command ...]
 */
public class JobExample {

    public static void main(String[] args) {
        String sourceXml = "<job title=\"" + args[1] + "\" max_tasks=\"" + args[4] + "\"><script>" + args[3] + "</script></job>";
        JobC job = EngineStub.newJob(args[0], args[1], args[2], args[3], sourceXml.getBytes(StandardCharsets.UTF_8), Integer.parseInt(args[4]));
        print(job);
        job.enqueue_taskPersistentState(new TaskPersistentState(1));
        for (int i = 5; i < args.length; i++) {
            System.out.println("set_state_cmd " + args[i]);
            job.set_state_cmd(args[i]);
            print(job);
        }
        EngineStub.release(job);
    }

    private static void print(JobC job) {
        System.out.printf("path=%s name=%s title=%s description=%s max_tasks=%d%n", job.path(), job.name(), job.title(), job.description(),
                job.max_tasks());
        System.out.printf("script=%s source=%s%n", job.script_text(), new String(job.source_xml_bytes(), StandardCharsets.UTF_8));
        System.out.printf("state=%s (%s) enabled=%s stopped=%s queued=%d running=%d%n", job.state_name(), job.state_text(), job.enabled(),
                job.is_permanently_stopped(), job.queued_task_count(), job.running_tasks_count());
    }
}
