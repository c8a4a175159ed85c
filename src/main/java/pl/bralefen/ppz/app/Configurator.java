/*
 * Holds app-wide constants: the title of the main device-selection window, one title for each
 * device variant, and the vendor and product IDs kept as short values.
 */
package pl.bralefen.ppz.app;

public class Configurator {

	public static final String MAIN_APP_TITLE = "Programator pamieci zegarowych";
	public static final String ZCM11_APP_TITLE = "Programator pamieci dla ZCM-11P/U";
	public static final String ZCM12_APP_TITLE = "Programator pamieci dla ZCM-12P/U";
	public static final String ZCM22_APP_TITLE = "Programator pamieci dla ZCM-22P/U";
	public static final String ZCM31_APP_TITLE = "Programator pamieci dla ZCM-31P/U";
	public static final String ZCM32_APP_TITLE = "Programator pamieci dla ZCM-32P/U";

	/**
	 * 0x0483 and 0x5750 both fit the signed short range, so they need no cast.
	 */
	public static final short VENDOR_ID = 0x0483;
    public static final short PRODUCT_ID = 0x5750;
	
}
