/*
 * Unmarshals the XML file named by the first argument with a JAXB context that knows both Objects
 * and Scheduler, so the file's root element decides which one comes back. A Scheduler has its
 * fields printed on one line. Any other result is cast to Objects and its parts are reported, with
 * job and job chain passed through describe.
 */
package com.jalsavex.scheduler.model.events;

import java.io.File;

import javax.xml.bind.JAXBContext;

import org.w3c.dom.Element;

/**
 * Reads an events XML file, an Objects with its children or a Scheduler, and prints what was read.
 */
public class EventsExample {

    public static void main(String[] args) throws Exception {
        Object read = JAXBContext.newInstance(Objects.class, Scheduler.class).createUnmarshaller().unmarshal(new File(args[0]));
        if (read instanceof Scheduler) {
            Scheduler scheduler = (Scheduler) read;
            System.out.printf("Scheduler id=%s hostname=%s port=%s httpUrl=%s version=%s%n", scheduler.getId(), scheduler.getHostname(),
                    scheduler.getPort(), scheduler.getHttpUrl(), scheduler.getVersion());
        } else {
            // The cast rests on Objects and Scheduler being the only two root types in the
            // context.
            Objects objects = (Objects) read;
            System.out.println("Objects");
            System.out.println("  Log: " + (objects.getLog() != null ? "present" : "absent"));
            System.out.println("  Order: " + (objects.getOrder() != null ? "present" : "absent"));
            Folder folder = objects.getFolder();
            if (folder != null) {
                System.out.printf("  Folder type=%s path=%s name=%s timestamp=%s%n", folder.getType(), folder.getPath(), folder.getName(),
                        folder.getTimestamp());
            }
            System.out.println("  Job: " + describe(objects.getJob()));
            System.out.println("  JobChain: " + describe(objects.getJobChain()));
        }
    }

    /** Job and JobChain have no class of their own; JAXB hands over their elements. */
    private static String describe(Object child) {
        // A DOM element is shown as its tag name and trimmed text.
        if (child instanceof Element) {
            Element element = (Element) child;
            return element.getTagName() + " " + element.getTextContent().trim();
        }
        // Anything else is printed as String.valueOf gives it, so a missing child shows as "null".
        return String.valueOf(child);
    }
}
