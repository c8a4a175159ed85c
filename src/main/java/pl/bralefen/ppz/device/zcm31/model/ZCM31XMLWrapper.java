/*
 * Holds ZCM31 settings as a flat JAXB-bound object whose XML root element is zcm31. Each value is
 * a separate field with a getter and a setter. The @XmlElement annotations on the setters map
 * those properties to child elements. The implicit no-argument constructor lets JAXB create the
 * object before it calls the setters during unmarshalling.
 */
package pl.bralefen.ppz.device.zcm31.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "zcm31")
public class ZCM31XMLWrapper
{
    /**
     * When an element is missing from the XML being read, the int fields stay 0, delayActive stays
     * false and the String fields stay null.
     */
    private int longitudeDegres;
    private int longitudeMinutes;
    private String longitudeDirection;
    private int latitudeDegres;
    private int latitudeMinutes;
    private String latitudeDirection;
    /**
     * A plain int with no range check; whatever number the XML holds is stored.
     */
    private int utcOffset;
    private int delayOn;
    private int delayOff;
    private boolean delayActive;
    /**
     * Pause values are plain ints here, while MemoryEntryZCM31 keeps LocalTime objects; neither
     * class converts to the other.
     */
    private int pauseStart;
    private int pauseOff;
    private String city;

    public int getLongitudeDegres()
    {
        return longitudeDegres;
    }

    @XmlElement
    public void setLongitudeDegres(int longitudeDegres)
    {
        this.longitudeDegres = longitudeDegres;
    }

    public int getLongitudeMinutes()
    {
        return longitudeMinutes;
    }

    @XmlElement
    public void setLongitudeMinutes(int longitudeMinutes)
    {
        this.longitudeMinutes = longitudeMinutes;
    }

    public String getLongitudeDirection()
    {
        return longitudeDirection;
    }

    @XmlElement
    public void setLongitudeDirection(String longitudeDirection)
    {
        this.longitudeDirection = longitudeDirection;
    }

    public int getLatitudeDegres()
    {
        return latitudeDegres;
    }

    @XmlElement
    public void setLatitudeDegres(int latitudeDegres)
    {
        this.latitudeDegres = latitudeDegres;
    }

    public int getLatitudeMinutes()
    {
        return latitudeMinutes;
    }

    @XmlElement
    public void setLatitudeMinutes(int latitudeMinutes)
    {
        this.latitudeMinutes = latitudeMinutes;
    }

    public String getLatitudeDirection()
    {
        return latitudeDirection;
    }

    @XmlElement
    public void setLatitudeDirection(String latitudeDirection)
    {
        this.latitudeDirection = latitudeDirection;
    }

    public int getUtcOffset()
    {
        return utcOffset;
    }

    @XmlElement
    public void setUtcOffset(int utcOffset)
    {
        this.utcOffset = utcOffset;
    }

    public int getDelayOn()
    {
        return delayOn;
    }

    @XmlElement
    public void setDelayOn(int delayOn)
    {
        this.delayOn = delayOn;
    }

    public int getDelayOff()
    {
        return delayOff;
    }

    @XmlElement
    public void setDelayOff(int delayOff)
    {
        this.delayOff = delayOff;
    }

    public boolean isDelayActive()
    {
        return delayActive;
    }

    @XmlElement
    public void setDelayActive(boolean delayActive)
    {
        this.delayActive = delayActive;
    }

    public int getPauseStart()
    {
        return pauseStart;
    }

    @XmlElement
    public void setPauseStart(int pauseStart)
    {
        this.pauseStart = pauseStart;
    }

    public int getPauseOff()
    {
        return pauseOff;
    }

    @XmlElement
    public void setPauseOff(int pauseOff)
    {
        this.pauseOff = pauseOff;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }
}
