package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JettyJavaOptions and JobSchedulerJavaOptions. */
class JavaOptionsTest {

    @TempDir
    Path home;

    private static Set<String> split(String options) {
        // Splits only before a space followed by a dash, so -Da=b c stays one option. The set
        // ignores order and repeats.
        return new HashSet<String>(Arrays.asList(options.split(" (?=-)")));
    }

    @Test
    void jettyOptionsAreReadFromTheStatusOfJettySh() throws Exception {
        Path script = Files.createDirectories(home.resolve("jetty/bin")).resolve("jetty.sh");
        // The script prints two JAVA_OPTIONS lines, and only the first may count, since -Dlater=x
        // must be absent. -Djetty.home must be dropped as well.
        Files.writeString(script, "#!/bin/sh\necho \"Jetty running\"\n"
                + "echo \"JAVA_OPTIONS = -Dname=a b -Xmx2g -Xms512m -Xss1m -Djetty.home=/opt/jetty\"\necho \"JAVA_OPTIONS = -Dlater=x\"\n");
        // Made executable so the step can run the script directly.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        InstallTestSupport.installData(home);

        JettyJavaOptions options = new JettyJavaOptions();
        options.read();
        assertEquals(new HashSet<String>(Arrays.asList("-Dname=a b")), options.getOptions());
        // Xmx and Xms come back in megabytes and Xss in kilobytes: 2g gives 2048, 512m gives 512,
        // and 1m gives 1024.
        assertEquals("2048", options.getOptionXmx("256m"));
        assertEquals("512", options.getOptionXms("256m"));
        assertEquals("1024", options.getOptionXss("256k"));
    }

    @Test
    void jettyMemoryValuesAreConvertedOrFallBackToTheDefault() {
        JettyJavaOptions options = new JettyJavaOptions();
        // k and b suffixes are converted: Xmx 1536k is 1.5 MB, shown as 1, and Xss 2048b is 2 KB,
        // shown as 2.
        options.readJavaOptionsString("-Xmx1536k -Xss2048b -Xms512");
        assertEquals("1", options.getOptionXmx("64m"));
        // A null default is accepted when the value itself converts.
        assertEquals("2", options.getOptionXss(null));
        // bytes below a megabyte give 0, so the default counts
        assertEquals("64", options.getOptionXms("64m"));
    }

    @Test
    void schedulerJavaOptionsAreSplitAndRebuilt() {
        String old = "-Dlog4j.configuration=\"file:///opt/log4j.properties\" -Dold=1";
        // Current options include a TransformerFactory value, a value with a space, and -Xmx256m
        // twice.
        String current = "-Xmx256m -Djavax.xml.transform.TransformerFactory=\"x.Factory\" -Da=b c -Xmx256m";

        assertEquals(split("-Xmx256m -Djavax.xml.transform.TransformerFactory=\"x.Factory\" -Da=b c"),
                split(JobSchedulerJavaOptions.readAllJavaOptionsString(current)));
        // The custom part leaves out the TransformerFactory option.
        assertEquals(split("-Xmx256m -Da=b c"), split(JobSchedulerJavaOptions.readCustomJavaOptionsString(current)));
        // -Dold=1 is dropped and the empty TransformerFactory value comes back set to the Saxon
        // factory.
        assertEquals(split("-Dlog4j.configuration=\"file:///opt/log4j.properties\" "
                + "-Djavax.xml.transform.TransformerFactory=\"net.sf.saxon.TransformerFactoryImpl\""),
                split(JobSchedulerJavaOptions.readSOSJavaOptionsString(old + " -Djavax.xml.transform.TransformerFactory=")));
        // Merging keeps the SOS options of old and the custom ones of current, and replaces
        // x.Factory with the Saxon factory.
        assertEquals(split("-Dlog4j.configuration=\"file:///opt/log4j.properties\" "
                + "-Djavax.xml.transform.TransformerFactory=\"net.sf.saxon.TransformerFactoryImpl\" -Xmx256m -Da=b c"),
                split(JobSchedulerJavaOptions.updateJavaOptionsString(old, current)));
        // null input gives an empty string.
        assertEquals("", JobSchedulerJavaOptions.readAllJavaOptionsString(null));
    }
}
