/*
 * Gives Java code access to a native job object: every public method forwards to a static native
 * function, passing the pointer that cppReference() supplies. Each method follows the same path.
 * It first runs the thread requirement check, then makes the native call inside a try. For an
 * object or array result it calls checkIsNotReleased with the expected class, then returns the
 * value. Any Exception raised inside the try is handed to CppProxies.propagateCppException, and
 * whatever that returns is thrown. The class declares no fields of its own; the sister set in the
 * constructor and the pointer behind cppReference() live in the CppProxyImpl base.
 */
package com.jalsavex.scheduler.engine.kernel.cppproxy;

import com.jalsavex.scheduler.engine.cplusplus.runtime.CppProxies;
import com.jalsavex.scheduler.engine.cplusplus.runtime.CppProxy$;
import com.jalsavex.scheduler.engine.cplusplus.runtime.CppProxyImpl;
import com.jalsavex.scheduler.engine.cplusplus.runtime.Sister;
import com.jalsavex.scheduler.engine.data.job.TaskPersistentState;
import com.jalsavex.scheduler.engine.kernel.filebased.FileBased;
import com.jalsavex.scheduler.engine.kernel.job.Job;

import java.util.List;

/**
 * Package-private and final, so only code in this package can name it and no subclass can change
 * how the calls are forwarded; it binds the JobC methods to native code and types its base with
 * Job.
 */
final class JobCImpl extends CppProxyImpl<Job> implements JobC {

    /**
     * Private, so no other class can construct it by name in Java source; the only argument is the
     * sister, and no pointer is taken here because cppReference() comes from the base class.
     */
    private JobCImpl(Sister sister) {
        // The value stored by setSister is whatever the JobC sister type returns for this proxy
        // and the given sister, not the argument itself; this is passed while still under
        // construction, so the sister type receives a proxy whose constructor has not yet
        // returned.
        setSister(JobC$.MODULE$.sisterType().sister(this, sister));
    }

    /**
     * The first method written out in the shared pattern: thread check, native call with the
     * current pointer, release check on the result, and wrapping of any Exception.
     */
    public final Variable_setC default_params() {
        // Sits outside the try, so if it throws, the exception reaches the caller unwrapped, and
        // neither cppReference() nor the native function is reached.
        CppProxy$.MODULE$.requireCppThread();

        try {
            // cppReference() is read again on every call rather than cached, so each call uses
            // whatever pointer the base class holds at that moment.
            Variable_setC result = default_params__native(cppReference());
            // Receives the result as returned, including null, together with Variable_setC.class;
            // because it runs inside the try, anything it throws also goes through
            // propagateCppException.
            checkIsNotReleased(Variable_setC.class, result);
            return result;
        } catch(Exception x) {
            // The value from propagateCppException is thrown, so this branch never returns
            // normally; only Exception is caught, so an Error such as UnsatisfiedLinkError from an
            // unbound native method passes through unchanged.
            throw CppProxies.propagateCppException(x, this);
        }
    }

    /**
     * Static, so the native side is given no Java receiver and sees the job only through the long
     * pointer; the JVM binds it by class and method name.
     */
    private static native Variable_setC default_params__native(long objectPointer);

    /**
     * Same pattern as default_params, with String.class given to the release check.
     */
    public final String default_process_class_path() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = default_process_class_path__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String default_process_class_path__native(long objectPointer);

    public final String description() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = description__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String description__native(long objectPointer);

    /**
     * Returns a primitive, so there is no release check and no null case; the only extra step
     * besides the native call is exception wrapping.
     */
    public final boolean enabled() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return enabled__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean enabled__native(long objectPointer);

    /**
     * The argument reaches the native function unchanged, and null is not rejected on the Java
     * side; being void, there is no result to check.
     */
    public final void enqueue_taskPersistentState(TaskPersistentState taskPersistentState) {
        CppProxy$.MODULE$.requireCppThread();

        try {
            enqueue_taskPersistentState__native(cppReference(), taskPersistentState);
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native void enqueue_taskPersistentState__native(long objectPointer, TaskPersistentState taskPersistentState);

    /**
     * error_code and error_message are fetched by separate native calls, so a caller that reads
     * both makes two round trips and gets two independent values.
     */
    public final String error_code() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = error_code__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String error_code__native(long objectPointer);

    public final String error_message() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = error_message__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String error_message__native(long objectPointer);

    public final String file() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = file__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String file__native(long objectPointer);

    public final String file_based_error_string() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = file_based_error_string__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String file_based_error_string__native(long objectPointer);

    /**
     * The int is returned unconverted; nothing in this class maps its values to named states.
     */
    public final int file_based_state() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return file_based_state__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native int file_based_state__native(long objectPointer);

    /**
     * The long from the native side is returned as is, with no unit conversion in Java.
     */
    public final long file_modification_time_t() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return file_modification_time_t__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native long file_modification_time_t__native(long objectPointer);

    /**
     * This and the following boolean queries (has_error, the is_ methods) share the primitive
     * form: thread check, native call, wrapping, no release check.
     */
    public final boolean has_base_file() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return has_base_file__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean has_base_file__native(long objectPointer);

    public final boolean has_error() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return has_error__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean has_error__native(long objectPointer);

    public final boolean is_file_based() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return is_file_based__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean is_file_based__native(long objectPointer);

    public final boolean is_file_based_reread() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return is_file_based_reread__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean is_file_based_reread__native(long objectPointer);

    public final boolean is_in_period() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return is_in_period__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean is_in_period__native(long objectPointer);

    public final boolean is_order_controlled() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return is_order_controlled__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean is_order_controlled__native(long objectPointer);

    public final boolean is_permanently_stopped() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return is_permanently_stopped__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean is_permanently_stopped__native(long objectPointer);

    /**
     * The id is passed unchanged as the second native argument, after the pointer, and is not
     * range-checked here, so zero or a negative value reaches the native side as given.
     */
    public final boolean is_task_ready_for_order(long subprocessJobSchedulerId) {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return is_task_ready_for_order__native(cppReference(), subprocessJobSchedulerId);
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean is_task_ready_for_order__native(long objectPointer, long subprocessJobSchedulerId);

    public final boolean is_to_be_removed() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return is_to_be_removed__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean is_to_be_removed__native(long objectPointer);

    public final boolean is_visible() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return is_visible__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean is_visible__native(long objectPointer);

    /**
     * A raw List is returned, so the element type is not stated here and callers must cast
     * elements; List.class is what the release check receives.
     */
    public final List java_node_keys() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            List result = java_node_keys__native(cppReference());
            checkIsNotReleased(List.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native List java_node_keys__native(long objectPointer);

    /**
     * Same raw-List form as java_node_keys, with its own native function and a separate call per
     * invocation.
     */
    public final List java_tasks() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            List result = java_tasks__native(cppReference());
            checkIsNotReleased(List.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native List java_tasks__native(long objectPointer);

    /**
     * Each count here and in queued_task_count and running_tasks_count comes from its own native
     * call, so totals built from several of them are read at slightly different moments.
     */
    public final int late_task_count() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return late_task_count__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native int late_task_count__native(long objectPointer);

    /**
     * Returns a Prefix_logC proxy from the native side, checked against Prefix_logC.class before
     * being handed out.
     */
    public final Prefix_logC log() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            Prefix_logC result = log__native(cppReference());
            checkIsNotReleased(Prefix_logC.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native Prefix_logC log__native(long objectPointer);

    /**
     * The int is returned without any bounds check in Java.
     */
    public final int max_tasks() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return max_tasks__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native int max_tasks__native(long objectPointer);

    /**
     * The array is returned exactly as the native function gave it, after a release check with
     * String[].class; this class adds no copy or empty-array substitute.
     */
    public final String[] missing_requisites_java() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String[] result = missing_requisites_java__native(cppReference());
            checkIsNotReleased(String[].class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String[] missing_requisites_java__native(long objectPointer);

    public final String name() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = name__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String name__native(long objectPointer);

    public final boolean name_is_fixed() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return name_is_fixed__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean name_is_fixed__native(long objectPointer);

    /**
     * Passed back unchanged; next_start_time_millis below is a separate native function, so the
     * two values are fetched independently.
     */
    public final long next_possible_start_millis() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return next_possible_start_millis__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native long next_possible_start_millis__native(long objectPointer);

    public final long next_start_time_millis() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return next_start_time_millis__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native long next_start_time_millis__native(long objectPointer);

    /**
     * Same String pattern as name and title; each is a separate native lookup on every call.
     */
    public final String path() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = path__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String path__native(long objectPointer);

    public final int queued_task_count() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return queued_task_count__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native int queued_task_count__native(long objectPointer);

    /**
     * The release check is given FileBased.class, the declared return type, even though the proxy
     * class is typed with Job.
     */
    public final FileBased replacement_java() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            FileBased result = replacement_java__native(cppReference());
            checkIsNotReleased(FileBased.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native FileBased replacement_java__native(long objectPointer);

    public final int running_tasks_count() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return running_tasks_count__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native int running_tasks_count__native(long objectPointer);

    /**
     * Returned as given after the release check; any null from the native side reaches the caller.
     */
    public final String script_text() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = script_text__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String script_text__native(long objectPointer);

    /**
     * Takes no argument besides the pointer and returns nothing, so its only Java-visible effect
     * is an exception if the thread check or the native call fails.
     */
    public final void set_force_file_reread() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            set_force_file_reread__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native void set_force_file_reread__native(long objectPointer);

    /**
     * The string is forwarded untouched to the native function, whose parameter is named x; there
     * is no null or format check on this side.
     */
    public final void set_state_cmd(String value) {
        CppProxy$.MODULE$.requireCppThread();

        try {
            set_state_cmd__native(cppReference(), value);
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native void set_state_cmd__native(long objectPointer, String x);

    /**
     * The raw byte array is returned after a release check with byte[].class; turning it into text
     * is left to the caller.
     */
    public final byte[] source_xml_bytes() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            byte[] result = source_xml_bytes__native(cppReference());
            checkIsNotReleased(byte[].class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native byte[] source_xml_bytes__native(long objectPointer);

    /**
     * state_name and state_text come from two separate native functions, so both are fetched fresh
     * on each call.
     */
    public final String state_name() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = state_name__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String state_name__native(long objectPointer);

    public final String state_text() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = state_text__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String state_text__native(long objectPointer);

    public final String title() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String result = title__native(cppReference());
            checkIsNotReleased(String.class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String title__native(long objectPointer);

    /**
     * Same String-array form as missing_requisites_java, returned unchanged after its release
     * check.
     */
    public final String[] unavailable_lock_path_strings() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            String[] result = unavailable_lock_path_strings__native(cppReference());
            checkIsNotReleased(String[].class, result);
            return result;
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native String[] unavailable_lock_path_strings__native(long objectPointer);

    /**
     * Last of the boolean queries, following the same primitive pattern with no release check.
     */
    public final boolean waiting_for_process() {
        CppProxy$.MODULE$.requireCppThread();

        try {
            return waiting_for_process__native(cppReference());
        } catch(Exception x) {
            throw CppProxies.propagateCppException(x, this);
        }
    }

    private static native boolean waiting_for_process__native(long objectPointer);
}
