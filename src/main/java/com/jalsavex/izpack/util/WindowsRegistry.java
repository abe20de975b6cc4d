package com.jalsavex.izpack.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Windows registry through Windows' own "reg query".
 */
public class WindowsRegistry {

    public boolean keyExist(String key) throws Exception {
        return query(key, null) != null;
    }

    /**
     * The values of a REG_MULTI_SZ entry, which reg query shows joined by "\0", or null.
     */
    public String[] readMultiString(String key, String name) throws Exception {
        String value = readValue(key, name, "REG_MULTI_SZ");
        return value == null ? null : value.split("\\\\0");
    }

    /**
     * A REG_DWORD entry, which reg query shows as hex such as 0x200, or null.
     */
    public Long readDWord(String key, String name) throws Exception {
        String value = readValue(key, name, "REG_DWORD");
        return value == null ? null : Long.decode(value);
    }

    private String readValue(String key, String name, String type) throws Exception {
        String output = query(key, name);
        if (output == null) {
            return null;
        }
        Matcher m = Pattern.compile("^\\s*" + Pattern.quote(name) + "\\s+" + type + "\\s+(.*?)\\s*$", Pattern.MULTILINE).matcher(output);
        return m.find() ? m.group(1) : null;
    }

    /** The output of reg query, or null when it fails (no such key or value). */
    private String query(String key, String name) throws Exception {
        ProcessBuilder pb = name == null ? new ProcessBuilder("reg", "query", key) : new ProcessBuilder("reg", "query", key, "/v", name);
        Process process = pb.redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        return process.waitFor() == 0 ? out.toString() : null;
    }
}
