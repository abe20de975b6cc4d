/*
 * Tests CreateSymlinks on temporary folders. It covers the cross links between install and data
 * folders, the operations_gui links of a joc install with Jetty, links given as argument pairs,
 * and which libsosperlscript file the lib link points to. Each test fills the shared
 * AutomatedInstallData through InstallTestSupport.installData and runs the step with a handler
 * whose log lines are not checked.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateSymlinksTest {

    @TempDir
    Path dir;

    @Test
    void linksInstallAndDataFoldersJocFoldersAndArgumentPairs() throws Exception {
        Path home = Files.createDirectories(dir.resolve("home/lib"));
        Path data = Files.createDirectories(dir.resolve("data/config/operations_gui"));
        Files.createDirectories(dir.resolve("home/doc"));
        Files.createDirectories(dir.resolve("home/operations_gui"));
        Files.createDirectories(dir.resolve("data/jobs"));
        Files.createFile(home.resolve("target.jar"));
        Files.createDirectories(dir.resolve("home/occupied"));
        // The data and log paths differ from the install path, so both cross links are expected.
        // withJetty=true and installMode joc call for the operations_gui links.
        InstallTestSupport.installData(dir.resolve("home"), "APPDATA_PATH", dir.resolve("data").toString(), "LOGDIR_PATH",
                dir.resolve("data/logs").toString(), "withJetty", "true", "installMode", "joc");

        // Arguments are read as link/target pairs. link.jar to target.jar is created. The occupied
        // directory must stay a directory. missing.jar to the absent nothing.jar gets no link. The
        // unpaired odd must not make run return false.
        String[] args = { "link.jar", "target.jar", dir.resolve("home/occupied").toString(), "target.jar", "missing.jar", "nothing.jar",
                "odd" };
        assertTrue(new CreateSymlinks().run(InstallTestSupport.handler(new ArrayList<String>()), args));

        assertEquals(dir.resolve("home"), Files.readSymbolicLink(dir.resolve("data/scheduler_home")));
        assertEquals(dir.resolve("data"), Files.readSymbolicLink(dir.resolve("home/scheduler_data")));
        // same folder: relative
        assertEquals(Paths.get("target.jar"), Files.readSymbolicLink(home.resolve("link.jar")));
        assertTrue(Files.isDirectory(dir.resolve("home/occupied")));
        // NOFOLLOW_LINKS matters: a dangling link would also report false when links are followed,
        // so this proves no link was made at all.
        assertFalse(Files.exists(home.resolve("missing.jar"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        // the doc link is relative; with two paths the data links are absolute
        assertEquals(Paths.get("../../doc"), Files.readSymbolicLink(dir.resolve("home/operations_gui/scheduler_home/doc")));
        // custom points at data/config/operations_gui, the folder created in the data tree.
        assertEquals(data, Files.readSymbolicLink(dir.resolve("home/operations_gui/scheduler_data/custom")));
        assertEquals(dir.resolve("data/jobs"), Files.readSymbolicLink(dir.resolve("home/operations_gui/scheduler_data/jobs")));
    }

    @Test
    void perlScriptLinkTakesTheOldestScriptNotOlderThanPerl() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("home/lib"));
        for (String version : new String[] { "1.0.0", "5.0.0", "98.0.0", "99.0.0" }) {
            Files.createFile(lib.resolve("libsosperlscript." + version + ".so"));
        }
        // agent mode with the data path equal to the install path; only the lib link is checked.
        InstallTestSupport.installData(dir.resolve("home"), "APPDATA_PATH", dir.resolve("home").toString(), "LOGDIR_PATH", "/var/log/x",
                "installMode", "agent");
        new CreateSymlinks().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]);
        assertEquals(Paths.get("libsosperlscript.98.0.0.so"), Files.readSymbolicLink(lib.resolve("libsosperlscript.so")));

        // every script older than perl: the newest
        Files.delete(lib.resolve("libsosperlscript.98.0.0.so"));
        Files.delete(lib.resolve("libsosperlscript.99.0.0.so"));
        // The second run must replace the existing link, since its target changes to the newest
        // remaining script.
        new CreateSymlinks().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]);
        assertEquals(Paths.get("libsosperlscript.5.0.0.so"), Files.readSymbolicLink(lib.resolve("libsosperlscript.so")));
    }
}
