package com.jalsavex.izpack.process;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that split JAVA_OPTIONS strings from the shell file and put them back together.
 */
public class JobSchedulerJavaOptions {

    /**
     * Defaults for the two standard options. The values include the quote marks as they appear in
     * the shell file.
     */
    private static final Map<String, String> sosJavaOptions;

    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("-Djavax.xml.transform.TransformerFactory", "\"net.sf.saxon.TransformerFactoryImpl\"");
        aMap.put("-Dlog4j.configuration", "\"file:///${SCHEDULER_HOME}/lib/log4j.properties\"");
        sosJavaOptions = Collections.unmodifiableMap(aMap);
    }

    /**
     * format java-options for jobscheduler_environment_variables.sh
     * "-Dname[="value"]"|"-Xm..."
     * 
     * @param javaOptions
     *            java-options from sh-file
     * @return java-options where options are separated with whitespace
     */
    public static String readAllJavaOptionsString(String javaOptions) {
        Set<String> options = new HashSet<String>();
        String opt = "";

        if (javaOptions != null) {
            // Same splitting rule as elsewhere: a space before -D or -X starts a new option.
            // Collecting into a HashSet drops exact duplicates and gives an arbitrary order. Null
            // input returns "".
            String[] opts = javaOptions.trim().replaceAll(" (-[DX])", "\n$1").split("\n");
            for (int i = 0; i < opts.length; i++) {
                options.add(opts[i]);
            }
        }
        for (String o : options) {
            opt += " " + o;
        }
        return opt.trim();
    }

    /**
     * job-scheduler standard "-Dlog4j.configuration", "-Djavax.xml.transform.TransformerFactory"[="value"]
     * get customs-options from javaOptions
     * options will not be normalized
     * 
     * @param javaOptions
     *            java-options from jobscheduler_environment_variables.sh
     * @return custom java-options without sos standard options
     */
    public static String readCustomJavaOptionsString(String javaOptions) {
        Set<String> options = new HashSet<String>();
        String opt = "";

        if (javaOptions != null) {
            String[] opts = javaOptions.trim().replaceAll(" (-[DX])", "\n$1").split("\n");
            for (int i = 0; i < opts.length; i++) {
                // Standard options are removed by name, whatever their value.
                if (!opts[i].matches("^-D(log4j\\.configuration|javax\\.xml\\.transform\\.TransformerFactory)=.*$")) {
                    options.add(opts[i]);
                }
            }
        }
        for (String o : options) {
            opt += " " + o;
        }
        return opt.trim();
    }


    /**
     * job-scheduler standard "-Dlog4j.configuration", "-Djavax.xml.transform.TransformerFactory"[="value"]
     * if in javaOptions standard parameter are set, it will take the configured values from the
     * jobscheduler_environment_variables.sh
     * 
     * @param javaOptions
     * @return sos-standard-jav-options from javaOptions or default-values
     */
    public static String readSOSJavaOptionsString(String javaOptions) {
        Map<String, String> optionsMap = new HashMap<String, String>(sosJavaOptions);
        String opt = "";

        if (javaOptions != null) {
            String[] opts = javaOptions.trim().replaceAll(" (-[DX])", "\n$1").split("\n");
            for (int i = 0; i < opts.length; i++) {
                // Only name=value entries with one of the two known names replace a default. An
                // empty value keeps the default.
                if (opts[i].contains("=")) {
                    // The limit of 2 keeps any further "=" inside the value, e.g. in
                    // "-Dlog4j.configuration=a=b".
                    String[] optsI = opts[i].split("=", 2);
                    if (optionsMap.containsKey(optsI[0])) {
                        if (optsI[1] != null && !optsI[1].isEmpty()) {
                            optionsMap.put(optsI[0], optsI[1]);
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, String> o : optionsMap.entrySet()) {
            opt += " " + o.getKey() + "=" + o.getValue();
        }
        return opt.trim();
    }
    
    /**
     * Update JAVA_OPTIONS-String
     * - replace standard SOS-options with actual ones (log4j, javax.xml.transform.TransformerFactory)
     * - append all custom Java-options
     * 
     * @param oldJavaOptions
     * @param curJavaOptions
     * @return new JAVA_OPTIONS-String
     */
    public static String updateJavaOptionsString(String oldJavaOptions, String curJavaOptions) {
        String opt = "";
        
        // Standard options come from the old string and custom options from the current one. The
        // final trim removes the space left when there are no custom options.
        opt = readSOSJavaOptionsString(oldJavaOptions);
        opt += " " + readCustomJavaOptionsString(curJavaOptions);
        
        return opt.trim();
    }

}
