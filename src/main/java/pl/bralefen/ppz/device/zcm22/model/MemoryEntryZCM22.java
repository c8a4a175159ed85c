/*
 * Holds one program entry for the ZCM22 and packs it into the bytes sent to the device. It builds
 * on the base memory entry (program id, start and end times, active flags) by adding a start and
 * end day and month. These extra values are JavaFX properties, so dialog controls can write into
 * them. Months are stored as the names in MONTHS. The constructor turns month numbers into names
 * through INT_TO_MONTH, and toByteArray turns the names back into numbers.
 */
package pl.bralefen.ppz.device.zcm22.model;

import com.google.common.collect.ImmutableBiMap;

import java.time.LocalTime;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import pl.bralefen.ppz.app.models.MemoryEntry;

/**
 * Model class / wrapper  for line of memory entry
 */
public class MemoryEntryZCM22 extends MemoryEntry {

    /**
     * Day of month where the entry starts. Neither the constructor nor the setter checks its
     * range, and toByteArray narrows it to one byte.
     */
    private final IntegerProperty startingDayAsIntProperty;   // should be number of day
    /**
     * Start month, held as a name from MONTHS rather than a number, so it matches the items in the
     * dialog's choice boxes.
     */
    private final StringProperty startingMonthProperty;
    private final IntegerProperty endingDayAsIntProperty;   // should be number of day
    private final StringProperty endingMonthProperty;

    public static final String JANUARY = "Styczeń";
    public static final String FEBRUARY = "Luty";
    public static final String MARCH = "Marzec";
    public static final String APRIL = "Kwiecień";
    public static final String MAY = "Maj";
    public static final String JUNE = "Czerwiec";
    public static final String JULY = "Lipiec";
    public static final String AUGUST = "Sierpień";
    public static final String SEPTEMBER = "Wrzesień";
    public static final String OCTOBER = "Październik";
    public static final String NOVEMBER = "Listopad";
    public static final String DECEMBER = "Grudzień";

    /**
     * The array is in calendar order, so index i holds month i + 1; the dialog fills both month
     * choice boxes from it.
     */
    public static final String[] MONTHS = { JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER };

    /**
     * A two-way map: get turns a number from 1 to 12 into a month name, and inverse().get turns a
     * name back into its number for toByteArray. Any other key or name gives null.
     */
    public static final ImmutableBiMap<Integer, String> INT_TO_MONTH = new ImmutableBiMap.Builder<Integer, String>()
            .put(1, JANUARY)
            .put(2, FEBRUARY)
            .put(3, MARCH)
            .put(4, APRIL)
            .put(5, MAY)
            .put(6, JUNE)
            .put(7, JULY)
            .put(8, AUGUST)
            .put(9, SEPTEMBER)
            .put(10, OCTOBER)
            .put(11, NOVEMBER)
            .put(12, DECEMBER)
            .build();

    /**
     * Default constructor
     */
    public MemoryEntryZCM22() {
        // Defaults are program id 0, times 10:00 to 10:10, both points active, and day 1 of month
        // 1 for both start and end.
        this(0, LocalTime.of(10, 00), LocalTime.of(10, 10), true, true , 1, 1, 1, 1);
    }

    /**
     * Constructor with set values
     * @param programId Id of memory entry
     * @param startingTime Start time of memory entry
     * @param startingDay Day of month when memory entry starts
     * @param startingMonth Number of month when memory entry starts
     */
    public MemoryEntryZCM22(int programId, LocalTime startingTime, LocalTime endingTime, boolean isActiveStart, boolean isActiveEnd, int startingDay, int startingMonth, int endingDay, int endingMonth) {
        super(programId, startingTime, endingTime, isActiveStart, isActiveEnd);

        startingDayAsIntProperty = new SimpleIntegerProperty(startingDay);
        // A month number outside 1 to 12 leaves this property null, and toByteArray cannot convert
        // null back into a number.
        startingMonthProperty = new SimpleStringProperty(INT_TO_MONTH.get(startingMonth));
        endingDayAsIntProperty = new SimpleIntegerProperty(endingDay);
        endingMonthProperty = new SimpleStringProperty(INT_TO_MONTH.get(endingMonth));
    }

    // Property getters and setters

    public IntegerProperty getStartingDayProperty() {
        return startingDayAsIntProperty;
    }

    public int getStartingDay() {
        return startingDayAsIntProperty.get();
    }

    public void setStartingDay(int startingDay) {
        this.startingDayAsIntProperty.set(startingDay);
    }

    /**
     * Returns the same value as getStartingMonth.
     */
    public String getStartingMonthAsString() {
        return startingMonthProperty.get();
    }

    public StringProperty getStartingMonthProperty() {
        return startingMonthProperty;
    }

    public String getStartingMonth() {
        return startingMonthProperty.get();
    }

    public void setStartingMonth(String startingMonth) {
        this.startingMonthProperty.set(startingMonth);
    }


    public IntegerProperty getEndingDayProperty() {
        return endingDayAsIntProperty;
    }

    public int getEndingDay() {
        return endingDayAsIntProperty.get();
    }

    public void setEndingDay(int endingDay) {
        this.endingDayAsIntProperty.set(endingDay);
    }

    public String getEndingMonthAsString() {
        return endingMonthProperty.get();
    }

    public StringProperty getEndingMonthProperty() {
        return endingMonthProperty;
    }

    public String getEndingMonth() {
        return endingMonthProperty.get();
    }

    public void setEndingMonth(String endingMonth) {
        this.endingMonthProperty.set(endingMonth);
    }

    /**
     * Method to transform memory entry to byte array which can be send to ZCM22
     * @return byte array representing memory entry values in format required by ZCM22
     */
    public byte[] toByteArray() {

        // The first four bytes describe the start point and the last four the end point, each in
        // the order: minutes with status bit, hour, day, month number.
        byte[] programByteArray = new byte[8];

        // Get times
        LocalTime startingTime = this.getStartTime();
        LocalTime endingTime = this.getEndTime();

        // Split times to minutes and hour
        int startingMinutes = startingTime.getMinute();
        int startingHours = startingTime.getHour();
        int endingMinutes = endingTime.getMinute();
        int endingHours = endingTime.getHour();

        // Get active states and mark them in the highest bit of minutes
        boolean startActive = this.getIsActiveStartState();
        boolean endActive = this.getIsActiveEndState();
        // Minutes run from 0 to 59 and fit in the low six bits, which leaves bit 7 free for the
        // active flag; an active start at 10:05 gives 5 | 0x80 = 0x85.
        byte startingMinutesAndStatus = startActive ? (byte) (startingMinutes | 0x80) : (byte) startingMinutes;

        programByteArray[0] = startingMinutesAndStatus;
        programByteArray[1] = (byte) startingHours;
        programByteArray[2] = (byte) this.startingDayAsIntProperty.get();
        // Unboxing the lookup throws NullPointerException when the month string is null or not in
        // MONTHS, so both month properties must hold a listed name before this call.
        int startingMonth = INT_TO_MONTH.inverse().get(this.startingMonthProperty.get());
        programByteArray[3] = (byte) startingMonth;


        byte endingMinutesAndStatus = endActive ? (byte) (endingMinutes | 0x80) : (byte) endingMinutes;

        programByteArray[4] = endingMinutesAndStatus;
        programByteArray[5] = (byte) endingHours;
        programByteArray[6] = (byte) this.endingDayAsIntProperty.get();
        int endingMonth = INT_TO_MONTH.inverse().get(this.endingMonthProperty.get());
        programByteArray[7] = (byte) endingMonth;

        return programByteArray;

    }

}
