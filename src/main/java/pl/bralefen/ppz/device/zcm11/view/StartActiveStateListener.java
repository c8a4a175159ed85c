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
		// true writes the day-on text and false the day-off text. The other field keeps its
		// previous value.
		if (newValue) {
			owner.entry.setActiveStateDayOn("Aktywny");
		} else {
			owner.entry.setActiveStateDayOff("Nie aktywny");
		}
	}
}
