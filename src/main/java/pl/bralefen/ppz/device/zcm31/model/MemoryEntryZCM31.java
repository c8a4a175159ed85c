/*
 * Holds one ZCM31 memory entry as JavaFX properties and turns its pause times and delay into a
 * fixed-size settings page of bytes. Two constructors set the five values. The getters hand out
 * the live property objects, so views can bind to and edit them. settingsToByteArray reads
 * whatever the properties hold at the moment it is called. A static, ordered city-to-Coordinates
 * table and a list of its names are built once when the class loads and are shared by every
 * instance; nothing in this class copies a chosen city into the longitude and latitude properties.
 */
package pl.bralefen.ppz.device.zcm31.model;

import com.google.common.collect.ImmutableMap;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import pl.bralefen.ppz.app.models.Coordinates;

/**
 * Each instance owns its five property objects for its whole life; the fields are final, so only
 * the values inside them change, never the property objects that listeners or bindings attach to.
 */
public class MemoryEntryZCM31
{
    /**
     * Longitude and latitude are plain doubles with no range check, and settingsToByteArray does
     * not write them.
     */
    private final DoubleProperty longitudeProperty;
    private final DoubleProperty latitudeProperty;
    /**
     * Kept as a full int here, but narrowed to a single byte when the settings page is built.
     */
    private final IntegerProperty delayProperty;
    /**
     * Both pause times must be non-null by the time settingsToByteArray runs, because it calls
     * getHour and getMinute on them directly.
     */
    private final ObjectProperty<LocalTime> nightPauseStartProperty;
    private final ObjectProperty<LocalTime> nightPauseStopProperty;

    /**
     * Guava's builder keeps insertion order, so iterating the map follows the order of the put
     * calls below. A repeated key, or a null key or value, would make build() throw during class
     * initialisation and leave the class unusable. Each value is built from two groups, each of
     * two whole numbers and a direction string.
     */
    public static final Map<String, Coordinates> cityCordsMap = ImmutableMap.
            <String, Coordinates>builder()
            .put("Belchatów", new Coordinates(51, 22, "N", 19, 22, "E"))
            .put("Będzin", new Coordinates(50, 20, "N", 19, 7, "E"))
            .put("Biała Podlaska", new Coordinates(52, 2, "N", 23, 7, "E"))
            .put("Białystok", new Coordinates(53, 7, "N", 23, 10, "E"))
            .put("Bielsko-Biała", new Coordinates(49, 50, "N", 19, 4, "E"))
            .put("Bydgoszcz", new Coordinates(53, 7, "N", 18, 0, "E"))
            .put("Bytom", new Coordinates(50, 23, "N", 18, 54, "E"))
            .put("Chełm", new Coordinates(51, 9, "N", 23, 29, "E"))
            .put("Chorzów", new Coordinates(50, 18, "N", 18, 57, "E"))
            .put("Ciechanów", new Coordinates(52, 52, "N", 20, 38, "E"))
            .put("Częstochowa", new Coordinates(50, 48, "N", 19, 7, "E"))
            .put("Dąbrowa Górnicza", new Coordinates(50, 19, "N", 19, 16, "E"))
            .put("Dębica", new Coordinates(50, 3, "N", 21, 25, "E"))
            .put("Elbląg", new Coordinates(54, 6, "N", 19, 24, "E"))
            .put("Ełk", new Coordinates(53, 49, "N", 22, 21, "E"))
            .put("Gdańsk", new Coordinates(54, 22, "N", 18, 38, "E"))
            .put("Gdynia", new Coordinates(54, 30, "N", 18, 32, "E"))
            .put("Gliwice", new Coordinates(50, 17, "N", 18, 40, "E"))
            .put("Głogów", new Coordinates(51, 39, "N", 16, 5, "E"))
            .put("Gniezno", new Coordinates(52, 32, "N", 17, 36, "E"))
            .put("Gorzów Wielkopolski", new Coordinates(52, 44, "N", 15, 15, "E"))
            .put("Grudziądz", new Coordinates(53, 30, "N", 18, 47, "E"))
            .put("Hrubieszów", new Coordinates(50, 49, "N", 23, 53, "E"))
            .put("Iława", new Coordinates(53, 36, "N", 19, 34, "E"))
            .put("Inowrocław", new Coordinates(52, 40, "N", 18, 16, "E"))
            .put("Jarosław", new Coordinates(50, 1, "N", 22, 41, "E"))
            .put("Jastrzębie-Zdrój", new Coordinates(49, 57, "N", 18, 35, "E"))
            .put("Jaworzno", new Coordinates(50, 8, "N", 19, 16, "E"))
            .put("Jelenia Góra", new Coordinates(50, 54, "N", 15, 44, "E"))
            .put("Kalisz", new Coordinates(51, 45, "N", 18, 5, "E"))
            .put("Katowice", new Coordinates(50, 15, "N", 19, 0, "E"))
            .put("Kędzierzyn-Koźle", new Coordinates(50, 20, "N", 18, 12, "E"))
            .put("Kielce", new Coordinates(50, 53, "N", 20, 37, "E"))
            .put("Kłodzko", new Coordinates(50, 26, "N", 16, 40, "E"))
            .put("Kołobrzeg", new Coordinates(54, 10, "N", 15, 34, "E"))
            .put("Konin", new Coordinates(52, 13, "N", 18, 16, "E"))
            .put("Koszalin", new Coordinates(54, 11, "N", 16, 11, "E"))
            .put("Kraków", new Coordinates(50, 4, "N", 19, 56, "E"))
            .put("Krosno", new Coordinates(49, 41, "N", 21, 45, "E"))
            .put("Kutno", new Coordinates(52, 14, "N", 19, 22, "E"))
            .put("Legionowo", new Coordinates(52, 24, "N", 20, 57, "E"))
            .put("Legnica", new Coordinates(51, 13, "N", 16, 10, "E"))
            .put("Leszno", new Coordinates(51, 51, "N", 16, 34, "E"))
            .put("Lębork", new Coordinates(54, 33, "N", 17, 45, "E"))
            .put("Lubin", new Coordinates(51, 24, "N", 16, 12, "E"))
            .put("Lublin", new Coordinates(51, 14, "N", 22, 34, "E"))
            .put("Łomża", new Coordinates(53, 10, "N", 22, 5, "E"))
            .put("Łódż", new Coordinates(51, 47, "N", 19, 28, "E"))
            .put("Mielec", new Coordinates(50, 17, "N", 21, 26, "E"))
            .put("Mysłowice", new Coordinates(50, 14, "N", 19, 8, "E"))
            .put("Nowy Sącz", new Coordinates(49, 37, "N", 20, 42, "E"))
            .put("Nysa", new Coordinates(50, 28, "N", 17, 20, "E"))
            .put("Olsztyn", new Coordinates(53, 47, "N", 20, 30, "E"))
            .put("Opole", new Coordinates(50, 40, "N", 17, 56, "E"))
            .put("Ostrołęka", new Coordinates(53, 4, "N", 21, 34, "E"))
            .put("Ostrowiec Świętokrzyski", new Coordinates(50, 56, "N", 21, 24, "E"))
            .put("Ostrów Wielkopolski", new Coordinates(51, 39, "N", 17, 42, "E"))
            .put("Pabianice", new Coordinates(51, 39, "N", 19, 23, "E"))
            .put("Piekary Śląskie", new Coordinates(50, 23, "N", 18, 57, "E"))
            .put("Piła", new Coordinates(53, 9, "N", 16, 44, "E"))
            .put("Piotrków Trybunalski", new Coordinates(51, 24, "N", 19, 41, "E"))
            .put("Płock", new Coordinates(52, 33, "N", 19, 42, "E"))
            .put("Poznań", new Coordinates(52, 24, "N", 16, 54, "E"))
            .put("Pruszków", new Coordinates(52, 10, "N", 20, 48, "E"))
            .put("Przemyśl", new Coordinates(49, 47, "N", 22, 46, "E"))
            .put("Puławy", new Coordinates(51, 25, "N", 21, 58, "E"))
            .put("Racibórz", new Coordinates(50, 5, "N", 18, 14, "E"))
            .put("Radom", new Coordinates(51, 24, "N", 21, 10, "E"))
            .put("Radomsko", new Coordinates(51, 4, "N", 19, 27, "E"))
            .put("Ruda Śląska", new Coordinates(50, 16, "N", 18, 42, "E"))
            .put("Rybnik", new Coordinates(50, 5, "N", 18, 33, "E"))
            .put("Rzeszów", new Coordinates(50, 1, "N", 22, 0, "E"))
            .put("Sanok", new Coordinates(49, 33, "N", 22, 13, "E"))
            .put("Siedlce", new Coordinates(52, 10, "N", 22, 16, "E"))
            .put("Siemianowice Śląskie", new Coordinates(50, 18, "N", 19, 1, "E"))
            .put("Sieradz", new Coordinates(51, 36, "N", 18, 45, "E"))
            .put("Skarżysko-Kamienna", new Coordinates(51, 7, "N", 20, 55, "E"))
            .put("Skierniewice", new Coordinates(51, 57, "N", 20, 8, "E"))
            .put("Słupsk", new Coordinates(54, 28, "N", 17, 2, "E"))
            .put("Sosnowiec", new Coordinates(50, 19, "N", 19, 10, "E"))
            .put("Stalowa Wola", new Coordinates(50, 35, "N", 22, 3, "E"))
            .put("Starachowice", new Coordinates(51, 3, "N", 21, 4, "E"))
            .put("Stargard Szczeciński", new Coordinates(53, 20, "N", 15, 2, "E"))
            .put("Starogard Gdański", new Coordinates(53, 58, "N", 18, 32, "E"))
            .put("Suwałki", new Coordinates(54, 5, "N", 22, 56, "E"))
            .put("Szczecin", new Coordinates(53, 25, "N", 14, 25, "E"))
            .put("Świdnica", new Coordinates(50, 51, "N", 16, 25, "E"))
            .put("Świętochłowice", new Coordinates(50, 17, "N", 18, 54, "E"))
            .put("Tarnobrzeg", new Coordinates(50, 35, "N", 21, 41, "E"))
            .put("Tarnowskie Góry", new Coordinates(50, 27, "N", 18, 52, "E"))
            .put("Tarnów", new Coordinates(50, 2, "N", 21, 0, "E"))
            .put("Tczew", new Coordinates(54, 6, "N", 18, 43, "E"))
            .put("Tomaszów Mazowiecki", new Coordinates(51, 31, "N", 20, 1, "E"))
            .put("Toruń", new Coordinates(53, 2, "N", 18, 37, "E"))
            .put("Tychy", new Coordinates(50, 8, "N", 18, 59, "E"))
            .put("Wałbrzych", new Coordinates(50, 47, "N", 16, 17, "E"))
            .put("Warszawa", new Coordinates(52, 14, "N", 21, 0, "E"))
            .put("Wejherowo", new Coordinates(54, 36, "N", 18, 15, "E"))
            .put("Władysławowo", new Coordinates(54, 50, "N", 18, 19, "E"))
            .put("Włocławek", new Coordinates(52, 39, "N", 19, 3, "E"))
            .put("Wodzisław Śląski", new Coordinates(50, 0, "N", 18, 27, "E"))
            .put("Wrocław", new Coordinates(51, 7, "N", 17, 2, "E"))
            .put("Zabrze", new Coordinates(50, 18, "N", 18, 47, "E"))
            .put("Zamość", new Coordinates(50, 43, "N", 23, 16, "E"))
            .put("Zawiercie", new Coordinates(50, 30, "N", 19, 25, "E"))
            .put("Zgierz", new Coordinates(51, 51, "N", 19, 25, "E"))
            .put("Zielona Góra", new Coordinates(51, 56, "N", 15, 30, "E"))
            .put("Żory", new Coordinates(50, 3, "N", 18, 42, "E"))
            .build();

    /**
     * The names are copied into a new ArrayList in the map's insertion order, from Belchatów to
     * Żory. The list can be changed and is shared statically, but adding or removing names here
     * leaves cityCordsMap untouched.
     */
    public static final List<String> cities = new ArrayList<>(cityCordsMap.keySet());

    /**
     * The default entry has longitude 19.9, latitude 39.0, a delay of 30 and a night pause from
     * 10:10 to 20:00. Delegating to the five-argument constructor keeps all field setup in one
     * place.
     */
    public MemoryEntryZCM31()
    {
        this(19.9, 39.0, 30, LocalTime.of(10, 10), LocalTime.of(20, 0));
    }

    /**
     * No validation is done: any double, any int and even null times are stored as given. A null
     * time only fails later, with a NullPointerException, when settingsToByteArray reads it.
     */
    public MemoryEntryZCM31(double longitude, double latitude, int delay, LocalTime nightPauseStart, LocalTime nightPauseStop)
    {
        longitudeProperty = new SimpleDoubleProperty(longitude);
        latitudeProperty = new SimpleDoubleProperty(latitude);
        delayProperty = new SimpleIntegerProperty(delay);
        nightPauseStartProperty = new SimpleObjectProperty(nightPauseStart);
        nightPauseStopProperty = new SimpleObjectProperty(nightPauseStop);
    }

    /**
     * Returns the property itself rather than its value, so a caller's set or bind updates this
     * entry directly.
     */
    public DoubleProperty getLongitudeProperty()
    {
        return longitudeProperty;
    }

    public DoubleProperty getLatitudeProperty()
    {
        return latitudeProperty;
    }

    /**
     * The start time read for bytes 0 and 1 of the settings page.
     */
    public ObjectProperty<LocalTime> getNightPauseStartProperty()
    {
        return nightPauseStartProperty;
    }

    /**
     * The stop time read for bytes 2 and 3 of the settings page.
     */
    public ObjectProperty<LocalTime> getNightPauseStopProperty()
    {
        return nightPauseStopProperty;
    }

    /**
     * Its current int value is written, narrowed to a byte, into bytes 4 and 5.
     */
    public IntegerProperty getDelayProperty()
    {
        return delayProperty;
    }

    /**
     * The settings page: night pause start hour, minute, stop hour, minute, then the delay twice.
     */
    public byte[] settingsToByteArray()
    {
        // Sixteen bytes are allocated but only the first six are assigned; Java zero-fills new
        // arrays, so bytes 6 to 15 are always 0.
        byte[] settingsArray = new byte[16];
        // LocalTime hours (0 to 23) and minutes (0 to 59) always fit in a signed byte, so these
        // casts keep the exact value; a start of 22:30 gives bytes 22 and 30.
        settingsArray[0] = (byte) nightPauseStartProperty.get().getHour();
        settingsArray[1] = (byte) nightPauseStartProperty.get().getMinute();
        settingsArray[2] = (byte) nightPauseStopProperty.get().getHour();
        settingsArray[3] = (byte) nightPauseStopProperty.get().getMinute();
        // The cast keeps only the low 8 bits of the delay: 30 stays 30, 200 becomes -56 (bit
        // pattern 0xC8), and 300 wraps to 44. The same byte is written to both slots.
        settingsArray[4] = (byte) delayProperty.get();
        settingsArray[5] = (byte) delayProperty.get();
        // A new array is built on every call, so a caller changing it does not affect this entry.
        return settingsArray;
    }
}
