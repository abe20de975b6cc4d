/*
 * Grants Windows ACL entries so that the Users group or an agent service account can read and
 * write the data folders. run writes entries through Java's AclFileAttributeView, while
 * runWithIcacls calls the icacls tool. Both branch on installMode. In universal-agent mode they
 * give the configured service account, or else a built-in account, modify access on the agent
 * folders. In other modes they skip paths under C:\Users\ and give Users modify access on
 * APPDATA_PATH, then read/execute access on parent folders that lack any Users entry. Account
 * names are looked up from SIDs with wmic, and the sid field, when set, replaces the default Users
 * SID.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.FileFilter;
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

public class ChangeWindowsACL extends ProcessHelper {
	private static final String SID_USERS = "S-1-5-32-545";
	private static final String SID_LOCAL_SYSTEM = "S-1-5-18";
	private static final String SID_USERS_ICACLS = "*S-1-5-32-545";
	private static final String SID_LOCAL_SERVICE = "*S-1-5-19";
	
    private static final int DEFAULT_TIMEOUT = 90;
    
	private String sid = null;
	
	/**
	 * Read, write, append, delete, execute and synchronize rights, with no right to change the ACL
	 * or the owner.
	 */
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
	/**
	 * Lets an entry set on a folder be inherited by its subfolders and files.
	 */
	private final Set <AclEntryFlag> inheritflags = EnumSet.of(
			AclEntryFlag.DIRECTORY_INHERIT,
			AclEntryFlag.FILE_INHERIT
	);

	public String getSid() {
		// With no sid set, the built-in Users SID is used.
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
		
		// Each of the four folders is created if missing and given an entry for the service
		// account; an empty or unset variable is skipped.
		if ( installMode.equals("universalagent") ) {
			setACLsForUniversalAgent(idata.getVariable("APPDATA_PATH"));
			setACLsForUniversalAgent(idata.getVariable("logPath"));
			setACLsForUniversalAgent(idata.getVariable("pidFilePath"));
			setACLsForUniversalAgent(idata.getVariable("LOGDIR_PATH"));
		} else {
			// ignore Windows profile folder (C:\Users\*)
			if( appDataPath.toLowerCase().startsWith("c:\\users\\") ) {
				return true;
			}
			// The non-agent branch writes the data folder's entries through the Java API but fixes
			// parent access through the icacls walk.
			setModACLsForUser(appDataPath);
			setUserReadAccessForParents(new File(appDataPath).getParentFile());
		}

		return true;
	}

	private boolean setModACLsForUser(String dir) {
		try {
			// A null, empty or missing path means there is nothing to grant, so it counts as
			// success; a failed account lookup or a path that isn't a directory returns false.
			if (dir == null || dir.length() == 0) return true;
			Path path = Paths.get(dir);
			File folder = new File(dir);
			if (!folder.exists()) return true;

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
			// The configured service account wins; if it can't be resolved, the name looked up for
			// SID_LOCAL_SYSTEM is used.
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
	
	/**
	 * An existing entry covers the new one when principal and type match and its flags and
	 * permissions include all of the new ones, so an entry with modAccess plus WRITE_ACL counts as
	 * present.
	 */
	private boolean hasAccess(AclEntry aclEntry, List<AclEntry> aclEntries) {
		boolean aclExists = false;
		System.out.println(aclEntry);
		for(AclEntry entry: aclEntries) {
			System.out.println(entry);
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
	/**
	 * Builds an ALLOW entry. When no existing entry covers it, the entry is put first in the list
	 * and the whole list is written back. Returns true only when something was written; a null
	 * flags argument leaves the entry without inheritance flags.
	 */
	private boolean setAccess(Path path, UserPrincipal account, Set <AclEntryPermission> permissions, Set <AclEntryFlag> flags) throws IOException {
		AclFileAttributeView aclView = Files.getFileAttributeView(path,AclFileAttributeView.class);
		AclEntry.Builder builder = AclEntry.newBuilder();
		builder.setPrincipal(account);
		builder.setType(AclEntryType.ALLOW);
		builder.setPermissions(permissions);
		if (flags != null) {
			builder.setFlags(flags);
		}
		AclEntry newEntry = builder.build();
		List<AclEntry> aclEntries = aclView.getAcl();
		if (!hasAccess(newEntry, aclEntries)) {
			try {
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
		if (!accessProcessed)
			// return here if parent is not successfully processed, no need to process the children!
			return false;
		
		File[] files = path.toFile().listFiles();
		// listFiles returns null for a folder that can't be read: it keeps its own entry and the
		// walk goes on with its siblings.
		if (files == null)
			return accessProcessed;
		// Symbolic links are skipped so the walk stays inside the tree; subfolders get inheritable
		// entries, files get entries without flags, and the result is true if any entry was
		// written.
		for (File file : files) {
		   if (Files.isSymbolicLink(file.toPath())) continue;
		   
		   if (file.isDirectory()) {
			   if (setAccessRecursive(file.toPath(), account, permissions))
				   accessProcessed = true;
		   } else {
			   if (setAccess(file.toPath(), account, permissions, null))
				   accessProcessed = true;
		   }
		}
		return accessProcessed;
	}

	private boolean setModAccess(Path path, UserPrincipal account) throws IOException {
		if (setAccess(path, account, modAccess)) {
			// Unlike the recursive variant, only the folder itself gets an entry; children receive
			// it through inheritance.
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
				// The SID is looked up first among groups, then among system accounts, and the
				// first query that exits with 0 and writes nothing to stderr wins.
				ProcessResult pr = exec(new String[] { "wmic", db, "where", "sid='" + sid + "'", "get", "name", "/format:value" });
				if (pr.exitValue == 0 && pr.stderr.trim().length() == 0) {
					System.out.println(pr.stdout.trim());
					// Output "Name=Users" becomes "Users": the pattern keeps the text after the
					// first '=' up to the line break. Returns null when neither query succeeds or
					// exec throws.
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

    /**
     * The SID for icacls, which reads a name with a leading '*' as a SID.
     */
    public String getIcaclsSid() {
    	// A sid given through setSid is returned unchanged, so it needs its own leading '*' to be
    	// read as a SID.
    	if ( sid == null )
    		return SID_USERS_ICACLS;
		return sid;
	}

    private final Set<AclEntryPermission> readAccess = EnumSet.of(
    		AclEntryPermission.READ_DATA, AclEntryPermission.READ_ACL, AclEntryPermission.READ_ATTRIBUTES, 
    		AclEntryPermission.READ_NAMED_ATTRS);

    private final Set<AclEntryPermission> writeAccess = EnumSet.of(
    		AclEntryPermission.WRITE_DATA, AclEntryPermission.APPEND_DATA, AclEntryPermission.DELETE,
    		AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_NAMED_ATTRS);
    
	
	protected FileFilter fileFilter         = new FileFilter() {	
		 public boolean accept(File dir) {
		        return dir.isDirectory();
		    }
        };
	
    public boolean runWithIcacls(AbstractUIProcessHandler handler, String[] args) throws Exception {
       	idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		ok = true;
		
        String appDataPath  = idata.getVariable("APPDATA_PATH");
        String installMode  = idata.getVariable("installMode");
        
        // Universal-agent mode handles only the log and PID folders here and always reports
        // success.
        if ( installMode.equals("universalagent") ) {
        	setLocalServiceACLsForUniversalAgent(idata.getVariable("LOGDIR_PATH"));
        	setLocalServiceACLsForUniversalAgent(idata.getVariable("pidFilePath"));
			return true;
        }
        
        if ( appDataPath.toLowerCase().startsWith("c:\\users\\") )
        	return true;        

        File appDataDir = new File(appDataPath);
        
    	callACLHeader(appDataPath);
        
        // The data folder is granted first; if that fails the parents are left alone. Failures are
        // only logged, and the method still returns true.
        if ( !setUserModAccessForFolder(appDataDir) )
        	return true;
            
        if ( !setUserReadAccessForParents(appDataDir.getParentFile()) )
        	return true;

        log("... done");
        return true;
    }
	
	private boolean setLocalServiceACLsForUniversalAgent(String dir) {
		
		try {
			
			if ( dir == null || dir.length() == 0 )
				return true;
			
			Path path      = Paths.get(dir);
			File folder    = new File(dir);
			if ( ! folder.exists() )
				folder.mkdirs();
			UserPrincipal principal = getWindowsAccount(idata.getVariable("serviceAccount"));
			// Falls back to the name looked up for SID_LOCAL_SERVICE; if neither account resolves,
			// the folder is skipped and reported as success.
			if ( principal == null )
				principal = getWindowsAccount(getLokalServiceFromSID());
			
			if ( principal == null )
				return true;
			
			callACLHeader(folder.getAbsolutePath());

			if ( !folder.isDirectory() ) {
				log("... %1$s is not a directory.",folder.getAbsolutePath());
				return false;
			}
	        
			// The entry is appended at the end without checking existing entries, so each run adds
			// another one.
			appendModAccess(path, principal);
			return true;
		} catch (IOException e) {
			log(e);
		}
		return false;

	}
	
	private void callACLHeader(String dir) {
    	log("");
		log(60,"+"+repeat('-',120));
        log("|   Set ACLs in %1$s", dir);
        log(60,"+"+repeat('-',120));
	}

	private File getFirstDirWithOutUserReadAccess(File dir) throws InterruptedException, IOException, RuntimeException {
		return getFirstDirWithOutUserReadAccess(dir,null);
	}
	
	/**
	 * Climbs while folders lack a Users entry and returns the topmost folder of that unbroken
	 * chain. For D:\a\b\c where c and b lack one and a has one, the result is D:\a\b; if dir
	 * itself has one, the result is null.
	 */
	private File getFirstDirWithOutUserReadAccess(File dir, File subdir) throws InterruptedException, IOException, RuntimeException {
		if ( dir == null )
			return subdir;
		if ( hasUserReadAccess(dir) )
			return subdir;
		else
			return getFirstDirWithOutUserReadAccess(dir.getParentFile(),dir);
	}
	
	private boolean setUserReadAccessForParents(File dir) throws InterruptedException, IOException, RuntimeException {
		
        File parentDir = getFirstDirWithOutUserReadAccess(dir);
		if ( parentDir != null && setACL("(OI)(CI)(RX)", parentDir) ) {
			log("... set read access for \"Users\" in %1$s",parentDir);
			// After a grant the search restarts from dir, so each pass handles the next folder
			// still lacking access; it ends with true when none is left, or false when a grant
			// fails.
			return setUserReadAccessForParents(dir);
		}
		else
			return parentDir == null;
	}
	
    private boolean setUserReadAccessForFolder(File dir) throws InterruptedException, IOException, RuntimeException {
		if ( setACL("(OI)(CI)(RX)", dir) ) {
			log("... set read access for 'Users' in %n'%1$s'",dir.getAbsolutePath());
			return true;
		}
		return false;
	}
    
    private boolean setUserFullAccessForFolder(File dir) throws InterruptedException, IOException, RuntimeException {

		// (OI)(CI)F grants full control, inherited by files and subfolders.
		if ( setACL("(OI)(CI)F", dir) ) {
			log("... set full access for 'Users' in %n'%1$s'",dir.getAbsolutePath());
			return true;
		}
		return false;
	}
    
    private boolean setUserModAccessForFolder(File dir) throws InterruptedException, IOException, RuntimeException {

		if ( setACL("(OI)(CI)M", dir) ) {
			log("... set modification access for 'Users' in %n'%1$s'",dir.getAbsolutePath());
			return true;
		}
		return false;
	}

	private boolean hasUserReadAccess(File dir)  {
		try {
			ProcessResult pr = exec(new String[] {"icacls", "\"" + dir.getAbsolutePath()+"\"", "/findsid", getIcaclsSid(), "/L"});
			// icacls /findsid exits with 0 only when it finds an entry for the SID; an exception
			// is logged and counts as no access, so the folder gets a grant.
			return pr.exitValue == 0;
		} catch (Exception e) {
			log(e);
		}
		return false;
	}
	
	private boolean setACL(String acl, File dir) throws IOException, RuntimeException {
		return setACL(acl, dir, DEFAULT_TIMEOUT);
	}
	
	private boolean setACL(String acl, File dir, final int timeout) throws IOException, RuntimeException {
		try {
			ProcessResult pr = exec(timeout, new String[] {"icacls", "\"" + dir.getAbsolutePath()+"\"", "/L", "/grant", getIcaclsSid()+":"+acl });
		    // A non-zero exit with empty stderr still counts as success; only an error message
		    // makes the grant fail.
		    if ( pr.exitValue != 0 && pr.stderr.trim().length() > 0 ) {
		    	log(pr.stderr);
		    	return false;
		    }
			return true;
		} catch (InterruptedException e) {
			// retry once with a longer timeout
			if ( timeout == DEFAULT_TIMEOUT )
				return setACL(acl,dir,120);
			log(e);
		} 
		return false;
	}
	
	private void appendAccess(Path path, UserPrincipal account, Set<AclEntryPermission> permissions, Set<AclEntryFlag> flags) throws IOException {
		
	    AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
	    AclEntry.Builder builder = AclEntry.newBuilder(); 	 
	    builder.setPrincipal(account);
	    builder.setType(AclEntryType.ALLOW);
	    builder.setPermissions(permissions);
	    if ( flags != null )
	    	builder.setFlags(flags);
	    AclEntry newEntry = builder.build();

	    List<AclEntry> aclEntries = aclView.getAcl();
	    aclEntries.add(newEntry);
	    aclView.setAcl(aclEntries);
	}
	
	private void appendAccess(Path path, UserPrincipal account, Set<AclEntryPermission> permissions) throws IOException {
		appendAccess(path, account, permissions, inheritflags);
	}

	private void appendModAccess(Path path, UserPrincipal account) throws IOException {
		appendAccess(path, account, modAccess);
		log("... set read/write access for '%1$s' in %n'%2$s'",account.getName(),path.toString());	
	}
	
	private String getUserNameFromSID(String sid) {
		String[] dbs = {"group","sysaccount"};
		try {
			
			for(String db : dbs) {
				ProcessResult pr = exec(new String[] {"wmic", db, "where", "sid='"+sid+"'", "get", "name", "/format:value" });
				if ( pr.exitValue == 0 && pr.stderr.trim().length() == 0 ) {
				    // Same group-then-system-account query as getPrincipalNameFromSID, keeping the
				    // text after the first '='.
				    return pr.stdout.trim().replaceFirst("[^=]+=(.*)", "$1");
				}
			}
		} catch (Exception e) {
			log(e);
		}
		return null;
	}
	
	private String getLokalServiceFromSID() {
		// wmic takes the bare SID, so the leading '*' used for icacls is dropped.
		return getPrincipalNameFromSID(SID_LOCAL_SERVICE.substring(1));		
	}
	
	private String getUserFromSID() {
		return getUserNameFromSID(SID_USERS_ICACLS.substring(1));
	}
	
	/**
	 * Prints the names the local service and Users lookups resolve to on this machine.
	 */
	public static void main(String[] args) throws Exception {
		ChangeWindowsACL aclObj = new ChangeWindowsACL();
		
		System.out.println(aclObj.getLokalServiceFromSID());
		System.out.println(aclObj.getUsersFromSID());
	}
}
