/*
 * Seven-flag weekday set, one JavaFX boolean property per day from Monday to Sunday, built either
 * with every day on or from one of sixteen fixed preset strings. The string constructor first
 * turns every day on and then lets its switch overwrite all seven flags for a known preset;
 * unknown text leaves every day on. After construction no string is kept, so the flags can be
 * changed through their properties and nothing maps them back to a preset.
 */
package pl.bralefen.ppz.app.models;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class WeekdayCombination {

    /**
     * Final references; the property objects live as long as the instance, so bindings made on
     * them stay attached while only the values change.
     */
    private final BooleanProperty isMondayActiveProperty;
    private final BooleanProperty isTuesdayActiveProperty;
    private final BooleanProperty isWendesdayActiveProperty;
    private final BooleanProperty isThursdayActiveProperty;
    private final BooleanProperty isFridayActiveProperty;
    private final BooleanProperty isSaturdayActiveProperty;
    private final BooleanProperty isSundayActiveProperty;

    /**
     * Private, so callers choose between all days on and a preset string; the arguments run from
     * Monday first to Sunday last.
     */
    private WeekdayCombination(boolean isMonday, boolean isTuesday, boolean isWendesday, boolean isThursday,
                              boolean isFriday, boolean isSaturday, boolean isSunday){

        this.isMondayActiveProperty = new SimpleBooleanProperty(isMonday);
        this.isTuesdayActiveProperty = new SimpleBooleanProperty(isTuesday);
        this.isWendesdayActiveProperty = new SimpleBooleanProperty(isWendesday);
        this.isThursdayActiveProperty = new SimpleBooleanProperty(isThursday);
        this.isFridayActiveProperty = new SimpleBooleanProperty(isFriday);
        this.isSaturdayActiveProperty = new SimpleBooleanProperty(isSaturday);
        this.isSundayActiveProperty = new SimpleBooleanProperty(isSunday);
    }

    /**
     * Default: every day active, the same state the "Caly tydzień" preset gives.
     */
    public WeekdayCombination(){
        this(true,true,true,true,true,true,true);
    }

    public WeekdayCombination(String combination){
        // Starts from all seven true so the object is fully set even when no case matches; this is
        // also the result for any unknown string.
        this(true,true,true,true,true,true,true);
        // Matching is exact and case-sensitive, Polish letters included, so "caly tydzień" or
        // extra spaces fall through to all days on. There is no default branch. A null string
        // throws NullPointerException here.
        switch (combination){
            // Each of the seven single-day cases sets exactly one flag true and the other six
            // false; e.g. "Sroda" leaves only Wednesday on.
            case "Poniedziałek": {
                this.getIsMondayActiveProperty().set(true);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(false);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(false);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(false);
            }
            // Every case ends in a break; without it, control would fall into the next case and
            // its sets would overwrite this preset.
            break;
            case "Wtorek": {
                this.getIsMondayActiveProperty().set(false);
                this.getIsTuesdayActiveProperty().set(true);
                this.getIsWendesdayActiveProperty().set(false);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(false);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            case "Sroda": {
                this.getIsMondayActiveProperty().set(false);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(true);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(false);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            case "Czwartek": {
                this.getIsMondayActiveProperty().set(false);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(false);
                this.getIsThursdayActiveProperty().set(true);
                this.getIsFridayActiveProperty().set(false);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            case "Piątek": {
                this.getIsMondayActiveProperty().set(false);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(false);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(true);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            case "Sobota": {
                this.getIsMondayActiveProperty().set(false);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(false);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(false);
                this.getIsSaturdayActiveProperty().set(true);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            case "Niedziela": {
                this.getIsMondayActiveProperty().set(false);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(false);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(false);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(true);
            }
            break;
            // Sets all seven true, matching both the no-argument constructor and the
            // unknown-string fallback.
            case "Caly tydzień": {
                this.getIsMondayActiveProperty().set(true);
                this.getIsTuesdayActiveProperty().set(true);
                this.getIsWendesdayActiveProperty().set(true);
                this.getIsThursdayActiveProperty().set(true);
                this.getIsFridayActiveProperty().set(true);
                this.getIsSaturdayActiveProperty().set(true);
                this.getIsSundayActiveProperty().set(true);
            }
            break;
            // Monday through Friday on, Saturday and Sunday off.
            case "Dni robocze": {
                this.getIsMondayActiveProperty().set(true);
                this.getIsTuesdayActiveProperty().set(true);
                this.getIsWendesdayActiveProperty().set(true);
                this.getIsThursdayActiveProperty().set(true);
                this.getIsFridayActiveProperty().set(true);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            // Only Saturday and Sunday on; the exact inverse of "Dni robocze".
            case "Weekend": {
                this.getIsMondayActiveProperty().set(false);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(false);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(false);
                this.getIsSaturdayActiveProperty().set(true);
                this.getIsSundayActiveProperty().set(true);
            }
            break;
            // Every day except Sunday.
            case "Pn,Wt,Sr,Cz,Pt,So": {
                this.getIsMondayActiveProperty().set(true);
                this.getIsTuesdayActiveProperty().set(true);
                this.getIsWendesdayActiveProperty().set(true);
                this.getIsThursdayActiveProperty().set(true);
                this.getIsFridayActiveProperty().set(true);
                this.getIsSaturdayActiveProperty().set(true);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            // Monday, Wednesday and Friday; "Wt,Cz,So" below covers the remaining days except
            // Sunday.
            case "Pn,Sr,Pt": {
                this.getIsMondayActiveProperty().set(true);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(true);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(true);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            // Tuesday, Thursday and Saturday only.
            case "Wt,Cz,So": {
                this.getIsMondayActiveProperty().set(false);
                this.getIsTuesdayActiveProperty().set(true);
                this.getIsWendesdayActiveProperty().set(false);
                this.getIsThursdayActiveProperty().set(true);
                this.getIsFridayActiveProperty().set(false);
                this.getIsSaturdayActiveProperty().set(true);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            // Monday to Wednesday; together with "Cz,Pt,So,Nd" below it splits the week into two
            // parts with no overlap.
            case "Pn,Wt,Sr": {
                this.getIsMondayActiveProperty().set(true);
                this.getIsTuesdayActiveProperty().set(true);
                this.getIsWendesdayActiveProperty().set(true);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(false);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(false);
            }
            break;
            // Thursday through Sunday.
            case "Cz,Pt,So,Nd": {
                this.getIsMondayActiveProperty().set(false);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(false);
                this.getIsThursdayActiveProperty().set(true);
                this.getIsFridayActiveProperty().set(true);
                this.getIsSaturdayActiveProperty().set(true);
                this.getIsSundayActiveProperty().set(true);
            }
            break;
            // Same days as "Pn,Sr,Pt" plus Sunday.
            case "Pn,Sr,Pt,Nd": {
                this.getIsMondayActiveProperty().set(true);
                this.getIsTuesdayActiveProperty().set(false);
                this.getIsWendesdayActiveProperty().set(true);
                this.getIsThursdayActiveProperty().set(false);
                this.getIsFridayActiveProperty().set(true);
                this.getIsSaturdayActiveProperty().set(false);
                this.getIsSundayActiveProperty().set(true);
            }
            break;
        }
    }

    /**
     * Each property getter returns the live property, so a bound control edits the flag directly,
     * and any mix of flags can result, including every day off.
     */
    public BooleanProperty getIsMondayActiveProperty(){
       return this.isMondayActiveProperty;
    }

    public BooleanProperty getIsTuesdayActiveProperty(){
        return this.isTuesdayActiveProperty;
    }

    public BooleanProperty getIsWendesdayActiveProperty(){
        return this.isWendesdayActiveProperty;
    }

    public BooleanProperty getIsThursdayActiveProperty(){
        return this.isThursdayActiveProperty;
    }

    public BooleanProperty getIsFridayActiveProperty(){
        return this.isFridayActiveProperty;
    }

    public BooleanProperty getIsSaturdayActiveProperty(){
        return this.isSaturdayActiveProperty;
    }

    public BooleanProperty getIsSundayActiveProperty(){
        return this.isSundayActiveProperty;
    }

    /**
     * Plain boolean reads of the same properties, for code that does not need binding.
     */
    public boolean getIsMondayActive(){
         return this.isMondayActiveProperty.get();
    }

    public boolean getIsTuesdayActive(){
        return this.isTuesdayActiveProperty.get();
    }

    public boolean getIsWendesdayActive(){
        return this.isWendesdayActiveProperty.get();
    }

    public boolean getIsThursdayActive(){
        return this.isThursdayActiveProperty.get();
    }

    public boolean getIsFridayActive(){
        return this.isFridayActiveProperty.get();
    }

    public boolean getIsSaturdayActive(){
        return this.isSaturdayActiveProperty.get();
    }

    public boolean getIsSundayActive(){
        return this.isSundayActiveProperty.get();
    }

}
