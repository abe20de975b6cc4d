/*
 * Hands the files an installer step created over to the target user on POSIX systems. run reads
 * its paths and the user from the shared install data and makes the web folders writable by
 * everyone. Unless the target user is root or the current process user, it then finds the user's
 * group with `groups`, sets that group on the install tree and opens others read/execute on its
 * ancestors. After that it chowns the data folders, and when they lie under the home folder it
 * chowns their parents too. Each chown step runs only while the previous command exited with 0,
 * and the last exit value decides the outcome.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public class ChangeOwner extends ProcessHelper {
    @Override
	public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
		// All state comes from the shared AutomatedInstallData instance; handler and ok are
		// inherited fields and are set before any logging happens.
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		ok = true;
		String home = idata.getVariable("USER_HOME");
		String user = idata.getVariable("USER_NAME");
		String system_user = System.getProperty("user.name");
		String appDataPath = idata.getVariable("APPDATA_PATH");
		String installPath = idata.getInstallPath();
		File appDataPathParent = new File(appDataPath).getParentFile();
		File installPathParent = new File(installPath).getParentFile();
		File webPath = new File(idata.getInstallPath(), "web");
		File webCustomPath = new File(webPath, "custom");
		File webCustomFile = new File(webCustomPath, "custom.inc.php");
		File configDir = new File(appDataPath, "config");
		File logDir = new File(appDataPath, "logs");
		File sslDir = new File(appDataPath, "ssl");
		File varLogDir = new File(idata.getVariable("LOGDIR_PATH"));
		File mailDir = new File(appDataPath, "mail");
		File schedulerHomeDir = new File(appDataPath, "scheduler_home");
		File jobsDir = new File(appDataPath, "jobs");
		File filesDir = new File(appDataPath, "files");
		File jadeWarDir = new File(appDataPath, "jade_history_viewer");
		// The attribute may be missing or not a Boolean; a failed cast is swallowed, so the flag
		// then stays false.
		Object noUserPathPanelObj = idata.getAttribute("NoUserPathPanelVariable");
		boolean noUserPathPanelVar = false;

		// This order is the chown order in the non-joc branch; varLogDir comes from LOGDIR_PATH,
		// so it need not lie under appDataPath.
		File[] appDataSubDirs = new File[] { configDir, logDir, mailDir, jobsDir, sslDir, schedulerHomeDir, varLogDir, filesDir, jadeWarDir };
		String firstExistParentOfInstallPath = (String) idata.getAttribute("firstExistParentOfInstallPath");
		String firstExistParentOfAppDataPath = (String) idata.getAttribute("firstExistParentOfAppDataPath");
		
		if (noUserPathPanelObj != null) {
		    try {
		    	noUserPathPanelVar = (Boolean) noUserPathPanelObj;
			} catch (Exception e1) {}
		}
		
		// Each inner step runs only when the outer folder exists and its setWritable succeeded;
		// ownerOnly=false grants write access to every user.
		if (webPath.exists() && webPath.setWritable(true, false)) {
			if (webCustomPath.exists() && webCustomPath.setWritable(true, false)) {
				if (webCustomFile.exists()) {
					webCustomFile.setWritable(true, false);
				}
			}
		}

		log("");
		log(60, "+" + repeat('-', 120));
		log("|   Change owner in %1$s to %2$s", appDataPath, user);
		log(60, "+" + repeat('-', 120));
		// When the target user is root or the user running the installer, the files already have
		// the right owner, so no chown is run.
		if (user.equals("root") || system_user.equals(user)) {
			log("... nothing to do");
		} else {
			try {
				ProcessResult pr = new ProcessResult();
				String group = null;
				try {
					pr = exec(new String[] { "groups", user });
					if (pr.exitValue == 0 && pr.stdout.trim().length() > 0) {
						// With output "alice : alice wheel" this yields "alice"; if the output
						// lacks the leading "user :" the pattern doesn't match and group is the
						// whole trimmed output.
						group = pr.stdout.trim().replaceFirst("^" + user + "\\s*:\\s*([^ ]+).*$", "$1");
						log("... the user group of \"%1$s\" is \"%2$s\".", user, group);
						// From here on user is "name:group", so every later chown also sets the
						// group; if the lookup failed, chown gets the bare name.
						user += ":" + group;
					} else {
						throw new Exception(pr.stderr);
					}
				} catch (Exception e) {
					log("... the user group of \"%1$s\" couldn't find out.", user);
					log(e);
				}
				
				try {
					// Group ownership of the install tree is set only when it lies outside the
					// home folder and a group was found; paths inside home are chowned recursively
					// further down instead.
					if (!installPath.startsWith(home) && group != null) {
						final GroupPrincipal groupPrincipal = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByGroupName(group);
						Path installP = Paths.get(installPath);
						Files.walkFileTree(Paths.get(installPath), new FileVisitor<Path>() {

							public FileVisitResult postVisitDirectory(Path path, IOException arg1) throws IOException {
								return FileVisitResult.CONTINUE;
							}

							// A directory whose group can't be set is logged and its whole subtree
							// skipped; a file that fails is only logged, and unreadable entries
							// are passed over by visitFileFailed.
							public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes arg1) throws IOException {
								try {
									Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(groupPrincipal);
								} catch (Exception e) {
									log(e);
									return FileVisitResult.SKIP_SUBTREE;
								}

								return FileVisitResult.CONTINUE;
							}

							public FileVisitResult visitFile(Path path, BasicFileAttributes arg1) throws IOException {
								try {
									Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(groupPrincipal);
								} catch (Exception e) {
									log(e);

								}
								return FileVisitResult.CONTINUE;
							}

							public FileVisitResult visitFileFailed(Path path, IOException arg1) throws IOException {
								return FileVisitResult.CONTINUE;
							}
						});
						
						// Every ancestor up to the root gets others read/execute, so the target
						// user can traverse down to the install folder.
						Path installParent = installP.getParent();
						
						while (installParent != null) {
							setOthersReadExecutePermission(installParent);
							installParent = installParent.getParent();
							
						}
					}
				} catch (Exception e) {
					log("... the user group of \"%1$s\" couldn't find out.", user);
					log(e);
				}
				
				int exitValue = 0;
				
				// For joc with Jetty the whole data folder and the log folder are chowned;
				// otherwise only the listed subfolders that exist, stopping after the first
				// non-zero exit.
				if ("joc".equals(idata.getVariable("installMode")) && "yes".equals(idata.getVariable("withJettyInstall"))) {
					pr = exec(120, new String[] { "chown", "-R", "-f", user, appDataPath });
					exitValue = pr.exitValue;
					if (varLogDir.exists() && exitValue == 0) {
						pr = exec(120, new String[] { "chown", "-R", "-f", user, varLogDir.getAbsolutePath() });
						exitValue = pr.exitValue;
					}
				} else {
					// When the no-user-path flag is set nothing is chowned; the two log folders
					// are only made writable by everyone.
					if (!noUserPathPanelVar) {
						for (File aAppDataSubDir : appDataSubDirs) {
							if (aAppDataSubDir.exists() && exitValue == 0) {
								pr = exec(120, new String[] { "chown", "-R", "-f", user, aAppDataSubDir.getAbsolutePath() });
								exitValue = pr.exitValue;
							}
						}
					} else {
						if(logDir.exists()) {
							logDir.setWritable(true, false);
						}
						if(varLogDir.exists()) {
							varLogDir.setWritable(true, false);
						}
					}
				}
				// Example: home /home/alice, data /home/alice/a/b/data, no recorded parent: data
				// is chowned alone, then /home/alice/a/b and /home/alice/a, and the loop stops at
				// /home/alice.
				if (appDataPath.startsWith(home)) {
					// pr still holds the last command's result, so an earlier failure skips this
					// chown and the parent walk.
					if(pr.exitValue == 0) {
						pr = exec(new String[] { "chown", "-f", user, appDataPath });
					}
					if(firstExistParentOfAppDataPath == null) {
						firstExistParentOfAppDataPath = home;
					}
					while (pr.exitValue == 0 && !appDataPathParent.getAbsolutePath().equals(
							firstExistParentOfAppDataPath) && appDataPathParent.getAbsolutePath().startsWith(firstExistParentOfAppDataPath)) {
						pr = exec(new String[] { "chown", "-f", user, appDataPathParent.getAbsolutePath() });
						appDataPathParent = appDataPathParent.getParentFile();
					}
				}
				// Same walk for the install folder, but the folder itself is chowned recursively
				// and the parents one by one.
				if (installPath.startsWith(home)) {
					if (pr.exitValue == 0) {
						pr = exec(120, new String[] { "chown", "-R", "-f", user, installPath });
					}
					if (firstExistParentOfInstallPath == null) {
						firstExistParentOfInstallPath = home;
					}
					while( pr.exitValue == 0 && !installPathParent.getAbsolutePath().equals(firstExistParentOfInstallPath) && installPathParent.getAbsolutePath().startsWith(firstExistParentOfInstallPath)) {
							pr = exec(new String[] { "chown", "-f", user, installPathParent.getAbsolutePath() });
						installPathParent = installPathParent.getParentFile();
					} 
					
				} 
				// Only the last command's exit value counts; a failure becomes an exception that
				// the catch below logs without changing ok.
				if (pr.exitValue == 0) {
					log("... done");
				} else {
					throw new Exception(pr.stderr);
				}
			} catch (Exception e) {
				log("... error occurred:");
				log(e);
			}
		}

		return ok;
	}

	/**
	 * Adds others read and execute without touching the other bits, e.g. 0750 becomes 0755; the
	 * attributes are read with NOFOLLOW_LINKS and written only when a bit was missing.
	 */
	private void setOthersReadExecutePermission(Path path) throws IOException {
		Set <PosixFilePermission> perms = Files.readAttributes(path, PosixFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS).permissions();
		boolean hasExecutePermission = perms.contains(PosixFilePermission.OTHERS_EXECUTE);
		boolean hasReadPermission = perms.contains(PosixFilePermission.OTHERS_READ);

        if (!hasExecutePermission) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }

        if (!hasReadPermission) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }

        if (!hasReadPermission || !hasExecutePermission) {
            Files.setPosixFilePermissions(path, perms);
        }

	}

	
	
}
