/*
 * Shared base for the app's fragments: it reads and writes the local SQLite store through dbReader
 * and dbWriter, looks up display text in the language resource table, and runs three background
 * network tasks that log in, change a password or resend an activation code. The login and
 * password tasks post an AES-encrypted mobile number and an MD5 password hash, then replace the
 * local user, master, transaction, holiday and FAQ tables inside one transaction before opening
 * the welcome screen. Holiday checks fill SMSAlertTitle and SMSAlertMessage, which checkforHoliday
 * then shows. SMS helpers either hand a message to a messaging app or send it directly and, when a
 * delivery report arrives, post a notification and mark the matching daily or monthly row as sent.
 * dbReader, dbWriter, schoolMaster, stateMaster and connectionDetector are never assigned here, so
 * they must be set before any method that uses them runs.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nic.hp.mdm.R;
import nic.hp.mdm.StartActivity;
import nic.hp.mdm.WelcomeActivity;
import nic.hp.mdm.common.GPSTracker;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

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
 * Lint's Range check is silenced for the whole class because every cursor read passes
 * getColumnIndex straight into getString or similar calls; getColumnIndex returns -1 for a column
 * missing from the result, so each projection or SELECT must include every column that a later
 * read names.
 */
@SuppressLint("Range")
public class BaseFragment extends Fragment {
    /**
     * Read handle for every query in this class; it is never assigned here, so it must be open
     * before any counter, lookup or holiday method runs, including getResourceLanguageByKey, which
     * the tasks, dialogs and toasts use for their text.
     */
    protected SQLiteDatabase dbReader;
    /**
     * Write handle used by the sync tasks and the SMS notification helpers; each sync task wraps
     * all of its deletes and inserts in one transaction on this handle.
     */
    protected SQLiteDatabase dbWriter;
    protected DbHelper dbHelper;
    /**
     * Current school; NotifySMSDaily takes the multiple-school ID from it and the not-reported
     * counters take the user level code from it, so it must be loaded before those run.
     */
    protected SchoolMaster schoolMaster;
    /**
     * State settings; the Saturday checks read its second and fourth Saturday flags, and
     * checkforHoliday reads its SMS phone number, so it must be set before either is used.
     */
    protected StateMaster stateMaster;
    /**
     * Filled from the server's "message" object by the tasks on their background thread and read
     * back on the UI thread in onPostExecute; LoginTask also stores its error texts here so that
     * its toast can show them.
     */
    protected String status, statusMessage;
    /**
     * Consulted by authApp, changePassword and resendAuthApp before any task starts, so it must be
     * set before those are called.
     */
    protected ConnectionDetector connectionDetector;
    /**
     * Copy of the last language preference read by getLanguage: 0 selects the English columns and
     * any other value the local columns.
     */
    protected int language = 0;
    /**
     * Title and message of the most recent holiday check that matched; each match overwrites both,
     * and checkforHoliday shows whatever was stored last, so a check must run before the dialog is
     * shown.
     */
    protected String SMSAlertTitle="", SMSAlertMessage="";
    /**
     * Text of the most recent direct SMS; the delivery receivers read it when the report arrives
     * rather than at send time, so a second send before the first report replaces the text that
     * the first report will parse.
     */
    String SMSSendMessage="";
    /**
     * HTTP status of the last getResponsePost call, stored before the body is read so it survives
     * a failed read.
     */
    int statusCode;
    /**
     * Broadcast actions for the sent and delivered reports, resolved from the language table on
     * each send; when the keys have no row the key names themselves become the actions, and the
     * pending intents and filters still match because both are built from the same strings.
     */
    private String TAG_SMS_SENT="", TAG_SMS_DELIVERED="";

    /**
     * Filled by loadGPS one second after it is called; until then they hold their previous values,
     * which start at 0 and empty strings.
     */
    protected float accuracy = 0.0F;
    protected String CLongitude = "", CLatitude = "";
    /**
     * Replaced on every loadGPS call; the delayed read uses whichever instance the field holds
     * when the delay runs out.
     */
    protected GPSTracker gpsTracker;

    /**
     * Charset used in getKeyBytes to turn the key text into bytes.
     */
    private static final String characterEncoding = "UTF-8";
    /**
     * AES in CBC mode with PKCS5 padding; decrypting the result needs the same key bytes, the same
     * IV and the same padding.
     */
    private static final String cipherTransformation = "AES/CBC/PKCS5Padding";
    /**
     * Algorithm name given to SecretKeySpec; with the 16 bytes built by getKeyBytes this is
     * AES-128.
     */
    private static final String aesEncryptionAlgorithm = "AES";

    /**
     * Posts a notification that opens StartActivity when tapped, then marks today's daily-entry
     * row for the current school as sent. The row is chosen by schoolMaster's multiple-school ID
     * and today's date in dd-MM-yyyy form, so ServedDate values must be stored in that exact form
     * or no row is updated. Unlike the monthly helper it never looks at the notification body.
     */
    private void NotifySMSDaily(String NotificationTitle, String NotificationBody) {
        NotificationManager notifManager = (NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getActivity(), StartActivity.class);
        // Request code 0 with flags 0 means the three notify helpers share one PendingIntent to
        // StartActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(getActivity())
                .setContentTitle(NotificationTitle)
                .setContentText(NotificationBody)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Notification notification = builder.build();
        if (notifManager != null) {
            // All three notify helpers use ID 9200, so each new notification replaces the previous
            // one instead of adding another.
            notifManager.notify(9200, notification);
        }

        ContentValues updateValues = new ContentValues();
        // IsSend is set to "Y", the same value the sync tasks give to rows downloaded from the
        // server.
        updateValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
        String ServedDatetime = currentDateOnly();
        // An update that matches no row changes nothing and raises no error; there is no insert
        // for a missing row.
        dbWriter.update(DbHelper.TABLE_NAME_DAILY_ENTRY, updateValues, DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID + "  = ? AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME + " = ?", new String[]{schoolMaster.getMultipleSchoolID(), ServedDatetime});
        updateValues.clear();
    }

    /**
     * Posts the same notification as the other helpers, then parses the body to decide which table
     * to mark as sent. The body must have at least six tokens separated by single spaces: the
     * second token picks the table and the sixth is the school ID; fewer tokens throw
     * ArrayIndexOutOfBoundsException.
     */
    private void NotifySMSDailyAndMonthly(String NotificationTitle, String NotificationBody) {
        NotificationManager notifManager = (NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getActivity(), StartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(getActivity())
                .setContentTitle(NotificationTitle)
                .setContentText(NotificationBody)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Notification notification = builder.build();
        notifManager.notify(9200, notification);

        // Splitting on a single space means two spaces in a row produce an empty token and shift
        // every later index. For a body "A M1 x y z 42", token 1 is "M1" and token 5 is "42".
        String[] SMSDetails = NotificationBody.trim().split(" ");

        ContentValues updateValues = new ContentValues();
        updateValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
        // A second token containing an upper-case M updates the monthly table for the current
        // month number; any other second token updates today's row in the daily table.
        if (SMSDetails[1].contains("M")) {
            // currentDate(0) yields the month as an unpadded number, such as "3" for March, so
            // ServedMonth must be stored without a leading zero to match.
            String ServedDatetime = currentDate(0);
            dbWriter.update(DbHelper.TABLE_NAME_MONTHLY_ENTRY, updateValues, DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID + "  = ? AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH + " = ?", new String[]{SMSDetails[5], ServedDatetime});
        } else {
            String ServedDatetime = currentDateOnly();
            dbWriter.update(DbHelper.TABLE_NAME_DAILY_ENTRY, updateValues, DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID + "  = ? AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME + " = ?", new String[]{SMSDetails[5], ServedDatetime});
        }
        updateValues.clear();


    }

    /**
     * Notifies, then marks the current month's monthly-entry row as sent for the school whose ID
     * is the sixth space-separated token of the body. The body is the text that was sent by SMS,
     * so the SMS layout and this index must agree; a body with fewer than six tokens throws
     * ArrayIndexOutOfBoundsException, which the delivery receiver calling this does not catch.
     */
    private void NotifySMSMonthly(String NotificationTitle, String NotificationBody) {
        NotificationManager notifManager = (NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getActivity(), StartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(getActivity())
                .setContentTitle(NotificationTitle)
                .setContentText(NotificationBody)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Notification notification = builder.build();
        notifManager.notify(9200, notification);

        String[] SMSDetails = NotificationBody.trim().split(" ");

        ContentValues updateValues = new ContentValues();
        updateValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
        String ServedDatetime = currentDate(0);
        // The month is matched against currentDate(0), an unpadded month number; a stored value of
        // "03" would not match "3", and the update would then touch no row.
        dbWriter.update(DbHelper.TABLE_NAME_MONTHLY_ENTRY, updateValues, DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID + "  = ? AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH + " = ?", new String[]{SMSDetails[5], ServedDatetime});
        updateValues.clear();
    }

    /**
     * Decodes Base64 text and builds the String with the platform default charset; Base64.decode
     * throws IllegalArgumentException on malformed input.
     */
    protected static String decode(String stringToDecode) {
        byte[] data = Base64.decode(stringToDecode, Base64.DEFAULT);
        String text = new String(data);
        return text;
    }

    /**
     * Base64.DEFAULT wraps lines at 76 characters and ends the output with a newline, so the
     * result always carries a trailing line break; the input is turned into bytes with the
     * platform default charset.
     */
    protected static String encode(String stringToEncode) {
        byte[] data = Base64.encode(stringToEncode.getBytes(), Base64.DEFAULT);
        String text = new String(data);
        return text;
    }

    /**
     * Builds a 16-byte AES-128 key from the text's UTF-8 bytes: shorter text is padded with zero
     * bytes and longer text is cut at 16 bytes. A 10-byte text gives those 10 bytes followed by 6
     * zeros; a 20-byte text loses its last 4 bytes.
     */
    private byte[] getKeyBytes(String aesEncryptionKey) throws UnsupportedEncodingException {
        byte[] keyBytes = new byte[16];
        byte[] parameterKeyBytes = aesEncryptionKey.getBytes(characterEncoding);
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        return keyBytes;
    }

    /**
     * Returns the MD5 digest of the text's platform-default bytes as 32 lower-case hex characters,
     * or null only when no MD5 provider exists.
     */
    protected String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits so substring(1, 3) keeps a zero-padded
                // two-digit byte: 0x0A becomes 0x10A, "10a", then "0a"; 0xFF becomes 0x1FF, "1ff",
                // then "ff"; the & 0xFF first turns negative bytes into 0 to 255.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    protected String _convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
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

    protected boolean _hasHoliday() {
        // The double negation is true when any of the three checks matches. They run in the order
        // second Saturday, fourth Saturday, school holiday and stop at the first match by
        // short-circuit evaluation, so the alert text comes from that first match and the database
        // is queried only when neither Saturday rule applies.
        boolean HasHoliday = !(!_isSecondSaturday() && !_isFourthSaturday() && !_hasSchoolHolidays());
        return HasHoliday;
    }

    /**
     * Looks for a holiday row of the current state, taken from getState, whose period covers today
     * and, on a match, stores the localized holiday title and that row's reason in the alert
     * fields; the district, block, cluster and school columns play no part in the filter.
     */
    protected boolean _hasSchoolHolidays() {
        boolean SchoolHasHoliday = false;
        // PeriodFrom and PeriodTo are day-month-year text with the day at characters 1-2, the
        // month at 4-5 and the year at 7-10; the substr calls rebuild them as year-month-day so
        // date() can compare them. BETWEEN is inclusive, so the first and last days of a period
        // count. date() with no argument is today's date in UTC.
        Cursor cursor = dbReader.rawQuery("select * from tbl_holidays WHERE (date() between date(substr(PeriodFrom, 7, 4) || '-' || substr(PeriodFrom, 4, 2) || '-' || substr(PeriodFrom, 1, 2)) and date(substr(PeriodTo, 7, 4) || '-' || substr(PeriodTo, 4, 2) || '-' || substr(PeriodTo, 1, 2))) and " + DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE + " = ?", new String[]{getState()});
        if ((cursor != null) && (cursor.getCount() > 0)) {
            // Only the first matching row supplies the reason; getLanguage decides whether the
            // English or the local reason column is read.
            if (cursor.moveToFirst()) {
                SchoolHasHoliday = true;
                SMSAlertTitle = getResourceLanguageByKey("holiday");
                SMSAlertMessage = cursor.getString(cursor.getColumnIndex(getLanguage() == 0 ? DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG : DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return SchoolHasHoliday;
    }

    /**
     * True on a Saturday whose Calendar.WEEK_OF_MONTH is 4 while the state's fourth-Saturday flag
     * contains "Y"; a match also fills the alert title and message.
     */
    protected boolean _isFourthSaturday() {
        boolean isFourthSaturday = false;
        Calendar cal = Calendar.getInstance();
        // contains("Y") accepts any flag text holding an upper-case Y; a lower-case or empty flag
        // turns the rule off.
        if (stateMaster.getFourthSaturday().contains("Y")) {
            if (Calendar.SATURDAY == cal.get(Calendar.DAY_OF_WEEK)) {
                // WEEK_OF_MONTH depends on the default locale's first day of week and minimal days
                // in the first week. With Sunday first and one minimal day, Saturday closes each
                // week, so week n holds the month's nth Saturday: a month starting on Wednesday
                // has Saturdays on days 4, 11, 18 and 25 in weeks 1 to 4.
                int occurrence_in_month = cal.get(Calendar.WEEK_OF_MONTH);
                if (occurrence_in_month == 4) {
                    isFourthSaturday = true;
                    SMSAlertTitle = getResourceLanguageByKey("holiday");
                    SMSAlertMessage = getResourceLanguageByKey("fourth_saturday");
                }
            }
        }
        return isFourthSaturday;
    }

    /**
     * True on a Saturday in week 2 of the month while the state's second-Saturday flag contains
     * "Y"; a match also fills the alert title and message.
     */
    protected boolean _isSecondSaturday() {
        boolean isSecondSaturday = false;
        Calendar cal = Calendar.getInstance();
        if (stateMaster.getSecondSaturday().contains("Y")) {
            if (Calendar.SATURDAY == cal.get(Calendar.DAY_OF_WEEK)) {
                // Same week rule as the fourth-Saturday check: with Sunday-first weeks and one
                // minimal day, a month starting on a Saturday has day 1 in week 1 and day 8, its
                // second Saturday, in week 2.
                int occurrence_in_month = cal.get(Calendar.WEEK_OF_MONTH);
                if (occurrence_in_month == 2) {
                    isSecondSaturday = true;
                    SMSAlertTitle = getResourceLanguageByKey("holiday");
                    SMSAlertMessage = getResourceLanguageByKey("second_saturday");
                }
            }
        }
        return isSecondSaturday;
    }

    /**
     * Starts LoginTask only when the database file already exists and the connection detector
     * reports connectivity; with no database file it returns without any message, and offline it
     * only shows a toast.
     */
    protected void authApp(String UserName, String UserPass) {
        if (isDBCreated()) {
            if (connectionDetector.isConnectingToInternet()) {
                LoginTask loginTask = new LoginTask(UserName, UserPass);
                loginTask.execute();
            } else {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same gating as authApp, but runs ChangeLoginPasswordTask, which keeps locally stored daily
     * and monthly entries when any exist.
     */
    protected void changePassword(String UserName, String UserPass) {
        if (isDBCreated()) {
            if (connectionDetector.isConnectingToInternet()) {
                ChangeLoginPasswordTask changeLoginPasswordTask = new ChangeLoginPasswordTask(UserName, UserPass);
                changeLoginPasswordTask.execute();
            } else {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the alert text left by the last holiday check that matched, on the UI thread; Yes
     * opens a messaging app through sendReportingBySmsManager, and Cancel only closes the dialog.
     */
    protected void checkforHoliday() {
        new AlertDialog.Builder(getActivity())
                .setTitle(SMSAlertTitle)
                .setMessage(SMSAlertMessage)
                .setIcon(android.R.drawable.ic_delete)
                .setPositiveButton(getResourceLanguageByKey("yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendReportingBySmsManager(getResourceLanguageByKey("sms_mobile"), stateMaster.getSMSPhoneNumber());
                    }
                })
                .setNegativeButton(getResourceLanguageByKey("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    /**
     * Logs in with a mobile number and password and, on success, replaces the local copy of the
     * user's schools, reasons, transactions, food quality reasons, language text, holidays and FAQ
     * with the server's data. doInBackground returns "true" on success, the server's status text
     * when it is not "true", "false" when the language list is empty, or an error text;
     * onPostExecute routes on that string.
     */
    class LoginTask extends AsyncTask<Void, Void, String> {

        String UserName, UserPass, EncryptedCurrentMobile;
        /**
         * Built from getActivity() when the task object is created, so the task must be created
         * while the fragment is attached.
         */
        private final ProgressDialog dialog = new ProgressDialog(getActivity());

        LoginTask(String UserName, String UserPass) {
            this.UserName = UserName;
            this.UserPass = UserPass;
            // Encryption runs on the thread that creates the task. If it throws, the exception is
            // only printed and EncryptedCurrentMobile stays null; URLEncoder.encode then throws in
            // doInBackground and the outer catch returns an "Error ..." text.
            try {
                this.EncryptedCurrentMobile = encrypt(this.UserName);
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


        @Override
        protected String doInBackground(Void... arg0) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                // The encrypted mobile is URL-encoded because Base64 text can hold '+', '/', '='
                // and the trailing newline added by Base64.DEFAULT; the MD5 hash is plain hex and
                // needs no encoding. Both travel in the query string of a POST that has no body.
                String url = getResources().getString(R.string.schoolsWebUrl) +
                        "?mobile=" + URLEncoder.encode(this.EncryptedCurrentMobile, "UTF-8") +
                        "&password=" + MD5(this.UserPass);

                HttpPost httppost = new HttpPost(url);
                HttpResponse response = httpclient.execute(httppost);
                // Only HTTP 200 is parsed; any other status returns the localized service-error
                // text, which is also stored in statusMessage so the toast shows it.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseBody = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObj = null;
                    jsonObj = new JSONObject(responseBody);

                    // The response must hold a "message" object and a "languageResources" array
                    // even on failure; a missing key throws JSONException, which the outer catch
                    // turns into an "Error ..." text.
                    JSONObject messageObj = jsonObj.getJSONObject("message");
                    JSONArray languageResourceArray = jsonObj.getJSONArray("languageResources");

                    // statusMessage takes the English or the local server message according to the
                    // language preference; onPostExecute shows it for every result other than
                    // "true".
                    if (getLanguage() == 0)
                        statusMessage = messageObj.getString("message");
                    else
                        statusMessage = messageObj.getString("messageLocal");

                    status = messageObj.getString("status");

                    // Status is compared as text, so only the exact string "true" starts the sync;
                    // any other status, such as "nopassword", is returned unchanged for
                    // onPostExecute to route.
                    if (status.equals("true")) {
                        // An empty language list counts as a failed sync before anything is
                        // written: the task returns "false" and the toast shows the localized
                        // service-error text.
                        if (languageResourceArray.length() == 0) {
                            statusMessage = getResourceLanguageByKey("msg_error_service_connection");
                            return "false";
                        }
                        try {
                            // Every delete and insert below shares one transaction, which commits
                            // only once setTransactionSuccessful has run, so an exception caught
                            // below rolls back every table, including the deletes.
                            dbWriter.beginTransaction();
                            JSONArray userArray = jsonObj.getJSONArray("user");

                            // The user table is always emptied, even when the "user" array is
                            // empty, so a successful sync with no users leaves no row for isLogin
                            // to find.
                            dbWriter.delete(DbHelper.TABLE_NAME_SCHOOL_USER, null, null);

                            // Each user object must carry every key read below; getString throws
                            // JSONException on a missing key, which rolls back the whole sync.
                            for (int i = 0; i < userArray.length(); i++) {
                                JSONObject userObject = userArray.getJSONObject(i);

                                ContentValues loginUserValues = new ContentValues();

                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));

                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4));
                                // The first user object becomes the reporting school with
                                // IsReporting "true" and all later ones get "false"; isLogin and
                                // getLoginPassword select by this flag, so the order of the
                                // server's array decides which school is active.
                                if (i == 0)
                                    loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "true");
                                else
                                    loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "false");

                                dbWriter.insert(DbHelper.TABLE_NAME_SCHOOL_USER, null, loginUserValues);
                                loginUserValues.clear();
                            }

                            JSONArray reasonArray = jsonObj.getJSONArray("reasons");
                            // Reasons, sub-reasons, food quality reasons, language text, holidays
                            // and FAQ are cleared only when the server sends at least one row, so
                            // an empty array keeps the previous local rows instead of wiping them.
                            if (reasonArray.length() != 0)
                                dbWriter.delete(DbHelper.TABLE_NAME_REASON_MASTER, null, null);

                            for (int i = 0; i < reasonArray.length(); i++) {
                                JSONObject reasonObject = reasonArray.getJSONObject(i);

                                ContentValues reasonValues = new ContentValues();

                                reasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, reasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                reasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH, reasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH));
                                reasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL, reasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_REASON_MASTER, null, reasonValues);
                                reasonValues.clear();
                            }

                            JSONArray subReasonArray = jsonObj.getJSONArray("subReasons");
                            if (subReasonArray.length() != 0)
                                dbWriter.delete(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, null);

                            for (int i = 0; i < subReasonArray.length(); i++) {
                                JSONObject subreasonObject = subReasonArray.getJSONObject(i);

                                ContentValues subreasonValues = new ContentValues();

                                subreasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE, subreasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                subreasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, subreasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                subreasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH, subreasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH));
                                subreasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL, subreasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, subreasonValues);
                                subreasonValues.clear();
                            }

                            // Daily entries are always replaced by the server's list here; unlike
                            // ChangeLoginPasswordTask, local rows are not kept even when some
                            // exist.
                            dbWriter.delete(DbHelper.TABLE_NAME_DAILY_ENTRY, null, null);

                            JSONArray dailyTArray = jsonObj.getJSONArray("dailyTransactions");

                            for (int i = 0; i < dailyTArray.length(); i++) {
                                JSONObject dailyTObjects = dailyTArray.getJSONObject(i);

                                ContentValues dailyValues = new ContentValues();

                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                dailyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD, dailyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                // Downloaded rows are marked IsSend "Y", the same value the SMS
                                // delivery helpers write after a report arrives.
                                dailyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
                                dailyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME, dailyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME));

                                dbWriter.insert(DbHelper.TABLE_NAME_DAILY_ENTRY, null, dailyValues);
                                dailyValues.clear();
                            }

                            // Monthly entries are likewise always replaced by the server's list,
                            // whatever the local table holds.
                            dbWriter.delete(DbHelper.TABLE_NAME_MONTHLY_ENTRY, null, null);

                            JSONArray monthlyTArray = jsonObj.getJSONArray("monthlyTransaction");

                            for (int i = 0; i < monthlyTArray.length(); i++) {
                                JSONObject monthlyTObjects = monthlyTArray.getJSONObject(i);

                                ContentValues monthlyValues = new ContentValues();

                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH));
                                monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
                                monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME));

                                dbWriter.insert(DbHelper.TABLE_NAME_MONTHLY_ENTRY, null, monthlyValues);
                                monthlyValues.clear();
                            }

                            JSONArray foodQualififationArray = jsonObj.getJSONArray("foodQalityResons");
                            if (foodQualififationArray.length() != 0)
                                dbWriter.delete(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, null);

                            for (int i = 0; i < foodQualififationArray.length(); i++) {
                                JSONObject foodQualififationObject = foodQualififationArray.getJSONObject(i);

                                ContentValues foodQualififationValues = new ContentValues();

                                foodQualififationValues.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE, foodQualififationObject.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE));
                                foodQualififationValues.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE, foodQualififationObject.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE));
                                foodQualififationValues.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY, foodQualififationObject.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY));
                                foodQualififationValues.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL, foodQualififationObject.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, foodQualififationValues);
                                foodQualififationValues.clear();
                            }

                            // languageResources is read a second time; it was already checked to
                            // be non-empty before the transaction began, so this delete always
                            // runs.
                            JSONArray languageMasterArray = jsonObj.getJSONArray("languageResources");
                            if (languageMasterArray.length() != 0)
                                dbWriter.delete(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, null);

                            for (int i = 0; i < languageMasterArray.length(); i++) {
                                JSONObject languageMasterObject = languageMasterArray.getJSONObject(i);

                                ContentValues languageMasterValues = new ContentValues();

                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE));

                                dbWriter.insert(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, languageMasterValues);
                                languageMasterValues.clear();
                            }

                            // Holiday rows keep the server's PeriodFrom and PeriodTo text
                            // unchanged; the holiday query relies on its day-month-year layout
                            // with fixed character positions.
                            JSONArray holidayArray = jsonObj.getJSONArray("holidays");
                            if (holidayArray.length() != 0)
                                dbWriter.delete(DbHelper.TABLE_NAME_HOLIDAYS, null, null);

                            for (int i = 0; i < holidayArray.length(); i++) {
                                JSONObject holidayObject = holidayArray.getJSONObject(i);

                                ContentValues holidayValues = new ContentValues();

                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_HOLIDAYS, null, holidayValues);
                                holidayValues.clear();
                            }

                            JSONArray faqArray = jsonObj.getJSONArray("faq");
                            if (faqArray.length() != 0)
                                dbWriter.delete(DbHelper.TABLE_NAME_FAQ, null, null);

                            for (int i = 0; i < faqArray.length(); i++) {
                                JSONObject faqObject = faqArray.getJSONObject(i);

                                ContentValues faqValues = new ContentValues();

                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_ID, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_ID));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_STATE_CODE, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_STATE_CODE));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_FAQ, null, faqValues);
                                faqValues.clear();
                            }

                            // The last-update table is cut down to a single row with ID 1 holding
                            // currentDate(), in the layout "dd-MM-yyyy at hh:mm AM/PM", which
                            // getLastUpdate later returns.
                            dbWriter.delete(DbHelper.TABLE_NAME_LAST_UPDATE, null, null);

                            ContentValues lastUpdateValus = new ContentValues();
                            lastUpdateValus.put("ID", "1");
                            String LastUpdate = currentDate();
                            lastUpdateValus.put(DbHelper.COLUMN_NAME_LAST_UPDATE, LastUpdate);
                            dbWriter.insert(DbHelper.TABLE_NAME_LAST_UPDATE, null, lastUpdateValus);

                            // Marking success only after every table is written means
                            // endTransaction persists all of the changes at once.
                            dbWriter.setTransactionSuccessful();
                            dbWriter.endTransaction();

                            return "true";
                        } catch (SQLiteConstraintException | JSONException e) {
                            // Ending without setTransactionSuccessful rolls back every delete and
                            // insert, so a malformed response leaves the previous local data in
                            // place; the error text is stored in statusMessage and returned so the
                            // toast shows it.
                            dbWriter.endTransaction();
                            return statusMessage = "Error: " + e.getMessage();
                        }
                    } else
                        return status;
                } else {
                    // The same text is stored and returned, so onPostExecute's toast shows the
                    // service-error message.
                    return statusMessage = getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception e) {
                // Network, parsing and encryption failures outside the transaction land here; the
                // text starts with "Error " and the exception message, and becomes the toast.
                return statusMessage = "Error " + e.getMessage();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts; taps outside the dialog do not
            // close it.
            dialog.setMessage(getResourceLanguageByKey("processing") + "..."); // Setting message
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(final String strText) {
            // Runs on the UI thread with doInBackground's string. "true" opens WelcomeActivity
            // with CLEAR_TOP and NEW_TASK; "nopassword" reopens StartActivity with the mobile
            // number and displayPosition "10"; anything else, including "false" and error texts,
            // only shows statusMessage.
            dialog.dismiss();
            Intent intent;
            if (strText.equals("true")) {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_success_login"), Toast.LENGTH_SHORT).show();
                intent = new Intent(getActivity(), WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                if (strText.equals("nopassword")) {
                    Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_SHORT).show();
                    intent = new Intent(getActivity(), StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("mobile", UserName);
                    intent.putExtra("displayPosition", "10");
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts the encrypted mobile and the MD5 of UserPass to the change-password URL and, on
     * success, refreshes local data much like LoginTask. Differences: master tables are cleared
     * even when the server sends an empty array, the language list is not checked for emptiness,
     * user rows leave out the four extra columns, and daily and monthly entries are downloaded
     * only when the local table is empty. It returns "true", the server message, or an error text,
     * which onPostExecute shows directly.
     */
    class ChangeLoginPasswordTask extends AsyncTask<Void, Void, String> {

        String UserName, UserPass, EncryptedCurrentMobile;
        private final ProgressDialog dialog = new ProgressDialog(getActivity());

        ChangeLoginPasswordTask(String UserName, String UserPass) {
            this.UserName = UserName;
            this.UserPass = UserPass;

            try {

                // As in LoginTask, a failed encryption leaves EncryptedCurrentMobile null, and
                // doInBackground then returns an "Error ..." text.
                this.EncryptedCurrentMobile = encrypt(this.UserName);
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


        @Override
        protected String doInBackground(Void... arg0) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                // Same query layout as the login request, sent to the change-password URL; the
                // password parameter is the hex MD5 of UserPass.
                String url = getResources().getString(R.string.changePasswordWebUrl) +
                        "?mobile=" + URLEncoder.encode(this.EncryptedCurrentMobile, "UTF-8") +
                        "&password=" + MD5(this.UserPass);

                HttpPost httppost = new HttpPost(url);

                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseBody = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObj = null;
                    jsonObj = new JSONObject(responseBody);

                    JSONObject messageObj = jsonObj.getJSONObject("message");

                    if (getLanguage() == 0)
                        statusMessage = messageObj.getString("message");
                    else
                        statusMessage = messageObj.getString("messageLocal");

                    status = messageObj.getString("status");

                    // Unlike LoginTask, a status other than "true" returns statusMessage itself,
                    // so the toast shows the server's message text and there is no "nopassword"
                    // branch.
                    if (status.equals("true")) {
                        try {
                            // Same single-transaction rule as LoginTask: a JSON or constraint
                            // error below rolls back all tables together.
                            dbWriter.beginTransaction();
                            JSONArray userArray = jsonObj.getJSONArray("user");

                            dbWriter.delete(DbHelper.TABLE_NAME_SCHOOL_USER, null, null);

                            for (int i = 0; i < userArray.length(); i++) {
                                JSONObject userObject = userArray.getJSONObject(i);

                                ContentValues loginUserValues = new ContentValues();

                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));

                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS));
                                loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID, userObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID));
                                // First user object is again the reporting school, matching the
                                // rule isLogin and getLoginPassword depend on.
                                if (i == 0)
                                    loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "true");
                                else
                                    loginUserValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "false");

                                dbWriter.insert(DbHelper.TABLE_NAME_SCHOOL_USER, null, loginUserValues);
                                loginUserValues.clear();
                            }

                            // Here each master table is emptied before its array is read, so an
                            // empty array from the server leaves that table empty.
                            dbWriter.delete(DbHelper.TABLE_NAME_REASON_MASTER, null, null);

                            JSONArray reasonArray = jsonObj.getJSONArray("reasons");

                            for (int i = 0; i < reasonArray.length(); i++) {
                                JSONObject reasonObject = reasonArray.getJSONObject(i);

                                ContentValues reasonValues = new ContentValues();

                                reasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, reasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                reasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH, reasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH));
                                reasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL, reasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_REASON_MASTER, null, reasonValues);
                                reasonValues.clear();
                            }

                            dbWriter.delete(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, null);

                            JSONArray subReasonArray = jsonObj.getJSONArray("subReasons");

                            for (int i = 0; i < subReasonArray.length(); i++) {
                                JSONObject subreasonObject = subReasonArray.getJSONObject(i);

                                ContentValues subreasonValues = new ContentValues();

                                subreasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE, subreasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                subreasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, subreasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                subreasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH, subreasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH));
                                subreasonValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL, subreasonObject.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, subreasonValues);
                                subreasonValues.clear();
                            }

                            // Server daily entries are written only when the local table has no
                            // rows; if any local row exists, the local daily data is kept
                            // untouched and dailyTransactions is not read at all.
                            if (!hasdailyEntry()) {
                                dbWriter.delete(DbHelper.TABLE_NAME_DAILY_ENTRY, null, null);

                                JSONArray dailyTArray = jsonObj.getJSONArray("dailyTransactions");

                                for (int i = 0; i < dailyTArray.length(); i++) {
                                    JSONObject dailyTObjects = dailyTArray.getJSONObject(i);

                                    ContentValues dailyValues = new ContentValues();

                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, dailyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                    dailyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD, dailyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                    dailyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
                                    dailyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME, dailyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME));

                                    dbWriter.insert(DbHelper.TABLE_NAME_DAILY_ENTRY, null, dailyValues);
                                    dailyValues.clear();

                                }
                            }


                            // Same rule for monthly entries: the server's list is used only when
                            // the local monthly table is empty.
                            if (!hasEnrolments()) {
                                dbWriter.delete(DbHelper.TABLE_NAME_MONTHLY_ENTRY, null, null);

                                JSONArray monthlyTArray = jsonObj.getJSONArray("monthlyTransaction");

                                for (int i = 0; i < monthlyTArray.length(); i++) {
                                    JSONObject monthlyTObjects = monthlyTArray.getJSONObject(i);

                                    ContentValues monthlyValues = new ContentValues();

                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, monthlyTObjects.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH));
                                    monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
                                    monthlyValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME, monthlyTObjects.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME));

                                    dbWriter.insert(DbHelper.TABLE_NAME_MONTHLY_ENTRY, null, monthlyValues);
                                    monthlyValues.clear();
                                }
                            }

                            dbWriter.delete(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, null);

                            JSONArray foodQualififationArray = jsonObj.getJSONArray("foodQalityResons");

                            for (int i = 0; i < foodQualififationArray.length(); i++) {
                                JSONObject foodQualififationObject = foodQualififationArray.getJSONObject(i);

                                ContentValues foodQualififationValues = new ContentValues();

                                foodQualififationValues.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE, foodQualififationObject.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE));
                                foodQualififationValues.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE, foodQualififationObject.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE));
                                foodQualififationValues.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY, foodQualififationObject.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY));
                                foodQualififationValues.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL, foodQualififationObject.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, foodQualififationValues);
                                foodQualififationValues.clear();
                            }

                            // With no emptiness check on languageResources, an empty list leaves
                            // the language table empty, and getResourceLanguageByKey then returns
                            // the bare keys.
                            dbWriter.delete(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, null);

                            JSONArray languageMasterArray = jsonObj.getJSONArray("languageResources");

                            for (int i = 0; i < languageMasterArray.length(); i++) {
                                JSONObject languageMasterObject = languageMasterArray.getJSONObject(i);

                                ContentValues languageMasterValues = new ContentValues();

                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
                                languageMasterValues.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE, languageMasterObject.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE));

                                dbWriter.insert(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, languageMasterValues);
                                languageMasterValues.clear();
                            }

                            dbWriter.delete(DbHelper.TABLE_NAME_HOLIDAYS, null, null);

                            JSONArray holidayArray = jsonObj.getJSONArray("holidays");

                            for (int i = 0; i < holidayArray.length(); i++) {
                                JSONObject holidayObject = holidayArray.getJSONObject(i);

                                ContentValues holidayValues = new ContentValues();

                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG));
                                holidayValues.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL, holidayObject.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_HOLIDAYS, null, holidayValues);
                                holidayValues.clear();
                            }

                            dbWriter.delete(DbHelper.TABLE_NAME_FAQ, null, null);

                            JSONArray faqArray = jsonObj.getJSONArray("faq");

                            for (int i = 0; i < faqArray.length(); i++) {
                                JSONObject faqObject = faqArray.getJSONObject(i);

                                ContentValues faqValues = new ContentValues();

                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_ID, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_ID));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_STATE_CODE, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_STATE_CODE));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH));
                                faqValues.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL, faqObject.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL));

                                dbWriter.insert(DbHelper.TABLE_NAME_FAQ, null, faqValues);
                                faqValues.clear();
                            }

                            // Single last-update row with ID 1, replaced on every successful sync
                            // as in LoginTask.
                            dbWriter.delete(DbHelper.TABLE_NAME_LAST_UPDATE, null, null);

                            ContentValues lastUpdateValus = new ContentValues();
                            lastUpdateValus.put("ID", "1");
                            String LastUpdate = currentDate();
                            lastUpdateValus.put(DbHelper.COLUMN_NAME_LAST_UPDATE, LastUpdate);
                            dbWriter.insert(DbHelper.TABLE_NAME_LAST_UPDATE, null, lastUpdateValus);

                            dbWriter.setTransactionSuccessful();
                            dbWriter.endTransaction();

                            return "true";
                        } catch (SQLiteConstraintException | JSONException e) {
                            // Ending without marking success rolls back the whole sync; the error
                            // text goes straight to the toast, and statusMessage is not changed on
                            // this path.
                            dbWriter.endTransaction();
                            return "Error: " + e.getMessage();
                        }

                    } else
                        return statusMessage;
                } else {
                    // Non-200 responses return the localized service-error text without touching
                    // statusMessage.
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception e) {
                // Failures outside the transaction return "Error " plus the exception message,
                // which onPostExecute shows as is.
                return "Error " + e.getMessage();
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResourceLanguageByKey("processing") + "..."); // Setting message
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String strText) {
            // Success toasts the localized confirmation and opens WelcomeActivity with the
            // cleared-task flags; any other result string is shown as the toast text itself.
            dialog.dismiss();
            if (strText.equals("true")) {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_success_change_password"), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else
                Toast.makeText(getActivity(), strText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Formats now as day-month-year, the word "at", and 12-hour time with AM or PM, in the layout
     * "dd-MM-yyyy at 02:05 PM"; the English locale keeps the AM/PM marker and digits the same
     * whatever the device language.
     */
    protected String currentDate() {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        DateFormat dateTimeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        return dateFormat.format(date) + " at " + dateTimeFormat.format(date);
    }

    /**
     * Today's date as dd-MM-yyyy in the English locale; its output is the same as currentDateOnly.
     */
    protected String currentDateOnStart() {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        return dateFormat.format(date);
    }

    /**
     * Today's date as dd-MM-yyyy; NotifySMSDaily uses this text to find today's daily-entry row,
     * so stored ServedDate values must share the layout.
     */
    protected String currentDateOnly() {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        return dateFormat.format(date);
    }

    /**
     * Returns one part of the current date chosen by type: 0 gives the month number 1 to 12
     * without padding, 1 the year as digits, 2 the date as dd-MM-yyyy, and 3 the full English
     * month name such as "March"; any other type returns an empty string.
     */
    protected String currentDate(int type) {
        Calendar cal = Calendar.getInstance();
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        DateFormat dateMonthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        String currentTime = "";

        switch (type) {
            case 0:
                // Calendar.MONTH counts from 0, so 1 is added: March is 2 and becomes "3".
                currentTime = (cal.get(Calendar.MONTH) + 1) + "";
                break;
            case 1:
                currentTime = cal.get(Calendar.YEAR) + "";
                break;
            case 2:
                currentTime = dateFormat.format(date);
                break;
            case 3:
                currentTime = dateMonthFormat.format(date);
                break;
        }

        return currentTime;
    }

    /**
     * Tells whether the current local time lies strictly between two "HH:mm" times, all placed on
     * today's date; a time equal to either bound gives false. When the end is earlier than the
     * start the range is taken to cross midnight, and any parse failure returns false.
     */
    public boolean isTimeBetweenTwoTime(String argStartTime, String argEndTime) {
        try {
            argStartTime = argStartTime + ":00";
            argEndTime = argEndTime + ":00";
            // The hour and minute are not zero-padded, so 9:05 gives "9:5:00"; the lenient parser
            // still reads it as 09:05:00, and splitting and rejoining leaves the text unchanged.
            String[] splitCheckTime = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + ":00").split(":");
            String argCurrentTime = splitCheckTime[0] + ":" + splitCheckTime[1] + ":" + splitCheckTime[2];

            Calendar calendar = Calendar.getInstance();
            // The date part is formatted and parsed with the same pattern and default locale, so
            // it round-trips to today's date.
            String currentdate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar.getTime());

            Date time1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).parse(currentdate + " " + argStartTime);
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(time1);

            Date time2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).parse(currentdate + " " + argEndTime);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(time2);

            Date date;

            date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).parse(currentdate + " " + argCurrentTime);
            Calendar calendar3 = Calendar.getInstance();
            calendar3.setTime(date);

            // A range that ends before it starts crosses midnight
            if (calendar2.compareTo(calendar1) < 0) {
                calendar2.add(Calendar.DATE, 1);
                // Only a time before the start lies in the part after midnight
                if (calendar3.compareTo(calendar1) < 0)
                    calendar3.add(Calendar.DATE, 1);
            }
            // For 22:00 to 06:00: at 01:30 the current time moves to tomorrow and lies between
            // 22:00 today and 06:00 tomorrow, so true; at 23:00 it stays today and is also inside;
            // at 12:00 it is before 22:00, so false. For 09:00 to 17:00, exactly 17:00 gives false
            // because both comparisons are strict.
            Date x = calendar3.getTime();
            return (x.after(calendar1.getTime()) && x.before(calendar2.getTime()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends a POST with no body to the given URL, so every parameter must already be in its query
     * string, and returns the response text. Failures return "Error " plus the exception message
     * instead of throwing, so success and failure can only be told apart by that prefix or by
     * statusCode.
     */
    protected String getResponsePost(String Url) {
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL url = new URL(Url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Stored before the body is read; if the connection fails before a status arrives, the
            // field keeps the code from the previous call.
            statusCode = conn.getResponseCode();
            // HttpURLConnection's getInputStream throws IOException for statuses of 400 and above,
            // so such responses return "Error ..." text rather than their body while statusCode
            // holds the real code.
            InputStream in = new BufferedInputStream(conn.getInputStream());
            String response = _convertStreamToString(in);
            return response;
        } catch (MalformedURLException e) {
            jsonResults = new StringBuilder();
            jsonResults.append("Error ").append(e.getMessage());
        } catch (ProtocolException e) {
            jsonResults = new StringBuilder();
            jsonResults.append("Error ").append(e.getMessage());
        } catch (IOException e) {
            jsonResults = new StringBuilder();
            jsonResults.append("Error ").append(e.getMessage());
        } catch (Exception e) {
            jsonResults = new StringBuilder();
            jsonResults.append("Error ").append(e.getMessage());
        }
        return jsonResults.toString();
    }

    /**
     * Reads the SIM state from the telephony service for the given context.
     */
    public boolean isSimStateReady(Context context) {
        // Only SIM_STATE_READY yields true; each listed non-ready state and any code not listed
        // leave the result false.
        int simState = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
        boolean isSimReady = false;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                break;
            case TelephonyManager.SIM_STATE_NOT_READY:
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                break;
            case TelephonyManager.SIM_STATE_READY:
                isSimReady = true;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                break;
        }
        return isSimReady;
    }

    /**
     * School count for a user level: below 3 it sums the TotalSchools column over all school-user
     * rows, otherwise it counts the rows. Two rows with TotalSchools 5 and 7 give 12 for level 2
     * and 2 for level 3. Passing a null Integer throws NullPointerException when it is unboxed for
     * the comparison.
     */
    protected int getTotalSchools(Integer type) {
        int TotalSchools = 0;
        if (type < 3) {
            // ifnull turns the sum over an empty table into 0 rather than NULL, so parseInt
            // receives a number.
            Cursor cursor = dbReader.rawQuery("SELECT ifnull(sum(TotalSchools),0) cnt FROM " + DbHelper.TABLE_NAME_SCHOOL_USER, null);
            if (cursor != null && cursor.moveToFirst()) {
                TotalSchools = Integer.parseInt(cursor.getString(cursor.getColumnIndex("cnt")));
            }
            if (cursor != null) {
                cursor.close();
            }
        } else {
            String[] projection = {DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE,};
            Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_SCHOOL_USER, projection, null, null, null, null, null);
            TotalSchools = cursor.getCount();
            cursor.close();
        }
        return TotalSchools;
    }

    /**
     * Sum of NoOfMDMServed over the monthly rows for the given ServedMonth, or 0 when none match;
     * NotifySMSMonthly matches this column against currentDate(0), so the same unpadded month
     * number finds the same rows.
     */
    protected int getTotalEnrolments(String ServedMonth) {
        int TotalEnrolments = 0;
        Cursor cursor = dbReader.rawQuery("SELECT ifnull(sum(NoOfMDMServed),0) cnt FROM " + DbHelper.TABLE_NAME_MONTHLY_ENTRY + " WHERE ServedMonth = ?", new String[]{ServedMonth});
        if ((cursor != null) && cursor.moveToFirst()) {
            TotalEnrolments = Integer.parseInt(cursor.getString(cursor.getColumnIndex("cnt")));
        }
        if (cursor != null) {
            cursor.close();
        }
        return TotalEnrolments;
    }

    /**
     * True when the monthly table holds at least one row of any school or month;
     * ChangeLoginPasswordTask uses it to decide whether to keep local monthly data.
     */
    protected boolean hasEnrolments() {
        boolean hasData = false;
        Cursor cursor = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_MONTHLY_ENTRY, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            hasData = true;
        }
        cursor.close();
        return hasData;
    }


    /**
     * True when the daily table holds at least one row of any school or date;
     * ChangeLoginPasswordTask uses it to decide whether to keep local daily data.
     */
    protected boolean hasdailyEntry() {
        boolean hasData = false;
        Cursor cursor = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_DAILY_ENTRY, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            hasData = true;
        }
        cursor.close();
        return hasData;
    }

    /**
     * Adds the MultipleSchoolID values of the monthly rows for the month, with 0 when none match;
     * getNotEntrolled subtracts this sum from the school total.
     */
    protected int getTotalMonthlyReported(String ServedMonth) {
        int TotalMonthly = 0;
        Cursor cursor = dbReader.rawQuery("SELECT ifnull(sum(MultipleSchoolID),0) cnt FROM " + DbHelper.TABLE_NAME_MONTHLY_ENTRY + " WHERE ServedMonth = ?", new String[]{ServedMonth});
        if ((cursor != null) && cursor.moveToFirst()) {
            TotalMonthly = Integer.parseInt(cursor.getString(cursor.getColumnIndex("cnt")));
        }
        if (cursor != null) {
            cursor.close();
        }
        return TotalMonthly;
    }

    /**
     * School total for the user's level minus getTotalReported for the date; 12 schools and a
     * reported sum of 5 give 7. The level code must parse as an integer or NumberFormatException
     * is thrown.
     */
    protected int getTotalNotReported(String ServedDate) {
        return getTotalSchools(Integer.parseInt(schoolMaster.getUserLevelCode())) - getTotalReported(ServedDate);
    }

    /**
     * Sum of NoOfMDMServed over the daily rows whose ServedDate equals the argument, or 0 when
     * none match; the argument must use the stored date layout, dd-MM-yyyy as written by
     * NotifySMSDaily's lookups.
     */
    protected int getTotalServed(String ServedDate) {
        int TotalMonthly = 0;
        Cursor cursor = dbReader.rawQuery("SELECT ifnull(sum(NoOfMDMServed),0) cnt FROM " + DbHelper.TABLE_NAME_DAILY_ENTRY + " WHERE ServedDate = ?", new String[]{String.valueOf(ServedDate)});
        if ((cursor != null) && cursor.moveToFirst()) {
            TotalMonthly = Integer.parseInt(cursor.getString(cursor.getColumnIndex("cnt")));
        }
        if (cursor != null) {
            cursor.close();
        }
        return TotalMonthly;
    }

    /**
     * Adds the MultipleSchoolID values of the daily rows for the date, 0 when none match;
     * getTotalNotReported subtracts this from the school total.
     */
    protected int getTotalReported(String ServedDate) {
        int TotalReported = 0;
        Cursor cursor = dbReader.rawQuery("SELECT ifnull(sum(MultipleSchoolID),0) cnt FROM " + DbHelper.TABLE_NAME_DAILY_ENTRY + " WHERE ServedDate = ?", new String[]{ServedDate});
        if ((cursor != null) && cursor.moveToFirst()) {
            TotalReported = Integer.parseInt(cursor.getString(cursor.getColumnIndex("cnt")));
        }
        if (cursor != null) {
            cursor.close();
        }
        return TotalReported;
    }

    /**
     * School total for the user's level minus getTotalMonthlyReported for the month; a non-numeric
     * level code throws NumberFormatException.
     */
    protected int getNotEntrolled(String ServedMonth) {
        return getTotalSchools(Integer.parseInt(schoolMaster.getUserLevelCode())) - getTotalMonthlyReported(ServedMonth);
    }

    /**
     * IsFundAvailable of the first monthly row for the month, in whatever order SQLite returns
     * rows since no ORDER BY is given; "0/0" when no row matches.
     */
    protected String getFundDetail(String ServedMonth) {
        String FundDetail = "0/0";
        Cursor cursor = dbReader.rawQuery("SELECT IsFundAvailable FROM " + DbHelper.TABLE_NAME_MONTHLY_ENTRY + " WHERE ServedMonth = ?", new String[]{ServedMonth});
        if ((cursor != null) && cursor.moveToFirst()) {
            FundDetail = cursor.getString(cursor.getColumnIndex("IsFundAvailable"));
        }
        cursor.close();
        return FundDetail;
    }

    /**
     * IsBufferAvailable of the first monthly row for the month, with no ORDER BY, or "0/0" when no
     * row matches.
     */
    protected String getStockDetail(String ServedMonth) {
        String StockDetail = "0/0";
        Cursor cursor = dbReader.rawQuery("SELECT IsBufferAvailable FROM " + DbHelper.TABLE_NAME_MONTHLY_ENTRY + " WHERE ServedMonth = ?", new String[]{ServedMonth});
        if ((cursor != null) && cursor.moveToFirst()) {
            StockDetail = cursor.getString(cursor.getColumnIndex("IsBufferAvailable"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return StockDetail;
    }

    /**
     * Checks only that the database file exists at its path, not that its tables hold data; any
     * exception, such as getActivity() returning null after the fragment detaches, gives false.
     */
    protected boolean isDBCreated() {
        try {
            return getActivity().getDatabasePath(DbHelper.DATABASE_NAME).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sum of the natural heights of all adapter rows plus the dividers between them, for sizing a
     * list that sits inside another scrolling view.
     */
    protected int getTotalHeightofListView(ListView listView) {
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;

        // Each row is inflated fresh with a null convertView and measured with UNSPECIFIED specs,
        // so it takes its natural size without the list's width limit, and wrapping text can
        // measure shorter than when actually laid out.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();
        }

        // Dividers sit only between rows, hence count minus one: three 40-pixel rows with a
        // 2-pixel divider give 120 + 4 = 124. An empty list gives 0 minus one divider, a negative
        // height.
        totalHeight += listView.getDividerHeight() * (listView.getCount() - 1);

        return totalHeight;
    }

    /**
     * Like getTotalHeightofListView, but leaves room for RowsCount more rows of the same height as
     * the last measured row.
     */
    protected int getTotalHeightofListViewPlusOneRowHeight(ListView listView, int RowsCount) {
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;
        int RowHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();
            RowHeight = mView.getMeasuredHeight();
        }

        // Three 40-pixel rows, RowsCount 1 and a 2-pixel divider give 120 + 40 + 4 = 164; with an
        // empty adapter RowHeight stays 0, so only the divider term is added.
        totalHeight = totalHeight + RowHeight * RowsCount;

        totalHeight += listView.getDividerHeight() * (listView.getCount() - 1);

        return totalHeight;
    }

    /**
     * Starts ResendAuthCodeTask with the same gating as authApp: nothing happens without a
     * database file, and offline only a toast is shown.
     */
    protected void resendAuthApp(String Mobile) {
        if (isDBCreated()) {
            if (connectionDetector.isConnectingToInternet()) {
                ResendAuthCodeTask loginTask = new ResendAuthCodeTask(Mobile);
                loginTask.execute();
            } else {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a messaging app on a new message to number with the body filled in; the user still has
     * to press send. startActivity throws ActivityNotFoundException when no app handles smsto:,
     * and that is not caught here.
     */
    public void sendSMS(String number, String message) {
        Uri smsUri = Uri.parse("smsto:" + number);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        smsIntent.putExtra("sms_body", message);
        startActivity(smsIntent);
    }

    /**
     * Opens a messaging app through ACTION_VIEW with the vnd.android-dir/mms-sms type and address
     * and sms_body extras; nothing is sent until the user confirms. If no activity takes the
     * intent, a fixed English toast is shown instead of localized text.
     */
    public void sendReportingBySmsManager(String number, String message) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", number);
        smsIntent.putExtra("sms_body", message);
        try {
            startActivity(smsIntent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Your sms has failed...",
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to resend the activation code for a mobile number. Only the status text
     * "false" counts as failure; any other status returns "true". The failure message is always
     * the server's "message" field, never messageLocal, whatever the language preference.
     */
    class ResendAuthCodeTask extends AsyncTask<Void, Void, String> {

        String UserName, EncryptedCurrentMobile;
        /**
         * Built from getActivity() at construction, so the task must be created while the fragment
         * is attached.
         */
        private final ProgressDialog dialog = new ProgressDialog(getActivity());

        ResendAuthCodeTask(String UserName) {
            this.UserName = UserName;

            try {
                // A failed encryption leaves EncryptedCurrentMobile null, and doInBackground then
                // returns an "Error ..." text from its catch.
                this.EncryptedCurrentMobile = encrypt(this.UserName);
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


        @Override
        protected String doInBackground(Void... arg0) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                // Only the encrypted mobile is sent, URL-encoded for the same reasons as in the
                // login request.
                String url = getResources().getString(R.string.reSendCodeWebUrl) +
                        "?mobile=" + URLEncoder.encode(this.EncryptedCurrentMobile, "UTF-8");

                HttpPost httppost = new HttpPost(url);
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseBody = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObj = new JSONObject(responseBody);
                    JSONObject messageObj = jsonObj.getJSONObject("message");
                    statusMessage = messageObj.getString("message");
                    status = messageObj.getString("status");
                    if (status.equals("false")) return statusMessage;
                    return "true";
                } else {
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception e) {
                return "Error " + e.getMessage();
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResourceLanguageByKey("processing") + "..."); // Setting message
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(final String strText) {
            // Success opens StartActivity with displayPosition "6" and without the clear-task
            // flags the other tasks use; any failure toasts the returned text.
            dialog.dismiss();
            if (strText.equals("true")) {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_success_resend_activation_code"), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), StartActivity.class);
                intent.putExtra("displayPosition", "6");
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), strText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True when some school-user row has IsReporting "true". As a side effect it saves that row's
     * state code in preferences, which getState and the holiday query then use; if several rows
     * are flagged, the first one returned wins.
     */
    protected boolean isLogin() {
        boolean LoggedIn = false;
        String[] projection = {
                DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE,
                DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH,
                DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME,
                DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE,
                DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL,
                DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL,
                DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE
        };
        String selection = "IsReporting = ?";
        String[] selectionArgs = {"true"};
        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_SCHOOL_USER, projection, selection, selectionArgs, null, null, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            if (cursor.moveToFirst()) {
                LoggedIn = true;
                setState(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE)));
            }
        }

        if (cursor != null) if (cursor != null) cursor.close();

        return LoggedIn;
    }

    /**
     * State code from default shared preferences, or "02" when none has been saved yet, for
     * example before any isLogin call has found a reporting row.
     */
    protected String getState() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("state", "02");
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so an
     * immediate getState already sees the new value.
     */
    protected void setState(String State) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("state", State);
        editor.apply();
    }

    /**
     * Rereads the preference on every call and caches it in language; 0, also the default when
     * unset, means English columns.
     */
    protected int getLanguage() {
        language = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("language", 0);
        return language;
    }

    /**
     * The language field is not changed here; it catches up on the next getLanguage call.
     */
    protected void setLanguage(int language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("language", language);
        editor.apply();
    }

    /**
     * Returns the English or local text for a ResourceKey, taking the row with the lowest numeric
     * sequence when several match. When no row exists the key itself comes back, so "holiday"
     * stays "holiday" on an empty table rather than becoming null.
     */
    protected String getResourceLanguageByKey(String Key) {
        String tempResourceKey = Key;

        String[] projection = {DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE};
        String selection = "ResourceKey = ?";
        String[] selectionArgs = {tempResourceKey};
        // CAST makes sequence sort as a number, so "10" comes after "9"; compared as text, "10"
        // would sort before "2".
        String sortOrder = "CAST(sequence as integer)  asc";

        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, projection, selection, selectionArgs, null, null, sortOrder);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            if (cursor.moveToFirst()) {
                // getLanguage is reread here, so a language change applies from the next lookup
                // on.
                tempResourceKey = cursor.getString(getLanguage() == 0 ? cursor.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE) : cursor.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
            }
        }

        if (cursor != null) cursor.close();

        return tempResourceKey;
    }

    /**
     * Returns every text for a MultipleResourceKey in numeric sequence order, in the current
     * language; unlike the single-key lookup it returns an empty array when nothing matches.
     */
    protected String[] getResourceLanguageByMultipleKey(String Key) {
        String tempResourceKey = Key;
        List<String> labels = new ArrayList<String>();
        String[] projection = {DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE};
        String selection = "MultipleResourceKey = ?";
        String[] selectionArgs = {tempResourceKey};
        String sortOrder = "CAST(sequence as integer)  asc";

        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, projection, selection, selectionArgs, null, null, sortOrder);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            if (cursor.moveToFirst()) {
                do {
                    labels.add(cursor.getString(getLanguage() == 0 ? cursor.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE) : cursor.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE)));
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) cursor.close();

        return labels.toArray(new String[labels.size()]);
    }

    /**
     * Returns the text stored by the last successful sync, in the layout "dd-MM-yyyy at hh:mm
     * AM/PM", or an empty string when the table is empty or the query throws.
     */
    protected String getLastUpdate() {
        String LastUpdate = "";

        try {
            String[] projection = {DbHelper.COLUMN_NAME_LAST_UPDATE};
            String sort = "ID ASC";

            // Sorted by ID, though each sync leaves only the single row with ID 1.
            Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_LAST_UPDATE, projection, null, null, null, null, sort);

            if ((cursor != null) && (cursor.moveToFirst()))
                LastUpdate = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_LAST_UPDATE));

            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return LastUpdate;
    }

    /**
     * Stored password of the reporting school row, as sent by the server during sync, or an empty
     * string when no row has IsReporting "true".
     */
    protected String getLoginPassword() {
        String PWD = "";
        String[] projection = {DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD};
        String selection = "IsReporting = ?";
        String[] selectionArgs = {"true"};

        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_SCHOOL_USER, projection, selection, selectionArgs, null, null, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            if (cursor.moveToFirst()) {
                PWD = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD));
            }
        }

        if (cursor != null) cursor.close();

        return PWD;
    }

    /**
     * Encrypts the UTF-8 bytes of plainText with AES-128 in CBC mode and returns Base64 text with
     * the trailing newline of Base64.DEFAULT. The same 16 key bytes serve as both key and IV. A
     * 10-digit mobile number is 10 bytes, padded to one 16-byte block, giving 24 Base64 characters
     * plus the newline.
     */
    public String encrypt(String plainText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] plainTextbytes = plainText.getBytes("UTF-8");
        // The key text passes through getKeyBytes, so only its first 16 UTF-8 bytes take part.
        byte[] keyBytes = getKeyBytes("YOUR_AES_KEY");
        return Base64.encodeToString(encrypt(plainTextbytes, keyBytes, keyBytes), Base64.DEFAULT);
    }

    /**
     * Output length is the input rounded up to the next multiple of 16, with a whole extra block
     * when the input already is one: 10 bytes give 16 and 16 bytes give 32. ivBytes must be
     * exactly 16 bytes and keyBytes 16, 24 or 32, or init throws.
     */
    public byte[] encrypt(byte[] plainTextBytes, byte[] keyBytes, byte[] ivBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, aesEncryptionAlgorithm);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(plainTextBytes);
    }

    /**
     * Sends message directly through SmsManager and reports the outcome later: one receiver toasts
     * the radio result, and another toasts the delivery result and calls NotifySMSMonthly, which
     * marks the current month's row as sent. A true return only means the send call did not throw;
     * any exception is swallowed and gives false. message must carry the school ID as its sixth
     * space-separated token for the delivery step.
     */
    protected boolean sendSmsByManager(String mobile, String message) {
        boolean SMSSent = false;
        SMSSendMessage = message;
        TAG_SMS_SENT = getResourceLanguageByKey("tag_sms_send");
        // The actions are read freshly on each send and used for both the intents and the filters
        // below, so they match each other even if a sync changes the resource values.
        TAG_SMS_DELIVERED = getResourceLanguageByKey("tag_sms_delivered");

        try {
            // Request code 0 and flags 0 on both PendingIntents: the sent and delivered intents
            // differ only by action, which keeps them distinct, while repeated sends with the same
            // action get back the same PendingIntent.
            PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent(TAG_SMS_SENT), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent(TAG_SMS_DELIVERED), 0);

            getActivity().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Each send registers its own receivers, so this one leaves after its broadcast.
                    context.unregisterReceiver(this);
                    String resultMessage = "";
                    // getResultCode carries the send outcome: RESULT_OK or one of the listed
                    // SmsManager error codes; any other code returns without a toast.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK: {
                            resultMessage = getResourceLanguageByKey("msg_sms_success_send");
                            break;
                        }
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_send_failure");
                            break;
                        }
                        case SmsManager.RESULT_ERROR_NO_SERVICE: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_service_unavailable");
                            break;
                        }
                        case SmsManager.RESULT_ERROR_NULL_PDU: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_no_pdu_provider");
                            break;
                        }
                        case SmsManager.RESULT_ERROR_RADIO_OFF: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_radio_turn_off");
                            break;
                        }
                        default:
                            return;
                    }
                    Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show();
                }
            }, new IntentFilter(TAG_SMS_SENT));

            getActivity().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Each send registers its own receivers, so this one leaves after its broadcast.
                    context.unregisterReceiver(this);
                    String resultMessage;
                    // Delivery result: RESULT_OK and RESULT_CANCELED both post a notification and
                    // mark the monthly row as sent, with only the title differing; any other code
                    // shows the raw code, then "::", then the error text, and changes no row.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK: {
                            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_sms_success_delivered"), Toast.LENGTH_LONG).show();
                            NotifySMSMonthly(getResourceLanguageByKey("msg_sms_success_delivered"), SMSSendMessage);
                            break;
                        }
                        case Activity.RESULT_CANCELED: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_delivered");
                            NotifySMSMonthly(getResourceLanguageByKey("msg_sms_error_delivered"), SMSSendMessage);
                            Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_LONG).show();
                            break;
                        }
                        default: {
                            Toast.makeText(getActivity(), getResultCode() + "::" + getResourceLanguageByKey("msg_sms_error_delivered"), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
            }, new IntentFilter(TAG_SMS_DELIVERED));

            SmsManager smsManager = SmsManager.getDefault();
            // Returns once the message is handed to the system; the receivers above run later on
            // the main thread when the broadcasts arrive.
            smsManager.sendTextMessage(mobile, null, message, sentPI, deliveredPI);

            SMSSent = true;

        } catch (Exception e) {
        }

        return SMSSent;
    }

    /**
     * Same flow as sendSmsByManager, except the delivery receiver calls NotifySMSDaily, which
     * marks today's daily row for schoolMaster's school and ignores the message text. Both methods
     * use the same broadcast actions, so while sends of both kinds are outstanding, every
     * registered receiver for an action hears the next report with that action.
     */
    protected boolean sendSmsByManagerDaily(String mobile, String message) {
        boolean SMSSent = false;
        SMSSendMessage = message;
        TAG_SMS_SENT = getResourceLanguageByKey("tag_sms_send");
        TAG_SMS_DELIVERED = getResourceLanguageByKey("tag_sms_delivered");

        try {
            PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent(TAG_SMS_SENT), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent(TAG_SMS_DELIVERED), 0);

            getActivity().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Each send registers its own receivers, so this one leaves after its broadcast.
                    context.unregisterReceiver(this);
                    String resultMessage = "";
                    switch (getResultCode()) {
                        case Activity.RESULT_OK: {
                            resultMessage = getResourceLanguageByKey("msg_sms_success_send");
                            break;
                        }
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_send_failure");
                            break;
                        }
                        case SmsManager.RESULT_ERROR_NO_SERVICE: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_service_unavailable");
                            break;
                        }
                        case SmsManager.RESULT_ERROR_NULL_PDU: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_no_pdu_provider");
                            break;
                        }
                        case SmsManager.RESULT_ERROR_RADIO_OFF: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_radio_turn_off");
                            break;
                        }
                        default:
                            return;
                    }
                    Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show();
                }
            }, new IntentFilter(TAG_SMS_SENT));

            getActivity().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Each send registers its own receivers, so this one leaves after its broadcast.
                    context.unregisterReceiver(this);
                    String resultMessage;
                    switch (getResultCode()) {
                        case Activity.RESULT_OK: {
                            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_sms_success_delivered"), Toast.LENGTH_LONG).show();
                            // NotifySMSDaily uses the date at the moment the report arrives, so a
                            // report received after midnight targets the next day's row.
                            NotifySMSDaily(getResourceLanguageByKey("msg_sms_success_delivered"), SMSSendMessage);
                            break;
                        }
                        case Activity.RESULT_CANCELED: {
                            resultMessage = getResourceLanguageByKey("msg_sms_error_delivered");
                            NotifySMSDaily(getResourceLanguageByKey("msg_sms_error_delivered"), SMSSendMessage);
                            Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_LONG).show();
                            break;
                        }
                        default: {
                            Toast.makeText(getActivity(), getResultCode() + "::" + getResourceLanguageByKey("msg_sms_error_delivered"), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
            }, new IntentFilter(TAG_SMS_DELIVERED));

            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(mobile, null, message, sentPI, deliveredPI);
            SMSSent = true;

        } catch (Exception e) {
        }

        return SMSSent;
    }


    /**
     * Returns the Wi-Fi adapter's reported address, or falls back to getIPAddress when the
     * WifiManager, connection info or address is missing or empty. The MissingPermission lint is
     * silenced; getConnectionInfo needs Wi-Fi state access granted in the manifest.
     */
    @SuppressLint("MissingPermission")
    protected String getWifiMac() {
        WifiManager wifiMan = (WifiManager) getActivity().getApplicationContext().getSystemService(getActivity().WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        String macAddress = "";

        if (wifiMan != null)
            wifiInfo = wifiMan.getConnectionInfo();

        if ((wifiInfo != null) && (wifiInfo.getMacAddress() != null))
            macAddress = wifiInfo.getMacAddress();
        // length() is 0 only when no address was read, because the variable starts empty; any
        // non-empty address is returned as is.
        if (macAddress.length() == 0) macAddress = getIPAddress();

        return macAddress;
    }


    /**
     * Returns the first non-loopback address found across all interfaces in the order the system
     * lists them, which may be an IPv6 address, link-local ones carrying a "%interface" suffix;
     * returns an empty string when none exists or enumeration throws SocketException.
     */
    protected String getIPAddress() {
        String ipAddrStr = "";

        // Get all network interfaces
        try {
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();

                // Return the first non-loopback address
                for (Enumeration<InetAddress> ipAddresses = networkInterface.getInetAddresses(); ipAddresses.hasMoreElements(); ) {
                    InetAddress ipAddress = ipAddresses.nextElement();

                    if (!ipAddress.isLoopbackAddress()) {
                        return ipAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // Reached only when no non-loopback address exists or the enumeration failed.
        return ipAddrStr;
    }

    /**
     * Creates a fresh GPSTracker and, if it can get a location, reads it one second later and
     * copies accuracy, latitude and longitude into the fields; otherwise it shows the tracker's
     * settings alert. new Handler() binds to the calling thread's Looper, so this must run on a
     * thread that has one, such as the UI thread, and callers must wait for the delay before
     * reading the fields.
     */
    protected void loadGPS() {
        gpsTracker = new GPSTracker(getActivity());

        if (gpsTracker.canGetLocation())
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Location gpsTrackerLocation = gpsTracker.getLocation();
                    // A null location leaves accuracy and the coordinates as they were, so a stale
                    // value looks the same as a fresh one.
                    if (null != gpsTrackerLocation) {
                        accuracy = gpsTrackerLocation.getAccuracy();
                        CLatitude = String.valueOf(gpsTrackerLocation.getLatitude());
                        CLongitude = String.valueOf(gpsTrackerLocation.getLongitude());
                    }
                }
            }, 1000L);
        else
            gpsTracker.showSettingsAlert();
    }
}
