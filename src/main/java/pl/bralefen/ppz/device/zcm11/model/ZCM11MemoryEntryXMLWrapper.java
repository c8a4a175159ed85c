/*
 * JAXB bean that carries one ZCM11 program entry as plain values: two int times, two
 * day-combination labels and two active flags. JAXB reads the getters when marshalling and writes
 * the @XmlElement setters when unmarshalling.
 */
package pl.bralefen.ppz.device.zcm11.model;

import javax.xml.bind.annotation.XmlElement;

public class ZCM11MemoryEntryXMLWrapper {
    /**
     * The ints are stored exactly as given, with no conversion or range check in this class.
     */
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
     * Element names come from the accessor names, so these flags appear as activeStart and
     * activeEnd, not as the field names.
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
