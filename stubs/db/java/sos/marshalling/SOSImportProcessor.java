// Stand-in for the maker's settings import, which cannot be had here (see README, stubs/).
package sos.marshalling;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import sos.connection.SOSConnectionFileProcessor;

/**
 * Stand-in for the maker's settings import, which cannot be had here. Each child element of the
 * XML file's root is one row: the element's name is the table, its attributes are the columns. A
 * row that is already there (same key) is left as it is.
 *
 * Arguments: settings.ini db_dir settings.xml [further arguments, not read]
 */
public class SOSImportProcessor {

    public static void main(String[] args) throws Exception {
        File xmlFile = new File(args[1], args[2]);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile).getDocumentElement();
        int rows = 0;
        try (Connection connection = SOSConnectionFileProcessor.connect(new File(args[0]))) {
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    rows += insert(connection, (Element) node);
                }
            }
            System.out.println("[info] process file " + xmlFile.getAbsolutePath() + ": " + rows + " rows imported");
        } catch (SQLException e) {
            System.out.println("[error] " + e.getMessage().replace('\n', ' '));
        }
    }

    private static int insert(Connection connection, Element row) throws SQLException {
        NamedNodeMap attributes = row.getAttributes();
        List<String> columns = new ArrayList<String>();
        List<String> marks = new ArrayList<String>();
        for (int i = 0; i < attributes.getLength(); i++) {
            columns.add(attributes.item(i).getNodeName());
            marks.add("?");
        }
        String sql = "INSERT INTO " + row.getTagName() + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", marks)
                + ") ON CONFLICT DO NOTHING";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < attributes.getLength(); i++) {
                statement.setObject(i + 1, attributes.item(i).getNodeValue(), Types.OTHER);
            }
            return statement.executeUpdate();
        }
    }
}
