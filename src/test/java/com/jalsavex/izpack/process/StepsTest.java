/*
 * Tests short installer steps, each given fresh install data and the recording handler from
 * InstallTestSupport. LastProcess must return false only for a non-empty installError.
 * LogInstallData, with no panel log file, must keep install.log and log a notice first.
 * ChangeOwner gives the config and log folders to USER_NAME and reports nothing to do for root.
 * ChangeWindowsACL must log nothing for a data path under a user profile.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.installer.ProcessPanelWorker;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The short installer steps: LastProcess, LogInstallData without a log file, ChangeOwner, ChangeWindowsACL. */
class StepsTest {

    @TempDir
    Path dir;

    @Test
    void lastProcessFailsOnceInstallErrorIsSet() throws Exception {
        InstallTestSupport.installData(dir);
        assertTrue(new LastProcess().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));
        // An empty installError counts as no error.
        InstallTestSupport.installData(dir, "installError", "");
        assertTrue(new LastProcess().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));
        InstallTestSupport.installData(dir, "installError", "3 jar files remained");
        assertFalse(new LastProcess().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));
    }

    @Test
    void logInstallDataWithoutLogFileLogsAndKeepsInstallLog() throws Exception {
        // Clears the static logfile field of ProcessPanelWorker by reflection, so the step finds
        // no panel log. The field stays null for later tests in the same JVM.
        Field logfile = ProcessPanelWorker.class.getDeclaredField("logfile");
        logfile.setAccessible(true);
        logfile.set(null, null);
        Path installLog = Files.writeString(dir.resolve("install.log"), "INSTALL_PATH=/opt");
        InstallTestSupport.installData(dir, "LOGDIR_PATH", dir.toString());
        List<String> lines = new ArrayList<String>();
        assertTrue(new LogInstallData().run(InstallTestSupport.handler(lines), new String[0]));
        assertTrue(Files.exists(installLog));
        // The notice must be the first logged line; the whole list serves as the failure message.
        assertTrue(lines.get(0).startsWith("No log file access"), lines.toString());
    }

    @Test
    void changeOwnerHandsTheDataFoldersToTheUser() throws Exception {
        Path data = Files.createDirectories(dir.resolve("data"));
        Path config = Files.createDirectories(data.resolve("config"));
        Path log = Files.createDirectories(dir.resolve("logs"));
        Path other = Files.createDirectories(data.resolve("other"));
        // Expects to run as root: config and the log folder go to nobody, while other stays owned
        // by root.
        InstallTestSupport.installData(dir.resolve("home"), "USER_NAME", "nobody", "USER_HOME", "/nonexistent", "APPDATA_PATH",
                data.toString(), "LOGDIR_PATH", log.toString());
        assertTrue(new ChangeOwner().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));
        assertEquals("nobody", Files.getOwner(config).getName());
        assertEquals("nobody", Files.getOwner(log).getName());
        // Only config under the data folder changes owner, not every subfolder.
        assertEquals("root", Files.getOwner(other).getName());

        // nothing to do for root
        InstallTestSupport.installData(dir.resolve("home"), "USER_NAME", "root", "USER_HOME", "/root", "APPDATA_PATH", data.toString(),
                "LOGDIR_PATH", log.toString());
        List<String> lines = new ArrayList<String>();
        new ChangeOwner().run(InstallTestSupport.handler(lines), new String[0]);
        assertTrue(lines.contains("... nothing to do"));
        // config keeps owner nobody, so the root run changed nothing.
        assertEquals("nobody", Files.getOwner(config).getName());
    }

    @Test
    void changeWindowsACLLeavesTheUserProfileAlone() throws Exception {
        // The data path lies under C:\Users; the step must succeed and log nothing.
        InstallTestSupport.installData(dir, "installMode", "install", "APPDATA_PATH", "C:\\Users\\me\\scheduler");
        List<String> lines = new ArrayList<String>();
        assertTrue(new ChangeWindowsACL().run(InstallTestSupport.handler(lines), new String[0]));
        assertTrue(lines.isEmpty());
    }
}
