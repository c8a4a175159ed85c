package pl.bralefen.ppz.device.zcm11.view;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Copies the end-state check box into owner.entry. owner.entry must be set before the box is
 * toggled.
 */
class EndActiveStateListener implements ChangeListener<Boolean> {

	final RandomModeSettingsZCM11 owner;

	EndActiveStateListener(RandomModeSettingsZCM11 owner) {
		this.owner = owner;
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		owner.entry.setIsActiveEndState(newValue);
		// The end state's text is the day-off one; the start state's day-on text is left alone.
		if (newValue) {
			owner.entry.setActiveStateDayOff("Aktywny");
		} else {
			owner.entry.setActiveStateDayOff("Nie aktywny");
		}
	}
}
