/*
 * Creates or updates the database tables by running SQL scripts and a settings import through
 * external Java processes, as an IzPack process step. run chooses the mode: "install" when an
 * install mode is set, overridden by the first argument. If an earlier connection error is
 * recorded, it only logs how to run the scripts later and sets installError. Otherwise execSqls
 * finds the database type in sos_settings.ini, fills the shared command template, and execSql runs
 * the script groups in a fixed order. Any failure is stored in dbConnectionError.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.OsVersion;

import java.io.File;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ini4j.Wini;

public class InstallDbTables extends ProcessHelper {

    /**
     * A command template shared across methods. execSqls fills every slot, execSql swaps slot 6
     * for each script, and importSettings copies slots 0–4. execSqls must therefore run before the
     * others.
     */
    private final String[] sqlCommand = new String[9];

    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {

        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;
        String param = null;
        String installMode = idata.getVariable("installMode");
        String dbError = idata.getVariable("dbConnectionError");

        // For example, installMode "install" with the argument "update" runs an update, and no
        // install mode with no arguments does nothing.
        if (installMode != null) {
            param = "install";
        }
        if (args.length > 0) {
            param = args[0];
        }
        if (param != null) {

            log("");
            log(60, "+" + repeat('-', 120));
            if (param.equals("install")) {
                log("|   Initial database");
            } else {
                log("|   Update database");
            }
            log(60, "+" + repeat('-', 120));

            if (dbError != null && dbError.length() > 0) {
                String installDbScript = OsVersion.IS_WINDOWS ? "\\install\\scheduler_install_tables.cmd" : "/install/scheduler_install_tables.sh";
                log("... no database transaction proceeds because of the previous database connection error:");
                log(dbError);
                log("... you can call the script %1$s for later database processing.", idata.getInstallPath() + installDbScript);
                idata.setVariable("installError", dbError);
            } else {
                execSqls(param);
            }
        }

        return ok;
    }

    private boolean execSqls(String param) {

        File configDir = new File(idata.getVariable("APPDATA_PATH"), "config");
        File settingsFile = new File(configDir, "sos_settings.ini");
        File dbDir = new File(idata.getInstallPath() + File.separator + "db");

        try {
            if (!settingsFile.canRead()) {
                throw new java.io.IOException(String.format("... the database connection settings file '%1$s' doesn't exist", settingsFile.getAbsolutePath()));
            }

            Wini ini = new Wini();
            ini.load(settingsFile);
            String dbClass = ini.get("configuration", "class");
            String dbms = null;
            // A class value of the form SOSXyzConnection yields "Xyz", lowercased to "xyz" below
            // and used as the db subdirectory. Any other form stops with an error.
            if (dbClass != null && dbClass.matches("SOS.+Connection")) {
                dbms = dbClass.replaceFirst("^SOS(.+)Connection$", "$1");
            }

            if (dbms == null) {
                throw new java.io.IOException("... the database management system couldn't be found");
            }

            if (dbms.equalsIgnoreCase("fbsql")) {
                throw new java.io.IOException("... firebird is not longer supported by the JobScheduler installer");
            }

            log("... the database management system is %1$s", dbms);

            dbms = dbms.toLowerCase();

            File dbSubDir = new File(dbDir, dbms);
            if (!dbSubDir.canRead()) {
                throw new java.io.IOException(String.format("... the directory %1$s doesn't exist", dbSubDir.getAbsolutePath()));
            }

            // These two scripts are deleted before the pattern-based lists below are built, so
            // those lists can't pick them up.
            File sqlFile = new File(dbSubDir, "logback-db.sql");
            if (sqlFile.exists()){
                sqlFile.delete();
            }
            sqlFile = new File(dbSubDir, "job_net_plan_alter.sql");
            if (sqlFile.exists()){
                sqlFile.delete();
            }

            String cp = setClassPath(dbms);
            if (cp.length() == 0) {
                throw new java.io.IOException("... the java classpath is incomplete.");
            }

            String javaBin = idata.getVariable("JAVA_HOME") + File.separator + "bin" + File.separator + "java";
            if (OsVersion.IS_WINDOWS) {
                javaBin += ".exe";
            }

            sqlCommand[0] = javaBin;
            sqlCommand[1] = "-classpath";
            sqlCommand[2] = cp;
            sqlCommand[3] = "sos.connection.SOSConnectionFileProcessor";
            sqlCommand[4] = settingsFile.getAbsolutePath();
            sqlCommand[5] = dbSubDir.getAbsolutePath();
            sqlCommand[6] = "";
            sqlCommand[7] = "0";
            sqlCommand[8] = "-execute-batch";

            execSql(param, dbSubDir);

            log("... done");

            return true;
        } catch (Exception e) {
            // Every failure in this chain, including I/O problems, is stored with the
            // "SQLException: " prefix.
            idata.setVariable("dbConnectionError", "SQLException: " + e.getMessage());
            log("... error occurred:");
            log(e);
            return false;
        }
    }

    /**
     * Wildcard entries for user_lib, sos, 3rd-party, jdbc and lib itself, in that order, joined by
     * the platform path separator.
     */
    private String setClassPath(String dbms) throws Exception {

        String libDir = idata.getInstallPath() + "/lib/";
        String cpSeparator = System.getProperty("path.separator");

        String cp = libDir + "user_lib/*" + cpSeparator;
        cp += libDir + "sos/*" + cpSeparator;
        cp += libDir + "3rd-party/*" + cpSeparator;
        cp += libDir + "jdbc/*" + cpSeparator;
        cp += libDir + "*";
        return cp;
    }

    private void execSql(String param, File dbDir) throws Exception {
        execSql(param, dbDir, false, timeout);
    }

    private void execSql(String param, File dbDir, boolean suppressError) throws Exception {
        execSql(param, dbDir, suppressError, timeout);
    }

    /**
     * "install", "" and "update" run the full sequence and differ only in log text. A name ending
     * in .sql runs that one script, and any other value does nothing. The order is plain table
     * scripts, then sequences and alters with errors ignored (alters get a timeout of 120 instead
     * of the inherited default), then inserts without settings, settings inserts, the XML settings
     * import, and last the triggers.
     */
    private void execSql(String param, File dbDir, boolean suppressError, long timeOut) throws Exception {

        Vector<File> sqls = null;
        String dbDirName = dbDir.getAbsolutePath();

        if (param == null) {
            param = "";
        }

        if (param.equals("install") || param.equals("") || param.equals("update")) {

            if (!param.equals("update")) {
                log("... create database tables which not already exist");
            } else {
                log("... update database tables");
            }
            // list of sql files for table creation
            sqls = SOSFile.getFilelist(dbDirName, "(?<!_insert|_rename|_alter|update.{0,50}|_procedure|_sequence|_trigger|\\.trigger)\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }
            sqls = SOSFile.getFilelist(dbDirName, "_sequence\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir, true);
            }
            sqls = SOSFile.getFilelist(dbDirName, "_alter\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir, true, 120);
            }
            if (!param.equals("update")) {
                log("... insert initial rows into database tables");
            }
            // list of sql files for inserts
            sqls = SOSFile.getFilelist(dbDirName, "(?<!settings)_insert\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }
            sqls = SOSFile.getFilelist(dbDirName, "(settings)_insert\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }
            importSettings(dbDir.getParent());

            // list of sql files for triggers
            sqls = SOSFile.getFilelist(dbDirName, "(_|\\.)trigger\\.sql$", Pattern.CASE_INSENSITIVE);
            for (File sql : sqls) {
                execSql(sql.getName(), dbDir);
            }
        } else if (param.toLowerCase().endsWith(".sql")) {

            // With suppressError, a non-zero exit and stdout messages are both ignored. Otherwise
            // a non-zero exit throws stderr as an SQLException, and parseStdout may throw on
            // tagged errors.
            sqlCommand[6] = param;
            ProcessResult pr = exec(timeOut, sqlCommand);
            if (pr.exitValue == 0) {
                if (!suppressError) {
                    parseStdout(pr.stdout);
                }
            } else if (!suppressError) {
                throw new SQLException(pr.stderr);
            }
        }
    }

    /**
     * Receives the db directory, the parent of the dbms subdirectory. Only "de" is kept as the
     * language; any other value becomes "en". Each matching settings_insert XML file is imported
     * in turn. Empty output is replaced by a success line, which parseStdout logs as is because it
     * has no tag.
     */
    private void importSettings(String dbDir) throws Exception {

        String language = idata.getVariable("sosLang");
        if (language == null || !language.equals("de")) {
            language = "en";
        }
        String[] command = new String[8];
        command[0] = sqlCommand[0];
        command[1] = sqlCommand[1];
        command[2] = sqlCommand[2];
        command[3] = "sos.marshalling.SOSImportProcessor";
        command[4] = sqlCommand[4];
        command[5] = dbDir;
        command[6] = "";
        command[7] = "1";

        Vector<File> xmls = SOSFile.getFilelist(dbDir, "settings_insert_" + language + "\\.xml$", Pattern.CASE_INSENSITIVE);

        for (File xml : xmls) {
            command[6] = xml.getName();
            ProcessResult pr = exec(command);
            if (pr.exitValue == 0) {
                if (pr.stdout.length() == 0) {
                    pr.stdout = String.format("... file successfully imported:  %1$s", (dbDir + File.separator + command[6]));
                }
                parseStdout(pr.stdout);
            } else {
                throw new SQLException(pr.stderr);
            }
        }
    }

    /**
     * Each [error] or [warn] line throws at once. [info] lines are logged only if they contain
     * "process file". For example, "[info] sos.connection.SOSConnectionFileProcessor.run: process
     * file a.sql" logs "... process file a.sql". Output with no tagged line is logged whole.
     */
    private void parseStdout(String stdout) throws SQLException {

        Pattern p = Pattern.compile("\\[(error|warn|info)\\]\\s*(.*)", Pattern.MULTILINE);
        Matcher m = p.matcher(stdout);
        String msg;
        boolean found = false;

        while (m.find()) {
            found = true;
            msg = m.group(2).trim().replaceFirst("sos\\.connection\\.SOSConnectionFileProcessor\\.[^:]*:\\s*", "");
            if (!m.group(1).equals("info")) {
                throw new SQLException(msg);
            }
            if (msg.indexOf("no sql statements found") > -1) {
                continue;
            }
            if (m.group(2).contains("process file")) {
                log("... " + msg);
            }
        }

        if (!found) {
            log(stdout);
        }
    }
}
