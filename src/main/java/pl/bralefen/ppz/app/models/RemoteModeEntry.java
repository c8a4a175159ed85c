/*
 * Schedule entry that extends MemoryEntryZCM11 with an on value and an off value, each paired with
 * its own active flag, all as JavaFX properties. The full constructor passes the shared fields to
 * the superclass, the default constructor builds an entry with fixed defaults, and setValues
 * copies another entry's editable state onto this one, so an existing object takes new values
 * while keeping its identity and bindings.
 */
package pl.bralefen.ppz.app.models;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import pl.bralefen.ppz.device.zcm11.model.MemoryEntryZCM11;

public class RemoteModeEntry extends MemoryEntryZCM11 {

    private final IntegerProperty timeOn;
    private final IntegerProperty timeOff;
    private final BooleanProperty timeOnActive;
    private final BooleanProperty timeOffActive;

    public RemoteModeEntry(int programId,
                           LocalTime startingTime,
                           LocalTime endingTime,
                           boolean isActiveStart,
                           boolean isActiveEnd,
                           String randomStartingDay,
                           String randomEndingDay,
                           int timeOn,
                           boolean timeOnActive,
                           int timeOff,
                           boolean timeOffActive) {


       // The two day strings go to the superclass unchanged; the added properties are created
       // after the super call, since that call must come first.
       super(programId, startingTime, endingTime, isActiveStart, isActiveEnd, randomStartingDay, randomEndingDay);
       this.timeOn = new SimpleIntegerProperty(timeOn);
       this.timeOnActive = new SimpleBooleanProperty(timeOnActive);
       this.timeOff = new SimpleIntegerProperty(timeOff);
       this.timeOffActive = new SimpleBooleanProperty(timeOffActive);
    }

    /**
     * The defaults are id 0 and the current hour and minute, read once, for both times, with
     * seconds and nanoseconds dropped. Both flags are false, both on and off values are 1 and both
     * are inactive.
     */
    public RemoteModeEntry() {
        // "Caly tydzień" is the string WeekdayCombination maps to all seven days, which is also
        // its result for unknown text.
        this(0,
                LocalTime.now().truncatedTo(ChronoUnit.MINUTES),
                null,
                false,
                false,
                "Caly tydzień",
                "Caly tydzień",
                1,
                false,
                1,
                false);
        // End is copied from start rather than read from the clock again, because a second now()
        // call could fall in the next minute and make the two differ.
        setEndTime(getStartTime());
    }

    /**
     * Sets the times, day combinations, flags, their texts and the on and off values from other.
     */
    public void setValues(RemoteModeEntry other) {
        // The program id is not copied, so this entry keeps its own. Labels are copied explicitly
        // after the flags because the flag setters leave them unchanged. A null other throws
        // NullPointerException at the first getter.
        setStartTime(other.getStartTime());
        setEndTime(other.getEndTime());
        setStartingWeekDayCombination(other.getStartingWeekDayCombination());
        setEndingWeekDayCombination(other.getEndingWeekDayCombination());
        setIsActiveStartState(other.getIsActiveStartState());
        setIsActiveEndState(other.getIsActiveEndState());
        setActiveStateDayOn(other.getActiveStateDayOn());
        setActiveStateDayOff(other.getActiveStateDayOff());
        setTimeOn(other.getTimeOn());
        setTimeOnActive(other.getTimeOnActive());
        setTimeOff(other.getTimeOff());
        setTimeOffActive(other.getTimeOffActive());
    }

    /**
     * Each plain accessor goes through its property, so a bound control and this getter always
     * agree.
     */
    public int getTimeOn(){
        return this.getTimeOnProperty().get();
    }

    public void setTimeOn(int timeOn){
        this.timeOn.set(timeOn);
    }

    public int getTimeOff(){
        return this.getTimeOffProperty().get();
    }

    public void setTimeOff(int timeOff){
        this.timeOff.set(timeOff);
    }

    public boolean getTimeOnActive(){
        return this.getTimeOnActiveProperty().get();
    }

    public void setTimeOnActive(boolean timeOnActive){
        this.timeOnActive.set(timeOnActive);
    }

    public boolean getTimeOffActive(){
        return this.getTimeOffActiveProperty().get();
    }

    public void setTimeOffActive(boolean timeOffActive){
        this.timeOffActive.set(timeOffActive);
    }

    /**
     * Returns the live property for binding; setting it changes what getTimeOn returns.
     */
    public IntegerProperty getTimeOnProperty(){
        return this.timeOn;
    }

    public IntegerProperty getTimeOffProperty(){
        return this.timeOff;
    }

    public BooleanProperty getTimeOnActiveProperty(){
        return this.timeOnActive;
    }

    public BooleanProperty getTimeOffActiveProperty(){
        return this.timeOffActive;
    }
}
