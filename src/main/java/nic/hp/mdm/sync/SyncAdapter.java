/*
 * Downloads the full working dataset for the device's reporting user from a web service and swaps
 * it into the local SQLite tables during an Android account sync. onPerformSync runs only when
 * ConnectionDetector reports connectivity; it broadcasts a start intent, calls startAutoSync, then
 * broadcasts a finish intent. startAutoSync reads the mobile number and password of the row
 * flagged IsReporting = "true", encrypts the mobile with AES/CBC and Base64, and steps AutoSync
 * through its three phases in order on the calling thread. AutoSync posts the credentials, and
 * when the server status is "true" it deletes and refills users, reasons, sub reasons, daily and
 * monthly entries, food quality reasons, language resources, holidays, FAQ and the last-update row
 * inside one transaction. Text shown to the user comes from the language resource table through
 * getResourceLanguageByKey, and a success notification is posted at the end.
 */
package nic.hp.mdm.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nic.hp.mdm.R;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one DbHelper and its two database handles for the adapter's whole lifetime, so every sync
 * run and every string lookup goes through the same connections rather than opening new ones.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {


    protected DbHelper dbHelper;

    /**
     * Opened once in the constructor; dbReader serves the credential and language lookups, while
     * dbWriter carries the single transaction that replaces all synced tables.
     */
    protected SQLiteDatabase dbReader, dbWriter;

    /**
     * Action strings for the broadcasts sent around each online sync; receivers have to match
     * these exact values to see the run start and finish.
     */
    public static final String SYNC_STARTED = "SyncStarted";
    public static final String SYNC_FINISHED = "SyncFinished";

    /**
     * Notification text and title for the current run: onPreExecute reassigns both from the
     * language table at the start of every run, so the date appended in doInBackground never
     * builds up across syncs.
     */
    private String ActionBarTitleSyncNotification = "";
    private String ActionBarTitleSync = "";

    private Context context;

    /**
     * Receives the server's inner "message" text whenever a response with HTTP 200 is parsed,
     * whether or not the status is "true".
     */
    protected String statusMessage;

    private ConnectionDetector connectionDetector;

    /**
     * Charset used both for the plaintext handed to the cipher and for turning the key string into
     * key bytes, so the two conversions stay consistent.
     */
    private final String characterEncoding = "UTF-8";

    /**
     * Opens the readable and writable databases up front, so any failure to open them surfaces
     * when the adapter is built rather than partway through a sync.
     */
    SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        dbHelper = new DbHelper(context);
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        connectionDetector = new ConnectionDetector(context);
    }


    /**
     * When there is no connectivity, the method returns without sending either broadcast. When
     * online, SYNC_FINISHED follows whether the download stored data, was refused by the server or
     * failed, because startAutoSync reports its outcome only through the notification and never
     * throws out of the request.
     */
    @Override
    public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        if (connectionDetector.isConnectingToInternet()) {
            Intent sync_started = new Intent(SYNC_STARTED);
            context.sendBroadcast(sync_started);
            startAutoSync();
            Intent sync_finished = new Intent(SYNC_FINISHED);
            context.sendBroadcast(sync_finished);
        }
    }

    /**
     * Uses only the first row whose IsReporting column holds the text "true"; if no row matches,
     * no request is made and the local tables stay as they are. Doing the download replaces the
     * user table and marks the first returned user as reporting, so the next sync posts that
     * user's credentials.
     */
    private void startAutoSync() {
        String columns[] = {DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD, DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER};
        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_SCHOOL_USER, columns, "IsReporting = ?", new String[]{"true"}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                String currentMobile, currentPass;
                currentMobile = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                currentPass = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD));
                // Runs on the sync thread itself, so onPerformSync returns only when the data is stored.
                AutoSync autoSync = new AutoSync(currentMobile, currentPass);
                // The order matters: onPreExecute reads the title texts from the language table
                // before doInBackground deletes and refills it, so those texts come from the data
                // present before this run.
                autoSync.onPreExecute();
                autoSync.onPostExecute(autoSync.doInBackground());
            }
        }
        // The cursor is closed even when it had no rows; it is left open only if the query or the
        // sync step throws.
        if (cursor != null)
            cursor.close();
    }

    /**
     * Returns a string that tells the outcome: "true" once all tables are stored, the server's own
     * status when it is not "true", a localised message for a non-200 reply, and text starting
     * with "Error" when an exception occurs.
     */
    @SuppressLint("StaticFieldLeak")
    class AutoSync extends AsyncTask<Void, Void, String> {
        String UserName;
        String UserPass;
        /**
         * Base64 ciphertext of the mobile number, sent in place of the plain number; it stays null
         * when encryption fails.
         */
        String EncryptedCurrentMobile;

        /**
         * Each crypto or charset exception is only printed. The field is then left null, so
         * URLEncoder.encode in doInBackground throws NullPointerException, the outer catch turns
         * it into an "Error ..." result, and no request goes out.
         */
        AutoSync(String UserName, String UserPass) {
            this.UserName = UserName;
            this.UserPass = UserPass;
            try {
                EncryptedCurrentMobile = encrypt(UserName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }

        /**
         * Both keys are looked up in the language chosen by the "language" preference; a key
         * missing from the table gives an empty string, which leaves the notification without a
         * title or base text.
         */
        @Override
        protected void onPreExecute() {
            ActionBarTitleSync = getResourceLanguageByKey("app_name");
            ActionBarTitleSyncNotification = getResourceLanguageByKey("tag_sync_success");
        }

        /**
         * Sends both credentials as URL query parameters on an HTTP/1.1 POST with no body, then
         * expects JSON of the form {"message":{"status":...,"message":...}, "user":[...],
         * "reasons":[...], ...}. Only status "true" changes local data; every other reply leaves
         * the tables untouched.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(httpParameters);
                // URL-encoding is needed because the Base64 text can hold "+", "/", "=" and a
                // trailing newline, which become %2B, %2F, %3D and %0A; left raw, a "+" would be
                // read as a space by the server.
                String url = context.getResources().getString(R.string.autoSyncWebUrl) + "?mobile=" + URLEncoder.encode(EncryptedCurrentMobile, "UTF-8") + "&password=" + URLEncoder.encode(UserPass, "UTF-8");
                HttpPost httpPost = new HttpPost(url);
                HttpResponse response = client.execute(httpPost);
                // Any status other than 200 returns the localised service-connection message
                // without reading the body, so an error page from the server is never parsed as
                // JSON.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    JSONObject main = new JSONObject(strResult);
                    JSONObject object = main.getJSONObject("message");
                    statusMessage = object.getString("message");
                    String status = object.getString("status");
                    // The comparison is exact and case-sensitive, so "True" or "1" counts as a
                    // refusal and comes back as the result unchanged.
                    if (status.equals("true")) {
                        try {
                            // Every delete and insert below belongs to this one transaction. A
                            // JSONException or SQLiteConstraintException partway through rolls
                            // back all of them, so the device keeps its previous full dataset
                            // rather than a mix of old and new tables.
                            dbWriter.beginTransaction();

                            JSONArray arr = main.getJSONArray("user");
                            // delete All School and User Data
                            dbWriter.delete(DbHelper.TABLE_NAME_SCHOOL_USER, null, null);

                            // insert User and all details
                            for (int i = 0; i < arr.length(); i++) {
                                // Each JSON key is read under the same name as its column
                                // constant, so the server's field names must match the column
                                // names exactly. getString throws JSONException for a missing key,
                                // which aborts and rolls back the entire sync, not just this row.
                                JSONObject object_User = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4,
                                        object_User.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4));
                                // Only the first array element becomes the reporting user. With
                                // three users, index 0 gets "true" and indexes 1 and 2 get
                                // "false"; an empty array leaves no reporting row, and later syncs
                                // then make no request.
                                if (i == 0) {
                                    values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "true");
                                } else {
                                    values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "false");
                                }
                                // SQLiteDatabase.insert catches SQL errors itself and returns -1,
                                // which is not read here, so a row the database rejects is dropped
                                // while the loop and the transaction carry on.
                                dbWriter.insert(DbHelper.TABLE_NAME_SCHOOL_USER, null, values);
                                values.clear();
                            }

                            // delete All Reason Master Data
                            dbWriter.delete(DbHelper.TABLE_NAME_REASON_MASTER, null, null);

                            // insert All Parent Reason
                            arr = main.getJSONArray("reasons");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object_Reason_Master = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE,
                                        object_Reason_Master.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH,
                                        object_Reason_Master.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL,
                                        object_Reason_Master.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_REASON_MASTER, null, values);
                                values.clear();
                            }


                            // delete All Sub Reason Master Data
                            dbWriter.delete(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, null);

                            // insert All Sub Reason
                            arr = main.getJSONArray("subReasons");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object_SubReason_Master = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE,
                                        object_SubReason_Master.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE,
                                        object_SubReason_Master.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH,
                                        object_SubReason_Master.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL,
                                        object_SubReason_Master.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, values);
                                values.clear();
                            }

                            // delete All Daily Transaction Data
                            dbWriter.delete(DbHelper.TABLE_NAME_DAILY_ENTRY, null, null);

                            // insert All Daily Transaction Data
                            arr = main.getJSONArray("dailyTransactions");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object_Daily_Entry = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                // The send flag is stamped "Y" locally rather than read from the
                                // JSON, marking every downloaded entry as already on the server.
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME,
                                        object_Daily_Entry.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME));
                                dbWriter.insert(DbHelper.TABLE_NAME_DAILY_ENTRY, null, values);
                                values.clear();
                            }

                            // delete All Monthly Transaction Data
                            dbWriter.delete(DbHelper.TABLE_NAME_MONTHLY_ENTRY, null, null);

                            // insert All Monthly Transaction Data
                            arr = main.getJSONArray("monthlyTransaction");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object_Monthly_Entry = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH));
                                // As with daily entries, the send flag is set locally to "Y" for
                                // every downloaded monthly row.
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME));
                                dbWriter.insert(DbHelper.TABLE_NAME_MONTHLY_ENTRY, null, values);
                                values.clear();
                            }


                            // delete All Food Quality Reasons Master Data
                            dbWriter.delete(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, null);

                            // insert All Food Quality Reasons Data
                            arr = main.getJSONArray("foodQalityResons");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object_Monthly_Entry = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE));
                                values.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY));
                                values.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, values);
                                values.clear();
                            }

                            // delete Old Language Master Data
                            dbWriter.delete(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, null);

                            // insert Language Master Data
                            arr = main.getJSONArray("languageResources");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object_Monthly_Entry = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE,
                                        object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE));
                                dbWriter.insert(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, values);
                                values.clear();
                            }

                            // delete Old Holidays Data
                            dbWriter.delete(DbHelper.TABLE_NAME_HOLIDAYS, null, null);

                            // insert Holidays Data
                            arr = main.getJSONArray("holidays");
                            // Holiday rows keep the area codes and the from and to values exactly
                            // as the server sends them; no date parsing or checking is done here.
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object_Monthly_Entry = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_HOLIDAYS, null, values);
                                values.clear();
                            }

                            // delete Old Faq Data
                            dbWriter.delete(DbHelper.TABLE_NAME_FAQ, null, null);

                            // insert Faq Data
                            arr = main.getJSONArray("faq");
                            // FAQ rows keep the server's own ID, together with the English and
                            // local question and answer texts, without changing them.
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject object_Monthly_Entry = arr.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_FAQ_ID, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FAQ_ID));
                                values.put(DbHelper.COLUMN_NAME_FAQ_STATE_CODE, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FAQ_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL, object_Monthly_Entry.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_FAQ, null, values);
                                values.clear();
                            }
                            // Delete then insert keeps at most one last-update row, always with ID
                            // "1", holding the text built by currentDate.
                            dbWriter.delete(DbHelper.TABLE_NAME_LAST_UPDATE, null, null);
                            ContentValues values = new ContentValues();
                            values.put("ID", "1");
                            // The stored text has a two-digit day, the full English month name and
                            // a four-digit year, then the localised "at" text, then a 12-hour time
                            // such as "09:05 PM" for 21:05.
                            values.put(DbHelper.COLUMN_NAME_LAST_UPDATE, currentDate());
                            // The date is appended right after the success text with no space, so
                            // any separator has to be part of the "tag_sync_success" value itself.
                            ActionBarTitleSyncNotification += currentDateFormated();
                            dbWriter.insert(DbHelper.TABLE_NAME_LAST_UPDATE, null, values);
                            // Marks the transaction to commit; the commit itself happens in
                            // endTransaction below, and without this call endTransaction would
                            // roll everything back.
                            dbWriter.setTransactionSuccessful();
                        } catch (SQLiteConstraintException | JSONException sqlE) {
                            dbWriter.endTransaction();
                            return "Error: " + sqlE.getMessage();
                        }
                        dbWriter.endTransaction();
                        return "true";
                    } else {
                        // The server's status is returned as is, for example "false", and nothing
                        // local has been changed by this point.
                        return status;
                    }

                } else {
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception ex) {
                // Catches network, encoding and JSON failures outside the transaction block, such
                // as a missing "message" object. The prefix is "Error " with no colon, unlike the
                // transaction catch.
                return "Error " + ex.getMessage();
            }
        }

        /**
         * A substring test, so any result text that contains "true", including an error or status
         * message that merely includes the word, posts the success notification; every other
         * result ends silently.
         */
        @Override
        protected void onPostExecute(String s) {
            if (s.contains("true"))
                NotifySync(ActionBarTitleSync, ActionBarTitleSyncNotification);
        }
    }

    /**
     * The data passes through UTF-8 bytes, AES/CBC with PKCS5 padding, and Base64.DEFAULT, which
     * ends its output with a newline. A 10-digit mobile is 10 bytes, padded to one 16-byte block,
     * giving 24 Base64 characters ending in "==" plus the newline.
     */
    public String encrypt(String Data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // the key bytes also serve as the IV
        byte[] IV = getKeyBytes("ENCRYPTION_KEY_PLACEHOLDER");
        byte[] keyBytes = getKeyBytes("ENCRYPTION_KEY_PLACEHOLDER");
        byte[] encrypted = encrypt(Data.getBytes(characterEncoding), keyBytes, IV);
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * The key length sets the AES variant (16 bytes gives AES-128), and CBC requires the IV to be
     * exactly 16 bytes, otherwise init throws InvalidAlgorithmParameterException. Identical data,
     * key and IV always produce identical ciphertext.
     */
    public byte[] encrypt(byte[] Data, byte[] keyBytes, byte[] IV) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
        return cipher.doFinal(Data);
    }

    /**
     * Always returns exactly 16 bytes: the string's first 16 UTF-8 bytes, with any shortfall left
     * as zero bytes. A 20-byte string keeps bytes 0 to 15, while a 5-byte string is followed by 11
     * zeros.
     */
    private byte[] getKeyBytes(String key) throws UnsupportedEncodingException {
        byte[] keyBytes = new byte[16];
        byte[] parameterKeyBytes = key.getBytes(characterEncoding);
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        return keyBytes;
    }

    /**
     * Reverses Base64.DEFAULT encoding and builds the string with the platform's default charset,
     * which on Android is UTF-8.
     */
    protected static String decode(String characters) {
        byte[] decode = Base64.decode(characters, Base64.DEFAULT);
        return new String(decode);
    }

    /**
     * Month names are fixed to English through Locale.ENGLISH whatever the device locale, while
     * the joining "at" word comes from the language table, so the text can mix English month names
     * with local text.
     */
    protected String currentDate() {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat1 = new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String currentDate = dateFormat1.format(date);
        String time = timeFormat.format(date);
        return currentDate + " " + getResourceLanguageByKey("at") + " " + time;
    }

    /**
     * Builds the same text as currentDate; it is called separately from it, so the two values can
     * differ by a minute if the clock turns over between the two calls.
     */
    private String currentDateFormated() {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat1 = new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String currentDate = dateFormat1.format(date);
        String time = timeFormat.format(date);
        return currentDate + " " + getResourceLanguageByKey("at") + " " + time;
    }

    /**
     * A value of 0, which is also the default when the preference is unset, selects the English
     * resource column in getResourceLanguageByKey; any other value selects the local column.
     */
    protected int getLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("language", 0);
    }

    /**
     * Rows are sorted by sequence cast to an integer and only the first is used, so with sequences
     * "2" and "10" the row with 2 wins, where a text sort would pick "10". A key with no rows
     * returns an empty string, never null from the empty case.
     */
    protected String getResourceLanguageByKey(String key) {
        String columns[] = {DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE};
        String orderBy = "CAST(sequence as integer)  asc";
        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, columns, "ResourceKey = ?", new String[]{key}, null, null, orderBy);
        String value = "";
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                if (getLanguage() == 0) {
                    value = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));
                } else {
                    value = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
                }
            }
        }
        if (cursor != null)
            cursor.close();
        return value;
    }

    /**
     * Returns the stored "state" preference, falling back to "02" when none has been saved.
     */
    protected String getState() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("state", "02");
    }

    /**
     * Builds one notification with the given title and text. On Android 8 and later it first
     * registers the "MDM_01" channel, which sets the sound, lights and vibration there; on older
     * versions the builder settings below apply instead.
     */
    private void NotifySync(String ActionBarTitle, String sync_success) {
        Uri defaultRintoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = null;
        // audioAttributes stays null below Lollipop, but the only place it is read is the channel
        // setup, which runs on Android 8 and later, where it is always set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        String CHANNEL_ID = "MDM_01";
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists does not reset its importance or sound, so
        // changes to these settings do not reach users who already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "MDM";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setSound(defaultRintoneUri, audioAttributes);
            // Values alternate between wait and vibrate times in milliseconds, starting with a
            // wait: 1 s off, 1 s on, 1 s off, 1 s on, 1 s off.
            mChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            mNotificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        // DEFAULT_ALL and PRIORITY_MAX only affect devices below Android 8; from Android 8 on, the
        // channel's importance and settings decide how the notification behaves.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(ActionBarTitle);
        mBuilder.setSound(defaultRintoneUri);
        mBuilder.setContentText(sync_success);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setAutoCancel(true);
        // The fixed ID 9000 makes each new success notification replace the previous one instead
        // of stacking; it is skipped if the notification service could not be obtained.
        if (mNotificationManager != null) {
            mNotificationManager.notify(9000, mBuilder.build());
        }
    }

}
