/*
 * Stand-in for the C++ scheduler engine (which cannot be had here): a JNI library that holds
 * plain job records and serves the natives of JobCImpl for them. Loaded through
 * enginestub.EngineStub; the thread that loads it is the engine's thread.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define PROXY "com/jalsavex/scheduler/engine/kernel/cppproxy/"
#define NEVER INT64_MAX

typedef struct {
    char *path, *title, *description, *script, *source_xml;
    jsize source_xml_length;
    jint max_tasks, queued_tasks, running_tasks;
    const char *state;
    int enabled, to_be_removed, force_file_reread;
} Job;

static char *copy_string(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void throw_new(JNIEnv *env, const char *class_name, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, class_name), message);
}

static jlong now_millis(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static jobjectArray empty_strings(JNIEnv *env) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

static jobject empty_list(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

#define JOB ((Job *)(intptr_t)pointer)
#define GETTER(type, name, expr) static type job_##name(JNIEnv *env, jclass cls, jlong pointer) { return expr; }

GETTER(jobject, default_params, NULL)                 /* the stand-in has no variable set */
GETTER(jstring, default_process_class_path, (*env)->NewStringUTF(env, ""))
GETTER(jstring, description, (*env)->NewStringUTF(env, JOB->description))
GETTER(jboolean, enabled, JOB->enabled)
GETTER(jstring, error_code, (*env)->NewStringUTF(env, ""))
GETTER(jstring, error_message, (*env)->NewStringUTF(env, ""))
GETTER(jstring, file, (*env)->NewStringUTF(env, ""))  /* made from values, not read from a file */
GETTER(jstring, file_based_error_string, (*env)->NewStringUTF(env, ""))
GETTER(jint, file_based_state, JOB->to_be_removed ? 2 : 1) /* 1: active, 2: to be removed */
GETTER(jlong, file_modification_time_t, 0)
GETTER(jboolean, has_base_file, JNI_FALSE)
GETTER(jboolean, has_error, JNI_FALSE)
GETTER(jboolean, is_file_based, JNI_FALSE)
GETTER(jboolean, is_file_based_reread, JOB->force_file_reread)
GETTER(jboolean, is_in_period, JNI_TRUE)              /* no run time, so always in period */
GETTER(jboolean, is_order_controlled, strstr(JOB->source_xml, "order=\"yes\"") != NULL)
GETTER(jboolean, is_permanently_stopped, strcmp(JOB->state, "stopped") == 0)
GETTER(jboolean, is_to_be_removed, JOB->to_be_removed)
GETTER(jboolean, is_visible, JNI_TRUE)
GETTER(jobject, java_node_keys, empty_list(env))
GETTER(jobject, java_tasks, empty_list(env))
GETTER(jint, late_task_count, 0)
GETTER(jobject, log, NULL)                            /* the stand-in has no log object */
GETTER(jint, max_tasks, JOB->max_tasks)
GETTER(jobjectArray, missing_requisites_java, empty_strings(env))
GETTER(jboolean, name_is_fixed, JNI_TRUE)
GETTER(jlong, next_possible_start_millis, JOB->enabled && strcmp(JOB->state, "stopped") != 0 ? now_millis() : NEVER)
GETTER(jlong, next_start_time_millis,
       JOB->enabled && strcmp(JOB->state, "stopped") != 0 && JOB->queued_tasks > 0 && JOB->running_tasks < JOB->max_tasks ? now_millis() : NEVER)
GETTER(jstring, path, (*env)->NewStringUTF(env, JOB->path))
GETTER(jint, queued_task_count, JOB->queued_tasks)
GETTER(jobject, replacement_java, NULL)               /* no replacement is pending */
GETTER(jint, running_tasks_count, JOB->running_tasks)
GETTER(jstring, script_text, (*env)->NewStringUTF(env, JOB->script))
GETTER(jstring, state_name, (*env)->NewStringUTF(env, JOB->state))
GETTER(jstring, title, (*env)->NewStringUTF(env, JOB->title))
GETTER(jobjectArray, unavailable_lock_path_strings, empty_strings(env))
GETTER(jboolean, waiting_for_process, JOB->queued_tasks > 0 && JOB->running_tasks >= JOB->max_tasks)

/* The name is the last part of the path. */
static jstring job_name(JNIEnv *env, jclass cls, jlong pointer) {
    const char *slash = strrchr(JOB->path, '/');
    return (*env)->NewStringUTF(env, slash ? slash + 1 : JOB->path);
}

static jstring job_state_text(JNIEnv *env, jclass cls, jlong pointer) {
    char text[200];
    snprintf(text, sizeof text, "%s, %d queued, %d running%s", JOB->state, (int)JOB->queued_tasks, (int)JOB->running_tasks,
             JOB->to_be_removed ? ", to be removed" : "");
    return (*env)->NewStringUTF(env, text);
}

static jboolean job_is_task_ready_for_order(JNIEnv *env, jclass cls, jlong pointer, jlong subprocess_id) {
    return job_is_order_controlled(env, cls, pointer) && JOB->enabled && strcmp(JOB->state, "stopped") != 0
           && JOB->running_tasks < JOB->max_tasks;
}

static jbyteArray job_source_xml_bytes(JNIEnv *env, jclass cls, jlong pointer) {
    jbyteArray bytes = (*env)->NewByteArray(env, JOB->source_xml_length);
    (*env)->SetByteArrayRegion(env, bytes, 0, JOB->source_xml_length, (const jbyte *)JOB->source_xml);
    return bytes;
}

static void job_enqueue_taskPersistentState(JNIEnv *env, jclass cls, jlong pointer, jobject state) {
    if (state == NULL) {
        throw_new(env, "java/lang/NullPointerException", "no TaskPersistentState to enqueue");
        return;
    }
    JOB->queued_tasks++;
}

static void job_set_force_file_reread(JNIEnv *env, jclass cls, jlong pointer) {
    JOB->force_file_reread = 1;
}

static void job_set_state_cmd(JNIEnv *env, jclass cls, jlong pointer, jstring command) {
    char *cmd = command ? copy_string(env, command) : strdup("");
    Job *job = JOB;
    if (strcmp(cmd, "stop") == 0) {
        job->state = "stopped";
    } else if (strcmp(cmd, "unstop") == 0) {
        job->state = job->running_tasks > 0 ? "running" : "pending";
    } else if (strcmp(cmd, "start") == 0) {   /* starts a task, the next queued one if any */
        if (job->queued_tasks > 0) job->queued_tasks--;
        job->running_tasks++;
        job->state = "running";
    } else if (strcmp(cmd, "end") == 0) {     /* ends the running tasks */
        job->running_tasks = 0;
        if (strcmp(job->state, "running") == 0) job->state = "pending";
    } else if (strcmp(cmd, "enable") == 0 || strcmp(cmd, "disable") == 0) {
        job->enabled = cmd[0] == 'e';
    } else if (strcmp(cmd, "remove") == 0) {
        job->to_be_removed = 1;
    } else {
        char message[300];
        snprintf(message, sizeof message, "unknown job command '%s'", cmd);
        throw_new(env, "java/lang/IllegalArgumentException", message);
    }
    free(cmd);
}

/* Creates the job record and its proxy through JobCImpl's private constructor, as the engine does. */
static jobject newJob(JNIEnv *env, jclass cls, jstring path, jstring title, jstring description, jstring script,
                      jbyteArray source_xml, jint max_tasks) {
    Job *job = calloc(1, sizeof(Job));
    job->path = copy_string(env, path);
    job->title = copy_string(env, title);
    job->description = copy_string(env, description);
    job->script = copy_string(env, script);
    job->source_xml_length = (*env)->GetArrayLength(env, source_xml);
    job->source_xml = calloc(job->source_xml_length + 1, 1);
    (*env)->GetByteArrayRegion(env, source_xml, 0, job->source_xml_length, (jbyte *)job->source_xml);
    job->max_tasks = max_tasks;
    job->state = "pending";
    job->enabled = 1;

    jclass impl = (*env)->FindClass(env, PROXY "JobCImpl");
    jmethodID constructor = (*env)->GetMethodID(env, impl, "<init>", "(Lcom/jalsavex/scheduler/engine/cplusplus/runtime/Sister;)V");
    jobject proxy = (*env)->NewObject(env, impl, constructor, NULL);
    if (proxy != NULL) {
        jclass base = (*env)->FindClass(env, "com/jalsavex/scheduler/engine/cplusplus/runtime/CppProxyImpl");
        (*env)->SetLongField(env, proxy, (*env)->GetFieldID(env, base, "cppPointer", "J"), (jlong)(intptr_t)job);
    }
    return proxy;
}

/* Releases the job record; the proxy refuses every call from then on. */
static void release(JNIEnv *env, jclass cls, jobject proxy) {
    jclass base = (*env)->FindClass(env, "com/jalsavex/scheduler/engine/cplusplus/runtime/CppProxyImpl");
    jfieldID field = (*env)->GetFieldID(env, base, "cppPointer", "J");
    Job *job = (Job *)(intptr_t)(*env)->GetLongField(env, proxy, field);
    (*env)->SetLongField(env, proxy, field, 0);
    if (job != NULL) {
        free(job->path); free(job->title); free(job->description); free(job->script); free(job->source_xml);
        free(job);
    }
}

#define N(name, signature) { #name "__native", "(J" signature, (void *)job_##name }

static JNINativeMethod proxy_methods[] = {
    N(default_params, ")L" PROXY "Variable_setC;"),
    N(default_process_class_path, ")Ljava/lang/String;"),
    N(description, ")Ljava/lang/String;"),
    N(enabled, ")Z"),
    N(enqueue_taskPersistentState, "Lcom/jalsavex/scheduler/engine/data/job/TaskPersistentState;)V"),
    N(error_code, ")Ljava/lang/String;"),
    N(error_message, ")Ljava/lang/String;"),
    N(file, ")Ljava/lang/String;"),
    N(file_based_error_string, ")Ljava/lang/String;"),
    N(file_based_state, ")I"),
    N(file_modification_time_t, ")J"),
    N(has_base_file, ")Z"),
    N(has_error, ")Z"),
    N(is_file_based, ")Z"),
    N(is_file_based_reread, ")Z"),
    N(is_in_period, ")Z"),
    N(is_order_controlled, ")Z"),
    N(is_permanently_stopped, ")Z"),
    N(is_task_ready_for_order, "J)Z"),
    N(is_to_be_removed, ")Z"),
    N(is_visible, ")Z"),
    N(java_node_keys, ")Ljava/util/List;"),
    N(java_tasks, ")Ljava/util/List;"),
    N(late_task_count, ")I"),
    N(log, ")L" PROXY "Prefix_logC;"),
    N(max_tasks, ")I"),
    N(missing_requisites_java, ")[Ljava/lang/String;"),
    N(name, ")Ljava/lang/String;"),
    N(name_is_fixed, ")Z"),
    N(next_possible_start_millis, ")J"),
    N(next_start_time_millis, ")J"),
    N(path, ")Ljava/lang/String;"),
    N(queued_task_count, ")I"),
    N(replacement_java, ")Lcom/jalsavex/scheduler/engine/kernel/filebased/FileBased;"),
    N(running_tasks_count, ")I"),
    N(script_text, ")Ljava/lang/String;"),
    N(set_force_file_reread, ")V"),
    N(set_state_cmd, "Ljava/lang/String;)V"),
    N(source_xml_bytes, ")[B"),
    N(state_name, ")Ljava/lang/String;"),
    N(state_text, ")Ljava/lang/String;"),
    N(title, ")Ljava/lang/String;"),
    N(unavailable_lock_path_strings, ")[Ljava/lang/String;"),
    N(waiting_for_process, ")Z"),
};

static JNINativeMethod host_methods[] = {
    { "newJob", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[BI)L" PROXY "JobC;", (void *)newJob },
    { "release", "(L" PROXY "JobC;)V", (void *)release },
};

/* Registers the natives and makes the loading thread the engine's thread. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    if ((*env)->RegisterNatives(env, (*env)->FindClass(env, PROXY "JobCImpl"), proxy_methods,
                                sizeof proxy_methods / sizeof proxy_methods[0]) != 0) return JNI_ERR;
    if ((*env)->RegisterNatives(env, (*env)->FindClass(env, "enginestub/EngineStub"), host_methods,
                                sizeof host_methods / sizeof host_methods[0]) != 0) return JNI_ERR;

    jclass runtime = (*env)->FindClass(env, "com/jalsavex/scheduler/engine/cplusplus/runtime/CppProxy$");
    jobject module = (*env)->GetStaticObjectField(env, runtime, (*env)->GetStaticFieldID(env, runtime, "MODULE$",
                                                  "Lcom/jalsavex/scheduler/engine/cplusplus/runtime/CppProxy$;"));
    jclass thread_class = (*env)->FindClass(env, "java/lang/Thread");
    jobject thread = (*env)->CallStaticObjectMethod(env, thread_class,
                                                    (*env)->GetStaticMethodID(env, thread_class, "currentThread", "()Ljava/lang/Thread;"));
    (*env)->CallVoidMethod(env, module, (*env)->GetMethodID(env, runtime, "cppThread_$eq", "(Ljava/lang/Thread;)V"), thread);
    return JNI_VERSION_1_8;
}
