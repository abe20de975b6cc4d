package com.jalsavex.izpack.process;

import java.io.File;

/**
 * Base of the process steps that work on one config file: where it is, and how it is processed.
 */
public abstract class ProcessConfigFileHelper extends ProcessHelper {

    protected abstract String getConfigDir();

    public abstract String getConfigFilename();

    public abstract String getConfigSubDir();

    public abstract void process(File configFile, File configTmpFile) throws Exception;
}
