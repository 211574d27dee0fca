/*
 * Validates EditText input against regular expressions. When a check fails, it puts an error
 * message on the field and gives it focus. The overloads that take a Context first store it and
 * open the database into static fields, because getResourceLanguageByKey reads the error text from
 * the language resource table through that shared state. It picks the column from the saved
 * language setting. isValid holds the common rule that empty input fails only when the field is
 * required.
 */
package nic.hp.mdm.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.regex.Pattern;

import nic.hp.mdm.model.DbHelper;

public class Validation extends Contstant {

    /**
     * Shared by every call. It is set by the Context overloads and read by getLanguage and
     * getResourceLanguageByKey, so those two need a Context overload to have run first.
     */
    private static Context _context;
    protected static DbHelper dbHelper;
    protected static SQLiteDatabase dbReader;
    protected static SQLiteDatabase dbWriter;

    protected static int getLanguage() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        // 0 is the default when no language was saved. Value 0 selects the ResourceValue column;
        // any other value selects the local column.
        return sharedPref.getInt("language", 0);
    }

    // Get Resource Language By Key
    protected static String getResourceLanguageByKey(String key) {
        String[] projection = {
                DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE,
                DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE
        };

        // Rows for the key are ordered by sequence cast to an integer, and only the first row is
        // used. A key with no rows gives an empty message.
        Cursor cursor = dbReader.query(
                DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER,
                projection,
                "ResourceKey = ?",
                new String[]{key},
                null, null, "CAST(sequence as integer)  asc"
        );
        String message = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    if (getLanguage() == 0) {
                        message = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));

                    } else {
                        message = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
                    }
                }
            }
        }
        cursor.close();
        return message;
    }

    private static boolean hasText(EditText editText, String message) {
        String text = editText.getText().toString().trim();
        // Clears any earlier error before checking, so a corrected field loses its old message.
        editText.setError(null);
        // length 0 means there is no text
        if (text.length() == 0) {
            editText.requestFocus();
            editText.setError(message);
            return false;

        }
        return true;
    }


    public static boolean hasTextWithMessage(EditText editText, String message) {
        String text = editText.getText().toString().trim();
        editText.setError(null);

        // length 0 means there is no text
        if (text.length() == 0) {
            editText.requestFocus();
            editText.setError(message);
            return false;

        }

        return true;
    }

    public static boolean isMobile(Context context, EditText editText, boolean required) {

        _context = context;
        dbHelper = new DbHelper(_context);
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        // Exactly ten digits, as in isMobile(EditText, boolean).
        return isValid(editText, "^([0-9]{10})$", getResourceLanguageByKey("invalid_mobile_msg"), required);
    }

    public static boolean isMobile(EditText editText, String message) {
        String text = editText.getText().toString().trim();
        editText.setError(null);

        // Only the trimmed length is checked, so any ten characters pass, such as "12345 6789".
        if (text.length() != 10) {
            editText.requestFocus();
            editText.setError(message);
            return false;

        }

        return true;
    }

    public static boolean isMobile(EditText editText, boolean required) {
        return isValid(editText, "^([0-9]{10})$", "Please enter the correct mobile", required);
    }

    public static boolean isNumberic(Context context, EditText editText, boolean required) {

        _context = context;
        dbHelper = new DbHelper(_context);
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        // The {0,10} range lets an empty string match, so with required true an empty field is
        // caught by hasText instead. "12345678901", with eleven digits, fails.
        return isValid(editText, "^([0-9]{0,10})$", getResourceLanguageByKey("invalid_number"), required);
    }

    public static boolean isNumberic(EditText editText, String message) {
        return isValid(editText, "^([0-9]{0,10})$", message, true);
    }

    public static boolean isPassword(Context context, EditText editText, boolean required) {

        _context = context;
        dbHelper = new DbHelper(_context);
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        // Allows three to fifty letters, digits or the listed symbols: "ab" fails and "ab1"
        // passes.
        return isValid(editText, "^([a-zA-Z0-9- .$%&#@!~]{3,50})$", getResourceLanguageByKey("invalid_password"), required);
    }

    public static boolean isValid(EditText editText, String regex, String message, boolean required) {

        String text = editText.getText().toString().trim();
        editText.setError(null);

        // With required true, hasText puts the same message on an empty field, and the regex step
        // is never reached.
        if (required && !hasText(editText, message))
            return false;

        // When the field is not required, empty text passes and only non-empty text is matched.
        // For example, "" passes, but "abc" against the mobile pattern fails.
        if ((required && !Pattern.matches(regex, text)) ||
                (!required && text.length() > 0 && !Pattern.matches(regex, text))) {
            editText.requestFocus();
            editText.setError(message);
            return false;

        }

        return true;

    }

    public static boolean isValidEmail(EditText editText, String message) {
        String text = editText.getText().toString().trim();
        editText.setError(null);

        // length 0 means there is no text
        if (text.length() > 0 && !Pattern.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", text)) {
            editText.requestFocus();
            editText.setError(message);
            return false;

        }

        return true;
    }

    public static boolean isValidPassword(Context context, EditText editText, boolean required) {

        _context = context;
        dbHelper = new DbHelper(_context);
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        // The lookaheads require a digit, a lowercase letter, an uppercase letter and one of @#$%,
        // within 8 to 32 characters. "Abcdef1@" passes and "abcdef1@" fails.
        return isValid(editText, "^((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{8,32})$", getResourceLanguageByKey("invalid_password"), required);
    }
}
