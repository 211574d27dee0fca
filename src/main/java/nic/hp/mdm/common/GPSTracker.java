/*
 * Keeps one Location field that three paths write. The constructor's call to getLocation copies
 * the last known fix. One single-update request per enabled provider may later replace it through
 * onLocationChanged, on the main thread. Any later getLocation call reads the providers again.
 * getLatitude and getLongitude read that field. canGetLocation reports whether a provider was
 * enabled at the last read and the permission held. showSettingsAlert builds a dialog whose texts
 * come from the app's language table.
 */
package nic.hp.mdm.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import nic.hp.mdm.model.DbHelper;

/**
 * Reads the device's last known location from the GPS or network provider of the location service,
 * and asks each enabled provider once for a fresh fix.
 */
public class GPSTracker implements LocationListener {
    private final Context mContext;
    private final LocationManager locationManager;
    private boolean canGetLocation = false;
    private Location location;

    public GPSTracker(Context context) {
        this.mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
        try {
            // Both providers are asked, each at most once. Whichever fix arrives last is kept,
            // because onLocationChanged overwrites without comparing.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                if (locationManager.isProviderEnabled(provider))
                    locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            canGetLocation = false;
        }
    }

    @Override
    public void onLocationChanged(Location fix) {
        location = fix;
    }

    public Location getLocation() {
        try {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            canGetLocation = isGPSEnabled || isNetworkEnabled;
            // The last GPS fix is preferred, and the network's is read only when no fix is held
            // after that step. So with GPS off, a fix kept from an earlier call or update stays in
            // place.
            if (isGPSEnabled)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null && isNetworkEnabled)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            // the location permission was not granted
            canGetLocation = false;
        }
        return location;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // Returns 0 when no fix is held; a caller that must tell that apart checks getLocation()
        // for null.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Asks the user to turn the location on in the settings.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setMessage(text("not_geo_location"))
                .setPositiveButton(text("settings"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(text("cancel"), null)
                .show();
    }

    /** The text of a key of the language table in the chosen language. */
    private String text(String key) {
        // The preference "language" at 0 selects the resource value column, and any other number
        // the local value column. A key not in the table gives an empty text. The database is
        // opened and closed on each call, three times for one alert.
        boolean english = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("language", 0) == 0;
        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, new String[]{english
                        ? DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE : DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE},
                DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY + " = ?", new String[]{key}, null, null, null);
        String text = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        dbHelper.close();
        return text;
    }
}
