/*
 * Gathers the JVM settings of the Jetty service: on Windows from the Procrun registry parameters,
 * elsewhere by running jetty.sh status and parsing its JAVA_OPTIONS line. Heap and stack sizes are
 * moved into separate integer fields (megabytes for -Xmx and -Xms, kilobytes for -Xss). Location
 * and encoding system properties are dropped, and every other option goes into a shared option
 * set. Callers invoke read() first and then query the getters, which fall back to a supplied
 * default when no size was found.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.OsVersion;
import com.jalsavex.izpack.util.WindowsRegistry;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JettyJavaOptions extends ProcessHelper {

    private final static String XMX = "-Xmx";
    private final static String XMS = "-Xms";
    private final static String XSS = "-Xss";

    /**
     * Kept as a set, so duplicate options collapse and their original order is lost when they are
     * joined.
     */
    private Set<String> options = new HashSet<String>();

    /**
     * These stay null until a source supplies a value; the getters treat zero the same as null.
     */
    private Integer optionXms = null;
    private Integer optionXmx = null;
    private Integer optionXss = null;

    public JettyJavaOptions() {
    }

    /**
     * Returns the -Xms size in megabytes if it is non-zero; otherwise returns the default reduced
     * to its digits, e.g. "512m" gives "512". A null default gives an empty string.
     */
    public String getOptionXms(String _default) {
        if (optionXms != null && optionXms != 0) {
            return optionXms.toString();
        }
        if (_default == null) {
            return "";
        } else {
            return _default.replaceAll("\\D", "");
        }
    }

    /**
     * Same fallback as getOptionXms, for the -Xmx size in megabytes.
     */
    public String getOptionXmx(String _default) {
        if (optionXmx != null && optionXmx != 0) {
            return optionXmx.toString();
        }
        if (_default == null) {
            return "";
        } else {
            return _default.replaceAll("\\D", "");
        }
    }

    /**
     * Same fallback as getOptionXms, for the -Xss size in kilobytes.
     */
    public String getOptionXss(String _default) {
        if (optionXss != null && optionXss != 0) {
            return optionXss.toString();
        }
        if (_default == null) {
            return "";
        } else {
            return _default.replaceAll("\\D", "");
        }
    }

    public Set<String> getOptions() {
        return options;
    }

    public void setOptions(Set<String> options) {
        this.options = options;
    }

    /**
     * Joins the options with single spaces; an empty set yields an empty string.
     */
    public String getOptionsString() {
        String opt = "";
        for (String o: options) {
            opt += " " + o;
        }
        return opt.trim();
    }

    /**
     * Chooses the source by platform; on other systems the script path is built from the
     * installer's install path.
     */
    public void read() {
        if (OsVersion.IS_WINDOWS) {
            readOptionsOnWindows();
        } else {
            AutomatedInstallData idata = AutomatedInstallData.getInstance();
            readOptionsOnUnix(idata.getInstallPath() + "/jetty/bin/jetty.sh");
        }
    }

    private void readOptionsOnUnix(String startscript) {
        String javaOptions = null;

        // Nothing is parsed unless the script is executable, the status call exits with 0 and it
        // prints something; otherwise javaOptions stays null and readJavaOptionsString leaves all
        // fields untouched.
        if (Files.isExecutable(Paths.get(startscript))) {
            ProcessResult pr = new ProcessResult();
            try {
                pr = this.exec(new String[] { startscript, "status" });
                if (pr.exitValue == 0 && pr.stdout.trim().length() > 0) {

                    BufferedReader in = new BufferedReader(new StringReader(pr.stdout.trim()));
                    String str = "";
                    Pattern p = Pattern.compile("^\\s*JAVA_OPTIONS\\s*=\\s*(.*)$");
                    Matcher m = null;
                    // Only the first output line of the form JAVA_OPTIONS = value is used; the
                    // loop stops as soon as it is found.
                    while ((str = in.readLine()) != null) {
                        str = str.trim();
                        m = p.matcher(str);
                        if (m.find()) {
                            javaOptions = m.group(1).trim();
                        }
                        if (javaOptions != null) {
                            break;
                        }

                    }
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        this.readJavaOptionsString(javaOptions);
    }

    private void readOptionsOnWindows() {
        try {
            WindowsRegistry winReg = new WindowsRegistry();

            String key32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\sos_joc";
            String key64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\sos_joc";
            String keyOptions = "\\Parameters\\Java";

            String key = null;
            Long dWord = null;
            // The plain SOFTWARE key is tried before the WOW6432Node key, so if both exist the
            // former wins.
            if (winReg.keyExist(key32)) {
                key = key32 + keyOptions;
            } else if (winReg.keyExist(key64)) {
                key = key64 + keyOptions;
            }

            if (key != null) {
                String[] opts = winReg.readMultiString(key, "Options");
                if (opts != null) {
                    for (int i = 0; i < opts.length; i++) {
                        // System properties for Jetty home and base, the working directory, the
                        // temp directory and the file encoding are left out; unlike the Unix
                        // filter, this list does not include jetty.logging.dir.
                        if (!opts[i].matches("^-D(jetty\\.home|jetty\\.base|user\\.dir|java\\.io\\.tmpdir|file\\.encoding)=.*$")) {
                            this.options.add(opts[i]);
                        }
                    }

                }

                // The registry DWORDs are stored as they are, without unit conversion, and only
                // positive values override the fields.
                dWord = winReg.readDWord(key, "JvmMx");
                if (dWord != null) {
                    if (dWord > 0) {
                        this.optionXmx = dWord.intValue();
                    }
                    dWord = null;
                }
                dWord = winReg.readDWord(key, "JvmMs");

                if (dWord != null) {
                    if (dWord > 0) {
                        this.optionXms = dWord.intValue();
                    }
                    dWord = null;
                }
                dWord = winReg.readDWord(key, "JvmSs");

                if (dWord != null) {
                    if (dWord > 0) {
                        this.optionXss = dWord.intValue();
                    }
                    dWord = null;
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public void readJavaOptionsString(String javaOptions) {
        if (javaOptions != null) {
            // Inserting a line break before every " -D" or " -X" splits only where an option
            // starts, so values containing spaces stay whole: "-Xmx512m -Dx=a b -Dy=1" yields
            // "-Xmx512m", "-Dx=a b" and "-Dy=1".
            String[] opts = javaOptions.replaceAll(" (-[DX])", "\n$1").split("\n");
            for (int i = 0; i < opts.length; i++) {
                if (!opts[i].matches("^-D(jetty\\.logging\\.dir|jetty\\.home|jetty\\.base|user\\.dir|java\\.io\\.tmpdir|file\\.encoding)=.*$")) {
                    // -Xmx and -Xms are converted to megabytes and -Xss to kilobytes; getXValue
                    // can return null, which overwrites any value set earlier.
                    if (opts[i].startsWith(XMX)) {
                        this.optionXmx = getXValue(opts[i], "m");
                    } else if (opts[i].startsWith(XMS)) {
                        this.optionXms = getXValue(opts[i], "m");
                    } else if (opts[i].startsWith(XSS)) {
                        this.optionXss = getXValue(opts[i], "k");
                    } else {
                        this.options.add(opts[i]);
                    }
                }
            }
        }
    }

    private Integer getXValue(String xOpt, String unit) {
        Integer optVal = null;
        // Requires digits followed by exactly one final character, which acts as the unit.
        // "-Xmx2g" with unit "m" gives 2 * 1024 = 2048, "-Xss1m" with unit "k" gives 1024, and
        // "-Xmx512k" with unit "m" gives 0 by integer division; any other form returns null.
        if (xOpt.matches("^-X(mx|ms|ss)\\d+.$")) {
            String xVal = xOpt.replaceAll("\\D", "");
            String xUnit = xOpt.substring(xOpt.length() - 1);
            if (!xVal.isEmpty()) {
                optVal = Integer.valueOf(xVal);
                switch (xUnit.toLowerCase()) {
                case "b":
                    if ("m".equals(unit)) {
                        optVal /= (1024 * 1024);
                    } else if ("k".equals(unit)) {
                        optVal /= 1024;
                    }
                    break;
                case "k":
                    if ("m".equals(unit)) {
                        optVal /= 1024;
                    }
                    break;
                case "m":
                    if ("k".equals(unit)) {
                        optVal *= 1024;
                    }
                    break;
                case "g":
                    if ("m".equals(unit)) {
                        optVal *= 1024;
                    } else if ("k".equals(unit)) {
                        optVal *= (1024 * 1024);
                    }
                    break;
                // A trailing digit lands here and is treated as bytes: "-Xmx1024" matches with "4"
                // as its unit and yields 1024 / 1048576 = 0.
                default:
                    if ("m".equals(unit)) {
                        optVal /= (1024 * 1024);
                    } else if ("k".equals(unit)) {
                        optVal /= 1024;
                    }

                }
            }
        }
        return optVal;
    }

    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) throws Exception {
        return false;
    }

}
