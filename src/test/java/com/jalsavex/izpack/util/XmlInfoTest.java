/*
 * Tests XmlInfo on four kinds of XML: scheduler.xml ports and base elements, a hibernate
 * configuration with c3p0 pool settings, Jetty connector ports, and web.xml servlet entries. xml
 * writes its content to file.xml in the temporary folder and opens it with XmlInfo; a later call
 * in the same test overwrites that file.
 */
package com.jalsavex.izpack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlInfoTest {

    @TempDir
    Path dir;

    private XmlInfo xml(String content) throws Exception {
        return new XmlInfo(Files.writeString(dir.resolve("file.xml"), content).toFile());
    }

    @Test
    void schedulerXml() throws Exception {
        XmlInfo scheduler = xml("<spooler><config tcp_port='4444' http_port='40444'><base file='scheduler.xml'/></config></spooler>");
        assertEquals("4444", scheduler.getPort());
        assertEquals("40444", scheduler.getHttpPort());
        // True when any of the given names matches the file attribute of the base element.
        assertTrue(scheduler.schedulerXmlHasBaseElement("other.xml", "scheduler.xml"));
        assertFalse(scheduler.schedulerXmlHasBaseElement("other.xml"));
        // A config without tcp_port gives an empty string, not null.
        assertEquals("", xml("<spooler><config/></spooler>").getPort());
    }

    @Test
    void hibernateConfiguration() throws Exception {
        XmlInfo hibernate = xml("<hibernate-configuration><session-factory>"
                + "<property name='hibernate.dialect'>org.hibernate.dialect.PostgreSQLDialect</property>"
                + "<property name='hibernate.connection.url'>jdbc:postgresql://db/scheduler</property>"
                + "<property name='hibernate.connection.username'>scheduler</property>"
                + "<property name='hibernate.c3p0.maxPoolSize'>10</property>"
                + "</session-factory></hibernate-configuration>");
        // Keys are short names: url, user and dialect, taken from hibernate.connection.url,
        // hibernate.connection.username and hibernate.dialect.
        Map<String, String> conf = hibernate.getDBConfiguration();
        assertEquals("jdbc:postgresql://db/scheduler", conf.get("url"));
        assertEquals("scheduler", conf.get("user"));
        assertEquals("org.hibernate.dialect.PostgreSQLDialect", conf.get("dialect"));
        // PostgreSQLDialect maps to pgsql, and SQLServer2012Dialect below maps to mssql.
        assertEquals("pgsql", hibernate.getDbmsFromDBDialect());
        assertTrue(hibernate.hasC3P0Configuration());

        // With force, the missing minPoolSize is added with true. Without force, 8 against the
        // existing 10 gives null, 20 gives false yet sets 20, and 1 against 5 gives null.
        assertTrue(hibernate.addC3p0Element("minPoolSize", 5, true));
        assertEquals("5", hibernate.getHibernateElement("c3p0.minPoolSize").getTextContent());
        assertNull(hibernate.addC3p0Element("maxPoolSize", 8, false));
        assertFalse(hibernate.addC3p0Element("maxPoolSize", 20, false));
        assertEquals("20", hibernate.getHibernateElement("c3p0.maxPoolSize").getTextContent());
        assertNull(hibernate.addC3p0Element("minPoolSize", 1, false));

        assertEquals("mssql", xml("<hibernate-configuration><session-factory><property name='hibernate.dialect'>"
                + "org.hibernate.dialect.SQLServer2012Dialect</property></session-factory></hibernate-configuration>").getDbmsFromDBDialect());
    }

    @Test
    void jettyXml() throws Exception {
        // The HTTPS connector carries an empty port Set.
        XmlInfo jetty = xml("<Configure><Call name='addConnector'><Arg><New class='" + XmlInfo.JETTYHTTPCLASS
                + "'><Set name='port'>40446</Set></New></Arg></Call><Call name='addConnector'><Arg><New class='" + XmlInfo.JETTYHTTPSCLASS
                + "'><Set name='port'></Set></New></Arg></Call></Configure>");
        assertEquals("40446", jetty.getJettyHTTPPort());
        // An empty HTTPS port is expected to throw a RuntimeException rather than return an empty
        // string.
        assertThrows(RuntimeException.class, jetty::getJettyHTTPSPort);
    }

    @Test
    void webXml() throws Exception {
        XmlInfo web = xml("<web-app><servlet><servlet-name>JOC</servlet-name><init-param><param-name>resourceBase</param-name>"
                + "<param-value>/old</param-value></init-param></servlet></web-app>");
        // true when resourceBase changed, false when it already holds the new value.
        assertTrue(web.updateJOCResourceBase("/new"));
        assertFalse(web.updateJOCResourceBase("/new"));

        assertFalse(web.hasAliasesInServlet("JOC"));
        // Each append is checked with its has method before and after.
        web.appendAliasesInServlet("JOC");
        assertTrue(web.hasAliasesInServlet("JOC"));

        assertFalse(web.hasJerseyRestService("com.example.rest"));
        web.appendJerseyRestService("com.example.rest", "/rest/*");
        assertTrue(web.hasJerseyRestService("com.example.rest"));
        // Takes an XPath and returns the matched node's text, here the updated /new, or the
        // default when nothing matches.
        assertEquals("/new", web.getAttributeValue("//param-value[../param-name='resourceBase']", "none"));
        assertEquals("none", web.getAttributeValue("/web-app/missing", "none"));
    }
}
