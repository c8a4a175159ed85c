package pl.bralefen.ppz.device.zcm22.model;

import javax.xml.bind.annotation.XmlElement;

/**
 * Class which allows conversion of ZCM22MemoryEntry data to xml format.
 */

public class ZCM22MemoryEntryXMLWrapper {

    /**
     * Months here are numbers 1..12, unlike MemoryEntryZCM22, which keeps month names, so
     * conversion must go through INT_TO_MONTH in both directions.
     */
    private int startingTimeUs;
    private int endingTimeUs;
    private int startingDay;
    private int endingDay;
    private boolean isActiveStart;
    private boolean isActiveEnd;
    private int startingMonth;
    private int endingMonth;

    /**
     * Gets starting time of program entry in microseconds
     * @return Starting time in microseconds
     */
    public int getStartingTimeUs() {
        return startingTimeUs;
    }

    /**
     * JAXB names the element after the property (startingTimeUs here). Renaming this getter and
     * setter pair changes the tag, and existing files no longer fill the field.
     */
    @XmlElement
    public void setStartingTimeUs(int startingTimeUs) {
        this.startingTimeUs = startingTimeUs;
    }

    /**
     * Gets ending time of program entry in microseconds
     * @return Ending time in microseconds
     */
    public int getEndingTimeUs() {
        return endingTimeUs;
    }

    @XmlElement
    public void setEndingTimeUs(int endingTimeUs) {
        this.endingTimeUs = endingTimeUs;
    }

    /**
     * Get starting day
     * @return starting day as int
     */
    public int getStartingDay() {
        return startingDay;
    }

    @XmlElement
    public void setStartingDay(int startingDay) {
        this.startingDay = startingDay;
    }

    /**
     * Get ending day
     * @return ending day as int
     */
    public int getEndingDay() {
        return endingDay;
    }

    @XmlElement
    public void setEndingDay(int endingDay) {
        this.endingDay = endingDay;
    }

    /**
     * Get active state of memory entry start point
     * true - active
     * false - not active
     * @return active state of starting point in memory entry
     */
    public boolean isActiveStart() {
        return isActiveStart;
    }

    /**
     * The property is activeStart, taken from isActiveStart and setActiveStart, not from the field
     * name.
     */
    @XmlElement
    public void setActiveStart(boolean activeStart) {
        isActiveStart = activeStart;
    }

    /**
     * Get active state of memory entry end point
     * true - active
     * false - not active
     * @return active state of end point in memory entry
     */
    public boolean isActiveEnd() {
        return isActiveEnd;
    }

    @XmlElement
    public void setActiveEnd(boolean activeEnd) {
        isActiveEnd = activeEnd;
    }

    /**
     * Get month associated with beginning of memory entry
     * @return starting month as int
     */
    public int getStartingMonth() {
        return startingMonth;
    }

    @XmlElement
    public void setStartingMonth(int startingMonth) {
        this.startingMonth = startingMonth;
    }

    /**
     * Get month associated with end of memory entry
     * @return ending month as int
     */
    public int getEndingMonth() {
        return endingMonth;
    }

    @XmlElement
    public void setEndingMonth(int endingMonth) {
        this.endingMonth = endingMonth;
    }
}
