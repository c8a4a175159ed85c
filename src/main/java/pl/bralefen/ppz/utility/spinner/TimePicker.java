package pl.bralefen.ppz.utility.spinner;

import java.time.LocalTime;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * A time-selection control whose look comes from TimePickerSkin. The selected time is held in
 * value.
 */
public class TimePicker extends Control
{

    @Override
    protected Skin<?> createDefaultSkin()
    {
        return new TimePickerSkin(this);
    }


    // Beans
    private ObjectProperty<LocalTime> value = new SimpleObjectProperty<LocalTime>(this, "value", LocalTime.now());


    /**
     * The initial value is the construction time including seconds and nanos, until the skin sets
     * it to its spinner's starting whole hour.
     */
    public final ObjectProperty<LocalTime> valueProperty()
    {
        return value;
    }

    public final LocalTime getValue()
    {
        return valueProperty().get();
    }

    public final void setValue(LocalTime localTime)
    {
        valueProperty().set(localTime);
    }
}
