package pl.bralefen.ppz.device.zcm32.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Files written through this wrapper have the root element zcm32. Renaming it stops earlier files
 * from unmarshalling.
 */
@XmlRootElement(name = "zcm32")
public class ZCM32XMLWrapper
{
    /**
     * Coordinates are stored as whole degrees and whole minutes plus a direction string, so no
     * fraction of a minute survives a save and load.
     */
    private int longitudeDegres;
    private int longitudeMinutes;
    private String longitudeDirection;
    private int latitudeDegres;
    private int latitudeMinutes;
    private String latitudeDirection;
    private int utcOffset;
    /**
     * Channel 1 fields end in CH1, but their accessors do not. JAXB names elements after the
     * accessor property, so channel 1 is written as delayOn, delayOff, delayActive, pauseStart and
     * pauseOff, and channel 2 keeps the CH2 suffix.
     */
    private int delayOnCH1;
    private int delayOffCH1;
    private boolean delayActiveCH1;
    private int pauseStartCH1;
    private int pauseOffCH1;
    private int delayOnCH2;
    private int delayOffCH2;
    private boolean delayActiveCH2;
    private int pauseStartCH2;
    private int pauseOffCH2;

    /**
     * @return the longitudeDegres
     */
    public int getLongitudeDegres()
    {
        return longitudeDegres;
    }

    /**
     * @param longitudeDegres the longitudeDegres to set
     */
    @XmlElement
    public void setLongitudeDegres(int longitudeDegres)
    {
        this.longitudeDegres = longitudeDegres;
    }

    /**
     * @return the longitudeMinutes
     */
    public int getLongitudeMinutes()
    {
        return longitudeMinutes;
    }

    /**
     * @param longitudeMinutes the longitudeMinutes to set
     */
    @XmlElement
    public void setLongitudeMinutes(int longitudeMinutes)
    {
        this.longitudeMinutes = longitudeMinutes;
    }

    /**
     * @return the longitudeDirection
     */
    public String getLongitudeDirection()
    {
        return longitudeDirection;
    }

    /**
     * @param longitudeDirection the longitudeDirection to set
     */
    @XmlElement
    public void setLongitudeDirection(String longitudeDirection)
    {
        this.longitudeDirection = longitudeDirection;
    }

    /**
     * @return the latitudeDegres
     */
    public int getLatitudeDegres()
    {
        return latitudeDegres;
    }

    /**
     * @param latitudeDegres the latitudeDegres to set
     */
    @XmlElement
    public void setLatitudeDegres(int latitudeDegres)
    {
        this.latitudeDegres = latitudeDegres;
    }

    /**
     * @return the latitudeMinutes
     */
    public int getLatitudeMinutes()
    {
        return latitudeMinutes;
    }

    /**
     * @param latitudeMinutes the latitudeMinutes to set
     */
    @XmlElement
    public void setLatitudeMinutes(int latitudeMinutes)
    {
        this.latitudeMinutes = latitudeMinutes;
    }

    /**
     * @return the latitudeDirection
     */
    public String getLatitudeDirection()
    {
        return latitudeDirection;
    }

    /**
     * @param latitudeDirection the latitudeDirection to set
     */
    @XmlElement
    public void setLatitudeDirection(String latitudeDirection)
    {
        this.latitudeDirection = latitudeDirection;
    }

    /**
     * @return the utcOffset
     */
    public int getUtcOffset()
    {
        return utcOffset;
    }

    /**
     * @param utcOffset the utcOffset to set
     */
    @XmlElement
    public void setUtcOffset(int utcOffset)
    {
        this.utcOffset = utcOffset;
    }

    /**
     * @return the delayOn
     */
    public int getDelayOn()
    {
        return delayOnCH1;
    }

    /**
     * @param delayOn the delayOn to set
     */
    @XmlElement
    public void setDelayOn(int delayOn)
    {
        this.delayOnCH1 = delayOn;
    }

    /**
     * @return the delayOff
     */
    public int getDelayOff()
    {
        return delayOffCH1;
    }

    /**
     * @param delayOff the delayOff to set
     */
    @XmlElement
    public void setDelayOff(int delayOff)
    {
        this.delayOffCH1 = delayOff;
    }

    /**
     * @return the delayActive
     */
    public boolean isDelayActive()
    {
        return delayActiveCH1;
    }

    /**
     * @param delayActive the delayActive to set
     */
    @XmlElement
    public void setDelayActive(boolean delayActive)
    {
        this.delayActiveCH1 = delayActive;
    }

    /**
     * @return the pauseStart
     */
    public int getPauseStart()
    {
        return pauseStartCH1;
    }

    /**
     * @param pauseStart the pauseStart to set
     */
    @XmlElement
    public void setPauseStart(int pauseStart)
    {
        this.pauseStartCH1 = pauseStart;
    }

    /**
     * @return the pauseOff
     */
    public int getPauseOff()
    {
        return pauseOffCH1;
    }

    /**
     * @param pauseOff the pauseOff to set
     */
    @XmlElement
    public void setPauseOff(int pauseOff)
    {
        this.pauseOffCH1 = pauseOff;
    }

    /**
     * @return the delayOnCH2
     */
    public int getDelayOnCH2()
    {
        return delayOnCH2;
    }

    /**
     * @param delayOnCH2 the delayOnCH2 to set
     */
    @XmlElement
    public void setDelayOnCH2(int delayOnCH2)
    {
        this.delayOnCH2 = delayOnCH2;
    }

    /**
     * @return the delayOffCH2
     */
    public int getDelayOffCH2()
    {
        return delayOffCH2;
    }

    /**
     * @param delayOffCH2 the delayOffCH2 to set
     */
    @XmlElement
    public void setDelayOffCH2(int delayOffCH2)
    {
        this.delayOffCH2 = delayOffCH2;
    }

    /**
     * @return the delayActiveCH2
     */
    public boolean isDelayActiveCH2()
    {
        return delayActiveCH2;
    }

    /**
     * @param delayActiveCH2 the delayActiveCH2 to set
     */
    @XmlElement
    public void setDelayActiveCH2(boolean delayActiveCH2)
    {
        this.delayActiveCH2 = delayActiveCH2;
    }

    /**
     * @return the pauseStartCH2
     */
    public int getPauseStartCH2()
    {
        return pauseStartCH2;
    }

    /**
     * @param pauseStartCH2 the pauseStartCH2 to set
     */
    @XmlElement
    public void setPauseStartCH2(int pauseStartCH2)
    {
        this.pauseStartCH2 = pauseStartCH2;
    }

    /**
     * @return the pauseOffCH2
     */
    public int getPauseOffCH2()
    {
        return pauseOffCH2;
    }

    /**
     * @param pauseOffCH2 the pauseOffCH2 to set
     */
    @XmlElement
    public void setPauseOffCH2(int pauseOffCH2)
    {
        this.pauseOffCH2 = pauseOffCH2;
    }


}
