/*
 * Holds one start/end schedule entry as a JAXB-bindable bean. Each side has an integer time, a
 * day-combination string and an active flag. Each getter and setter pair forms one property, and
 * the setter carries @XmlElement, so the property maps to a single XML element named after it.
 */
package pl.bralefen.ppz.device.zcm12.model;

import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB builds this through the implicit no-argument constructor. Elements missing from the XML
 * leave their fields at 0, null or false.
 */
public class ZCM12MemoryEntryXMLWrapper {
    private int startingTimeUs;
    private int endingTimeUs;
    private String startingDayCombination;
    private String endingDayCombination;
    private boolean isActiveStart;
    private boolean isActiveEnd;

    public int getStartingTimeUs() {
        return startingTimeUs;
    }

    @XmlElement
    public void setStartingTimeUs(int startingTimeUs) {
        this.startingTimeUs = startingTimeUs;
    }

    public int getEndingTimeUs() {
        return endingTimeUs;
    }

    @XmlElement
    public void setEndingTimeUs(int endingTimeUs) {
        this.endingTimeUs = endingTimeUs;
    }

    public String getStartingDayCombination() {
        return startingDayCombination;
    }

    @XmlElement
    public void setStartingDayCombination(String startingDayCombination) {
        this.startingDayCombination = startingDayCombination;
    }

    public String getEndingDayCombination() {
        return endingDayCombination;
    }

    @XmlElement
    public void setEndingDayCombination(String endingDayCombination) {
        this.endingDayCombination = endingDayCombination;
    }

    public boolean isActiveStart() {
        return isActiveStart;
    }

    /**
     * The property name comes from setActiveStart and isActiveStart, so it is activeStart rather
     * than the field name isActiveStart; the same applies to activeEnd.
     */
    @XmlElement
    public void setActiveStart(boolean activeStart) {
        isActiveStart = activeStart;
    }

    public boolean isActiveEnd() {
        return isActiveEnd;
    }

    @XmlElement
    public void setActiveEnd(boolean activeEnd) {
        isActiveEnd = activeEnd;
    }
}
