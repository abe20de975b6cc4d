package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The one AutomatedInstallData of the JVM, emptied for each test, a handler that keeps the log lines, and files written with their folders. */
final class InstallTestSupport {

    static AutomatedInstallData installData(Path installPath, String... namesAndValues) {
        AutomatedInstallData idata = AutomatedInstallData.getInstance() != null ? AutomatedInstallData.getInstance() : new AutomatedInstallData();
        idata.getVariables().clear();
        idata.setInstallPath(installPath.toString());
        for (int i = 0; i < namesAndValues.length; i += 2) {
            idata.setVariable(namesAndValues[i], namesAndValues[i + 1]);
        }
        return idata;
    }

    /** Writes the file and the folders it lies in. */
    static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static AbstractUIProcessHandler handler(List<String> lines) {
        return (AbstractUIProcessHandler) Proxy.newProxyInstance(AbstractUIProcessHandler.class.getClassLoader(),
                new Class<?>[] { AbstractUIProcessHandler.class }, (proxy, method, args) -> {
                    if (method.getName().equals("logOutput")) {
                        lines.add((String) args[0]);
                    }
                    return null;
                });
    }
}
