// Stand-in for the maker's SQL file processor, which cannot be had here (see README, stubs/).
package sos.connection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's SQL file processor, which cannot be had here. It runs the statements of
 * one SQL file on the database named in the [configuration] section of the settings file (keys
 * url, user, password) through that database's JDBC driver, and prints [info] and [error] lines.
 *
 * Arguments: settings.ini db_dir file.sql [further arguments, not read]
 */
public class SOSConnectionFileProcessor {

    public static void main(String[] args) throws Exception {
        File sqlFile = new File(args[1], args[2]);
        String sql = new String(Files.readAllBytes(sqlFile.toPath()), StandardCharsets.UTF_8);
        System.out.println("[info] process file " + sqlFile.getAbsolutePath());
        if (sql.trim().isEmpty()) {
            System.out.println("[info] no sql statements found in " + sqlFile.getAbsolutePath());
            return;
        }
        // The driver runs the statements of the file in order and stops at the first that fails.
        try (Connection connection = connect(new File(args[0])); Statement statement = connection.createStatement()) {
            statement.execute(sql);
            System.out.println("[info] file processed: " + sqlFile.getAbsolutePath());
        } catch (SQLException e) {
            System.out.println("[error] " + e.getMessage().replace('\n', ' '));
        }
    }

    /** A connection to the database of the [configuration] section of the settings file. */
    public static Connection connect(File settingsFile) throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        String section = "";
        for (String line : Files.readAllLines(settingsFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
            } else if (section.equals("configuration") && line.contains("=") && !line.startsWith(";") && !line.startsWith("#")) {
                settings.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        return DriverManager.getConnection(settings.get("url"), settings.get("user"), settings.get("password"));
    }
}
