/*
 * JAXB bean for the ZCM11 random-mode settings. It holds the same start and end fields as a
 * program entry, all prefixed with random, plus an overall on/off flag and two int durations named
 * timeOn and timeOff. Every setter is annotated with @XmlElement, and the values pass through
 * unchanged, with no validation.
 */
package pl.bralefen.ppz.device.zcm11.model;

import javax.xml.bind.annotation.XmlElement;

public class ZCM11RandomModeXMLWrapper {
    /**
     * These store the int time values exactly as given, like the matching fields of
     * ZCM11MemoryEntryXMLWrapper.
     */
    private int randomStartingTimeUs;
    private int randomEndingTimeUs;
    /**
     * The day labels are plain strings here, so nothing checks them against the MemoryEntryZCM11
     * maskMap keys.
     */
    private String randomStartingDayCombination;
    private String randomEndingDayCombination;
    private boolean isRandomActiveStart;
    private boolean isRandomActiveEnd;
    /**
     * Kept separate from the two per-half active flags, so the XML carries all three booleans
     * independently.
     */
    private boolean isRandomModeActive;
    /**
     * The durations are ints whose unit this class does not fix, and they are stored without
     * limits.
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
     * Element names come from the accessors, so this boolean is written as randomActiveStart, and
     * the later ones as randomActiveEnd and randomModeActive.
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
