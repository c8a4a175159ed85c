/*
 * Models one ZCM11 program entry with a start half and an end half. Each half has a time, an
 * active flag and a week-day combination label. The label strings are keys into maskMap, which
 * turns each label into a seven-bit day mask. toByteArray packs one half into three bytes: hour,
 * minute, and the day mask with bit 7 set when that half is active. The times and flags live in
 * the MemoryEntry superclass, and the two label properties are added here.
 */
package pl.bralefen.ppz.device.zcm11.model;

import com.google.common.collect.ImmutableBiMap;

import java.time.LocalTime;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import pl.bralefen.ppz.app.models.MemoryEntry;

public class MemoryEntryZCM11 extends MemoryEntry {

    public static final String MONDAY_ONLY = "Poniedziałek";
    public static final String TUESDAY_ONLY = "Wtorek";
    public static final String WEDNESDAY_ONLY = "Sroda";
    public static final String THURSDAY_ONLY = "Czwartek";
    public static final String FRIDAY_ONLY = "Piątek";
    public static final String SATURDAY_ONLY = "Sobota";
    public static final String SUNDAY_ONLY = "Niedziela";
    public static final String ALL_DAYS = "Caly tydzień";
    public static final String WORK_DAYS = "Dni robocze";
    public static final String HOLIDAYS = "Weekend";
    public static final String WORK_DAYS_SATURDAY = "Pn,Wt,Sr,Cz,Pt,So";
    public static final String ODD_DAYS_NO_SUNDAY = "Pn,Sr,Pt";
    public static final String EVEN_DAYS = "Wt,Cz,So";
    public static final String FIRST_HALF = "Pn,Wt,Sr";
    public static final String SECOND_HALF = "Cz,Pt,So,Nd";
    public static final String ODD_DAYS = "Pn,Sr,Pt,Nd";

    /**
     * Lists all sixteen labels in the order they are put into maskMap. Any label outside this set
     * has no mask.
     */
    public static final String[] WeekDayCombinationList = {MONDAY_ONLY, TUESDAY_ONLY, WEDNESDAY_ONLY, THURSDAY_ONLY,
                                                           FRIDAY_ONLY, SATURDAY_ONLY, SUNDAY_ONLY, ALL_DAYS,
                                                           WORK_DAYS, HOLIDAYS, WORK_DAYS_SATURDAY, ODD_DAYS_NO_SUNDAY,
                                                           EVEN_DAYS, FIRST_HALF, SECOND_HALF, ODD_DAYS};

    /**
     * Bits 0 to 6 stand for single days, from MONDAY_ONLY_MASK at bit 0 up to SUNDAY_ONLY_MASK at
     * bit 6. Bit 7 is clear in every mask, so toByteArray can use it for the active flag.
     */
    private static final byte MONDAY_ONLY_MASK = 0b00000001;
    private static final byte TUESDAY_ONLY_MASK = 0b00000010;
    private static final byte WEDNESDAY_ONLY_MASK = 0b00000100;
    private static final byte THURSDAY_ONLY_MASK = 0b00001000;
    private static final byte FRIDAY_ONLY_MASK = 0b00010000;
    private static final byte SATURDAY_ONLY_MASK = 0b00100000;
    private static final byte SUNDAY_ONLY_MASK = 0b01000000;
    /**
     * Combination masks are ORs of the single-day bits. For example, WORK_DAYS_MASK 0b00011111 is
     * bits 0 to 4 (Monday to Friday), and HOLIDAYS_MASK 0b01100000 is bits 5 and 6.
     */
    private static final byte ALL_DAYS_MASK = 0b01111111;
    private static final byte WORK_DAYS_MASK = 0b00011111;
    private static final byte HOLIDAYS_MASK = 0b01100000;
    private static final byte WORK_DAYS_SATURDAY_MASK = 0b00111111;
    /**
     * 0b00010101 sets bits 0, 2 and 4 (Monday, Wednesday, Friday). ODD_DAYS_MASK adds bit 6 for
     * Sunday, and EVEN_DAYS_MASK 0b00101010 sets bits 1, 3 and 5.
     */
    private static final byte ODD_DAYS_NO_SUNDAY_MASK = 0b00010101;
    private static final byte EVEN_DAYS_MASK = 0b00101010;
    private static final byte FIRST_HALF_MASK = 0b00000111;
    private static final byte SECOND_HALF_MASK = 0b01111000;
    private static final byte ODD_DAYS_MASK = 0b01010101;

    /**
     * Both the labels and the masks must be unique, because the builder rejects duplicate keys or
     * values when the class is initialised. All sixteen masks here differ, so inverse() can map a
     * mask byte back to its label.
     */
    public static final ImmutableBiMap<String, Byte> maskMap = ImmutableBiMap.<String, Byte>builder()
            .put(MONDAY_ONLY, MONDAY_ONLY_MASK)
            .put(TUESDAY_ONLY, TUESDAY_ONLY_MASK)
            .put(WEDNESDAY_ONLY, WEDNESDAY_ONLY_MASK)
            .put(THURSDAY_ONLY, THURSDAY_ONLY_MASK)
            .put(FRIDAY_ONLY, FRIDAY_ONLY_MASK)
            .put(SATURDAY_ONLY, SATURDAY_ONLY_MASK)
            .put(SUNDAY_ONLY, SUNDAY_ONLY_MASK)
            .put(ALL_DAYS, ALL_DAYS_MASK)
            .put(WORK_DAYS, WORK_DAYS_MASK)
            .put(HOLIDAYS, HOLIDAYS_MASK)
            .put(WORK_DAYS_SATURDAY, WORK_DAYS_SATURDAY_MASK)
            .put(ODD_DAYS_NO_SUNDAY, ODD_DAYS_NO_SUNDAY_MASK)
            .put(EVEN_DAYS, EVEN_DAYS_MASK)
            .put(FIRST_HALF, FIRST_HALF_MASK)
            .put(SECOND_HALF, SECOND_HALF_MASK)
            .put(ODD_DAYS, ODD_DAYS_MASK)
            .build();

    /**
     * Hold labels, not masks, so a value must be one of the maskMap keys for toByteArray to encode
     * it.
     */
    private final StringProperty startingWeekDayCombinationProperty;
    private final StringProperty endingWeekDayCombinationProperty;

    /**
     * The defaults are program 0, 10:00 to 10:10, both halves active, starting on Monday and
     * ending on Tuesday.
     */
    public MemoryEntryZCM11() {
        this(0, LocalTime.of(10, 0), LocalTime.of(10, 10),
             true, true, MONDAY_ONLY, TUESDAY_ONLY);
    }

    public MemoryEntryZCM11(int programId, LocalTime startingTime, LocalTime endingTime, boolean isActiveStart,
                            boolean isActiveEnd, String startingDayComb, String endingDayComb) {
        super(programId, startingTime, endingTime, isActiveStart, isActiveEnd);
        this.startingWeekDayCombinationProperty = new SimpleStringProperty(
                startingDayComb);
        this.endingWeekDayCombinationProperty = new SimpleStringProperty(
                endingDayComb);
    }

    /**
     * programState 0 selects the start half, and any other value selects the end half for all
     * three bytes. The flag bit is only added for 0 or 1. For example, a start of 10:05 with
     * WORK_DAYS, active, gives {10, 5, 0b10011111}.
     */
    public byte[] toByteArray(int programState) {
        byte[] memoryEntry = new byte[3];
        memoryEntry[0] = programState == 0 ? (byte) getStartTime().getHour() : (byte) getEndTime().getHour();
        memoryEntry[1] = programState == 0 ? (byte) getStartTime().getMinute() : (byte) getEndTime().getMinute();
        // get returns null for an unknown label. Only the mask picked on the next line is unboxed,
        // so only an unknown label for the selected half throws NullPointerException.
        Byte startingDayMask = maskMap.get(startingWeekDayCombinationProperty.get());
        Byte endingDayMask = maskMap.get(endingWeekDayCombinationProperty.get());
        memoryEntry[2] = programState == 0 ? startingDayMask : endingDayMask;
        boolean activeState = isActiveStartProperty.get();
        boolean endingState = isActiveEndProperty.get();
        byte activeMask = activeState ? (byte) 0b10000000 : (byte) 0b00000000;
        byte endingMask = endingState ? (byte) 0b10000000 : (byte) 0b00000000;
        // The OR happens after the mask is stored, so the flag only ever touches bit 7 and leaves
        // the day bits intact.
        switch (programState) {
            case 0:
                memoryEntry[2] |= activeMask;
                break;
            case 1:
                memoryEntry[2] |= endingMask;
                break;
        }
        return memoryEntry;
    }

    /**
     * Exposes the property itself for binding. The setter below writes through the same property,
     * so bound listeners see both kinds of change.
     */
    public StringProperty getStartingWeekDayCombinationProperty() {
        return this.startingWeekDayCombinationProperty;
    }

    public String getStartingWeekDayCombination() {
        return this.startingWeekDayCombinationProperty.get();
    }

    public void setStartingWeekDayCombination(String startingWeekDayCombination) {
        this.startingWeekDayCombinationProperty.set(startingWeekDayCombination);
    }

    public StringProperty getEndingWeekDayCombinationProperty() {
        return this.endingWeekDayCombinationProperty;
    }

    public String getEndingWeekDayCombination() {
        return this.endingWeekDayCombinationProperty.get();
    }

    public void setEndingWeekDayCombination(String endingWeekDayCombination) {
        this.endingWeekDayCombinationProperty.set(endingWeekDayCombination);
    }

    /**
     * An entry is empty when both times are midnight, both days are Monday only and both flags are off.
     */
    public boolean isEmpty() {

        // A freshly built entry from the no-argument constructor fails several of these checks
        // (10:00, both flags on, Tuesday end), so it is not empty.
        return MONDAY_ONLY.equals(startingWeekDayCombinationProperty.get()) &&
               MONDAY_ONLY.equals(endingWeekDayCombinationProperty.get()) &&
               !getIsActiveStartState() &&
               !getIsActiveEndState() &&
               LocalTime.MIDNIGHT.equals(getStartTime()) && LocalTime.MIDNIGHT.equals(getEndTime());
    }

}
