/*
 * Turns the GPS latitude and longitude tags of an Android ExifInterface into signed decimal
 * degrees when the object is constructed, and the getters only read those stored results. The
 * object is valid only when all four GPS tags are present; otherwise both coordinates stay 0.0.
 */
package nic.hp.mdm.common;

import android.media.ExifInterface;

public class ExifConversion {
    private boolean valid = false;
    private Double Latitude = 0.0;
    private Double Longitude = 0.0;

    public ExifConversion(ExifInterface attributes) {
        String strLatitude = attributes.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String strLatitudeRef = attributes.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String strLongitude = attributes.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String strLongitudeRef = attributes.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

        // If any one of the four tags is missing, parsing is skipped and valid stays false.
        if ((strLatitude != null) && (strLatitudeRef != null)
                && (strLongitude != null) && (strLongitudeRef != null)) {

            this.valid = true;

            // Any reference other than "N" negates the value, so "S" gives a negative latitude;
            // the longitude check below works the same way with "E".
            if (strLatitudeRef.equals("N")) {
                this.Latitude = convertToDegree(strLatitude);
            } else {
                this.Latitude = 0 - convertToDegree(strLatitude);
            }

            if (strLongitudeRef.equals("E")) {
                this.Longitude = convertToDegree(strLongitude);
            } else {
                this.Longitude = 0 - convertToDegree(strLongitude);
            }
        }
    }

    /**
     * Expects three comma-separated rationals of the form num/den. For example,
     * "40/1,26/1,4614/100" gives 40 + 26/60 + 46.14/3600, about 40.44615. Fewer than three parts,
     * or a part with no slash, throws.
     */
    private Double convertToDegree(String stringDMS) {
        Double result = 0.0;
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D0 = new Double(stringD[0]);
        Double D1 = new Double(stringD[1]);
        Double FloatD = D0 / D1;

        String[] stringM = DMS[1].split("/", 2);
        Double M0 = new Double(stringM[0]);
        Double M1 = new Double(stringM[1]);
        Double FloatM = M0 / M1;

        String[] stringS = DMS[2].split("/", 2);
        Double S0 = new Double(stringS[0]);
        Double S1 = new Double(stringS[1]);
        Double FloatS = S0 / S1;

        result = FloatD + (FloatM / 60) + (FloatS / 3600);

        // Passing the value through float text rounds it to about seven significant digits.
        return Double.parseDouble(Float.toString(result.floatValue()));
    };


    public Double getLatitude() {
        return this.Latitude;
    }

    public int getLatitudeE6() {
        // The cast truncates toward zero, so -40.5 becomes -40500000.
        return ((int) (this.Latitude * 1E6));
    }

    public Double getLongitude() {
        return this.Longitude;
    }

    public int getLongitudeE6() {
        return ((int) (this.Longitude * 1E6));
    }

    public boolean isValid() {
        return this.valid;
    }

    public String toString() {
        return this.Latitude + ", " + this.Longitude;
    }
}
