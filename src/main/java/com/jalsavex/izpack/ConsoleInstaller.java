package com.jalsavex.izpack;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.ProcessPanelWorker;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Does the installer's part for the process steps: reads the install variables from a properties
 * file, runs IzPack's ProcessPanelWorker on /res/ProcessPanel.Spec.xml and prints what the steps
 * log. Exits with 1 when the worker's result is false.
 */
public class ConsoleInstaller implements AbstractUIProcessHandler {

    public static void main(String[] args) throws Exception {
        System.exit(install(args[0]) ? 0 : 1);
    }

    /** Runs the steps for this OS with the variables of the properties file; false when one failed. */
    public static boolean install(String propertiesFile) throws Exception {
        Properties variables = new Properties();
        try (InputStream in = new FileInputStream(propertiesFile)) {
            variables.load(in);
        }
        AutomatedInstallData idata = new AutomatedInstallData();
        idata.localeISO3 = "eng";
        for (String name : variables.stringPropertyNames()) {
            idata.setVariable(name, variables.getProperty(name));
        }
        idata.setInstallPath(variables.getProperty("INSTALL_PATH"));
        ResourceManager.create(idata);
        ProcessPanelWorker worker = new ProcessPanelWorker(idata, new ConsoleInstaller());
        worker.run();
        return worker.getResult();
    }

    public void logOutput(String message, boolean stderr) {
        (stderr ? System.err : System.out).println(message);
    }

    public void startProcessing(int noOfJobs) {
    }

    public void startProcess(String name) {
        System.out.println("== " + name);
    }

    public void finishProcess() {
    }

    public void finishProcessing(boolean unlockPrev, boolean unlockNext) {
    }

    public void emitNotification(String message) {
        System.out.println(message);
    }

    public boolean emitWarning(String title, String message) {
        System.err.println(title + ": " + message);
        return true;
    }

    public void emitError(String title, String message) {
        System.err.println(title + ": " + message);
    }

    public void emitErrorAndBlockNext(String title, String message) {
        emitError(title, message);
    }

    public int askQuestion(String title, String question, int choices) {
        return askQuestion(title, question, choices, ANSWER_NO);
    }

    /** No one answers at the console, so the default answer is taken. */
    public int askQuestion(String title, String question, int choices, int defaultChoice) {
        System.out.println(title + ": " + question);
        return defaultChoice;
    }
}
