/*
 * Parses one XML file into a DOM and answers queries about it, or edits it in memory, through
 * XPath lookups on the shared xPath and dom fields. The queries cover a scheduler config under
 * /spooler/config, Hibernate property elements under session-factory, Jetty connector ports, and a
 * web-app document with servlets, init-params and mappings. init must run before any query, either
 * directly or through the constructors that take a path or file. Edits change only the in-memory
 * tree exposed by getDom; nothing here writes back to disk.
 */
package com.jalsavex.izpack.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XmlInfo {

	/**
	 * xPath and dom are set by init and read by every lookup; xmlFile is used only in the Jetty
	 * port error message.
	 */
	private XPath xPath = null;
	private Document dom = null;
	private File xmlFile = null;
	
	/**
	 * Used as the class attribute values that pick a connector in getJettyPortElement.
	 */
	public static final String JETTYHTTPCLASS = "org.eclipse.jetty.server.nio.SelectChannelConnector";
	public static final String JETTYHTTPSCLASS = "org.eclipse.jetty.server.ssl.SslSelectChannelConnector";

	public Document getDom(){
		return this.dom;
	}
	
	/**
	 * Leaves all fields null, so init must be called before any lookup or a NullPointerException
	 * follows.
	 */
	public XmlInfo() {
	}

	public XmlInfo(String path) throws ParserConfigurationException, SAXException, IOException {
		this.init(path);
	}

	public XmlInfo(File confFile) throws ParserConfigurationException, SAXException, IOException {
		this.init(confFile);
	}
	
	/**
	 * xPath is created before parsing, so a parse failure leaves dom and xmlFile at their previous
	 * values.
	 */
	public void init(File confFile) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// With these features off, the parser neither loads an external DTD nor resolves external
		// general or parameter entities; setFeature throws ParserConfigurationException if the
		// parser does not support a name.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder builder;
		builder = dbf.newDocumentBuilder();
		xPath = XPathFactory.newInstance().newXPath();
		dom = builder.parse(confFile);
		this.xmlFile = confFile;
	}

	public void init(String path) throws ParserConfigurationException, SAXException, IOException {
		this.init(new File(path));
	}

	/**
	 * Checks the port, tcp_port and udp_port attributes in that order and keeps the first
	 * non-empty one; for <config tcp_port="4444"/> the result is "4444". Expects a /spooler/config
	 * element to exist.
	 */
	public String getPort() throws XPathExpressionException {
		String port = null;

		Element schedulerConfigElement = this.getElement("/spooler/config");
		port = schedulerConfigElement.getAttribute("port");
		if (port == null || port.length() == 0)
			port = schedulerConfigElement.getAttribute("tcp_port");
		if (port == null || port.length() == 0)
			port = schedulerConfigElement.getAttribute("udp_port");
		// An empty string comes back as empty, so a config with none of the three attributes
		// yields "".
		if (port != null && port.length() == 0)
			port = "";

		return port;
	}

	public String getHttpPort() throws XPathExpressionException {
		Element schedulerConfigElement = this.getElement("/spooler/config");
		// DOM getAttribute returns "" for a missing attribute, so an absent http_port gives "".
		return schedulerConfigElement.getAttribute("http_port");
	}

	public Map<String, String> getDBConfiguration() throws XPathExpressionException {
		// A relative path evaluated against the document node, so it matches only when the root
		// element is hibernate-configuration.
		NodeList hibernateProperties = this.getNodeList("hibernate-configuration/session-factory/property");
		Element prop;
		Map<String, String> dbConf = new HashMap<String, String>();
		for (int i = 0; i < hibernateProperties.getLength(); i++) {
			prop = (Element) hibernateProperties.item(i);
			// Maps five known property names to short keys and ignores the rest; for a repeated
			// name the later element wins, and the text is not trimmed.
			switch (prop.getAttribute("name")) {
			case "hibernate.dialect":
				dbConf.put("dialect", prop.getTextContent());
				break;
			case "hibernate.connection.url":
				dbConf.put("url", prop.getTextContent());
				break;
			case "hibernate.connection.driver_class":
				dbConf.put("class", prop.getTextContent());
				break;
			case "hibernate.connection.username":
				dbConf.put("user", prop.getTextContent());
				break;
			case "hibernate.connection.password":
				dbConf.put("password", prop.getTextContent());
				break;
			}
		}
		return dbConf;
	}
	
	/*
	 * Check, if hibernate.c3p0 configuration properties are present
	 */
	public boolean hasC3P0Configuration() throws XPathExpressionException {
		NodeList hibernateProperties = this.getNodeList("hibernate-configuration/session-factory/property");
		Element prop;
		for (int i = 0; i < hibernateProperties.getLength(); i++) {
			prop = (Element) hibernateProperties.item(i);
			// Any property name with this prefix counts, whatever its value.
			if (prop.getAttribute("name").startsWith("hibernate.c3p0.")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each of these getters returns the matching property element, or null when the property is
	 * absent.
	 */
	public Element getDBDriverClass() throws XPathExpressionException {
		return this.getHibernateElement("connection.driver_class");
	}

	public Element getDBUser() throws XPathExpressionException {
		return this.getHibernateElement("connection.username");
	}

	public Element getDBPassword() throws XPathExpressionException {
		return this.getHibernateElement("connection.password");
	}

	public Element getDBUrl() throws XPathExpressionException {
		return this.getHibernateElement("connection.url");
	}

	public Element getDBDialect() throws XPathExpressionException {
		return this.getHibernateElement("dialect");
	}

	public String getDbmsFromDBDialect() throws XPathExpressionException {

		// The greedy leading .* keeps the last listed name in the lowercased dialect, e.g.
		// org.hibernate.dialect.PostgreSQLDialect gives "postgres". With no match the whole string
		// is left unchanged and falls through to "". The dialect property must exist.
		String dbms = this.getHibernateElement("dialect").getTextContent().toLowerCase()
				.replaceFirst("^.*(mysql|sqlserver|oracle|db2|postgres|sybase).*$", "$1");

		switch (dbms) {
		case "mysql":
		case "oracle":
		case "db2":
		case "sybase":
			return dbms.toLowerCase();
		// SQLServer2008Dialect reduces to "sqlserver", which is reported as "mssql".
		case "sqlserver":
			return "mssql";
		case "postgres":
			return "pgsql";
		}

		return "";
	}

	public Element getHibernateElement(String name) throws XPathExpressionException {
		// name is placed inside a single-quoted XPath literal, so it must not contain a single
		// quote.
		return this.getElement("/hibernate-configuration/session-factory/property[@name='hibernate." + name + "']");
	}

	/**
	 * Returns true when a new property was created and false when an existing PoolSize value was
	 * raised. It returns null when nothing changed: the key exists but is not a PoolSize key, the
	 * current value is already at least as large, or its text is not an integer. Example: with
	 * maxPoolSize 10, a request of 20 sets 20 and returns false, while a request of 5 returns
	 * null.
	 */
	public Boolean addC3p0Element(String c3p0Key, Integer c3p0Value, boolean withTextNode)
			throws XPathExpressionException {
		Element c3p0Elem = this.getHibernateElement("c3p0." + c3p0Key);
		if (c3p0Elem == null) {
			c3p0Elem = this.dom.createElement("property");
			c3p0Elem.setAttribute("name", "hibernate.c3p0." + c3p0Key);
			c3p0Elem.setTextContent(c3p0Value.toString());
			Element c3p0ParentElem = this.getElement("/hibernate-configuration/session-factory");
			// The single-space text node affects only the layout of a serialized document.
			if (withTextNode)
				c3p0ParentElem.appendChild(this.dom.createTextNode(" "));
			c3p0ParentElem.appendChild(c3p0Elem);
			return true;
		} else if (c3p0Key.contains("PoolSize")) {
			try {
				// The text is parsed untrimmed, so surrounding whitespace causes
				// NumberFormatException, which the catch turns into null.
				if (Integer.parseInt(c3p0Elem.getTextContent()) >= c3p0Value) {
					return null;
				} else {
					c3p0Elem.setTextContent(c3p0Value.toString());
					return false;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public Node getJettyPortElement(String connectorClass) throws XPathExpressionException {
		// Selects the port Set inside the addConnector call whose New element has the given
		// connector class.
		return this.getNode("/Configure/Call[@name='addConnector']/Arg/New[@class='" + connectorClass + "']/Set[@name='port']");
	}
	
	private String getJettyPort(String connectorClass, String protocol) throws XPathExpressionException {
		String port = null;

		Node jettyPortElement = this.getJettyPortElement(connectorClass);
		port = jettyPortElement.getTextContent();
		// An empty port text is treated as missing and reported with the file path and protocol.
		if (port != null && port.length() == 0)
			port = null;
		if (port == null) {
			throw new RuntimeException(String.format("Jetty %1$s port could not be read in %2$s.", protocol, this.xmlFile.getAbsolutePath()));
		}

		return port;
	}

	public String getJettyHTTPPort() throws XPathExpressionException {
		return this.getJettyPort(XmlInfo.JETTYHTTPCLASS, "http");
	}

	public String getJettyHTTPSPort() throws XPathExpressionException {
		return this.getJettyPort(XmlInfo.JETTYHTTPSCLASS, "https");
	}

	/**
	 * Returns true only when the JOC servlet's resourceBase param-value was changed; the
	 * comparison is exact and untrimmed.
	 */
	public boolean updateJOCResourceBase(String resourceBase) throws XPathExpressionException {

		Node jocResourceBaseParamValue = this
				.getNode("/web-app/servlet[servlet-name/text()='JOC']/init-param[param-name/text()='resourceBase']/param-value");
		String value = jocResourceBaseParamValue.getTextContent();

		if (value.equals(resourceBase)) {
			return false;
		} else {
			jocResourceBaseParamValue.setTextContent(resourceBase);
			return true;
		}
	}

	/**
	 * Pair with appendAliasesInServlet, which appends without checking, to avoid a duplicate
	 * aliases param.
	 */
	public boolean hasAliasesInServlet(String servletName) throws XPathExpressionException {
		Node servletNode = this.getNode("/web-app/servlet[servlet-name/text()='" + servletName
				+ "' and init-param/param-name/text()='aliases']");
		return servletNode != null;
	}

	public void appendAliasesInServlet(String servletName) throws XPathExpressionException {

		// Builds
		// <init-param><param-name>aliases</param-name><param-value>true</param-value></init-param>
		// and adds it as the last child of the first servlet with that name.
		Element initName = this.dom.createElement("init-param");
		Element paramName = this.dom.createElement("param-name");
		Element paramValue = this.dom.createElement("param-value");

		paramName.setTextContent("aliases");
		paramValue.setTextContent("true");
		initName.appendChild(paramName);
		initName.appendChild(paramValue);

		Element defaultServlet = this.getElement("/web-app/servlet[servlet-name/text()='" + servletName + "']");
		defaultServlet.appendChild(initName);
	}

	/**
	 * Works in two steps: it finds the name of a Jersey ServletContainer servlet whose packages
	 * param equals initParamValue, then looks for a mapping with that name. It returns false if
	 * either step finds nothing.
	 */
	public boolean hasJerseyRestService(String initParamValue) throws XPathExpressionException {
		Node servletNode = this
				.getNode("/web-app/servlet[servlet-class/text()='com.sun.jersey.spi.container.servlet.ServletContainer' and init-param/param-name/text() = 'com.sun.jersey.config.property.packages' and init-param/param-value/text() = '"
						+ initParamValue + "']/servlet-name");
		Node servletMappingNode = null;
		if (servletNode != null) {
			servletMappingNode = this.getNode("/web-app/servlet-mapping[servlet-name/text()='" + servletNode.getTextContent()
					+ "' and url-pattern/text()='/rest/*']");
		}

		return servletMappingNode != null;
	}

	public void appendJerseyRestService(String initParamValue, String mappingUrlPattern)
			throws XPathExpressionException {

		// The same name in servlet-name and the mapping's servlet-name ties the two new elements
		// together.
		String strServletName = "Jersey REST Service";
		Element servlet = this.dom.createElement("servlet");
		Element servletName = this.dom.createElement("servlet-name");
		servletName.setTextContent(strServletName);
		Element servletClass = this.dom.createElement("servlet-class");
		servletClass.setTextContent("com.sun.jersey.spi.container.servlet.ServletContainer");
		Element servletInitParam = this.dom.createElement("init-param");
		Element servletInitParamName = this.dom.createElement("param-name");
		servletInitParamName.setTextContent("com.sun.jersey.config.property.packages");
		Element servletInitParamValue = this.dom.createElement("param-value");
		servletInitParamValue.setTextContent(initParamValue);
		Element servletMapping = this.dom.createElement("servlet-mapping");
		Element servletMappingName = this.dom.createElement("servlet-name");
		servletMappingName.setTextContent(strServletName);
		Element servletMappingUrlPattern = this.dom.createElement("url-pattern");
		servletMappingUrlPattern.setTextContent(mappingUrlPattern);

		servletInitParam.appendChild(servletInitParamName);
		servletInitParam.appendChild(servletInitParamValue);
		servlet.appendChild(servletName);
		servlet.appendChild(servletClass);
		servlet.appendChild(servletInitParam);
		servletMapping.appendChild(servletMappingName);
		servletMapping.appendChild(servletMappingUrlPattern);

		// This tab text node goes only before the servlet, for layout.
		Text txt = this.dom.createTextNode("\t\t");

		// Both new elements are added after all existing children of web-app.
		Element webApp = this.getElement("/web-app");
		webApp.appendChild(txt);
		webApp.appendChild(servlet);
		webApp.appendChild(servletMapping);
	}

	/**
	 * Returns the first matching node in document order, or null; getElement casts the result, so
	 * its expression must select an element.
	 */
	public Node getNode(String xpathExpr) throws XPathExpressionException {
		return (Node) xPath.evaluate(xpathExpr, dom, XPathConstants.NODE);
	}

	public Element getElement(String xpathExpr) throws XPathExpressionException {
		return (Element) xPath.evaluate(xpathExpr, dom, XPathConstants.NODE);
	}

	public NodeList getNodeList(String xpathExpr) throws XPathExpressionException {
		return (NodeList) xPath.evaluate(xpathExpr, dom, XPathConstants.NODESET);
	}

	/**
	 * Evaluates to the string value of the first matching node; an empty result or no match gives
	 * defaultValue.
	 */
	public String getAttributeValue(String xpathExpr, String defaultValue) throws XPathExpressionException {
		String value = (String) xPath.evaluate(xpathExpr, dom, XPathConstants.STRING);
		if (value == null || value.length() == 0)
			value = defaultValue;
		return value;
	}

	public boolean schedulerXmlHasBaseElement(String... basefilenames) {
		String xpathExpr = "/spooler/config/base[";
		for (int i = 0; i < basefilenames.length; i++) {
			xpathExpr += "@file='" + basefilenames[i] + "'";
			if (i < basefilenames.length - 1)
				xpathExpr += " or ";
		}
		xpathExpr += "]";
		return this.hasElement(xpathExpr);
	}

	/**
	 * An invalid expression is reported as false, the same as no match.
	 */
	public boolean hasElement(String xpathExpr) {
		try {
			return this.getNode(xpathExpr) != null;
		} catch (XPathExpressionException e) {
			return false;
		}
	}
}
