/*
 * Base activity for the app's screens: it opens the local SQLite database and, when the state
 * table is empty, overwrites the database file with the copy bundled in the assets. It also
 * requests any runtime permissions not yet granted, registers a sync account with an hourly
 * periodic sync, and five seconds after creation starts an update check if the device is online.
 * User-visible text is looked up by key in a language resource table, choosing the English or the
 * local column from a language number kept in shared preferences next to the current state code.
 * Two background tasks send an AES-encrypted parameter to a web service, then wipe and refill
 * master tables from the JSON reply inside one transaction. RefreshTask refills state-level
 * tables, while AutoSync also refills the user and entry tables. Subclasses add drawer items, call
 * setUpDrawer and override getFragment so that a drawer tap becomes a fragment swapped into
 * frame_container.
 */
package nic.hp.mdm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nic.hp.mdm.adapter.NavDrawerListAdapter;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.NavDrawerItem;
import nic.hp.mdm.model.SchoolMaster;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses lint's range check for the class, because every cursor read here passes a
 * getColumnIndex result straight into getString.
 */
@SuppressLint("Range")
public class BaseActivity extends Activity {
    /**
     * Created in onCreate and closed in onDestroy; when the database file is replaced in onCreate,
     * the same helper is closed and then reopened on the new file.
     */
    protected DbHelper dbHelper;
    /**
     * Read handle used by every lookup method here (language text, login, data check, last
     * update); it is reopened after the asset copy and closed in onDestroy.
     */
    protected SQLiteDatabase dbReader;
    /**
     * Write handle used by RefreshTask and AutoSync from their background threads for the
     * delete-and-insert transactions; it comes from the same helper as dbReader.
     */
    protected SQLiteDatabase dbWriter;
    /**
     * Asked only once, inside the delayed runnable in onCreate, whether the device is online
     * before an update check is started.
     */
    protected ConnectionDetector connectionDetector;
    /**
     * Set in onCreate right before createDemoAccount, which is its only user here.
     */
    private AccountManager mAccountManager;
    protected CharSequence mTitle;

    protected String EntryType = "D";
    protected String EntryTypeD = "D";
    /**
     * Built from this activity. It supplies the names used in the welcome toast and the mobile and
     * password for AutoSync, and onCreate closes its cursor and helper and then rebuilds it after
     * the database file is copied.
     */
    protected SchoolMaster schoolMaster;
    /**
     * Written by whichever background task ran last, from the reply's message object;
     * statusMessage holds the text in the current language and status holds the server's "true" or
     * other flag.
     */
    protected String status, statusMessage;
    protected static boolean appOpen;

    /**
     * Starts false on each new instance, so onCreate calls createDemoAccount every time an
     * activity is created; it then holds the result of addAccountExplicitly.
     */
    protected boolean accountCreated = false;
    /**
     * Cache refreshed by each getLanguage call; 0 selects the English resource column and any
     * other value the local one.
     */
    protected int language = 0;

    // slide menu items
    protected String[] navMenuTitles;
    protected TypedArray navMenuIcons;

    /**
     * Null until setUpDrawer runs, which is why displayView and onOptionsItemSelected check the
     * drawer fields before using them.
     */
    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    protected ActionBarDrawerToggle mDrawerToggle;


    /**
     * Filled in order by addDrawerItem; a tapped list position is used directly as an index into
     * this list, so order decides which screen each row opens.
     */
    protected ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Built in setUpDrawer over navDrawerItems.
     */
    protected NavDrawerListAdapter adapter;


    /**
     * Runs the shared start-up for every subclass: database handles, permissions, a possible reset
     * of the database from assets, the sync account and schedule, and a delayed update check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the base layout; setUpDrawer and displayView later look up drawer_layout,
        // list_slidermenu and frame_container in whatever content view is current when they run.
        setContentView(R.layout.activity_base);
        connectionDetector = new ConnectionDetector(getApplicationContext());
        dbHelper = new DbHelper(getBaseContext());
        // Opening the database here means the helper has created the file before isDBCreated is
        // checked below, so the copy decision in practice rests on hasData.
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        // SchoolMaster keeps its own helper and cursor, which must be closed separately before the
        // database file is overwritten.
        schoolMaster = new SchoolMaster(this);

        // A failure in the permission checks or in the asset copy is shown as a toast and onCreate
        // goes on with account and sync setup.
        try {
            // Request every permission that has not been granted yet
            List<String> permissions = new ArrayList<>();
            // Each permission is checked on its own and only the ones not yet granted are
            // collected, so a fully granted app makes no request at all.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.INTERNET);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.GET_ACCOUNTS);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SYNC_STATS) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_SYNC_STATS);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SYNC_SETTINGS) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_SYNC_SETTINGS);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SYNC_SETTINGS) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.WRITE_SYNC_SETTINGS);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // The request runs asynchronously with request code 11, so onCreate carries on without
            // waiting for the user's answer.
            if (!permissions.isEmpty())
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 11);

            // The open handles are closed while the file is replaced, then opened on the copy.
            if (isDBCreated() && !hasData()) {
                // Closing the helper also closes the connection behind dbReader and dbWriter, so
                // no handle in this class keeps the file open while it is overwritten.
                dbHelper.close();
                // The cursor is closed before its helper, so SchoolMaster also stops using the
                // file before it is overwritten.
                schoolMaster.schoolCursor.close();
                schoolMaster.dbHelper.close();
                // Throws IOException if the asset cannot be read or the file cannot be written;
                // the catch below then shows the error as a toast.
                copyDataBase();
                // Fresh handles are taken only after the copy so that reads and writes go to the
                // new file contents.
                dbReader = dbHelper.getReadableDatabase();
                dbWriter = dbHelper.getWritableDatabase();
                // Rebuilt so that its cursor is opened on the copied data and not on the closed
                // connection.
                schoolMaster = new SchoolMaster(this);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error ::" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        mAccountManager = AccountManager.get(this);
        // Creation is tried on every new activity; addAccountExplicitly returns false when an
        // account with the same name and type already exists.
        if (!accountCreated)
            createDemoAccount();
        // Scheduled after the account step so that the account the sync is tied to exists when the
        // schedule is registered.
        scheduleSync();

        // A Handler built without arguments posts to the current thread's looper, here the main
        // thread; the connectivity check runs 5000 ms (5 seconds) later, not at creation time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectionDetector.isConnectingToInternet())
                    forceUpdate();
            }
        }, 5000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu titles are replaced with the localized texts for "refresh" and "sync"; a key with
        // no row in the resource table gives an empty title.
        getMenuInflater().inflate(R.menu.base, menu);
        menu.findItem(R.id.action_refresh).setTitle(getResourceLanguageByKey("refresh"));
        menu.findItem(R.id.action_sync).setTitle(getResourceLanguageByKey("sync"));
        return true;
    }

    /**
     * Back asks for confirmation; on "yes" the home screen is brought forward and this activity
     * finishes, while "cancel" only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        // The icon is set twice on the builder, and the later setIcon call is the one the dialog
        // shows.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResourceLanguageByKey("closed"))
                .setMessage(getResourceLanguageByKey("are_you_sure"))
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setPositiveButton(getResourceLanguageByKey("yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_MAIN with CATEGORY_HOME starts the launcher;
                        // FLAG_ACTIVITY_NEW_TASK puts it in its own task.
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                        // Only this activity is finished, so the app's other activities and its
                        // process keep running.
                        finish();
                    }
                })
                .setNegativeButton(getResourceLanguageByKey("cancel"), null)
                .show();
    }

    /**
     * The read handle, the write handle and then the helper are closed before the framework
     * teardown.
     */
    @Override
    protected void onDestroy() {
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * Opens StartActivity and finishes this one, so back from there does not return here.
     */
    protected void goToLogin() {
        Intent loginIntent = new Intent(BaseActivity.this, StartActivity.class);
        startActivity(loginIntent);
        finish();
    }

    /**
     * The welcome toast names the place matching the user level: 3 gives the block name, 2 the
     * district, 1 the state, and any other number the school. For example a level code of "2"
     * shows welcome, the district name, and the "in" text. The level code must be an integer
     * string, since Integer.parseInt throws NumberFormatException otherwise. The code is parsed
     * again for each branch it reaches.
     */
    protected void goToWelcome() {
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3)
            Toast.makeText(getApplicationContext(), getResourceLanguageByKey("welcome") + " " + schoolMaster.getBlockName() + " " + getResourceLanguageByKey("in"), Toast.LENGTH_SHORT).show();
        else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2)
            Toast.makeText(getApplicationContext(), getResourceLanguageByKey("welcome") + " " + schoolMaster.getDistrictName() + " " + getResourceLanguageByKey("in"), Toast.LENGTH_SHORT).show();
        else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1)
            Toast.makeText(getApplicationContext(), getResourceLanguageByKey("welcome") + " " + schoolMaster.getStateName() + " " + getResourceLanguageByKey("in"), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getApplicationContext(), getResourceLanguageByKey("welcome") + " " + schoolMaster.getSchoolName() + " " + getResourceLanguageByKey("in"), Toast.LENGTH_SHORT).show();

        // After the toast WelcomeActivity is opened and this activity finishes.
        Intent welcomeIntent = new Intent(BaseActivity.this, WelcomeActivity.class);
        startActivity(welcomeIntent);
        finish();
    }

    /**
     * Builds a timestamp as two-digit day, full month name and four-digit year, then " at ", then
     * 12-hour time with AM or PM. Locale.ENGLISH keeps month names and AM/PM in English whatever
     * the device locale is. Both sync tasks store this text as the last update.
     */
    protected String currentDate() {
        Date currentTime = Calendar.getInstance().getTime();
        return new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH).format(currentTime) + " at " + new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(currentTime);
    }

    /**
     * Checks only whether the database file exists at the app's database path; getDatabasePath
     * only builds the path, and any exception counts as no database.
     */
    protected boolean isDBCreated() {
        try {
            File db = getBaseContext().getDatabasePath(DbHelper.DATABASE_NAME);
            return db != null && db.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overwrites the database file with the asset of the same name, 1024 bytes at a time. All
     * connections to the file must be closed first, as onCreate does, or open handles would keep
     * working on the replaced file.
     */
    protected void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = getBaseContext().getAssets().open(DbHelper.DATABASE_NAME);


        // Path to the just created empty db
        File outFolder = getBaseContext().getDatabasePath(DbHelper.DATABASE_NAME);
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFolder);

        //transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the asset, which ends the loop; it returns 0 only for an
        // empty buffer, which this 1024-byte buffer never is.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        // Flushing and closing the output before the input ensures every copied byte has reached
        // the file before the database is reopened.
        myOutput.close();
        myInput.close();
    }

    /**
     * Returns the text for one resource key in the current language, or "" when no row matches.
     * Rows are ordered by sequence cast to an integer and only the first row is used. The cast
     * matters because the sequence is stored as text: with sequences "10" and "2", text order
     * would put "10" first, but the integer cast puts "2" first and returns its value. The where
     * clause names the column as ResourceKey directly, so it must match the table's real column.
     */
    protected String getResourceLanguageByKey(String key) {
        String resourceInLanguage = "";
        Cursor dbResult = dbReader.query(
                DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER,
                new String[]{
                        DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE,
                        DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE
                },
                "ResourceKey = ?",
                new String[]{key},
                null,
                null,
                "CAST(sequence as integer)  asc");

        if ((dbResult != null) && (dbResult.getCount() > 0) && dbResult.moveToFirst()) {
            // getLanguage reads the preference on every call, so a language change takes effect on
            // the next lookup without restarting the activity.
            resourceInLanguage = dbResult.getString(getLanguage() == 0 ? dbResult.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE) : dbResult.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
        }
        if (dbResult != null)
            dbResult.close();

        return resourceInLanguage;
    }

    /**
     * Collects every text that shares one multiple-resource key, in integer sequence order, each
     * in the current language. No matching rows give an empty array, never null.
     */
    protected String[] getResourceLanguageByMultipleKey(String multipleKey) {
        List<String> resourceInLanguages = new ArrayList<>();
        Cursor dbResult = dbReader.query(
                DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER,
                new String[]{
                        DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE,
                        DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE
                },
                "MultipleResourceKey = ?",
                new String[]{multipleKey},
                null,
                null,
                "CAST(sequence as integer)  asc");

        if ((dbResult != null) && (dbResult.getCount() > 0) && dbResult.moveToFirst()) {
            do {
                resourceInLanguages.add(dbResult.getString(getLanguage() == 0 ? dbResult.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE) : dbResult.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE)));
            } while (dbResult.moveToNext());
        }
        if (dbResult != null)
            dbResult.close();
        // Passing a zero-length array lets toArray allocate a String array of the exact size.
        return resourceInLanguages.toArray(new String[0]);
    }


    /**
     * True when a user row has IsReporting set to the string "true", which AutoSync writes for the
     * first user of its reply. As a side effect, the state code of the first such row is saved to
     * preferences, so onOptionsItemSelected's check also refreshes the state RefreshTask later
     * uses.
     */
    protected boolean isLogin() {
        boolean isLogin = false;
        Cursor dbResult = dbReader.query(
                DbHelper.TABLE_NAME_SCHOOL_USER,
                new String[]{
                        DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE,
                        DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH,
                        DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME,
                        DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME,
                        DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE,
                        DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL,
                        DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL,
                        DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE
                },
                "IsReporting = ?",
                new String[]{"true"},
                null,
                null,
                null);

        if ((dbResult != null) && (dbResult.getCount() > 0) && dbResult.moveToFirst()) {
            setState(dbResult.getString(dbResult.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE)));
            isLogin = true;
        }

        if (dbResult != null)
            dbResult.close();

        return isLogin;
    }

    /**
     * Reports whether the state master table holds any row. Only a non-null cursor with zero rows
     * gives false, and in onCreate that false starts the asset copy.
     */
    protected boolean hasData() {
        boolean hasData = true;
        Cursor dbResult = dbReader.query(
                DbHelper.TABLE_NAME_STATE_MASTER,
                new String[]{DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE},
                null,
                null,
                null,
                null,
                null);

        if ((dbResult != null) && dbResult.getCount() == 0)
            hasData = false;

        if (dbResult != null)
            dbResult.close();

        return hasData;
    }

    /**
     * Reads the first last-update row by ID; both sync tasks keep exactly one row with ID "1", so
     * this is the latest sync time. With no row the result is "".
     */
    protected String getLastUpdate() {
        String lastUpdate = "";
        Cursor dbResult = dbReader.query(
                DbHelper.TABLE_NAME_LAST_UPDATE,
                new String[]{DbHelper.COLUMN_NAME_LAST_UPDATE},
                null,
                null,
                null,
                null,
                "ID ASC");

        if (dbResult != null && dbResult.moveToFirst()) {
            lastUpdate = dbResult.getString(dbResult.getColumnIndex(DbHelper.COLUMN_NAME_LAST_UPDATE));

        }

        if (dbResult != null)
            dbResult.close();
        return lastUpdate;
    }



    /**
     * Returns the saved state code, or "02" when none has been saved; RefreshTask is started with
     * this value.
     */
    protected String getState() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("state", "02");
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * following getState already sees the new code.
     */
    protected void setState(String state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("state", state);
        editor.apply();
    }

    /**
     * Also stores the value in the language field; 0 is the default when nothing has been saved.
     */
    protected int getLanguage() {
        language = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("language", 0);
        return language;
    }

    /**
     * Texts already on screen keep their language; only later lookups through
     * getResourceLanguageByKey pick up the new value.
     */
    protected void setLanguage(int language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt("language", language);
        editor.apply();
    }

    /**
     * The account name and password come from Base64 string resources decoded by decode, and the
     * account type from auth_type. scheduleSync builds the same account, so the two must keep
     * reading the same resources.
     */
    private void createDemoAccount() {
        Account account = new Account(decode(getResources().getString(R.string.account_phone_name)), getString(R.string.auth_type));
        accountCreated = mAccountManager.addAccountExplicitly(account, decode(getResources().getString(R.string.account_phone_password)), null);
    }

    /**
     * Base64 flags must match how the resource strings were encoded; malformed input throws
     * IllegalArgumentException. The bytes are turned into text with the platform default charset.
     */
    protected static String decode(String data) {
        byte[] param = Base64.decode(data, Base64.DEFAULT);
        return new String(param);
    }

    /**
     * Base64.DEFAULT breaks the output into lines and ends it with a newline, so the result is not
     * a single bare token.
     */
    protected static String encode(String data) {
        byte[] param = Base64.encode(data.getBytes(), Base64.DEFAULT);
        return new String(param);
    }



    /**
     * Both receivers are registered with INTERNET as the broadcast permission, so only senders
     * holding that permission reach them, and the null scheduler runs onReceive on the main
     * thread.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(
                syncStaredReceiver,
                new IntentFilter(
                        "SyncStarted"
                ),
                Manifest.permission.INTERNET, null
        );

        registerReceiver(
                syncFinishedReceiver,
                new IntentFilter(
                        "SyncFinished"
                ),
                Manifest.permission.INTERNET, null
        );
    }

    /**
     * Unregisters exactly what onResume registered; the pairing matters because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(syncStaredReceiver);
        unregisterReceiver(syncFinishedReceiver);
    }

    /**
     * Registers an hourly (3600-second) periodic sync with empty extras for the app's content
     * authority and turns automatic sync on for it. Calling this again on each onCreate does not
     * stack schedules: a periodic sync with the same account, authority and extras only has its
     * period updated.
     */
    private void scheduleSync() {
        Bundle params = new Bundle();
        Account account = new Account(
                decode(getResources().getString(R.string.account_phone_name)),
                getString(R.string.auth_type)
        );

        ContentResolver.addPeriodicSync(
                account,
                getString(R.string.content_authority),
                params,
                3600     // every hour
        );

        ContentResolver.setSyncAutomatically(
                account,
                getString(R.string.content_authority),
                true
        );
    }

    /**
     * Charset used both for the key bytes and for the clear text before encryption.
     */
    private final String characterEncoding = "UTF-8";
    /**
     * Builds a 16-byte AES-128 key from a string's UTF-8 bytes. Keys shorter than 16 bytes are
     * padded with zeros and longer ones are cut. For example a 5-byte key fills bytes 0 to 4 and
     * leaves 5 to 15 as zero, while a 20-byte key keeps only its first 16 bytes.
     */
    private byte[] getKeyBytes(final String key) throws UnsupportedEncodingException {
        byte[] keyBytes = new byte[16];
        byte[] parameterKeyBytes = key.getBytes(characterEncoding);
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        return keyBytes;
    }

    /**
     * Encrypts text for the web service parameters: UTF-8 bytes, a fixed key reduced to 16 bytes,
     * and the same bytes passed as both key and IV. As a result equal inputs always give the same
     * Base64 output, and that output carries the line breaks of Base64.DEFAULT.
     */
    public String encrypt(String clearTxt)
            throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] myArray = clearTxt.getBytes(characterEncoding);
        String key = "ENCRYPTION_KEY_PLACEHOLDER";
        // One 16-byte array serves as both key and IV in the call below.
        byte[] keyBytes = getKeyBytes(key);
        byte[] encryptedbyte = encrypt(myArray, keyBytes, keyBytes);
        String encryptedText = Base64.encodeToString(encryptedbyte, Base64.DEFAULT);
        return encryptedText;
    }


    /**
     * AES in CBC mode with PKCS5 padding always adds padding, so the output is the input length
     * rounded up to the next multiple of 16. A 10-byte input gives 16 bytes, and a 16-byte input
     * gives 32. The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws.
     */
    public byte[] encrypt(byte[] contents, byte[] keyBytes, byte[] initBytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        AlgorithmParameterSpec iv = new IvParameterSpec(initBytes);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = cipher.doFinal(contents);
        return encrypted;
    }

    /**
     * Reads this app's versionName and hands it, with this activity, to ForceUpdateAsync; if the
     * package lookup fails the version passed is null.
     */
    public void forceUpdate(){
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String currentVersion = null;
        if (packageInfo != null) {
            currentVersion = packageInfo.versionName;
        }
        new ForceUpdateAsync(currentVersion,BaseActivity.this).execute();
    }

    /**
     * Downloads state-level master data for one state code and replaces the local copies in one
     * transaction. As an inner class it holds a reference to the activity, which is why the lint
     * warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    class RefreshTask extends AsyncTask<Void, Void, String> {
        /**
         * One dialog per task, shown in onPreExecute and dismissed in onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(BaseActivity.this);
        String StateCode;
        String EncryptedCurrentStateCode;

        /**
         * Encrypts the state code once when the task is built. If encryption fails, the trace is
         * printed and the encrypted code stays null, so URLEncoder.encode throws in doInBackground
         * and the user sees the connection error message.
         */
        RefreshTask(String state) {
            StateCode = state;
            try {
                EncryptedCurrentStateCode = encrypt(StateCode);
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
         * Runs on the UI thread before the background work, so the localized "processing" text is
         * read from the database there.
         */
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            dialog.show();
        }

        /**
         * Posts to the refresh URL with the encrypted state in the query string and no body. Only
         * an HTTP 200 reply is parsed; any other status or any exception returns the connection
         * error text.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(httpParameters);

                // URL-encoding is needed because the Base64 ciphertext can hold '+', '/', '=' and
                // newlines, which would otherwise change the query string.
                String _refreshWebUrl=getResources().getString(R.string.reloadWebUrl) + "?state=" + URLEncoder.encode(EncryptedCurrentStateCode, "UTF-8");
                HttpPost httpPost = new HttpPost(_refreshWebUrl);
                HttpResponse response = client.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Response OK.
                    final String respStr = EntityUtils.toString(response.getEntity());
                    // The reply must be a JSON object with a "message" object holding "status",
                    // "message" and "messageLocal"; a missing key throws JSONException here and
                    // the outer catch reports the connection error.
                    final JSONObject jsonOBJ = new JSONObject(respStr);

                    JSONObject message = jsonOBJ.getJSONObject("message");
                    // The language preference picks which server text goes back to the user.
                    statusMessage = getLanguage() == 0 ? message.getString("message") : message.getString("messageLocal");

                    status = message.getString("status");

                    // Any status other than the exact string "true" returns the server's message
                    // and leaves the database untouched.
                    if(!status.equals("true"))
                        return statusMessage;

                     {
                        try {
                            // Everything up to setTransactionSuccessful is one transaction: each
                            // table is emptied and refilled, and a JSON or constraint error rolls
                            // all of it back, so the old rows stay.
                            dbWriter.beginTransaction();
                            // The array is read before its table is deleted, so a reply without
                            // "stateMaster" fails before anything changes.
                            JSONArray stateMaster = jsonOBJ.getJSONArray("stateMaster");

                            //*** State Master ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_STATE_MASTER, null, null);
                            // JSON keys are the column names themselves. getString throws
                            // JSONException for a missing key, which rolls back the whole refresh
                            // and not just this row.
                            for (int i = 0; i < stateMaster.length(); i++) {
                                JSONObject item = stateMaster.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_LANGUAGE_CODE, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_LANGUAGE_CODE));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_STATE_TIME, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_STATE_TIME));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_END_TIME, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_END_TIME));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_COUNT, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_COUNT));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_START_TIME, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_START_TIME));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_END_TIME, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_END_TIME));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALTER_PERIODICITY, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALTER_PERIODICITY));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME_LOCAL, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT_LOCAL, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_STATE_LOGO, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_STATE_LOGO));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE_LOCAL, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO_LOCAL, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE_LOCAL, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE_LOCAL, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO_LOCAL, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE_LOCAL, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_SERV_PROVIDER_CODE, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SERV_PROVIDER_CODE));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_HELP_LINE_NUMBER, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_HELP_LINE_NUMBER));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_PHONE_NUMBER, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_PHONE_NUMBER));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_IVRS_NUMNER, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_IVRS_NUMNER));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_MAX_RESPONDENT_PER_SCHOOL, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MAX_RESPONDENT_PER_SCHOOL));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_USSD_CODE, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_USSD_CODE));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_SECOND_SATURDAY, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SECOND_SATURDAY));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOURTH_SATURDAY, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOURTH_SATURDAY));
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_WORKING_DAYS, item.getString(DbHelper.COLUMN_NAME_STATE_MASTER_WORKING_DAYS));
                                // Every refreshed state row starts with selected state set to "N",
                                // whatever was selected before.
                                value.put(DbHelper.COLUMN_NAME_STATE_MASTER_SELECTED_STATE, "N");
                                // insert reports a rejected row by returning -1 rather than
                                // throwing, so the loop moves on to the next item.
                                dbWriter.insert(DbHelper.TABLE_NAME_STATE_MASTER, null, value);
                                // Each item gets its own ContentValues, so the clear only empties
                                // the one just inserted.
                                value.clear();
                            }

                            //*** Reason Master ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_REASON_MASTER, null, null);
                            // Each reason carries a code and English and local texts.
                            JSONArray reasons = jsonOBJ.getJSONArray("reasons");
                            for (int i = 0; i < reasons.length(); i++) {
                                JSONObject item = reasons.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_REASON_MASTER, null, value);
                                value.clear();
                            }

                            //*** SUB Reason Master ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, null);
                            // Each sub-reason stores its parent reason code with its own code, so
                            // the two tables stay linked by that code.
                            JSONArray subReasons = jsonOBJ.getJSONArray("subReasons");
                            for (int i = 0; i < subReasons.length(); i++) {
                                JSONObject item = subReasons.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, value);
                                value.clear();
                            }

                            //*** DASHBOARD ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_DASHBOARD, null, null);
                            // Dashboard totals are stored as the strings the server sends.
                            JSONArray dashboard = jsonOBJ.getJSONArray("dashboard");
                            for (int i = 0; i < dashboard.length(); i++) {
                                JSONObject item = dashboard.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_DASHBOARD_SCHOOLS, item.getString(DbHelper.COLUMN_NAME_DASHBOARD_SCHOOLS));
                                value.put(DbHelper.COLUMN_NAME_DASHBOARD_ENROLMENTS, item.getString(DbHelper.COLUMN_NAME_DASHBOARD_ENROLMENTS));
                                value.put(DbHelper.COLUMN_NAME_DASHBOARD_TOTAL_SERVED, item.getString(DbHelper.COLUMN_NAME_DASHBOARD_TOTAL_SERVED));
                                value.put(DbHelper.COLUMN_NAME_DASHBOARD_LAST_SERVED, item.getString(DbHelper.COLUMN_NAME_DASHBOARD_LAST_SERVED));
                                dbWriter.insert(DbHelper.TABLE_NAME_DASHBOARD, null, value);
                                value.clear();
                            }

                            //*** Food Quality Reasons ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, null);
                            // The JSON key is read exactly as spelled here, "foodQalityResons", so
                            // the reply must use the same spelling.
                            JSONArray foodQualityReasons = jsonOBJ.getJSONArray("foodQalityResons");
                            for (int i = 0; i < foodQualityReasons.length(); i++) {
                                JSONObject item = foodQualityReasons.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE, item.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE));
                                value.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE, item.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE));
                                value.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY, item.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY));
                                value.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL, item.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, value);
                                value.clear();
                            }

                            //*** Language Resource Master ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, null);
                            // These rows feed getResourceLanguageByKey and
                            // getResourceLanguageByMultipleKey. Once the transaction commits,
                            // onPostExecute and later screens already read the new texts.
                            JSONArray languageResources = jsonOBJ.getJSONArray("languageResources");
                            for (int i = 0; i < languageResources.length(); i++) {
                                JSONObject item = languageResources.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
                                // Sequence is stored as text; the lookups cast it to an integer
                                // for ordering.
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE));
                                dbWriter.insert(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, values);
                                values.clear();
                            }

                            //*** Holidays ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_HOLIDAYS, null, null);
                            // Each holiday carries state, district, block, cluster and school
                            // codes with a from and to period and texts in both languages.
                            JSONArray holidays = jsonOBJ.getJSONArray("holidays");
                            for (int i = 0; i < holidays.length(); i++) {
                                JSONObject item = holidays.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_HOLIDAYS, null, values);
                                values.clear();
                            }

                            //*** FAQ ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_FAQ, null, null);
                            // FAQ rows keep the server's own ID and state code.
                            JSONArray faqs = jsonOBJ.getJSONArray("faq");
                            for (int i = 0; i < faqs.length(); i++) {
                                JSONObject item = faqs.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_FAQ_ID, item.getString(DbHelper.COLUMN_NAME_FAQ_ID));
                                value.put(DbHelper.COLUMN_NAME_FAQ_STATE_CODE, item.getString(DbHelper.COLUMN_NAME_FAQ_STATE_CODE));
                                value.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH, item.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL, item.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH, item.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL, item.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_FAQ, null, value);
                                value.clear();
                            }

                            //*** Last Update Info ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_LAST_UPDATE, null, null);
                            // The table holds a single row with ID "1" and the current timestamp
                            // text, which getLastUpdate reads back.
                            ContentValues values = new ContentValues();
                            values.put("ID", "1");
                            values.put(DbHelper.COLUMN_NAME_LAST_UPDATE, currentDate());
                            dbWriter.insert(DbHelper.TABLE_NAME_LAST_UPDATE, null, values);

                            // setTransactionSuccessful must come before endTransaction, with no
                            // database work in between, for the changes to be committed.
                            dbWriter.setTransactionSuccessful();
                            dbWriter.endTransaction();

                        } catch (SQLiteConstraintException | JSONException sqliteException) {
                            // Ending the transaction without marking it successful rolls back
                            // every delete and insert above.
                            dbWriter.endTransaction();
                            return "Error: " + sqliteException.getMessage();
                        }
                    }
                    // "true" is the success token that onPostExecute tests for; any other string
                    // is shown to the user as an error.
                    return "true";
                } else {
                    // Non-200 replies are reported with the localized connection error text.
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception ex) {
                // Network failures, a null encrypted code and top-level JSON errors all end here
                // with the same localized message.
                return getResourceLanguageByKey("msg_error_service_connection");
            }
        }


        /**
         * On success, after a localized toast, StartActivity is opened with NEW_TASK and CLEAR_TOP
         * so a running instance of it is brought forward; this activity is not finished. On
         * failure the returned text is shown as is.
         */
        @Override
        protected void onPostExecute(String status) {
            dialog.dismiss();

            if (status.equals("true")) {
                Toast.makeText(getApplicationContext(), getResourceLanguageByKey("msg_success_updated"), Toast.LENGTH_SHORT).show();
                Intent Main = new Intent(BaseActivity.this, StartActivity.class);
                Main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(Main);
            } else {
                Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads one user's full data set: users, reasons, daily and monthly entries, food quality
     * reasons, language texts, holidays and FAQ. It replaces these tables in one transaction and
     * then opens WelcomeActivity. Unlike RefreshTask it does not touch the state master or
     * dashboard tables.
     */
    @SuppressLint("StaticFieldLeak")
    class AutoSync extends AsyncTask<Void, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(BaseActivity.this);
        /**
         * The mobile is sent encrypted, while the password only goes through URL encoding before
         * it is put in the query string.
         */
        String UserName,UserPass;
        String EncryptedCurrentMobile;

        /**
         * Same encryption step as RefreshTask: if it fails, the encrypted mobile stays null and
         * doInBackground ends with the connection error text.
         */
        AutoSync(String Name,String Password) {
            UserName = Name;
            UserPass = Password;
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

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            // Taps outside the dialog do not close it; closing the dialog would not stop the task
            // in any case.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /**
         * Same request, reply check and transaction pattern as RefreshTask, but the table work
         * runs only when status is "true" and returns the server message otherwise.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(httpParameters);

                // Both query values are URL-encoded because the ciphertext and the password may
                // hold characters that are not allowed in a query string.
                String url=getResources().getString(R.string.autoSyncWebUrl) + "?mobile=" + URLEncoder.encode(EncryptedCurrentMobile, "UTF-8") +"&password="+URLEncoder.encode(UserPass, "UTF-8");
                HttpPost httpPost = new HttpPost(url);
                HttpResponse response = client.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Response OK.
                    final String respStr = EntityUtils.toString(response.getEntity());
                    final JSONObject jsonOBJ = new JSONObject(respStr);
                    JSONObject message = jsonOBJ.getJSONObject("message");
                    statusMessage = getLanguage()==0?message.getString("message"):message.getString("messageLocal");


                    status = message.getString("status");

                    if (status.equals("true")) {
                        try {
                            // The deletes and inserts below commit together or not at all, as in
                            // RefreshTask.
                            dbWriter.beginTransaction();

                            //*** Users Info ***//
                            JSONArray users = jsonOBJ.getJSONArray("user");
                            // The whole user table is replaced, so users missing from the reply
                            // are removed from the device.
                            dbWriter.delete(DbHelper.TABLE_NAME_SCHOOL_USER, null, null);
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject user = users.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3));
                                value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4, user.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4));
                                // Only the first user in the reply is marked as reporting, and
                                // isLogin looks for that mark, so the server's order decides the
                                // active user. For example, with three users index 0 gets "true"
                                // and indexes 1 and 2 get "false".
                                if (i == 0) value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "true");
                                else value.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "false");
                                dbWriter.insert(DbHelper.TABLE_NAME_SCHOOL_USER, null, value);
                                value.clear();
                            }

                            //*** Reason Master ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_REASON_MASTER, null, null);
                            JSONArray reasons = jsonOBJ.getJSONArray("reasons");
                            for (int i = 0; i < reasons.length(); i++) {
                                JSONObject item = reasons.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_REASON_MASTER, null, value);
                                value.clear();
                            }

                            //*** SUB Reason Master ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, null);
                            JSONArray subReasons = jsonOBJ.getJSONArray("subReasons");
                            for (int i = 0; i < subReasons.length(); i++) {
                                JSONObject item = subReasons.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, value);
                                value.clear();
                            }

                            //*** Daily Entries ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_DAILY_ENTRY, null, null);
                            // Daily rows are rebuilt from the server's "dailyTransactions", so any
                            // local daily rows are dropped in the delete above.
                            JSONArray dailyEntries = jsonOBJ.getJSONArray("dailyTransactions");
                            for (int i = 0; i < dailyEntries.length(); i++) {
                                JSONObject item = dailyEntries.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE, item.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD, item.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                // Rows that come from the server are marked as already sent ("Y").
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME, item.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME));
                                dbWriter.insert(DbHelper.TABLE_NAME_DAILY_ENTRY, null, values);
                                values.clear();
                            }

                            //*** Monthly Entries ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_MONTHLY_ENTRY, null, null);
                            // Monthly rows also carry buffer and fund availability and the served
                            // month.
                            JSONArray monthlyEntries = jsonOBJ.getJSONArray("monthlyTransaction");
                            for (int i = 0; i < monthlyEntries.length(); i++) {
                                JSONObject item = monthlyEntries.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE, item.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE, item.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, item.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD, item.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH, item.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH));
                                // Marked as sent for the same reason as the daily rows.
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
                                values.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME, item.getString(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME));
                                dbWriter.insert(DbHelper.TABLE_NAME_MONTHLY_ENTRY, null, values);
                                values.clear();
                            }

                            //*** Food Quality Reasons ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, null);
                            // Same exact key spelling as in RefreshTask.
                            JSONArray foodQualityReasons = jsonOBJ.getJSONArray("foodQalityResons");
                            for (int i = 0; i < foodQualityReasons.length(); i++) {
                                JSONObject item = foodQualityReasons.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE, item.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE));
                                value.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE, item.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE));
                                value.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY, item.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY));
                                value.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL, item.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, value);
                                value.clear();
                            }

                            //*** Language Resource Master ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, null);
                            // The texts are replaced here too, so the success toast in
                            // onPostExecute already uses the new language table.
                            JSONArray languageResources = jsonOBJ.getJSONArray("languageResources");
                            for (int i = 0; i < languageResources.length(); i++) {
                                JSONObject item = languageResources.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE, item.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE));
                                dbWriter.insert(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, values);
                                values.clear();
                            }

                            //*** Holidays ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_HOLIDAYS, null, null);
                            JSONArray holidays = jsonOBJ.getJSONArray("holidays");
                            for (int i = 0; i < holidays.length(); i++) {
                                JSONObject item = holidays.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL, item.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_HOLIDAYS, null, values);
                                values.clear();
                            }


                            //*** FAQ ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_FAQ, null, null);
                            JSONArray faqs = jsonOBJ.getJSONArray("faq");
                            for (int i = 0; i < faqs.length(); i++) {
                                JSONObject item = faqs.getJSONObject(i);
                                ContentValues value = new ContentValues();
                                value.put(DbHelper.COLUMN_NAME_FAQ_ID, item.getString(DbHelper.COLUMN_NAME_FAQ_ID));
                                value.put(DbHelper.COLUMN_NAME_FAQ_STATE_CODE, item.getString(DbHelper.COLUMN_NAME_FAQ_STATE_CODE));
                                value.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH, item.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL, item.getString(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL));
                                value.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH, item.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH));
                                value.put(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL, item.getString(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL));
                                dbWriter.insert(DbHelper.TABLE_NAME_FAQ, null, value);
                                value.clear();
                            }

                            //*** Last Update Info ***//
                            dbWriter.delete(DbHelper.TABLE_NAME_LAST_UPDATE, null, null);
                            ContentValues values = new ContentValues();
                            values.put("ID", "1");
                            // The one-row last-update table gets the time of this sync.
                            values.put(DbHelper.COLUMN_NAME_LAST_UPDATE, currentDate());
                            dbWriter.insert(DbHelper.TABLE_NAME_LAST_UPDATE, null, values);

                            // Commit point for the whole user sync.
                            dbWriter.setTransactionSuccessful();
                            dbWriter.endTransaction();
                        } catch (SQLiteConstraintException | JSONException sqliteException) {
                            // Rolls back every table change above and returns an "Error: " text,
                            // which onPostExecute shows.
                            dbWriter.endTransaction();
                            return "Error: " + sqliteException.getMessage();
                        }
                        // Success token checked in onPostExecute.
                        return "true";
                    } else {
                        // The server declined; its message is shown and no table has changed.
                        return statusMessage;
                    }

                } else {

                    // Non-200 replies give the localized connection error text.
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception ex) {

                // Any other failure, including a null encrypted mobile, gives the same localized
                // message.
                return getResourceLanguageByKey("msg_error_service_connection");
            }
        }

        /**
         * On success, after a localized toast, WelcomeActivity is opened with NEW_TASK and
         * CLEAR_TOP; on failure the returned text is shown. This activity stays open in both
         * cases.
         */
        @Override
        protected void onPostExecute(final String status) {
            dialog.dismiss();

            if (status.equals("true")) {
                Toast.makeText(getApplicationContext(), getResourceLanguageByKey("msg_success_updated"), Toast.LENGTH_SHORT).show();
                Intent Main = new Intent(BaseActivity.this, WelcomeActivity.class);
                Main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(Main);
            } else {
                Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
            }

        }
    }

    // Sync broadcasts are received but not acted upon
    private BroadcastReceiver syncStaredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * Registered and unregistered together with the started receiver in onResume and onPause.
     */
    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * The screen that a String displayPosition opens; StartActivity and WelcomeActivity map them.
     */
    protected Fragment getFragment(String displayPosition) {
        // The base returns null. displayView calls setArguments on the result, so a subclass must
        // return a fragment for every display position its drawer items carry.
        return null;
    }

    /**
     * Shows the screen of displayPosition, handing the extras on to it as arguments.
     */
    protected void displayView(String displayPosition) {
        // Copies only the "mobile", "EntryType" and "status" extras present on the current intent;
        // absent ones are simply left out of the arguments.
        Fragment fragment = getFragment(displayPosition);
        Bundle args = new Bundle();
        for (String key : new String[]{"mobile", "EntryType", "status"})
            if (getIntent().getStringExtra(key) != null)
                args.putString(key, getIntent().getStringExtra(key));
        fragment.setArguments(args);
        // The fragment replaces whatever is in frame_container. commit is asynchronous and throws
        // IllegalStateException if called after the activity state has been saved.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        // The drawer is closed only when setUpDrawer has run.
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * The title is localized when the item is added, so a later language change is not reflected
     * until the list is rebuilt. Items should be added before setUpDrawer, which hands this list
     * to the adapter.
     */
    protected void addDrawerItem(String titleKey, String displayPosition) {
        if (navDrawerItems == null)
            navDrawerItems = new ArrayList<>();
        navDrawerItems.add(new NavDrawerItem(getResourceLanguageByKey(titleKey), displayPosition));
    }

    /**
     * Needs a content view with drawer_layout and list_slidermenu; the adapter gets the
     * navDrawerItems list as it stands, including null if no item was added.
     */
    protected void setUpDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        adapter = new NavDrawerListAdapter(this, navDrawerItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the extras before navigating means the launch intent's extras reach
                // only the first screen shown, not screens picked later from the drawer.
                getIntent().replaceExtras(new Bundle());
                // The tapped row's position indexes navDrawerItems, whose order is the order of
                // the addDrawerItem calls.
                displayView(navDrawerItems.get(position).getDisplayPosition());
            }
        });
        // The toggle uses the drawer icon and app_name for both its open and close descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
        // Syncing the state makes the drawer indicator match whether the drawer is open.
        mDrawerToggle.syncState();
    }

    /**
     * The drawer toggle gets the first chance so the home icon opens the drawer. Refresh starts
     * RefreshTask for the saved state code. Sync starts AutoSync only when isLogin finds a
     * reporting user, and that check also re-saves the state code. Anything else goes to the
     * framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;
        if (item.getItemId() == R.id.action_refresh) {
            new RefreshTask(getState()).execute();
            return true;
        }
        if (item.getItemId() == R.id.action_sync && isLogin()) {
            new AutoSync(schoolMaster.getMobile(), schoolMaster.getUserPassword()).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
