/*
 * Copies a text file line by line into the process panel log below a summary header, then deletes
 * it. By default the file is install.log in the LOGDIR_PATH directory. The arguments -f and -d
 * override the file name and directory. run returns true even when copying fails, because errors
 * are only logged.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * This class is called at the end of the ProcessPanel. It extends the ProcessConfigFileHelper Abstract class. It writes all
 * InstallData-Properties to the log.
 */
public class LogInstallData extends ProcessConfigFileHelper {

    public LogInstallData() {
    }
    
    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        idata = AutomatedInstallData.getInstance();
        this.handler = handler;

        String configFilename = null;
        String configDirname = null;
        int argsLength = args.length;
        // A flag given as the last argument has no value and is ignored; if a flag is repeated,
        // the later value wins.
        for (int i = 0; i < argsLength; i++) {
            if (args[i].equals("-f") && i + 1 < argsLength) {
                configFilename = args[i + 1];
            }
            if (args[i].equals("-d") && i + 1 < argsLength) {
                configDirname = args[i + 1];
            }
        }
        if (configFilename == null) {
            configFilename = getConfigFilename();
        }
        if (configDirname == null) {
            configDirname = getConfigDir();
        }

        // *** Check if there are some parameter ************************************************
        if (configFilename == null || configDirname == null) {
            throw new IllegalArgumentException("The filename parameter is missing.");
        }

        try {
            File configDir = new File(configDirname);
            File configFile = new File(configDir, configFilename);

            // Without a process panel log there is nowhere to copy to, so the file is neither read
            // nor deleted.
            if (getProcessPanelLogfile() == null) {
                throw new Exception("No log file access: " + configFile.getAbsolutePath());
            }

            logOnlyToLogFile("");
            logOnlyToLogFile("+" + repeat('-', 120));
            logOnlyToLogFile("|   Summary of install data");
            logOnlyToLogFile("+" + repeat('-', 120));

            BufferedReader in = new BufferedReader(new FileReader(configFile));
            String str = "";
            while ((str = in.readLine()) != null) {
                logOnlyToLogFile(str);
            }
            in.close();
            // The file is deleted only after every line was copied; an exception while reading
            // skips both the close and the delete.
            configFile.delete();
        } catch (Exception e) {
            log(e);
        }

        return true;
    }

    // *** Methods of the ProcessConfigFileHelper abstract class **************************************
    @Override
    protected String getConfigDir() {
        // only for reading the data from the install.log
        return idata.getVariable("LOGDIR_PATH");
    }

    @Override
    public String getConfigFilename() {
        return "install.log";
    }

    @Override
    public String getConfigSubDir() {
        return "";
    }

    @Override
    public void process(File configFile, File configTmpFile) throws Exception {
        // concrete processing is done in run
    }

}
