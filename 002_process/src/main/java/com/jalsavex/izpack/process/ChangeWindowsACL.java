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
	
	private static final String SID_USERS = "*S-1-5-32-545";
	private static final String SID_LOCAL_SERVICE = "*S-1-5-19";
	
    private static final int DEFAULT_TIMEOUT = 90;
    
    private String sid = null;
    
    public String getSid() {
    	// Defaults to the Users group SID.
    	if ( sid == null )
    		return SID_USERS;
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Excludes WRITE_ACL and WRITE_OWNER, so the grantee cannot change permissions.
	 */
	private final Set<AclEntryPermission> modAccess = EnumSet.of(
    		AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_ACL, 
    		AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_ATTRIBUTES, 
    		AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.APPEND_DATA, AclEntryPermission.DELETE, 
    		AclEntryPermission.SYNCHRONIZE, AclEntryPermission.EXECUTE);
    
    private final Set<AclEntryPermission> readAccess = EnumSet.of(
    		AclEntryPermission.READ_DATA, AclEntryPermission.READ_ACL, AclEntryPermission.READ_ATTRIBUTES, 
    		AclEntryPermission.READ_NAMED_ATTRS);

    private final Set<AclEntryPermission> writeAccess = EnumSet.of(
    		AclEntryPermission.WRITE_DATA, AclEntryPermission.APPEND_DATA, AclEntryPermission.DELETE,
    		AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_NAMED_ATTRS);
    
    private final Set<AclEntryFlag> inheritflags = EnumSet.of(
    		AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);
    
	
	protected FileFilter fileFilter         = new FileFilter() {	
		 public boolean accept(File dir) {
		        return dir.isDirectory();
		    }
        };
	
	@Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
       	idata = AutomatedInstallData.getInstance();
		this.handler = handler;
		ok = true;
		
        String appDataPath  = idata.getVariable("APPDATA_PATH");
        String installMode  = idata.getVariable("installMode");
        
        // Universal agent mode grants the service account modify access through the Java ACL API
        // and skips the Users grants.
        if ( installMode.equals("universalagent") ) {
        	setACLsForUniversalAgent(idata.getVariable("LOGDIR_PATH"));
        	setACLsForUniversalAgent(idata.getVariable("pidFilePath"));
			return true;
        }
        
        // Directories under a user profile get no ACL change. The match ignores case but only
        // covers drive C.
        if ( appDataPath.toLowerCase().startsWith("c:\\users\\") )
        	return true;        

        File appDataDir = new File(appDataPath);
        
    	callHeader(appDataPath);
        
        // run always returns true; failures only stop the remaining steps.
        if ( !setUserModAccessForFolder(appDataDir) )
        	return true;
            
        if ( !setUserReadAccessForParents(appDataDir.getParentFile()) )
        	return true;

        log("... done");
        return true;
    }
	
	private boolean setACLsForUniversalAgent(String dir) {
		
		try {
			
			if ( dir == null || dir.length() == 0 )
				return true;
			
			Path path      = Paths.get(dir);
			File folder    = new File(dir);
			// A failed mkdirs is reported by the isDirectory check below.
			if ( ! folder.exists() )
				folder.mkdirs();
			// Falls back to the Local Service account when the configured account yields no
			// principal.
			UserPrincipal principal = getWindowsAccount(idata.getVariable("serviceAccount"));
			if ( principal == null )
				principal = getWindowsAccount(getLokalServiceFromSID());
			
			if ( principal == null )
				return true;
			
			callHeader(folder.getAbsolutePath());

			if ( !folder.isDirectory() ) {
				log("... %1$s is not a directory.",folder.getAbsolutePath());
				return false;
			}
	        
			setModAccess(path, principal);
			return true;
		} catch (IOException e) {
			log(e);
		}
		return false;

	}
	
	private void callHeader(String dir) {
    	log("");
		log(60,"+"+repeat('-',120), new Object[]{});
        log("|   Set ACLs in %1$s", new Object[]{dir});
        log(60,"+"+repeat('-',120), new Object[]{});
	}

	private File getFirstDirWithOutUserReadAccess(File dir) throws InterruptedException, IOException, RuntimeException {
		return getFirstDirWithOutUserReadAccess(dir,null);
	}
	
	/**
	 * Walks upward while directories lack access and returns the highest one in that unbroken
	 * chain. For C:\a\b\c where c and b lack access and a has it, the result is b. The result is
	 * null if dir itself has access.
	 */
	private File getFirstDirWithOutUserReadAccess(File dir, File subdir) throws InterruptedException, IOException, RuntimeException {
		if ( dir == null )
			return subdir;
		if ( hasUserReadAccess(dir) )
			return subdir;
		else
			return getFirstDirWithOutUserReadAccess(dir.getParentFile(),dir);
	}
	
	/**
	 * Grants on the highest missing ancestor, then searches again from dir until nothing is
	 * missing. A failed grant returns false.
	 */
	private boolean setUserReadAccessForParents(File dir) throws InterruptedException, IOException, RuntimeException {
		
        File parentDir = getFirstDirWithOutUserReadAccess(dir);
		if ( parentDir != null && setACL("(OI)(CI)(RX)", parentDir) ) {
			log("... set read access for \"Users\" in %1$s",parentDir);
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
			// Exit code 0 means the SID occurs in the ACL. Any exception counts as no access.
			ProcessResult pr = exec(new String[] {"icacls", "\"" + dir.getAbsolutePath()+"\"", "/findsid", getSid(), "/L"});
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
			// The leading '*' makes icacls read the name as a SID. /L applies the grant to a
			// symbolic link itself, not its target. The path is passed inside explicit quotes.
			ProcessResult pr = exec(timeout, new String[] {"icacls", "\"" + dir.getAbsolutePath()+"\"", "/L", "/grant", getSid()+":"+acl });
		    // Only a non-zero exit with text on stderr counts as failure; a non-zero exit with
		    // empty stderr is treated as success.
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
	
	private void setAccess(Path path, UserPrincipal account, Set<AclEntryPermission> permissions, Set<AclEntryFlag> flags) throws IOException {
		
	    AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
	    AclEntry.Builder builder = AclEntry.newBuilder(); 	 
	    builder.setPrincipal(account);
	    builder.setType(AclEntryType.ALLOW);
	    builder.setPermissions(permissions);
	    if ( flags != null )
	    	builder.setFlags(flags);
	    AclEntry newEntry = builder.build();

	    // Appends a new ALLOW entry each call, so repeated runs add duplicate entries.
	    List<AclEntry> aclEntries = aclView.getAcl();
	    aclEntries.add(newEntry);
	    aclView.setAcl(aclEntries);
	}
	
	private void setAccess(Path path, UserPrincipal account, Set<AclEntryPermission> permissions) throws IOException {
		setAccess(path, account, permissions, inheritflags);
	}

	private void setModAccess(Path path, UserPrincipal account) throws IOException {
		setAccess(path, account, modAccess);
		log("... set read/write access for '%1$s' in %n'%2$s'",account.getName(),path.toString());	
	}
	
	private String getUserNameFromSID(String sid) {
		String[] dbs = {"group","sysaccount"};
		try {
			
			for(String db : dbs) {
				// Tries "group" before "sysaccount". The first clean run wins, even if its output
				// is empty.
				ProcessResult pr = exec(new String[] {"wmic", db, "where", "sid='"+sid+"'", "get", "name", "/format:value" });
				if ( pr.exitValue == 0 && pr.stderr.trim().length() == 0 ) {
				    // Strips the key from wmic's "Name=Users" line, leaving "Users". Output
				    // without '=' is returned trimmed but otherwise unchanged.
				    return pr.stdout.trim().replaceFirst("[^=]+=(.*)", "$1");
				}
			}
		} catch (Exception e) {
			log(e);
		}
		return null;
	}
	
	private String getLokalServiceFromSID() {
		// wmic gets the bare SID without icacls' '*' prefix.
		return getUserNameFromSID(SID_LOCAL_SERVICE.substring(1));		
	}
	
	private String getUserFromSID() {
		return getUserNameFromSID(SID_USERS.substring(1));
	}
	
	public static void main(String[] args) throws Exception {
		ChangeWindowsACL aclObj = new ChangeWindowsACL();
		
		System.out.println(aclObj.getLokalServiceFromSID());
		System.out.println(aclObj.getUserFromSID());
	}
}
