/*
 * Opens the TimePickerApp window through TestApp.fx and checks that the spinner arrows step hours
 * or minutes depending on where the editor caret sits, with the picker's value following the
 * spinner after each step.
 */
package pl.bralefen.ppz.utility.spinner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static pl.bralefen.ppz.TestApp.fx;

import java.time.LocalTime;

import javafx.scene.control.Spinner;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import pl.bralefen.ppz.TestApp;

class TimePickerAppTest {

    @Test
    void arrowsStepHoursWithCaretInHoursAndMinutesWithCaretInMinutes() throws Exception {
        TestApp.start();
        Stage stage = fx(() -> {
            Stage s = new Stage();
            try {
                new TimePickerApp().start(s);
            } catch (Exception e) {
                // start declares Exception, so it is wrapped in an unchecked exception to fit
                // inside the lambda.
                throw new IllegalStateException(e);
            }
            return s;
        });
        TimePicker picker = fx(() -> (TimePicker) stage.getScene().getRoot().getChildrenUnmodifiable().get(0));
        Spinner<LocalTime> spinner = fx(() -> (Spinner<LocalTime>) picker.lookup(".spinner"));
        LocalTime start = fx(spinner::getValue);
        assertEquals(start, fx(picker::getValue));

        fx(() -> {
            // Offset 1 sits inside the two hour digits, so increment should add one hour, e.g.
            // 10:30 becomes 11:30.
            spinner.getEditor().positionCaret(1);
            spinner.increment();
        });
        assertEquals(start.plusHours(1).toString(), fx(() -> spinner.getEditor().getText()));
        assertEquals(start.plusHours(1), fx(picker::getValue));

        fx(() -> {
            // Offset 4 falls in the minute digits after the colon, so decrement takes one minute
            // off the already advanced time.
            spinner.getEditor().positionCaret(4);
            spinner.decrement();
        });
        assertEquals(start.plusHours(1).minusMinutes(1), fx(picker::getValue));
        fx(stage::close);
    }
}
