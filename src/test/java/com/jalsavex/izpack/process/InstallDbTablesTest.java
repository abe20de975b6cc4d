package com.jalsavex.izpack.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the step with the database stand-ins on the PostgreSQL database that PGHOST, PGPORT, PGDATABASE, PGUSER and PGPASSWORD name. */
class InstallDbTablesTest {

    /**
     * Built once at class load from PGHOST, PGPORT and PGDATABASE, with fallbacks. The same values
     * go into the settings file, so the step and the test reach one database.
     */
    static final String URL = "jdbc:postgresql://" + env("PGHOST", "localhost") + ":" + env("PGPORT", "5432") + "/"
            + env("PGDATABASE", "scheduler");
    static final String USER = env("PGUSER", "scheduler");
    static final String PASSWORD = env("PGPASSWORD", "scheduler");

    @TempDir
    Path home;

    /**
     * An unset variable gives the default. A variable set to an empty string stays empty.
     */
    private static String env(String name, String defaultValue) {
        return System.getenv(name) != null ? System.getenv(name) : defaultValue;
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, USER, PASSWORD);
    }

    /**
     * Returns the first column of the first row as text. It returns null both when there is no row
     * and when the value is SQL NULL.
     */
    static String query(String sql) throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private void write(String name, String content) throws Exception {
        InstallTestSupport.write(home.resolve(name), content);
    }

    /** Copies the stand-ins' jar into libDir/sos and the driver's into libDir/jdbc. */
    static void copyJars(Path libDir) throws Exception {
        // Finds the driver jar through the code source of the loaded Driver class, so it is the
        // same jar that is on the test class path.
        Path jdbcJar = Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path stubsJar = Paths.get(System.getProperty("sos.stubs.jar"));
        // Files.copy without REPLACE_EXISTING throws if the jar is already there. Each test passes
        // a folder from its own temporary directory.
        Files.copy(jdbcJar, Files.createDirectories(libDir.resolve("jdbc")).resolve(jdbcJar.getFileName()));
        Files.copy(stubsJar, Files.createDirectories(libDir.resolve("sos")).resolve(stubsJar.getFileName()));
    }

    /** Writes configDir/sos_settings.ini naming the test database. */
    static void writeSettings(Path configDir) throws Exception {
        // The ini names SOSPgSQLConnection and repeats the test's URL, user and password.
        InstallTestSupport.write(configDir.resolve("sos_settings.ini"), "[configuration]\nclass = SOSPgSQLConnection\nurl = " + URL + "\nuser = " + USER
                + "\npassword = " + PASSWORD + "\n");
    }

    /** An install with the stand-ins in lib/sos, the driver in lib/jdbc and the settings in config/sos_settings.ini. */
    @BeforeEach
    void install() throws Exception {
        copyJars(home.resolve("lib"));
        writeSettings(home.resolve("config"));
        // APPDATA_PATH is the install folder, so config/sos_settings.ini and db are both found
        // under home.
        InstallTestSupport.installData(home, "APPDATA_PATH", home.toString(), "JAVA_HOME", System.getProperty("java.home"), "installMode",
                "install");
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Clears leftovers from earlier runs in one multi-statement execute. The function goes
            // last, with CASCADE, so anything still depending on it is dropped too.
            statement.execute("DROP TABLE IF EXISTS DEMO_ITEMS, DEMO_SETTINGS, DEMO_BAD; DROP SEQUENCE IF EXISTS DEMO_SEQ; "
                    + "DROP FUNCTION IF EXISTS DEMO_NOTE() CASCADE");
        }
    }

    @Test
    void createsTablesSequencesAltersInsertsAndTriggersInTheirOrder() throws Exception {
        // The checks below only pass if the files run in the order tables, sequence, alter,
        // insert, trigger. The insert needs NOTE from alter and DEMO_SEQ. The trigger must not
        // exist yet when row 1 goes in, or its note would read trigger instead of seq 7.
        write("db/pgsql/demo_tables.sql", "CREATE TABLE IF NOT EXISTS DEMO_ITEMS (ID INTEGER PRIMARY KEY, NAME VARCHAR(50));\n"
                + "CREATE TABLE IF NOT EXISTS DEMO_SETTINGS (NAME VARCHAR(50) PRIMARY KEY, VALUE INTEGER);\n");
        write("db/pgsql/demo_sequence.sql", "CREATE SEQUENCE DEMO_SEQ START WITH 7;\n");
        write("db/pgsql/demo_alter.sql", "ALTER TABLE DEMO_ITEMS ADD COLUMN IF NOT EXISTS NOTE VARCHAR(50);\n");
        write("db/pgsql/demo_insert.sql", "INSERT INTO DEMO_ITEMS (ID, NAME, NOTE) SELECT 1, 'first', 'seq ' || nextval('DEMO_SEQ')\n"
                + "WHERE NOT EXISTS (SELECT 1 FROM DEMO_ITEMS WHERE ID = 1);\n");
        // ON CONFLICT DO NOTHING keeps a rerun from failing on the primary key.
        write("db/pgsql/demo_settings_insert.sql", "INSERT INTO DEMO_SETTINGS VALUES ('from_sql', 1) ON CONFLICT DO NOTHING;\n");
        write("db/pgsql/demo_trigger.sql", "CREATE OR REPLACE FUNCTION DEMO_NOTE() RETURNS trigger AS $$\n"
                + "BEGIN NEW.NOTE := 'trigger'; RETURN NEW; END;\n$$ LANGUAGE plpgsql;\n"
                + "DROP TRIGGER IF EXISTS DEMO_ITEMS_NOTE ON DEMO_ITEMS;\n"
                + "CREATE TRIGGER DEMO_ITEMS_NOTE BEFORE INSERT ON DEMO_ITEMS FOR EACH ROW EXECUTE FUNCTION DEMO_NOTE();\n");
        // Not SQL: the step is expected to delete logback-db.sql without running it, since no
        // dbConnectionError may follow.
        write("db/pgsql/logback-db.sql", "THIS IS NO SQL;\n");
        // Only the English file is expected to be imported: DEMO_SETTINGS must end with values 1
        // and 2, without the German 3.
        write("db/settings_insert_en.xml", "<settings><DEMO_SETTINGS NAME='imported' VALUE='2'/></settings>");
        write("db/settings_insert_de.xml", "<settings><DEMO_SETTINGS NAME='german' VALUE='3'/></settings>");

        assertTrue(new InstallDbTables().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));
        AutomatedInstallData idata = AutomatedInstallData.getInstance();
        assertNull(idata.getVariable("dbConnectionError"));
        assertFalse(Files.exists(home.resolve("db/pgsql/logback-db.sql")));
        // DEMO_SEQ starts at 7 and the insert makes the first nextval call, which gives seq 7.
        assertEquals("seq 7", query("SELECT NOTE FROM DEMO_ITEMS WHERE ID = 1"));
        assertEquals("1 2", query("SELECT string_agg(VALUE::text, ' ' ORDER BY VALUE) FROM DEMO_SETTINGS"));
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Row 2 is inserted after the step has run, so the BEFORE INSERT trigger sets its
            // NOTE.
            statement.execute("INSERT INTO DEMO_ITEMS (ID, NAME) VALUES (2, 'second')");
        }
        assertEquals("trigger", query("SELECT NOTE FROM DEMO_ITEMS WHERE ID = 2"));

        // an update runs the same files again: the sequence exists already, which is no error
        assertTrue(new InstallDbTables().run(InstallTestSupport.handler(new ArrayList<String>()), new String[] { "update" }));
        assertNull(idata.getVariable("dbConnectionError"));
        // Rows 1 and 2 only: the guarded insert adds nothing on the rerun.
        assertEquals("2", query("SELECT count(*) FROM DEMO_ITEMS"));
    }

    @Test
    void aFailingStatementEndsInDbConnectionError() throws Exception {
        // CREATE TABLE runs before the failing SELECT. Only the error text is checked, and run
        // still returns true.
        write("db/pgsql/demo_bad.sql", "CREATE TABLE DEMO_BAD (ID INTEGER);\nSELECT * FROM DEMO_NO_SUCH_TABLE;\n");
        assertTrue(new InstallDbTables().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));
        String error = AutomatedInstallData.getInstance().getVariable("dbConnectionError");
        // PostgreSQL folds the unquoted table name to lower case in its message, hence the
        // lower-case check.
        assertTrue(error.startsWith("SQLException: ") && error.contains("demo_no_such_table"), error);
    }

    @Test
    void anEarlierDbConnectionErrorSkipsAllSqlAndSetsInstallError() throws Exception {
        write("db/pgsql/demo_bad.sql", "CREATE TABLE DEMO_BAD (ID INTEGER);\n");
        AutomatedInstallData idata = AutomatedInstallData.getInstance();
        // A connection error from an earlier step is preset. The step must copy it to installError
        // and run no SQL, so DEMO_BAD never appears.
        idata.setVariable("dbConnectionError", "SQLException: connection refused");
        assertTrue(new InstallDbTables().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]));
        assertEquals("SQLException: connection refused", idata.getVariable("installError"));
        // to_regclass gives SQL NULL for an unknown name, and query turns that into null.
        assertNull(query("SELECT to_regclass('demo_bad')"));
    }

    @Test
    void aMissingSettingsFileOrDbmsFolderEndsInDbConnectionError() throws Exception {
        // Points the data path at a folder without config, so sos_settings.ini is missing.
        InstallTestSupport.installData(home, "APPDATA_PATH", home.resolve("nowhere").toString(), "installMode", "install");
        new InstallDbTables().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]);
        assertTrue(AutomatedInstallData.getInstance().getVariable("dbConnectionError").contains("sos_settings.ini"));

        // The settings are found now, but this test wrote no db/pgsql folder, so the error must
        // name pgsql.
        InstallTestSupport.installData(home, "APPDATA_PATH", home.toString(), "installMode", "install");
        new InstallDbTables().run(InstallTestSupport.handler(new ArrayList<String>()), new String[0]);
        assertTrue(AutomatedInstallData.getInstance().getVariable("dbConnectionError").contains("pgsql"));
    }
}
