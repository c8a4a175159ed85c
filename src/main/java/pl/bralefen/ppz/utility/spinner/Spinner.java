package pl.bralefen.ppz.utility.spinner;

/**
 * A JavaFX spinner built around the given value factory.
 */
public class Spinner<T> extends javafx.scene.control.Spinner<T> {

    public Spinner(javafx.scene.control.SpinnerValueFactory<T> valueFactory) {
        super(valueFactory);
    }
}
