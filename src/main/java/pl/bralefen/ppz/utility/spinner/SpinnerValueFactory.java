/*
 * Gives spinners a LocalTime value factory: the converter reads and prints HH:mm text, and
 * increment and decrement move the current value by the chosen unit.
 */
package pl.bralefen.ppz.utility.spinner;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;

import javafx.util.converter.LocalTimeStringConverter;

public class SpinnerValueFactory {

    /**
     * Steps a time by the chosen unit (hours or minutes), wrapping at midnight; shown as HH:mm.
     */
    public static class LocalTimeSpinnerValueFactory extends javafx.scene.control.SpinnerValueFactory<LocalTime> {

        /**
         * Hours until setTemporalUnit is called; steps taken after a change use the new unit.
         */
        private TemporalUnit temporalUnit = ChronoUnit.HOURS;

        public LocalTimeSpinnerValueFactory(LocalTime time) {
            DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm");
            setConverter(new LocalTimeStringConverter(format, format));
            setValue(time);
        }

        public void setTemporalUnit(TemporalUnit temporalUnit) {
            this.temporalUnit = temporalUnit;
        }

        @Override
        public void decrement(int steps) {
            // LocalTime arithmetic wraps around the day, so one hour down from 00:30 gives 23:30.
            setValue(getValue().minus(steps, temporalUnit));
        }

        @Override
        public void increment(int steps) {
            setValue(getValue().plus(steps, temporalUnit));
        }
    }
}
