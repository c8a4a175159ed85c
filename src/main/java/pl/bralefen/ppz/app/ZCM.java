/*
 * Device-view contract that lets ExitDialog flush a view and return to selection.
 */
package pl.bralefen.ppz.app;

public interface ZCM {

	void initOverview();
	
	void backToDeviceSelection();
	
	void flushController();
	
	void closeProgram();
}
