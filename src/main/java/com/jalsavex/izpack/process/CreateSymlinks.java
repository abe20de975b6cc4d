/*
 * Creates the symbolic links a finished installation needs between the install, data, log, JOC and
 * library directories, as an IzPack process step. run collects link/target pairs from its
 * arguments and from install variables, then, only when there is something to link, hands each
 * pair to the createSymlink overloads. Those resolve absolute paths, may make the target relative,
 * and replace a stale link. On Linux, for some install modes, it also links the libsosperlscript
 * library whose version best suits the installed perl. Link failures are logged, not thrown, and
 * run returns the inherited ok flag.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.OsVersion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class CreateSymlinks extends ProcessHelper {

    /**
     * Sorts newest first by comparing the padded version strings in reverse. A file without a
     * three-number version maps to the 0.0.0 string and so sorts last.
     */
    Comparator<File> VersionComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            String v1 = getComparableVersion(f1);
            String v2 = getComparableVersion(f2);
            return v2.compareTo(v1);
        }
    };

    @SuppressWarnings("unused")
    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {

        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;

        File symlink = null;
        File target = null;
        File installDir = new File(idata.getInstallPath());
        File appDataDir = new File(idata.getVariable("APPDATA_PATH"));
        File logDir = new File(idata.getVariable("LOGDIR_PATH"));
        File libPath = new File(installDir, "lib");
        File jocPath = new File(installDir, "operations_gui");
        String withJetty = idata.getVariable("withJetty");
        String installDirSymName = "scheduler_home";
        String appDataDirSymName = "scheduler_data";
        boolean flgWithJetty = false;
        if (withJetty != null && withJetty.equals("true")) {
            flgWithJetty = true;
        }
        // A log directory under /var/log later gets a logs link from the data directory, if that
        // directory has no logs entry yet.
        boolean flgVarLog = logDir.getAbsolutePath().startsWith("/var/log");

        HashMap<File, File> paths = new HashMap<File, File>();
        int argsLength = args.length;
        // Arguments come in pairs: link, then target. A trailing odd argument is ignored. Paths
        // starting with "/" are used as given; others resolve under lib. A pair is kept only if
        // its target exists, and a repeated link name keeps the later pair.
        for (int i = 0; i < argsLength; i = i + 2) {
            if (i + 1 < argsLength) {
                if (args[i].startsWith("/")) {
                    symlink = new File(args[i]);
                } else {
                    symlink = new File(libPath, args[i]);
                }
                if (args[i + 1].startsWith("/")) {
                    target = new File(args[i + 1]);
                } else {
                    target = new File(libPath, args[i + 1]);
                }
                if (target.exists()) {
                    paths.put(symlink, target);
                }
            }
        }
        // With two distinct directories, each gets a link pointing to the other.
        boolean flgSetupHasTwoPaths = setupHasTwoPaths(installDir, appDataDir);
        boolean withSymlinkOfLibSOSPerlScript = false;
        if (idata.getVariable("installMode") != null) {
            withSymlinkOfLibSOSPerlScript = idata.getVariable("installMode").equals("install") || idata.getVariable("installMode").equals("agent");
            if (idata.getVariable("installMode").contains("jade")) {
                installDirSymName = "jade_home";
                appDataDirSymName = "jade_data";
            }
            // The universal agent gets no cross links. Instead, logs and pidfiles links inside the
            // install path are added for log and pid directories that exist outside it.
            if (idata.getVariable("installMode").equals("universalagent")) {
                flgSetupHasTwoPaths = false;
                if (!logDir.getAbsolutePath().startsWith(idata.getInstallPath()) && logDir.exists()) {
                    paths.put(new File(idata.getInstallPath(), "logs"), logDir);
                }
                String pidFilesDir = idata.getVariable("pidFilePath");
                if (pidFilesDir != null && pidFilesDir.length() > 0) {
                    File pidFiles = new File(pidFilesDir);
                    if (!pidFilesDir.startsWith(idata.getInstallPath()) && pidFiles.exists()) {
                        paths.put(new File(idata.getInstallPath(), "pidfiles"), pidFiles);
                    }
                }
            }
        }

        // The header is logged and links are made only if at least one kind of link is pending.
        if (paths.size() > 0 || flgSetupHasTwoPaths || flgWithJetty || flgVarLog) {
            log("");
            log(60, "+" + repeat('-', 120));
            log("|   Create some symlinks");
            log(60, "+" + repeat('-', 120));

            if (flgSetupHasTwoPaths) {
                createSymlink(new File(appDataDir, installDirSymName), installDir);
                createSymlink(new File(installDir, appDataDirSymName), appDataDir);
            }
            if (flgWithJetty) {
                log("... create symlinks for JOC");
                // File.delete removes a file, an empty directory or the link itself; a non-empty
                // directory stays.
                File linkToConfig = new File(jocPath, "scheduler_data/config");
                if (linkToConfig.exists()) {
                    if(linkToConfig.delete());
                }
                File subFolderJOC = new File(jocPath, "scheduler_home");
                if(!subFolderJOC.exists()){
                    subFolderJOC.mkdir();
                }
                if(subFolderJOC.exists()){
                    createSymlink(new File(subFolderJOC, "doc"), new File(installDir, "doc"), true);
                } else {
                    log(subFolderJOC.getAbsolutePath() + " does not exist");
                }
                subFolderJOC = new File(jocPath, "scheduler_data");
                if(!subFolderJOC.exists()){
                    subFolderJOC.mkdir();
                }
                if(subFolderJOC.exists()){
                    // Relative targets are used when install and data share one directory, where
                    // the whole tree can move together.
                    createSymlink(new File(subFolderJOC, "jobs"), new File(appDataDir,"jobs"), (!flgSetupHasTwoPaths));
                    createSymlink(new File(subFolderJOC, "custom"), new File(appDataDir,"config/operations_gui"), (!flgSetupHasTwoPaths));
                } else {
                    log(subFolderJOC.getAbsolutePath() + " does not exist");
                }
            }

            if (flgVarLog) {
                File appDataLogDir = new File(appDataDir, "logs");
                if (!appDataLogDir.exists()) {
                    createSymlink(appDataLogDir, logDir, false);
                }
            }

            // HashMap gives no fixed order, so these links are made in an arbitrary order.
            Iterator<File> iter = paths.keySet().iterator();
            while (iter.hasNext()) {
                symlink = iter.next();
                createSymlink(symlink, paths.get(symlink));
            }

            if (OsVersion.IS_LINUX && withSymlinkOfLibSOSPerlScript) {

                String perlVersion = "";
                try {
                    // The shell prints perl's version as dotted numbers, such as 5.26.1. A
                    // non-zero exit or any exception leaves the version empty.
                    ProcessResult pr = exec(new String[] {
                    "sh", "-c", "perl -e '{printf \"%vd\",$^V}'"
                    });
                    if (pr.exitValue == 0) {
                        perlVersion = pr.stdout.trim();
                    }

                } catch (RuntimeException re) {
                    log(re);
                } catch (Exception ex) {
                }

                if (perlVersion.length() == 0) {
                    log("... the version of a perl installation couldn't find out.");
                } else {
                    log(String.format("... the perl version is %1$s", perlVersion));
                }

                if (perlVersion.length() > 0) {
                    perlVersion = getComparableVersion(perlVersion);

                    // Matches only names with exactly three version numbers, such as
                    // libsosperlscript.5.26.0.so.
                    Vector<File> libsosperlscripts = SOSFile.getFilelist(libPath.getAbsolutePath(), "^libsosperlscript(\\.\\d+){3}\\.so$", Pattern.CASE_INSENSITIVE);

                    if (libsosperlscripts.size() > 0) {
                        // Walking the descending list stops at the first version below perl's, so
                        // the choice is the lowest version not below perl, or the highest if all
                        // are below. For example, with 5.30.0, 5.26.0 and 5.22.0 and perl 5.26.1,
                        // 5.30.0 is chosen, because 5.26.0 is already lower.
                        Collections.sort(libsosperlscripts, VersionComparator);
                        File curScript = libsosperlscripts.firstElement();
                        for (File libsosperlscript : libsosperlscripts) {
                            int compare = getComparableVersion(libsosperlscript).compareTo(perlVersion);
                            if (compare < 0) {
                                break;
                            }
                            curScript = libsosperlscript;
                        }
                        createSymlink(new File(libPath, "libsosperlscript.so"), curScript);
                    }
                }
            }
        }

        return (ok);
    }

    /**
     * Uses an absolute target unless link and target share a parent directory.
     */
    private boolean createSymlink(File symlink, File target) {
        return createSymlink(symlink, target, false);
    }

    private boolean createSymlink(File symlink, File target, boolean useRelativePath) {
        return createSymlink(Paths.get(symlink.getAbsolutePath()), Paths.get(target.getAbsolutePath()), useRelativePath);
    }

    /**
     * A missing target throws, and the outer catch logs it. A link and target in the same parent
     * get the bare target name. If relativize fails, the target stays absolute. An existing link
     * is kept only if its stored text equals the new target text, so an absolute and a relative
     * form of the same path count as different. A real file or folder at the link path is never
     * replaced. The result is always true.
     */
    private boolean createSymlink(Path link, Path dest, boolean useRelativePath) {
        try {
            if (!Files.exists(dest)) {
                log("... trying to create symlink %n%1$s%n    -> %2$s", link.toString(), dest.toString());
                throw new java.nio.file.NoSuchFileException(String.format("The symlink target %1$s doesn't exist.", dest.toString()));
            }
            if (!useRelativePath) {
                if (link.getParent().equals(dest.getParent())) {
                    useRelativePath = true;
                }
            }
            if (useRelativePath) {
                try {
                    dest = link.getParent().relativize(dest);
                } catch (Exception ee) {
                }
            }
            log("... trying to create symlink %n%1$s%n    -> %2$s", link.toString(), dest.toString());
            if(Files.exists(link,LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(link)){
                Path linkPointsTo = Files.readSymbolicLink(link);
                if(linkPointsTo.toString().equals(dest.toString())){
                    log("... already exists.");
                    return true;
                } else {
                    try{
                        Files.delete(link);
                    }  catch (java.nio.file.NoSuchFileException ee) {
                        log("%1$s is a broken symlink (-> %2$s).%nPlease delete it manually and restart the installation.", link.toString(), dest.toString());
                        throw ee;
                    }
                }
            }
            if(!Files.exists(link,LinkOption.NOFOLLOW_LINKS)){
                Files.createSymbolicLink(link, dest);
                log("... done.");
            } else {
                log("A %1$s '%2$s' already exists.%nSymlink cannot be created.", (Files.isDirectory(link,LinkOption.NOFOLLOW_LINKS)? "folder" : "file"), link.toString());
            }
        } catch (Exception e) {
            log(e.getClass().getSimpleName() + ":");
            log(e);
        }
        return true;
    }

    /**
     * Canonical paths resolve symlinks, so a data directory that is a link to the install
     * directory counts as one path. A missing directory or an I/O error also yields false.
     */
    private boolean setupHasTwoPaths(File installDir, File appDataDir) {
        try {
            if (!installDir.isDirectory() || !appDataDir.isDirectory()) {
                return false;
            }
            String schedulerHome = installDir.getCanonicalPath();
            String schedulerData = appDataDir.getCanonicalPath();
            if (schedulerHome.equals(schedulerData)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the last three numbers before .so, so libsosperlscript.5.26.0.so yields the string for
     * 5.26.0.
     */
    private String getComparableVersion(File f) {
        if (f.getName().matches(".*\\.\\d+\\.\\d+\\.\\d+\\.so")) {
            return getComparableVersion(f.getName().replaceFirst(".*\\.(\\d+\\.\\d+\\.\\d+)\\.so$", "$1"));
        } else {
            return "100010001000";
        }
    }

    /**
     * Each part gets 1000 added and the parts are joined, so 5.26.1 becomes "100510261001". Input
     * that is not three dotted numbers maps to "100010001000". String order equals numeric order
     * only while every part stays in 0..8999.
     */
    private String getComparableVersion(String version) {
        int v1 = 0;
        int v2 = 0;
        int v3 = 0;

        if (version.matches("\\d+\\.\\d+\\.\\d+")) {
            String[] versions = version.split("\\.");
            v1 = Integer.parseInt(versions[0]);
            v2 = Integer.parseInt(versions[1]);
            v3 = Integer.parseInt(versions[2]);
        }
        return 1000 + v1 + "" + (1000 + v2) + "" + (1000 + v3);
    }

}
