/*
 * Abstract base for a scheduled program entry: an id, start and end times, an active flag for
 * each, and a text label for each flag, all held as JavaFX properties so views can bind to them.
 * Each plain getter and setter goes through its property, so listeners see every change. The
 * labels are derived from the flags only in the constructor; afterwards flags and labels change
 * independently, and callers that set a flag must set the matching label too.
 */
package pl.bralefen.ppz.app.models;

import java.time.LocalTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public abstract class MemoryEntry implements AbstractMemoryEntry {

    /**
     * All property fields are final, so each property object lasts as long as the entry; only its
     * value changes.
     */
    protected final IntegerProperty programIdProperty;
    protected final ObjectProperty<LocalTime> startTimeProperty;
    protected final ObjectProperty<LocalTime> endTimeProperty;
    protected final BooleanProperty isActiveStartProperty;
    protected final StringProperty activeStatePropertyDayOn;
    protected final StringProperty activeStatePropertyDayOff;
    protected final SimpleBooleanProperty isActiveEndProperty;

    /**
     * Times may be null, since SimpleObjectProperty accepts it; RemoteModeEntry's default
     * constructor passes null for the end time and fills it right after.
     */
    public MemoryEntry(int programId, LocalTime startingTime, LocalTime endingTime, boolean isActiveStart, boolean isActiveEnd) {

        this.programIdProperty = new SimpleIntegerProperty(programId);
        this.startTimeProperty = new SimpleObjectProperty<>(startingTime);
        this.endTimeProperty = new SimpleObjectProperty<>(endingTime);
        this.isActiveStartProperty = new SimpleBooleanProperty(isActiveStart);
        this.isActiveEndProperty = new SimpleBooleanProperty(isActiveEnd);
        // Labels are fixed from the flags here: true gives "Aktywny", false gives "Nie aktywny".
        this.activeStatePropertyDayOn = new SimpleStringProperty(isActiveStart ? "Aktywny" : "Nie aktywny");
        this.activeStatePropertyDayOff = new SimpleStringProperty(isActiveEnd ? "Aktywny" : "Nie aktywny");
    }

    /**
     * Property getters return the live objects, not copies of values, so bindings on them track
     * later sets.
     */
    public IntegerProperty getProgramIdProperty() {
        return programIdProperty;
    }

    public int getProgramId() {
        return programIdProperty.get();
    }

    public void setProgramId(int id) {
        this.programIdProperty.set(id);
    }

    public ObjectProperty<LocalTime> getStartTimeProperty() {
        return startTimeProperty;
    }

    public LocalTime getStartTime() {
        return startTimeProperty.get();
    }

    public void setStartTime(LocalTime startTime) {
        this.startTimeProperty.set(startTime);
    }

    public ObjectProperty<LocalTime> getEndTimeProperty() {
        return endTimeProperty;
    }

    public LocalTime getEndTime() {
        return endTimeProperty.get();
    }

    public void setEndTime(LocalTime endTime) {
        this.endTimeProperty.set(endTime);
    }

    public BooleanProperty getIsActiveStartProperty() {
        return isActiveStartProperty;
    }

    public boolean getIsActiveStartState() {
        return isActiveStartProperty.get();
    }

    /**
     * This sets the start flag only. The day-on label is not touched.
     */
    public void setIsActiveStartState(boolean isActiveStart) {
        this.isActiveStartProperty.set(isActiveStart);
    }

    public BooleanProperty getIsActiveEndProperty() {
        return isActiveEndProperty;
    }

    public boolean getIsActiveEndState() {
        return isActiveEndProperty.get();
    }

    /**
     * Like the start flag setter, this leaves the day-off label as it was; call
     * setActiveStateDayOff as well to keep both matching.
     */
    public void setIsActiveEndState(boolean isActiveEnd) {
        this.isActiveEndProperty.set(isActiveEnd);
    }

    public StringProperty getActiveStateDayOnProperty() {
        return activeStatePropertyDayOn;
    }

    public String getActiveStateDayOn() {
        return activeStatePropertyDayOn.get();
    }

    /**
     * Accepts any text; nothing here checks that it agrees with the start flag.
     */
    public void setActiveStateDayOn(String activeStateDayOn) {
        this.activeStatePropertyDayOn.set(activeStateDayOn);
    }

    public StringProperty getActiveStateDayOffProperty() {
        return activeStatePropertyDayOff;
    }

    public String getActiveStateDayOff() {
        return activeStatePropertyDayOff.get();
    }

    public void setActiveStateDayOff(String activeStateDayOff) {
        this.activeStatePropertyDayOff.set(activeStateDayOff);
    }
}
