/*
 * Tests ManagedJars, which brings freshly unpacked jars from tmp_lib into lib. On a first install
 * tmp_lib simply becomes lib. On an update old jars are deleted or replaced by rule, JDBC jars
 * move to lib/user_lib, and unknown jars are set aside in lib_saved. In joc mode unknown jars are
 * deleted instead. Anything left in tmp_lib sets installError. Each test sets installMode through
 * installData and builds its files with touch.
 */
package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagedJarsTest {

    @TempDir
    Path home;

    /**
     * Resets the shared install data, so variables from earlier tests do not carry over.
     */
    private AutomatedInstallData installData(String installMode) {
        return InstallTestSupport.installData(home, "installMode", installMode);
    }

    private void touch(String... names) throws Exception {
        for (String name : names) {
            InstallTestSupport.write(home.resolve(name), "");
        }
    }

    private boolean exists(String name) {
        return new File(home.toFile(), name).exists();
    }

    @Test
    void firstInstallRenamesTmpLibToLib() throws Exception {
        // No lib exists yet, so tmp_lib is expected to become lib as a whole.
        installData("install");
        touch("tmp_lib/sos/a.jar");
        assertTrue(new ManagedJars().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));
        assertTrue(exists("lib/sos/a.jar"));
        assertFalse(exists("tmp_lib"));
    }

    @Test
    void updateReplacesTheJarsOfLib() throws Exception {
        // installMode install with an existing lib is handled as an update. connector names a path
        // elsewhere whose file name, jtds-1.3.jar, matches a jar in lib.
        installData("install").setVariable("connector", "/elsewhere/jtds-1.3.jar");
        // One jar per rule: company and sos jars are deleted, guava and jtds get newer copies from
        // tmp_lib, slf4j-log4j12 is removed outright, the connector and mysql driver are kept for
        // the user, and own.jar is unknown. guava-gwt must not be taken for guava.
        touch("lib/com.jalsavex.old.jar", "lib/sos.older.jar", "lib/sos/stale.jar", "lib/guava-18.0.jar", "lib/guava-gwt-18.0.jar",
                "lib/slf4j-log4j12-1.7.jar", "lib/jtds-1.2.jar", "lib/jtds-1.3.jar", "lib/mysql-connector-5.jar", "lib/own.jar",
                "tmp_lib/sos/new.jar", "tmp_lib/3rd-party/guava-19.0.jar", "tmp_lib/jdbc/jtds-1.4.jar");
        assertTrue(new ManagedJars().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));

        assertTrue(exists("lib/sos/new.jar"));
        assertFalse(exists("lib/sos/stale.jar"));
        assertFalse(exists("lib/com.jalsavex.old.jar"));
        assertFalse(exists("lib_saved/com.jalsavex.old.jar"));
        assertFalse(exists("lib/sos.older.jar"));
        // replaced by the new 3rd-party and jdbc jars, or removed even without a replacement
        assertTrue(exists("lib/3rd-party/guava-19.0.jar"));
        assertFalse(exists("lib/guava-18.0.jar"));
        assertFalse(exists("lib/jtds-1.2.jar"));
        assertFalse(exists("lib/slf4j-log4j12-1.7.jar"));
        // the configured connector and user JDBC jars move to user_lib
        assertTrue(exists("lib/user_lib/jtds-1.3.jar"));
        assertTrue(exists("lib/user_lib/mysql-connector-5.jar"));
        // what no rule knows is set aside
        assertTrue(exists("lib_saved/own.jar"));
        assertTrue(exists("lib_saved/guava-gwt-18.0.jar"));
        assertFalse(exists("lib/own.jar"));
        assertFalse(exists("tmp_lib"));
        assertNull(AutomatedInstallData.getInstance().getVariable("installError"));
    }

    @Test
    void leftoversAreDeletedOutsideTheSchedulerSetups() throws Exception {
        // joc mode: no lib_saved is created and the unknown jar is deleted.
        installData("joc");
        touch("lib/own.jar", "tmp_lib/sos/new.jar");
        new ManagedJars().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]);
        assertFalse(exists("lib/own.jar"));
        assertFalse(exists("lib_saved"));
    }

    @Test
    void filesLeftInTmpLibSetInstallError() throws Exception {
        installData("update");
        // No rule moves tmp_lib/unknown, so its file stays and installError is set, while run
        // still returns true.
        touch("lib/a.jar", "tmp_lib/sos/new.jar", "tmp_lib/unknown/left.jar");
        assertTrue(new ManagedJars().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));
        assertTrue(exists("tmp_lib/unknown/left.jar"));
        assertNotNull(AutomatedInstallData.getInstance().getVariable("installError"));
        // The only jar in lib, a.jar, is set aside, which gives lib_saved one entry.
        assertEquals(1, home.resolve("lib_saved").toFile().list().length);
    }
}
