package com.jalsavex.izpack.process;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

public class SOSFile {

    /**
     * The files directly in the folder, sorted by name, whose names contain a match of the regex.
     * Subfolders are neither listed nor searched. The flags are those of java.util.regex.Pattern.
     * A missing folder has no files.
     */
    public static Vector<File> getFilelist(String folder, String regex, int flags) {
        Pattern pattern = Pattern.compile(regex, flags);
        Vector<File> files = new Vector<File>();
        File[] entries = new File(folder).listFiles();
        if (entries != null) {
            Arrays.sort(entries);
            for (File entry : entries) {
                if (entry.isFile() && pattern.matcher(entry.getName()).find()) {
                    files.add(entry);
                }
            }
        }
        return files;
    }
}
