package pl.bralefen.ppz.utility.spinner;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import javafx.beans.InvalidationListener;
import javafx.scene.control.SkinBase;

public class TimePickerSkin extends SkinBase<TimePicker>
{
    private Spinner<LocalTime> spinner;

    public TimePickerSkin(TimePicker picker)
    {
        super(picker);
        // The spinner starts at the current whole hour, so 14:37 gives 14:00, and the picker takes
        // that value at once. Values flow only from the spinner to the picker, so calling setValue
        // on the picker does not move the spinner.
        spinner = new Spinner<LocalTime>(new SpinnerValueFactory.LocalTimeSpinnerValueFactory(LocalTime.now().truncatedTo(ChronoUnit.HOURS)));

        /*
         * Wire up the Spinner and the TimePicker
         */
        spinner.valueProperty().addListener((InvalidationListener) it -> picker.setValue(spinner.getValue()));
        picker.setValue(spinner.getValue());
        // Moving the caret changes the unit that the arrow steps use.
        spinner.getEditor().caretPositionProperty().addListener(it -> updateChronoUnit());

        // TODO add stepsize change mouse-handler

        /*
         * Add spinner to skin
         */
        getChildren().add(spinner);
    }


    /**
     * Caret positions 1 and 2 make the spinner step hours, and any later position makes it step
     * minutes. Position 0 keeps whichever unit was set last.
     */
    private void updateChronoUnit()
    {
        int pos = spinner.getEditor().getCaretPosition();
        if (pos == 0)
        {
            ; // do nothing while caret at the very beginning
        } else if (pos == 1 || pos == 2)
        {
            ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) spinner.getValueFactory()).setTemporalUnit(ChronoUnit.HOURS);
        } else
        {
            ((SpinnerValueFactory.LocalTimeSpinnerValueFactory) spinner.getValueFactory()).setTemporalUnit(ChronoUnit.MINUTES);
        }
    }
}
