/*
 * Checks a remote version service in the background and, when it reports a newer version than the
 * one passed in, shows an update dialog whose button opens the store link. doInBackground builds
 * the query URL, fetches it through getResponse, which records the HTTP status in statusCode, and
 * copies the last appVersionDetails entry into the fields. onPostExecute then reads those fields
 * on the UI thread. The version string travels as the task result, while the store URL, release
 * notes and mandatory flag travel through shared fields. The context must be an Activity, because
 * onPostExecute casts it.
 */
package nic.hp.mdm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateAsync extends AsyncTask<String, String, String> {
    @SuppressLint("StaticFieldLeak")
    private Context context;
    /**
     * Raw body from getResponse, or "Error " plus the exception message when the request throws.
     */
    String response;
    /**
     * HTTP status set by getResponse; it stays 0 if the connection fails before a response code is
     * read, and doInBackground treats that as failure.
     */
    int statusCode;
    private String latestVersion;
    private String currentVersion;
    String latestverno;
    String versionwhatsnew;
    String versionstoreurl;
    String dialogmessagetoshow;
    String versionMandatory;

    public ForceUpdateAsync(String currentVersion, Context context) {
        this.currentVersion = currentVersion;
        this.context = context;

    }

    /**
     * Optional-update dialog: Update opens versionstoreurl with ACTION_VIEW, Close only dismisses,
     * and back or an outside touch can cancel it.
     */
    protected void DialogMessage(String statusmsg) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update))
                .setMessage(statusmsg)
                .setPositiveButton(context.getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("versionstoreurl", versionstoreurl);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versionstoreurl)));
                        dialog.dismiss();


                    }

                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })

                .show();

    }

    /**
     * Mandatory-update dialog: it cannot be cancelled and offers only Update, so the only way out
     * is through the store link.
     */
    protected void DialogMessageMandatory(String statusmsg) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update))
                .setMessage(statusmsg)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("versionstoreurl", versionstoreurl);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versionstoreurl)));
                        dialog.dismiss();

                    }
                })

                .show();

    }

    /**
     * Reads the stream line by line and appends '\n' after each line, so "a\nb" becomes "a\nb\n";
     * on a read error it returns what was read so far, and it closes the stream in every case.
     */
    protected String _convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    protected String doInBackground(String... params) {
        String onlineVersion = null;
        JSONObject versionDetail;
        try {
            // Version details come from the configured version service
            String urlOfAppFromPlayStore = context.getResources().getString(R.string.GetMobileAppVersionUrl);
            try {
                // Parameters are joined with "&", so the configured URL is expected to already
                // carry a query string.
                urlOfAppFromPlayStore+="&Platform=" + URLEncoder.encode("A", "UTF-8");
                urlOfAppFromPlayStore+="&packageid=" + URLEncoder.encode( "nic.hp.mdm", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            response = getResponse(urlOfAppFromPlayStore);
            // A non-200 status, including 0 left by a failed connection, ends the task with null
            // before any parsing.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // If getInputStream failed after a 200 status, response holds "Error ...", which is
            // not JSON, so the JSONException below returns null.
            versionDetail = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // An empty object returns null at once, and a missing appVersionDetails array reaches the
        // catch and also returns null.
        if (versionDetail.length() > 0) {
            try {
                JSONArray versioninfojson = versionDetail.getJSONArray("appVersionDetails");

                if (versioninfojson.length() > 0) {
                    // Each entry overwrites the fields, so the last entry in appVersionDetails
                    // wins. If an entry is missing a key, no version is returned and no dialog
                    // shows.
                    for (int i = 0; i < versioninfojson.length(); i++) {
                        JSONObject jsonarray = versioninfojson.getJSONObject(i);
                        onlineVersion = jsonarray.getString("VersionNumber");
                        latestverno = jsonarray.getString("VersionNumber");
                        versionwhatsnew = jsonarray.getString("WhatsNew");
                        versionstoreurl = jsonarray.getString("Url");
                        versionMandatory = jsonarray.getString("Mandatory");

                    }
                }
            } catch (Exception e) {
                onlineVersion = null;
            }
        }
        return onlineVersion;
    }

    protected String getResponse(String urls) {
        try {
            URL url = new URL(urls);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("GET");
            statusCode = urlConnection.getResponseCode();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            return _convertStreamToString(in);

        } catch (Exception e) {
            return ("Error " + e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String onlineVersion) {

        Log.e("onlineVersionpost", "---" + onlineVersion);
        super.onPostExecute(onlineVersion);
        if (onlineVersion != null) {
            // With matches() the whole string must fit one alternative: "23.0" and ".5" fit the
            // decimal form and "23" fits the digits form, while "1.2.3" fits neither and goes to
            // the text comparison below.
            if (onlineVersion.matches("^\\d*\\.\\d+|\\d*$")) {
                //onlineVersion is numeric
                double parsedVer1 = Double.parseDouble(currentVersion);
                double parsedVer = Double.parseDouble(onlineVersion);
                // Numeric comparison: with current "23.0" and online "24.0", 24.0 > 23.0 and the
                // update is offered. An online "23" parses to 23.0, counts as equal, and shows
                // nothing.
                if (Double.compare(parsedVer, parsedVer1) > 0) {
                    Toast.makeText(context, "Update is available.", Toast.LENGTH_LONG).show();
                    // No dialog is shown on a finishing Activity, though the toast has already
                    // appeared.
                    if (((Activity) context).isFinishing()) {
                        return;
                    }
                    dialogmessagetoshow = "A new version of "+context.getString(R.string.app_name)+" is available. Please update to version " + onlineVersion + "\nWhat's New\n" + versionwhatsnew;

                    // Only a Mandatory value containing "N" gives the dismissible dialog; any
                    // other value, such as "Y", gives the dialog that cannot be cancelled.
                    if (versionMandatory.contains("N")) {
                        DialogMessage(dialogmessagetoshow);
                    } else {
                        DialogMessageMandatory(dialogmessagetoshow);
                    }
                }
            } else {
                // Non-numeric versions are compared as text, ignoring case, so any difference,
                // older or newer, counts as an update.
                if (currentVersion.equalsIgnoreCase(onlineVersion)) {
                    // already up to date
                } else {
                    dialogmessagetoshow = "A new version of "+context.getString(R.string.app_name)+" is available. Please update to Latest version " + onlineVersion + "\nWhat's New\n" + versionwhatsnew;

                    Toast.makeText(context, "Update to Latest Version.", Toast.LENGTH_LONG).show();
                    if (((Activity) context).isFinishing()) {
                        return;
                    }
                    DialogMessage(onlineVersion);
                    if (versionMandatory.contains("N")) {
                        DialogMessage(dialogmessagetoshow);
                    } else {
                        DialogMessageMandatory(dialogmessagetoshow);
                    }

                }
            }
        }
    }
}
