package pl.bralefen.ppz.device.zcm11.view;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Copies the start-state check box into owner.entry. owner.entry must be set before the box is
 * toggled.
 */
class StartActiveStateListener implements ChangeListener<Boolean> {

	final RandomModeSettingsZCM11 owner;

	StartActiveStateListener(RandomModeSettingsZCM11 owner) {
		this.owner = owner;
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		owner.entry.setIsActiveStartState(newValue);
		// The start state's text is the day-on one; the end state's day-off text is left alone.
		if (newValue) {
			owner.entry.setActiveStateDayOn("Aktywny");
		} else {
			owner.entry.setActiveStateDayOn("Nie aktywny");
		}
	}
}
