package com.jalsavex.scheduler.model.events;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the marshalled child order as Log, Order, Folder, Job, JobChain, and every bound
 * field must be listed. Renaming a field without updating this list makes JAXB context creation
 * fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "log",
    "order",
    "folder",
    "job",
    "jobChain"
})
@XmlRootElement(name = "Objects")
public class Objects {

    // XML element names are capitalized and differ from the field names, so the name attribute
    // must stay if fields are renamed. required is not enforced when parsing, and an absent child
    // leaves its field null.
    @XmlElement(name = "Log", required = true)
    protected Log log;
    @XmlElement(name = "Order", required = true)
    protected Order order;
    @XmlElement(name = "Folder", required = true)
    protected Folder folder;
    // Typed as Object, so JAXB binds no fixed class here. Callers must check the runtime type
    // before casting, and the same applies to jobChain.
    @XmlElement(name = "Job", required = true)
    protected Object job;
    @XmlElement(name = "JobChain", required = true)
    protected Object jobChain;

    /**
     * Gets the value of the log property.
     * 
     * @return
     *     possible object is
     *     {@link Log }
     *     
     */
    public Log getLog() {
        return log;
    }

    /**
     * Sets the value of the log property.
     * 
     * @param value
     *     allowed object is
     *     {@link Log }
     *     
     */
    public void setLog(Log value) {
        this.log = value;
    }

    /**
     * Gets the value of the order property.
     * 
     * @return
     *     possible object is
     *     {@link Order }
     *     
     */
    public Order getOrder() {
        return order;
    }

    /**
     * Sets the value of the order property.
     * 
     * @param value
     *     allowed object is
     *     {@link Order }
     *     
     */
    public void setOrder(Order value) {
        this.order = value;
    }

    /**
     * Gets the value of the folder property.
     * 
     * @return
     *     possible object is
     *     {@link Folder }
     *     
     */
    public Folder getFolder() {
        return folder;
    }

    /**
     * Sets the value of the folder property.
     * 
     * @param value
     *     allowed object is
     *     {@link Folder }
     *     
     */
    public void setFolder(Folder value) {
        this.folder = value;
    }

    /**
     * Gets the value of the job property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getJob() {
        return job;
    }

    /**
     * Sets the value of the job property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setJob(Object value) {
        this.job = value;
    }

    /**
     * Gets the value of the jobChain property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getJobChain() {
        return jobChain;
    }

    /**
     * Sets the value of the jobChain property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setJobChain(Object value) {
        this.jobChain = value;
    }

}
