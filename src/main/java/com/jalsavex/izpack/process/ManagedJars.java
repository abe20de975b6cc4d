/*
 * Moves a freshly unpacked set of jar files from a staging directory into the install's lib
 * directory during an IzPack install. When lib does not exist yet, the whole staging directory is
 * renamed to lib. Otherwise update runs a fixed sequence: it deletes prefixed old jars, replaces
 * whole subdirectories, removes root jars superseded by a copy in a subdirectory, moves driver
 * jars to user_lib, and then saves or deletes whatever jars remain in the root. The helpers share
 * the idata and handler fields set in run, so update relies on idata being assigned first.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.regex.Pattern;

public class ManagedJars extends ProcessHelper {

    /**
     * Each anchored regex matches one library family followed only by version characters, so
     * neighbours stay apart; for example, "^commons-lang-[\d\.]*\.jar$" matches
     * commons-lang-2.6.jar but not commons-lang3-3.1.jar.
     */
    private final String[] thirdPartyPatterns = { "^activation[\\d\\.-]*\\.jar$", "^akka-actor_[\\d\\.-]*\\.jar$", "^akka-slf4j_[\\d\\.-]*\\.jar$",
            "^antlr[\\d\\.-]*\\.jar$", "^asm(?:-all)?[\\d\\.-]*\\.jar$", "^(bcprov-ext-jdk\\d+(?:on)?|jce-jdk)[\\d\\.-]*\\.jar$",
            "^commons-beanutils(?:-core)?[\\d\\.-]*\\.jar$", "^commons-cli[\\d\\.-]*\\.jar$", "^commons-codec[\\d\\.-]*\\.jar$",
            "^commons-collection[\\d\\.-]*\\.jar$", "^commons-digester[\\d\\.-]*\\.jar$", "^commons-httpclient[\\d\\.-]*\\.jar$",
            "^commons-lang-[\\d\\.]*\\.jar$", "^commons-lang3-[\\d\\.]*\\.jar$", "^commons-logging[\\d\\.-]*\\.jar$", "^commons-net[\\d\\.-]*\\.jar$",
            "^(?:not-yet-)?commons-ssl[\\d\\.-]*\\.jar$", "^config[\\d\\.-]*\\.jar$", "^db2jcc[\\d\\.-]*\\.jar$", "^db2jcc_license_cu[\\d\\.-]*\\.jar$",
            "^dom4j[\\d\\.-]*\\.jar$", "^ganymed-ssh2[\\d\\.-]*\\.jar$", "^guava[\\d\\.-]*\\.jar$", "^guice[\\d\\.-]*\\.jar$",
            "^guice-multibindings[\\d\\.-]*\\.jar$", "^guice-servlet[\\d\\.-]*\\.jar$", "^h2[\\d\\.-]*\\.jar$", "^httpclient[\\d\\.-]*\\.jar$",
            "^httpcore[\\d\\.-]*\\.jar$", "^icu4j[\\d\\.-]*\\.jar$", "^jackson-annotations-[\\d\\.]*\\.jar$", "^javax\\.inject[\\d\\.-]*\\.jar$",
            "^jaxen[\\d\\.-]*\\.jar$", "^jaxp-api[\\d\\.-]*\\.jar$", "^jaybird-full[\\d\\.-]*\\.jar$", "^jboss-logging[\\dGA\\.-]*\\.jar$",
            "^jboss-transaction-api_.*\\.jar$", "^jcifs[\\d\\.-]*\\.jar$", "^jcommon[\\d\\.-]*\\.jar$", "^jdom[\\d\\.-]*\\.jar$",
            "^jdtcore[\\d\\.-]*\\.jar$", "^jfreechart[\\d\\.-]*\\.jar$", "^joda-convert[\\d\\.-]*\\.jar$", "^joda-time[\\d\\.-]*\\.jar$",
            "^joda-time-hibernate[\\d\\.-]*\\.jar$", "^jsch[\\d\\.-]*\\.jar$", "^jsendnsca[\\d\\.-]*\\.jar$", "^jsr305[\\d\\.-]*\\.jar$",
            "^jtds[\\d\\.-]*\\.jar$", "^jul-to-slf4j[\\d\\.-]*\\.jar$", "^log4j[\\d\\.-]*\\.jar$", "^mail[\\d\\.-]*\\.jar$",
            "^mariadb-java-client[\\d\\.-]+\\.jar$", "^mimepull[\\d\\.-]*\\.jar$", "^ojdbc[\\d\\.-]*(?:Production)?\\.jar$",
            "^org\\.apache\\.commons[\\d\\.-]*\\.jar$", "^org\\.eclipse\\.core\\.commands[_\\d\\.v-]+\\.jar$",
            "^org\\.eclipse\\.equinox\\.common[_\\d\\.v-]+\\.jar$", "^org\\.eclipse\\.jface[_\\d\\.v-]+\\.jar$",
            "^org\\.eclipse\\.osgi[_\\d\\.v-]+\\.jar$", "^(?:org\\.eclipse\\.)?swt(?:\\..*)?\\.jar$",
            "^org\\.eclipse\\.wst\\.xml\\.xpath2\\.processor_[\\d\\.]+\\.jar$", "^paranamer[\\d\\.-]*\\.jar$", "^parboiled-core[_\\dRC\\.-]*\\.jar$",
            "^parboiled-scala[_\\dRC\\.-]*\\.jar$", "^poi[\\d\\.-]+\\.jar$", "^postgresql[\\d\\.-]+(?:\\.jdbc\\d*)?\\.jar$",
            "^saxon(\\d(?:he)?|-he[\\d\\.-]*)\\.jar$", "^scala-library[\\d\\.-]*\\.jar$", "^scala-reflect[\\d\\.-]*\\.jar$",
            "^scala-xml[\\d\\.-]*\\.jar$", "^serializer[\\d\\.-]*\\.jar$", "^shiro-all[\\d\\.-]*\\.jar$", "^shiro-core[\\d\\.-]*\\.jar$",
            "^shiro-guice[\\d\\.-]*\\.jar$", "^slf4j-api[\\d\\.-]*\\.jar$", "^slf4j-log4j[\\d\\.-]*\\.jar$", "^spray-can_[\\dRC\\.-]*\\.jar$",
            "^spray-client_[\\dRC\\.-]*\\.jar$", "^spray-http_[\\dRC\\.-]*\\.jar$", "^spray-httpx_[\\dRC\\.-]*\\.jar$", "^spray-io_[\\dRC\\.-]*\\.jar$",
            "^spray-json_[\\dRC\\.-]*\\.jar$", "^spray-util_[\\dRC\\.-]*\\.jar$", "^(?:sos-)?trilead-ssh2(?:-build)?[\\d\\.-]*\\.jar$",
            "^(?:slide-webdavlib|webdavclient4j-core)[\\d\\.-]*\\.jar$", "^xalan[\\d\\.-]*\\.jar$", "^xercesImpl[\\d\\.-]*\\.jar$",
            "^xml-apis[\\d\\.-]*\\.jar$", "^xml-im-exporter[\\d\\.-]*\\.jar$", "^xmlParserAPIs[\\d\\.-]*\\.jar$", "^xom[\\d\\.-]*\\.jar$" };

    /**
     * Names matched here are moved from the lib root into user_lib instead of being deleted or
     * saved.
     */
    private final String[] patterns4UserLib = { "^mysql-connector.*\\.jar", "^sqljdbc.*\\.jar", "^jconn.*\\.jar", "^ConfigurationMapperCLI\\.jar$" };

    /**
     * The first argument overrides the staging directory and the second overrides the target;
     * missing arguments keep the install-path defaults. The method returns ok, which it sets to
     * true and does not reset itself.
     */
    @Override
    public boolean run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {

        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;

        String jarsTargetDirName = idata.getInstallPath() + File.separator + "lib";
        String jarsSrcDirName = idata.getInstallPath() + File.separator + "tmp_lib";
        if (args.length > 0) {
            jarsSrcDirName = args[0];
        }
        if (args.length > 1) {
            jarsTargetDirName = args[1];
        }

        File jarsSrcDir = new File(jarsSrcDirName);
        File jarsTargetDir = new File(jarsTargetDirName);
        log("");
        log(60, "+" + repeat('-', 120));
        log("|   Update jar files in ./lib");
        log(60, "+" + repeat('-', 120));
        try {
            // A missing target means nothing is there to merge, so one rename moves the entire
            // staging tree into place.
            if (!jarsTargetDir.exists()) {
                if (!jarsSrcDir.renameTo(jarsTargetDir)) {
                    throw new Exception(String.format("The directory %1$s %ncouldn't be renamed to %2$s", jarsSrcDir, jarsTargetDir));
                }
                log("... done");
            } else {
                update(jarsSrcDir, jarsTargetDir);
            }
        } catch (Exception e) {
            log("... error occurred:");
            log(e);
        }
        return ok;
    }

    private void update(File jarsSrcDir, File jarsTargetDir) throws Exception {

        // Only the modes install, update and agent set the flag, and cleanUpLib then moves
        // leftover root jars to lib_saved instead of deleting them.
        String install_mode = idata.getVariable("installMode");
        boolean isJobSchedulerSetup = false;

        if (install_mode != null && install_mode.matches("^(install|update|agent)$")) {
            isJobSchedulerSetup = true;
        }

        log("... trying to delete obsolete jar files");
        // Old prefixed jars are removed before the new subdirectories arrive, so only the
        // pre-existing root files are matched.
        deleteVeryOldSosJars(jarsTargetDir);
        deleteOldSosJars(jarsTargetDir);

        // Any failure deleting this properties file is ignored and the update continues.
        try {
            Files.deleteIfExists(Paths.get(jarsTargetDir.getAbsolutePath(), "JID-log4j.properties"));
        } catch (Exception e) {
        }

        log("... trying to install new SOS jar files");
        // Each call replaces the target subdirectory wholesale with the staged one.
        renameSubDir(jarsSrcDir, jarsTargetDir, "sos");

        log("... trying to update 3rd-party jar files");
        renameSubDir(jarsSrcDir, jarsTargetDir, "hibernate");
        renameSubDir(jarsSrcDir, jarsTargetDir, "jetty_ext");
        renameSubDir(jarsSrcDir, jarsTargetDir, "log");
        renameSubDir(jarsSrcDir, jarsTargetDir, "3rd-party");
        renameSubDir(jarsSrcDir, jarsTargetDir, "jdbc");
        File thirdPartyDir = new File(jarsTargetDir, "3rd-party");
        // Existence is checked after the renames, so it reflects the newly installed
        // subdirectories.
        boolean thirdPartyDirExist = thirdPartyDir.exists();
        File jdbcDir = new File(jarsTargetDir, "jdbc");
        boolean jdbcDirExist = jdbcDir.exists();
        File userDir = new File(jarsTargetDir, "user_lib");

        // This runs before the deletion loop so the configured connector is moved out of the root
        // before a matching pattern can delete it there; for example, a jtds jar in the root would
        // otherwise be deleted when jdbc holds a jtds jar.
        moveExistingUserJDBCConnector2UserLib(jarsTargetDir, userDir);

        // For every pattern, a root jar is deleted only when 3rd-party or jdbc holds a match,
        // because the subdirectory copy supersedes it; for example, jdbc holding guava-18.0.jar
        // removes a root guava-14.0.1.jar.
        for (String thirdPartyPattern : thirdPartyPatterns) {
            deleteSpecial3rdPartyJars(jarsTargetDir, thirdPartyPattern);
            if (thirdPartyDirExist) {
                delete3rdPartyJar(jarsTargetDir, thirdPartyDir, thirdPartyPattern);
            }
            if (jdbcDirExist) {
                delete3rdPartyJar(jarsTargetDir, jdbcDir, thirdPartyPattern);
            }
        }

        for (String pattern4UserLib : patterns4UserLib) {
            move2UserDir(jarsTargetDir, userDir, pattern4UserLib);
        }

        // Firebird
        String dbms = idata.getVariable("databaseDbms");
        if (dbms != null && dbms.equalsIgnoreCase("fbsql")) {
            move2UserDir(jarsTargetDir, userDir, "^jaybird-full[\\d\\.-]*\\.jar$");
        }

        // Runs after all targeted moves and deletions, so it only sees jars that no rule claimed.
        cleanUpLib(jarsTargetDir, userDir, isJobSchedulerSetup);

        // Empty directories are removed bottom-up first, so only real leftover files are counted;
        // if the whole staging tree was emptied and deleted, the count is 0.
        deleteEmptyTree(jarsSrcDir);
        int cntSrcFiles = countFilesInTree(jarsSrcDir);
        if (cntSrcFiles > 0) {
            String errMessage = String.format("%1$d jar files remained in %2$s. %nPlease move them manually to %3$s", cntSrcFiles, jarsSrcDir
                    .getAbsolutePath(), jarsTargetDir.getAbsolutePath());
            // The message is stored in installError before the throw; run catches the exception
            // and logs it.
            idata.setVariable("installError", errMessage);
            throw new Exception(errMessage);
        }
        // The staging directory is usually already gone through deleteEmptyTree, in which case
        // this delete does nothing.
        jarsSrcDir.delete();

        log("... done");
    }

    private void moveExistingUserJDBCConnector2UserLib(File libDir, File userDir) {

        // Only the file name of the configured path is used; the jar with that name in the lib
        // root is the one moved.
        String jdbcDriver = idata.getVariable("connector");

        if (jdbcDriver != null && jdbcDriver.length() > 0) {
            File driverFile = new File(jdbcDriver);
            if (driverFile.getName().equals("db2jcc.jar")) {
                // db2jcc.jar is not moved to user_lib
            } else {
                File driverFileInLib = new File(libDir, driverFile.getName());
                if (!userDir.exists()) {
                    userDir.mkdirs();
                }
                if (driverFileInLib.exists() && userDir.exists()) {
                    renameJar(driverFileInLib, new File(userDir, driverFile.getName()));
                }
            }
        }
    }

    /**
     * The lib_saved folder from any earlier run is deleted first, so it ends up holding only this
     * run's leftovers. Every remaining .jar in the root, matched case-insensitively, is then
     * either moved there with notes for the user or deleted outright.
     */
    private void cleanUpLib(File jarsTargetDir, File userDir, boolean isJobSchedulerSetup) {
        try {
            File saveJarsDir = new File(idata.getInstallPath(), "lib_saved");
            deleteFolder(saveJarsDir);
            Vector<File> jars = SOSFile.getFilelist(jarsTargetDir.getAbsolutePath(), "\\.jar$", Pattern.CASE_INSENSITIVE);
            if (jars.size() > 0) {
                if (isJobSchedulerSetup) {
                    log("!!! Please note !!!");
                    log("There were %1$d jar files in %2$s which the JobScheduler doesn't need.", jars.size(), jarsTargetDir.getAbsolutePath());
                    // The notes printed below appear even when the folder cannot be created and
                    // the jars stay in place.
                    if (!saveJarsDir.exists()) {
                        saveJarsDir.mkdirs();
                    }
                    if (saveJarsDir.exists()) {
                        for (File jar : jars) {
                            renameJar(jar, new File(saveJarsDir, jar.getName()));
                        }
                        log("These jar files are moved to %1$s.", saveJarsDir.getAbsolutePath());
                    }
                    log("These jar files will no longer be included in the Java classpath.");
                    log("If you don't have own java-based jobs, then you can ignore this message.");
                    log("Otherwise it may be that you still need some of these jar files.");
                    log("If you still need some of these jar files then please move them to %1$s.", userDir.getAbsolutePath());
                } else {
                    for (File jar : jars) {
                        jar.delete();
                    }
                }
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * user_lib is created lazily, only once the first matching jar is found, so no empty folder is
     * created when nothing matches.
     */
    private void move2UserDir(File jarsTargetDir, File userDir, String regex) {
        try {
            boolean userDirExist = userDir.exists();
            Vector<File> jdbcJars = SOSFile.getFilelist(jarsTargetDir.getAbsolutePath(), regex, Pattern.CASE_INSENSITIVE);
            for (File jdbcJar : jdbcJars) {
                if (!userDirExist) {
                    userDir.mkdirs();
                    userDirExist = userDir.exists();
                }
                if (userDirExist) {
                    renameJar(jdbcJar, new File(userDir, jdbcJar.getName()));
                }
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Both listings use the same regex, so a root jar is removed only if at least one jar of the
     * same family exists in the subdirectory. Any exception is swallowed.
     */
    private void delete3rdPartyJar(File libDir, File thirdPartyDir, String regex) {
        try {
            Vector<File> srcJars = SOSFile.getFilelist(thirdPartyDir.getAbsolutePath(), regex, Pattern.CASE_INSENSITIVE);
            if (srcJars.size() > 0) {
                Vector<File> thirdPartyJars = SOSFile.getFilelist(libDir.getAbsolutePath(), regex, Pattern.CASE_INSENSITIVE);
                for (File jar : thirdPartyJars) {
                    jar.delete();
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Matches jars named "sos.*.jar"; deleteOldSosJars covers "com.jalsavex.*" and "com.jalsavex-berlin.*".
     * A failed delete is logged and the update goes on.
     */
    private void deleteVeryOldSosJars(File jarsTargetDir) throws Exception {
        Vector<File> jars = SOSFile.getFilelist(jarsTargetDir.getAbsolutePath(), "^sos\\..*\\.jar$", Pattern.CASE_INSENSITIVE);
        for (File oldSOSJar : jars) {
            deleteOldJar(oldSOSJar);
        }
    }

    /**
     * Same handling as the method above, for names with the longer package prefix, with or without
     * the -berlin suffix.
     */
    private void deleteOldSosJars(File jarsTargetDir) throws Exception {
        Vector<File> jars = SOSFile.getFilelist(jarsTargetDir.getAbsolutePath(), "^com\\.jalsavex(?:-berlin)?\\..*\\.jar$", Pattern.CASE_INSENSITIVE);
        for (File oldSOSJar : jars) {
            deleteOldJar(oldSOSJar);
        }
    }

    /**
     * Deletes root jars unconditionally, whether or not a replacement exists. It acts only on
     * patterns containing slf4j-log4j, and on patterns containing apache; of the shown patterns,
     * only the org.apache.commons one contains apache. For the latter, it deletes only files whose
     * names also contain org.apache.commons. All other patterns do nothing here.
     */
    private void deleteSpecial3rdPartyJars(File libDir, String regex) {
        try {
            if (regex.contains("slf4j-log4j")) {
                Vector<File> thirdPartyJars = SOSFile.getFilelist(libDir.getAbsolutePath(), regex, Pattern.CASE_INSENSITIVE);
                for (File jar : thirdPartyJars) {
                    if (jar.delete()) {
                        logOnlyToLogFile("... jar file %1$s removed", jar.getName());
                    }
                }
            } else if (regex.contains("apache")) {
                Vector<File> thirdPartyJars = SOSFile.getFilelist(libDir.getAbsolutePath(), regex, Pattern.CASE_INSENSITIVE);
                for (File jar : thirdPartyJars) {
                    if (jar.getName().contains("org.apache.commons")) {
                        if (jar.delete()) {
                            logOnlyToLogFile("... jar file %1$s removed", jar.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void deleteOldJar(File jarFile) {
        deleteOldJar(jarFile, true);
    }

    /**
     * A failed delete is always logged; a successful one is written to the log file only when
     * verbose is true, which the one-argument overload always passes.
     */
    private void deleteOldJar(File jarFile, boolean verbose) {
        if (jarFile.exists()) {
            if (!jarFile.delete()) {
                log("... old jar file %1$s couldn't be removed", jarFile.getName());
            } else {
                if (verbose) {
                    logOnlyToLogFile("... old jar file %1$s removed", jarFile.getName());
                }
            }
        }
    }

    /**
     * File.canWrite is false for a missing destination, so an absent target goes straight to the
     * rename. A writable existing target is deleted and replaced. An existing target that cannot
     * be written makes the move a silent no-op.
     */
    private void renameJar(File jarFile, File destFile) {
        if (jarFile.exists()) {
            if (destFile.canWrite()) {
                destFile.delete();
            }
            if (!destFile.exists()) {
                if (!jarFile.renameTo(destFile)) {
                    log("... jar file %1$s couldn't be stored", destFile.getName());
                } else {
                    logOnlyToLogFile("... jar file %1$s stored", destFile.getName());
                }
            }
        }
    }

    /**
     * The target subdirectory is deleted even when the staging directory has no such subdirectory,
     * leaving it absent afterwards. A failed rename is retried once after 500 ms and a second
     * delete of the target. A second failure is thrown and then logged here, so update continues
     * with the next subdirectory.
     */
    private void renameSubDir(File jarsSrcDir, File jarsTargetDir, String subDirName) {
        try {
            File targetSubDir = new File(jarsTargetDir, subDirName);
            File srcSubDir = new File(jarsSrcDir, subDirName);
            deleteFolder(targetSubDir);
            if (srcSubDir.canWrite() && srcSubDir.isDirectory() && !srcSubDir.renameTo(targetSubDir)) {
                Thread.sleep(500);
                try {
                    deleteFolder(targetSubDir);
                } catch (Exception e) {
                }
                if (srcSubDir.canWrite() && srcSubDir.isDirectory() && !srcSubDir.renameTo(targetSubDir)) {
                    throw new Exception(String.format("%1$s could not be moved to %2$s", srcSubDir.getAbsolutePath(), targetSubDir.getAbsolutePath()));
                }
            }
        } catch (Exception e) {
            log(e);
        }
    }

    private void deleteEmptyTree(File folder) {

        if (folder.exists() && folder.isDirectory()) {
            File[] fileList = folder.listFiles();

            for (File fileListItem : fileList) {
                // Children are processed first, so a chain such as a/b with b empty deletes b,
                // then a, then the folder itself.
                if (fileListItem.isDirectory()) {
                    deleteEmptyTree(fileListItem);
                }
            }

            if (folder.list().length == 0) {
                folder.delete();
            }
        }
    }

    /**
     * Counts regular files at any depth and returns 0 for a missing or non-directory path.
     */
    private int countFilesInTree(File folder) {

        int cnt = 0;

        if (folder.exists() && folder.isDirectory()) {
            File[] fileList = folder.listFiles();
            for (File fileListItem : fileList) {
                if (fileListItem.isDirectory()) {
                    cnt += countFilesInTree(fileListItem);
                } else {
                    cnt += 1;
                }
            }
        }

        return cnt;
    }

    /**
     * Runs update directly with fixed paths, without calling run, so only idata is assigned and
     * handler is never set.
     */
    public static void main(String[] args) throws Exception {
        AutomatedInstallData idata = new AutomatedInstallData();
        idata.setInstallPath("C:/Temp/testInstalls/libs/");

        File jarsSrcDir = new File("C:/Temp/testInstalls/libs/tmp_lib");
        File jarsTargetDir = new File("C:/Temp/testInstalls/libs/lib");
        ManagedJars mj = new ManagedJars();
        mj.idata = idata;
        mj.update(jarsSrcDir, jarsTargetDir);
    }

}
