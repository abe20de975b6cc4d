/*
 * Checks that the JAXB-mapped event classes Objects and Scheduler of this package read from and
 * write to XML as expected. One shared context serves both roots: read unmarshals a string and
 * write marshals an object, so read(write(x)) is a round trip. The tests cover attribute mapping,
 * child order on output, an optional port and timestamps with a zone offset.
 */
package com.jalsavex.scheduler.model.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.Test;

class EventsXmlTest {

    /**
     * A JAXBContext may be shared, so it is built once, while read and write make a fresh
     * unmarshaller or marshaller on each call.
     */
    private static final JAXBContext CONTEXT = newContext();

    private static JAXBContext newContext() {
        try {
            // Objects is this package's class, not java.util.Objects; the checked JAXBException is
            // wrapped so that a static field initializer can call this.
            return JAXBContext.newInstance(Objects.class, Scheduler.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(String xml) throws Exception {
        return CONTEXT.createUnmarshaller().unmarshal(new StringReader(xml));
    }

    private static String write(Object events) throws Exception {
        StringWriter out = new StringWriter();
        CONTEXT.createMarshaller().marshal(events, out);
        return out.toString();
    }

    @Test
    void readsAndWritesTheEventsXml() throws Exception {
        // An empty <Log/> still yields a Log object, while the absent Order stays null.
        Objects objects = (Objects) read("<Objects><Log/><Folder type='folder' path='/a/b' name='b' timestamp='2026-12-15T10:00:00Z'/>"
                + "<Job>hello</Job></Objects>");
        assertNotNull(objects.getLog());
        assertNull(objects.getOrder());
        assertEquals("/a/b", objects.getFolder().getPath());
        assertEquals("b", objects.getFolder().getName());
        assertNotNull(objects.getJob());

        Objects again = (Objects) read(write(objects));
        assertEquals("folder", again.getFolder().getType());
        assertEquals(objects.getFolder().getTimestamp(), again.getFolder().getTimestamp());

        Scheduler scheduler = (Scheduler) read("<Scheduler id='s1' hostname='host' port='4444' httpUrl='http://host:40444' version='1.0'/>");
        assertEquals(Integer.valueOf(4444), scheduler.getPort());
        assertEquals("s1", ((Scheduler) read(write(scheduler))).getId());
    }

    @Test
    void childrenAreWrittenInPropOrder() throws Exception {
        Objects objects = new Objects();
        objects.setFolder(new Folder());
        objects.setOrder(new Order());
        objects.setLog(new Log());
        String xml = write(objects);
        // Children are set in the order Folder, Order, Log but must come out as Log, Order,
        // Folder, so the class mapping fixes the order, not the setter calls.
        assertTrue(xml.indexOf("<Log") < xml.indexOf("<Order") && xml.indexOf("<Order") < xml.indexOf("<Folder"), xml);
    }

    @Test
    void anAbsentPortStaysNullAndIsNotWritten() throws Exception {
        // A missing port attribute reads as a null Integer, not 0, and writing the object leaves
        // the attribute out.
        Scheduler scheduler = (Scheduler) read("<Scheduler id='s1'/>");
        assertNull(scheduler.getPort());
        assertTrue(!write(scheduler).contains("port"));
    }

    @Test
    void theTimestampIsReadAsDateTimeWithItsOffset() throws Exception {
        Folder folder = ((Objects) read("<Objects><Folder timestamp='2026-12-15T10:00:00+01:30'/></Objects>")).getFolder();
        // An offset of +01:30 is reported as 90 minutes, and 10:00 at that offset is the same
        // instant as 08:30 UTC, compared here in epoch milliseconds.
        assertEquals(90, folder.getTimestamp().getTimezone());
        assertEquals(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-12-15T08:30:00Z").toGregorianCalendar().getTimeInMillis(),
                folder.getTimestamp().toGregorianCalendar().getTimeInMillis());
    }
}
