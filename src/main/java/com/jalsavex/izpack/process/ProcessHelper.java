package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.ProcessPanelWorker;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Base of the installer process steps that IzPack's ProcessPanelWorker runs as executeclass jobs.
 * Log lines go to the panel's handler and to the log file the worker opened in the spec's
 * logfiledir.
 */
public abstract class ProcessHelper {

    protected AutomatedInstallData idata = null;
    protected AbstractUIProcessHandler handler = null;
    protected boolean ok = true;
    /** Seconds an external command may run when no other timeout is given. */
    protected long timeout = 300;

    public static class ProcessResult {
        public int exitValue = 0;
        public String stdout = "";
        public String stderr = "";
    }

    public abstract boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception;

    /**
     * The log writer of the ProcessPanelWorker, or null when the worker opened none. IzPack keeps
     * it in a private static field.
     */
    public static PrintWriter getProcessPanelLogfile() {
        try {
            Field field = ProcessPanelWorker.class.getDeclaredField("logfile");
            field.setAccessible(true);
            return (PrintWriter) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public void log(String message, Object... args) {
        log(0, message, args);
    }

    /**
     * A maxLength above 0 cuts the line shown in the panel to that length; the log file gets it
     * whole.
     */
    public void log(int maxLength, String message, Object... args) {
        String line = format(message, args);
        if (handler != null) {
            handler.logOutput(maxLength > 0 && line.length() > maxLength ? line.substring(0, maxLength) : line, false);
        }
        logOnlyToLogFile("%1$s", line);
    }

    public void log(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        if (handler != null) {
            handler.logOutput(message, true);
        }
        PrintWriter logfile = getProcessPanelLogfile();
        if (logfile != null) {
            e.printStackTrace(logfile);
            logfile.flush();
        }
    }

    public void logOnlyToLogFile(String message, Object... args) {
        PrintWriter logfile = getProcessPanelLogfile();
        if (logfile != null) {
            logfile.println(format(message, args));
            logfile.flush();
        }
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    /**
     * Deletes the folder with all it holds. Links in it are deleted, not followed. A missing
     * folder is no error.
     */
    public void deleteFolder(File folder) throws IOException {
        if (Files.exists(folder.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                    Files.delete(path);
                }
            }
        }
    }

    public String repeat(char c, int count) {
        return String.valueOf(c).repeat(count);
    }

    public ProcessResult exec(String[] command) throws IOException, InterruptedException {
        return exec(timeout, command);
    }

    /**
     * Runs the command and waits at most timeout seconds. When the time runs out the process is
     * killed and an InterruptedException is thrown.
     */
    public ProcessResult exec(long timeout, String[] command) throws IOException, InterruptedException {
        File out = File.createTempFile("process", ".out");
        File err = File.createTempFile("process", ".err");
        try {
            Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new InterruptedException(String.format("%1$s didn't end within %2$d seconds", command[0], timeout));
            }
            ProcessResult result = new ProcessResult();
            result.exitValue = process.exitValue();
            result.stdout = new String(Files.readAllBytes(out.toPath()), Charset.defaultCharset());
            result.stderr = new String(Files.readAllBytes(err.toPath()), Charset.defaultCharset());
            return result;
        } finally {
            out.delete();
            err.delete();
        }
    }

    /**
     * The account or group of that name, or null when the system knows none.
     */
    public static UserPrincipal getWindowsAccount(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        try {
            return FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(name);
        } catch (Exception e) {
            return null;
        }
    }
}
