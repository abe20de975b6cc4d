/*
 * Final process step that reports whether the installation succeeded.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;

/**
 * This class is called at the end of the ProcessPanel.
 */
public class LastProcess extends ProcessHelper {

    public LastProcess() {
    }
    
    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        idata = AutomatedInstallData.getInstance();
        this.handler = handler;
        ok = true;
        
        // A non-empty installError variable makes the step return false; otherwise it returns
        // true.
        String installError = idata.getVariable("installError");
        if (installError != null && installError.length() > 0) {
            ok = false;
        }
        
        return ok;
    }

}
