/*
 * Holds a memory entry that adds a second channel of JavaFX properties for longitude, latitude,
 * delay and night-pause start and stop. The constructor passes its arguments to the base
 * constructor and seeds the second-channel properties from the same values, so both channels start
 * equal. Each getter returns the live property itself, so callers bind to it or edit it in place.
 */
package pl.bralefen.ppz.device.zcm32.model;

import java.time.LocalTime;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import pl.bralefen.ppz.device.zcm31.model.MemoryEntryZCM31;

public class MemoryEntryZCM32 extends MemoryEntryZCM31
{
    private final DoubleProperty longitudePropertyCh2;
    private final DoubleProperty latitudePropertyCh2;
    private final IntegerProperty delayPropertyCh2;
    private final ObjectProperty<LocalTime> nightPauseStartPropertyCh2;
    private final ObjectProperty<LocalTime> nightPauseStopPropertyCh2;

    public MemoryEntryZCM32()
    {
        // Longitude, latitude and delay start at zero. The two pause times come from separate
        // clock reads, so start and stop can differ by the time between the two calls.
        this(0.0, 0.0, 0, LocalTime.now(), LocalTime.now());
    }


    public MemoryEntryZCM32(double longitude, double latitude, int delay, LocalTime nightPauseStart, LocalTime nightPauseEnd)
    {
        super(longitude, latitude, delay, nightPauseStart, nightPauseEnd);
        longitudePropertyCh2 = new SimpleDoubleProperty(longitude);
        latitudePropertyCh2 = new SimpleDoubleProperty(latitude);
        delayPropertyCh2 = new SimpleIntegerProperty(delay);
        nightPauseStartPropertyCh2 = new SimpleObjectProperty<LocalTime>(nightPauseStart);
        nightPauseStopPropertyCh2 = new SimpleObjectProperty<LocalTime>(nightPauseEnd);
    }

    @Override
    public byte[] settingsToByteArray()
    {
        byte[] settingsArray = new byte[16];
        // TODO calculate bytes
        return settingsArray;
    }


    public DoubleProperty getLongitudePropertyCh2()
    {
        return longitudePropertyCh2;
    }


    public DoubleProperty getLatitudePropertyCh2()
    {
        return latitudePropertyCh2;
    }


    public IntegerProperty getDelayPropertyCh2()
    {
        return delayPropertyCh2;
    }


    public ObjectProperty<LocalTime> getNightPauseStartPropertyCh2()
    {
        return nightPauseStartPropertyCh2;
    }


    public ObjectProperty<LocalTime> getNightPauseStopPropertyCh2()
    {
        return nightPauseStopPropertyCh2;
    }
}
