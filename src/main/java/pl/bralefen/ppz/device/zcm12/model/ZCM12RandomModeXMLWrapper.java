/*
 * Holds the settings of a random switching mode as a JAXB-bindable bean. They are a start and an
 * end, each with an integer time, a day-combination string and an active flag, plus an overall
 * mode flag and two integer durations. Each value is exposed as a getter and setter pair, and
 * @XmlElement on every setter maps each property to one child element. Nothing here checks or
 * relates the values to one another.
 */
package pl.bralefen.ppz.device.zcm12.model;

import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB creates this through the implicit no-argument constructor. Any element absent from the XML
 * leaves its field at 0, null or false, so an empty block reads as an inactive mode with zero
 * times.
 */
public class ZCM12RandomModeXMLWrapper {
    private int randomStartingTimeUs;
    private int randomEndingTimeUs;
    private String randomStartingDayCombination;
    private String randomEndingDayCombination;
    private boolean isRandomActiveStart;
    private boolean isRandomActiveEnd;
    /**
     * This flag is kept separately from the start and end flags, and none of the accessors here
     * combine them.
     */
    private boolean isRandomModeActive;
    /**
     * The timeOn and timeOff values are plain ints with no unit conversion or range check at this
     * level.
     */
    private int timeOn;
    private int timeOff;

    public int getRandomStartingTimeUs() {
        return randomStartingTimeUs;
    }

    @XmlElement
    public void setRandomStartingTimeUs(int randomStartingTimeUs) {
        this.randomStartingTimeUs = randomStartingTimeUs;
    }

    public int getRandomEndingTimeUs() {
        return randomEndingTimeUs;
    }

    @XmlElement
    public void setRandomEndingTimeUs(int randomEndingTimeUs) {
        this.randomEndingTimeUs = randomEndingTimeUs;
    }

    public String getRandomStartingDayCombination() {
        return randomStartingDayCombination;
    }

    @XmlElement
    public void setRandomStartingDayCombination(String randomStartingDayCombination) {
        this.randomStartingDayCombination = randomStartingDayCombination;
    }

    public String getRandomEndingDayCombination() {
        return randomEndingDayCombination;
    }

    @XmlElement
    public void setRandomEndingDayCombination(String randomEndingDayCombination) {
        this.randomEndingDayCombination = randomEndingDayCombination;
    }

    public boolean isRandomActiveStart() {
        return isRandomActiveStart;
    }

    /**
     * The element names come from the accessor names, so this one is randomActiveStart rather than
     * the field name isRandomActiveStart.
     */
    @XmlElement
    public void setRandomActiveStart(boolean randomActiveStart) {
        isRandomActiveStart = randomActiveStart;
    }

    public boolean isRandomActiveEnd() {
        return isRandomActiveEnd;
    }

    @XmlElement
    public void setRandomActiveEnd(boolean randomActiveEnd) {
        isRandomActiveEnd = randomActiveEnd;
    }

    public boolean isRandomModeActive() {
        return isRandomModeActive;
    }

    @XmlElement
    public void setRandomModeActive(boolean randomModeActive) {
        isRandomModeActive = randomModeActive;
    }

    public int getTimeOn() {
        return timeOn;
    }

    @XmlElement
    public void setTimeOn(int timeOn) {
        this.timeOn = timeOn;
    }

    public int getTimeOff() {
        return timeOff;
    }

    @XmlElement
    public void setTimeOff(int timeOff) {
        this.timeOff = timeOff;
    }
}
