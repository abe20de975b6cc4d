package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Installer process step that grants modify rights on Windows folders through NTFS ACL entries.
 */
public class ChangeWindowsACL extends ProcessHelper {
	private static final String SID_USERS = "S-1-5-32-545";
	private static final String SID_LOCAL_SYSTEM = "S-1-5-18";
	private String sid = null;
	
	private final Set <AclEntryPermission> modAccess = EnumSet.of(
			AclEntryPermission.READ_DATA,
			AclEntryPermission.READ_ATTRIBUTES,
			AclEntryPermission.READ_ACL,
			AclEntryPermission.READ_NAMED_ATTRS,
			AclEntryPermission.WRITE_DATA,
			AclEntryPermission.WRITE_ATTRIBUTES,
			AclEntryPermission.WRITE_NAMED_ATTRS,
			AclEntryPermission.APPEND_DATA,
			AclEntryPermission.DELETE,
			AclEntryPermission.SYNCHRONIZE,
			AclEntryPermission.EXECUTE
			);
	private final Set <AclEntryFlag> inheritflags = EnumSet.of(
			AclEntryFlag.DIRECTORY_INHERIT,
			AclEntryFlag.FILE_INHERIT
	);

	public String getSid() {
		// Without an explicit SID the built-in Users group is used.
		return sid==null?SID_USERS:sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
		idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		ok = true;
		String appDataPath = idata.getVariable("APPDATA_PATH");
		String installMode = idata.getVariable("installMode");
		
		// The universal agent's folders are granted to the service account. They are created first
		// if missing.
		if ( installMode.equals("universalagent") ) {
			setACLsForUniversalAgent(idata.getVariable("APPDATA_PATH"));
			setACLsForUniversalAgent(idata.getVariable("logPath"));
			setACLsForUniversalAgent(idata.getVariable("pidFilePath"));
		} else {
			// ignore Windows profile folder (C:\Users\*)
			if( appDataPath.toLowerCase().startsWith("c:\\users\\") ) {
				return true;
			}
			setModACLsForUser(appDataPath);
		}

		return true;
	}

	private boolean setModACLsForUser(String dir) {
		try {
			// An empty or missing path counts as success, since there is nothing to grant.
			if (dir == null || dir.length() == 0) return true;
			Path path = Paths.get(dir);
			File folder = new File(dir);
			if (!folder.exists()) return true;

			// The Users group name is resolved by SID because its name is localised.
			UserPrincipal principal = ProcessHelper.getWindowsAccount(getUsersFromSID());
			if (principal == null) return false;
			
			callHeader(folder.getAbsolutePath());
			if (!folder.isDirectory()) {
				log("... %1$s is not a directory.", folder.getAbsolutePath());
				return false;
			}
			return setModAccessRecursive(path, principal);
		} catch (Exception e) {
			logOnlyToLogFile(e.toString());
			return false;
		}
	}
	
	private boolean setACLsForUniversalAgent(String dir) {
		try {
			if (dir == null || dir.length() == 0) return true;
			Path path = Paths.get(dir);
			File folder = new File(dir);
			if (!folder.exists()) {
				folder.mkdirs();			
			}
			UserPrincipal principal = ProcessHelper.getWindowsAccount(idata.getVariable("serviceAccount"));
			if (principal == null) 
				principal = ProcessHelper.getWindowsAccount(getLocalSystemFromSID());
			if (principal == null) return false;
			
			callHeader(folder.getAbsolutePath());
			if (!folder.isDirectory()) {
				log("... %1$s is not a directory.", folder.getAbsolutePath());
				return false;
			}
			return setModAccess(path, principal);
		} catch (IOException e) {
			logOnlyToLogFile(e.toString());
			return false;
		}
	}
	
	private void callHeader(String dir) {
		log("");
		log(60, "+" + repeat('-', 120));
		log("|   Set ACLs in %1$s", dir);
		log(60, "+" + repeat('-', 120));
	}
	
	private boolean hasAccess(AclEntry aclEntry, List<AclEntry> aclEntries) {
		boolean aclExists = false;
		System.out.println(aclEntry);
		for(AclEntry entry: aclEntries) {
			System.out.println(entry);
		    // An existing entry counts as covering the new one when it allows at least the same
		    // flags and permissions for the same principal.
		    if (	entry.principal().equals(aclEntry.principal()) &&
		    		entry.type().equals(aclEntry.type()) &&
		    		entry.flags().containsAll(aclEntry.flags()) &&
		    		entry.permissions().containsAll(aclEntry.permissions())
		    ) {
		    	aclExists = true;
		    	break;
		    }
		}
		return aclExists;
	}
	private boolean setAccess(Path path, UserPrincipal account, Set <AclEntryPermission> permissions, Set <AclEntryFlag> flags) throws IOException {
		AclFileAttributeView aclView = Files.getFileAttributeView(path,AclFileAttributeView.class);
		AclEntry.Builder builder = AclEntry.newBuilder();
		builder.setPrincipal(account);
		builder.setType(AclEntryType.ALLOW);
		builder.setPermissions(permissions);
		// A null flags value leaves flags unset, so plain files get no inheritance flags.
		if (flags != null) {
			builder.setFlags(flags);
		}
		AclEntry newEntry = builder.build();
		List<AclEntry> aclEntries = aclView.getAcl();
		if (!hasAccess(newEntry, aclEntries)) {
			try {
				// The new entry is inserted first, ahead of any existing entries.
				aclEntries.add(0, newEntry);
				aclView.setAcl(aclEntries);
				return true;
			} catch (IOException e) {
				logOnlyToLogFile("error with adding ACL %1$s%nfor %2$s", newEntry.toString(), path.toString());
				throw e;
			}
		}
		return false;
	}
	private boolean setAccess(Path path, UserPrincipal account, Set <AclEntryPermission> permissions) throws IOException {
		return setAccess(path, account, permissions, inheritflags);
	}
	private boolean setAccessRecursive(Path path, UserPrincipal account, Set <AclEntryPermission> permissions) throws IOException {
		// Set ACL information for the folder itself
		boolean accessProcessed = setAccess(path, account, permissions);
		// An entry already present on a folder skips its children, on the assumption that they
		// inherit it.
		if (!accessProcessed)
			// return here if parent is not successfully processed, no need to process the children!
			return false;
		
		File[] files = path.toFile().listFiles();
		// listFiles may return null if the folder can't be read, and the loop would then throw.
		for (File file : files) {
		   // Links are skipped so the walk cannot leave the tree or loop.
		   if (Files.isSymbolicLink(file.toPath())) continue;
		   
		   if (file.isDirectory()) {
			   if (setAccessRecursive(file.toPath(), account, permissions))
				   accessProcessed = true;
		   } else {
			   if (setAccess(file.toPath(), account, permissions, null))
				   accessProcessed = true;
		   }
		}
		// True if this folder or any descendant got a new entry.
		return accessProcessed;
	}

	private boolean setModAccess(Path path, UserPrincipal account) throws IOException {
		if (setAccess(path, account, modAccess)) {
			log("... set read/write access for '%1$s' in %n'%2$s'", account.getName(), path.toString());
			return true;
		}
		log("... nothing to do");
		return false;
	}

	private boolean setModAccessRecursive(Path path, UserPrincipal account) throws IOException {
		if (setAccessRecursive(path, account, modAccess)) {
			log("... set read/write access for '%1$s' in %n'%2$s'", account.getName(), path.toString());
			return true;
		}
		log("... nothing to do");
		return false;
	}

	private String getPrincipalNameFromSID(String sid) {
		String [] dbs = new String [] { "group", "sysaccount" };
		try {
			for(String db: dbs) {
				// Tries the group table first, then system accounts, because Users is a group and
				// LocalSystem is an account.
				ProcessResult pr = exec(new String[] { "wmic", db, "where", "sid='" + sid + "'", "get", "name", "/format:value" });
				if (pr.exitValue == 0 && pr.stderr.trim().length() == 0) {
					System.out.println(pr.stdout.trim());
					// Strips the "Name=" prefix from wmic's key=value output and keeps only the
					// value.
					return pr.stdout.trim().replaceFirst("[^=]+=([^\r\n]*)", "$1");
				}
			}
		} catch (Exception e) {
			logOnlyToLogFile(e.toString());
		}
		return null;
	}
	
	private String getLocalSystemFromSID() {
		return getPrincipalNameFromSID(SID_LOCAL_SYSTEM);
	}

	private String getUsersFromSID() {
		return getPrincipalNameFromSID(SID_USERS);
	}

	public static void main(String [] args) throws Exception {
	}
}
