/*
 * Immutable latitude and longitude, each as whole degrees, whole minutes and a direction string,
 * with converters to signed decimal degrees. Each converter adds the minutes divided by 60 to the
 * degrees and negates the sum unless the direction is the positive hemisphere letter.
 */
package pl.bralefen.ppz.app.models;

public class Coordinates {

    private final int longitudeMinutes;
    private final int longitudeDegrees;

    private final int latitudeMinutes;
    private final int latitudeDegrees;

    private final String latitudeDirection;
    private final String longitudeDirection;

    /**
     * Takes latitude first, then longitude; any string is accepted as a direction, with no check
     * here.
     */
    public Coordinates(int latDeg, int latMin, String latDir, int longDeg, int longMin, String longDir) {
        this.longitudeMinutes = longMin;
        this.longitudeDegrees = longDeg;
        this.longitudeDirection = longDir;

        this.latitudeMinutes = latMin;
        this.latitudeDegrees = latDeg;
        this.latitudeDirection = latDir;
    }

    public double longitudeToDecimal(){
        double decimalValue;
        decimalValue = longitudeDegrees;
        // minutes * 60 / 3600 equals minutes / 60, narrowed to float before adding: 30 minutes
        // adds 0.5, 20 minutes adds about 0.33333334.
        decimalValue += (float) ((longitudeMinutes * 60 / 3600.00d));
        // Only an exact "E" keeps the sign, so "W", "e" or any other text negates; e.g. 21°0' W
        // gives -21.0. A null direction throws NullPointerException.
        return longitudeDirection.equals("E") ? decimalValue : 0-decimalValue;
    }

    public double latitudeToDecimal(){
        double decimalValue;
        decimalValue = latitudeDegrees;
        decimalValue += (float) ((latitudeMinutes * 60 / 3600.00d));
        // Only an exact "N" stays positive: 52°30' N gives 52.5, 52°30' S gives -52.5; a null
        // direction throws.
        return latitudeDirection.equals("N") ? decimalValue : 0-decimalValue;
    }

    public int getLongitudeMinutes() {
        return longitudeMinutes;
    }

    public int getLongitudeDegrees() {
        return longitudeDegrees;
    }

    public int getLatitudeMinutes() {
        return latitudeMinutes;
    }

    public int getLatitudeDegrees() {
        return latitudeDegrees;
    }

    public String getLatitudeDirection() {
        return latitudeDirection;
    }

    public String getLongitudeDirection() {
        return longitudeDirection;
    }
}
