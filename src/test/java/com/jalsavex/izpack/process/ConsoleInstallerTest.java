/*
 * Runs ConsoleInstaller in a separate JVM against a temporary folder layout and checks the
 * combined effects of its steps. install writes install.properties from fixed variables plus any
 * extra lines, starts java with the test's class path, sends all output to installer.out and
 * returns the exit code. output supplies that file as the failure message. The test needs a
 * PostgreSQL database reachable as InstallDbTablesTest describes, and the sos.stubs.jar system
 * property.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsavex.izpack.ConsoleInstaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the console installer runs every step of ProcessPanel.Spec.xml for this OS. */
class ConsoleInstallerTest {

    @TempDir
    Path dir;

    private int install(String... variables) throws Exception {
        // Each extra variable is a name=value line appended last. With no arguments, the joined
        // extras are an empty final line. USER_NAME=nobody is the owner the test later expects on
        // data/config.
        String properties = String.join("\n", "INSTALL_PATH=" + dir.resolve("home"), "APPDATA_PATH=" + dir.resolve("data"), "LOGDIR_PATH="
                + dir.resolve("logs"), "USER_NAME=nobody", "USER_HOME=/nonexistent", "installMode=install", "JAVA_HOME="
                + System.getProperty("java.home"), String.join("\n", variables));
        Path file = Files.writeString(dir.resolve("install.properties"), properties);
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ConsoleInstaller.class.getName(), file.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("installer.out").toFile()).start();
        return process.waitFor();
    }

    /**
     * Passed as a message supplier, so the file is only read when an assertion fails. A read error
     * becomes the message instead of a second exception.
     */
    private String output() {
        try {
            return Files.readString(dir.resolve("installer.out"));
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    void runsEveryStepInOrder() throws Exception {
        InstallDbTablesTest.copyJars(dir.resolve("home/tmp_lib"));
        Path stubs = Paths.get(System.getProperty("sos.stubs.jar"));
        InstallTestSupport.write(dir.resolve("home/lib/com.jalsavex.old.jar"), "");
        InstallTestSupport.write(dir.resolve("home/db/pgsql/demo.sql"), "CREATE TABLE IF NOT EXISTS DEMO_INSTALLED (ID INTEGER);\n");
        InstallDbTablesTest.writeSettings(dir.resolve("data/config"));
        InstallTestSupport.write(dir.resolve("logs/install.log"), "the install data\n");
        // Drops the table beforehand so the to_regclass check below shows this run created it.
        try (Connection connection = InstallDbTablesTest.connect(); Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS DEMO_INSTALLED");
        }

        assertEquals(0, install(), this::output);
        assertTrue(Files.exists(dir.resolve("home/lib/sos").resolve(stubs.getFileName())));
        assertFalse(Files.exists(dir.resolve("home/lib/com.jalsavex.old.jar")));
        assertFalse(Files.exists(dir.resolve("home/tmp_lib")));
        // data/scheduler_home must be a symlink back to the install folder.
        assertEquals(dir.resolve("home"), Files.readSymbolicLink(dir.resolve("data/scheduler_home")));
        assertEquals("nobody", Files.getOwner(dir.resolve("data/config")).getName());
        assertEquals("demo_installed", InstallDbTablesTest.query("SELECT to_regclass('demo_installed')::text"));
        // The install log is consumed: it is gone from logs, and its text must appear in the
        // single Install_*.log panel log.
        assertFalse(Files.exists(dir.resolve("logs/install.log")));
        File[] panelLogs = dir.resolve("logs").toFile().listFiles((folder, name) -> name.matches("Install_.*\\.log"));
        assertEquals(1, panelLogs.length);
        String panelLog = Files.readString(panelLogs[0].toPath());
        // Ordering is checked by the first index of each step's heading: Change owner must be
        // logged before Initial database.
        assertTrue(panelLog.contains("|   Update jar files in ./lib") && panelLog.indexOf("Change owner") < panelLog.indexOf("Initial database")
                && panelLog.contains("the install data"), panelLog);

        // A second run in the same folder with dbConnectionError preset must exit with code 1.
        assertEquals(1, install("dbConnectionError=SQLException: no database"));
    }
}
