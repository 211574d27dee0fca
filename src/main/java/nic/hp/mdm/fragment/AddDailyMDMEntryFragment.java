/*
 * Lets a school user record the MDM count served today and report it either to a web service or by
 * SMS, keeping a local copy in SQLite. onCreateView wires the form: a count field, reason and
 * sub-reason spinners that show only when the count parses to zero, and submit and SMS buttons
 * shown only inside the state's reporting window. The web path creates an AsyncTask whose
 * constructor encrypts the form values; the task sends them as GET parameters and saves locally
 * only after the server reports success. The SMS path saves first, because saveDailyEntry also
 * composes smsText. Reason codes live in lists parallel to the spinner entries, and the list below
 * the form shows today's saved entries from the same table.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nic.hp.mdm.R;
import nic.hp.mdm.WelcomeActivity;
import nic.hp.mdm.adapter.MDMDailyExpandableListAdapter;
import nic.hp.mdm.adapter.MDMDailyGroup;
import nic.hp.mdm.common.Validation;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Suppresses the lint check on getColumnIndex possibly returning -1; every lookup here assumes the
 * named column is present in its query.
 */
@SuppressLint("Range")
public class AddDailyMDMEntryFragment extends BaseFragment {

    /**
     * Set from currentDate(2) in onCreateView, shown in the date field, and used by
     * loadDailyListView as the ServedDate filter.
     */
    protected String currentDate;
    /**
     * Written by saveDailyEntry; the SMS paths read it right after a successful save, so it
     * matches the values just stored.
     */
    protected String smsText = "";
    protected Button smsButton, submitButton;
    protected LinearLayout SpinnerReasonID, SpinnerSubReasonID;
    protected TextView isReportedTextView;
    protected View rootView;
    protected EditText EditTextNoOfServer;
    protected Spinner SpinnerReason, SpinnerSubReason;
    /**
     * Parallel to the reason spinner's entries: spinner position i maps to reasonCodeList.get(i).
     * Rebuilt by _intReasonSpinner.
     */
    List<String> reasonCodeList = new ArrayList<>();
    /**
     * Parallel to the sub-reason spinner's entries in the same way, and rebuilt each time the
     * selected reason changes.
     */
    List<String> subReasonCodeList = new ArrayList<>();
    TextView EditDailyMDMDate, headingTextView;
    /**
     * List data keyed 0, 1, 2... in the order loadDailyListView reads school names; the adapter is
     * built from it afterwards.
     */
    private SparseArray<MDMDailyGroup> groups = new SparseArray<>();


    /**
     * Loads every reason master row, adding the label in the current language and the code at the
     * same index. getLanguage() 0 picks the English column and any other value picks the local
     * one. An empty or null cursor leaves the spinner with no entries.
     */
    private void _intReasonSpinner() {
        List<String> reasonList = new ArrayList<String>();
        // Cleared before the refill so a repeat call does not append duplicates and shift the
        // position-to-code mapping.
        reasonCodeList.clear();
        String[] columns = new String[]{
                DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE,
                DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH,
                DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL,
        };

        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_REASON_MASTER, columns, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    reasonList.add(cursor.getString(cursor.getColumnIndex(getLanguage() == 0 ? DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH : DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL)));
                    reasonCodeList.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE)));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) cursor.close();
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, reasonList);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        SpinnerReason.setAdapter(spinnerAdapter);
    }


    /**
     * Refills the sub-reason spinner with the rows whose ReasonCode matches the selected reason.
     * It is called once at startup and again from the reason spinner's selection listener. It
     * relies on reasonCodeList already holding the code at the selected position.
     */
    private void _intSubReasonSpinner() {

        int position = SpinnerReason.getSelectedItemPosition();
        subReasonCodeList.clear();
        List<String> subReasonList = new ArrayList<String>();
        String[] columns = new String[]{
                DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE,
                DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE,
                DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH,
                DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL,
        };

        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_SUB_REASON_MASTER, columns, "ReasonCode = ?", new String[]{reasonCodeList.get(position)}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    subReasonList.add(cursor.getString(cursor.getColumnIndex(getLanguage() == 0 ? DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH : DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL)));
                    subReasonCodeList.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE)));
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) cursor.close();
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, subReasonList);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        SpinnerSubReason.setAdapter(spinnerAdapter);
    }


    /**
     * Returns the label for one reason code in the current language, or an empty string when no
     * row matches; with several matches only the first row is read.
     */
    private String getReason(String reasonCode) {
        String reason = "";
        String columns[] = new String[]{
                DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH,
                DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL,
        };
        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_REASON_MASTER, columns, "ReasonCode = ?", new String[]{reasonCode}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                reason = cursor.getString(getLanguage() == 0 ? cursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH) : cursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL));
            }
        }
        if (cursor != null) cursor.close();
        return reason;
    }

    /**
     * Works like getReason but matches on both codes, since a sub-reason code is looked up within
     * its parent reason.
     */
    private String getSubReason(String reasonCode, String subRegsonCode) {
        String subReason = "";
        String columns[] = new String[]{
                DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH,
                DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL,
        };
        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_SUB_REASON_MASTER, columns, "ReasonCode = ? AND SubReasonCode = ?", new String[]{reasonCode, subRegsonCode}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                subReason = cursor.getString(getLanguage() == 0 ? cursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH) : cursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL));
            }
        }
        if (cursor != null) cursor.close();
        return subReason;
    }

    /**
     * Reports whether the daily entry table already has a row for this school and served date.
     * saveDailyEntry uses the answer to choose update over insert, which keeps one row per school
     * per served date.
     */
    private boolean hasRecord(String schoolCode, String servedDate) {
        boolean has = false;
        String[] columns = new String[]{
                DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME,
        };
        Cursor cursor = dbReader.query(DbHelper.TABLE_NAME_DAILY_ENTRY, columns, DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE + "  = ? AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME + " = ?", new String[]{schoolCode, servedDate}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            has = true;
        }
        if (cursor != null) cursor.close();
        return has;
    }




    /**
     * Builds groups from the daily entry table for the logged-in school. The outer query lists the
     * distinct stored school names; for each one, the inner query fetches the rows served on
     * currentDate. Each row adds a date line to group.month and a detail line to group.schoolName.
     */
    private void loadDailyListView() {
        Cursor cursor = dbReader.rawQuery("SELECT " + " " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + "" +
                " FROM " + DbHelper.TABLE_NAME_DAILY_ENTRY +
                " WHERE " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE + " = ?" +
                " GROUP BY " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + "" +
                " ORDER BY " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, new String[]{schoolMaster.getSchoolCode()});
        int i = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String schoolName = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                    MDMDailyGroup group = new MDMDailyGroup(schoolName);
                    // The ORDER BY reads ServedDate as dd?MM?yyyy with one-character separators
                    // and rebuilds it as yyyy-MM-dd so SQLite's date() can sort newest first.
                    // Characters 7 to 10 give the year, 4 to 5 the month and 1 to 2 the day.
                    Cursor recordCursor = dbReader.rawQuery("SELECT * " +
                                    " FROM " + DbHelper.TABLE_NAME_DAILY_ENTRY +
                                    " WHERE " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " = ?" +
                                    " AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME + " = ?" +
                                    " AND " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE + " = ?" +
                                    " ORDER BY date(substr(ServedDate,7,4) || '-' || substr(ServedDate,4,2) || '-' || substr(ServedDate,1,2)) DESC",
                            new String[]{schoolName, currentDate, schoolMaster.getSchoolCode()});
                    if (recordCursor != null) {
                        if (recordCursor.moveToFirst()) {
                            do {
                                // Prefills the count field with the stored value; with several
                                // rows, the last one read wins. The text watcher is already
                                // attached at this point, so a stored 0 also reveals the reason
                                // spinners.
                                EditTextNoOfServer.setText(recordCursor.getString(recordCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD)));
                                group.month.add(" " + getResourceLanguageByKey("date") + ": " + recordCursor.getString(recordCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME)));
                                String entry = " " + getResourceLanguageByKey("no_of_served") + ": " + recordCursor.getString(recordCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                // A reason code of "0" means no reason, so the reason line, and
                                // the sub-reason line nested under it, appear only for nonzero
                                // codes. Example: codes 3 and 0 give a reason line and no
                                // sub-reason line.
                                if (!recordCursor.getString(recordCursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE)).equals("0")) {
                                    entry += "\n " + getResourceLanguageByKey("reason") + ": " + getReason(recordCursor.getString(recordCursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE)));
                                    if (!recordCursor.getString(recordCursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE)).equals("0")) {
                                        entry += "\n " + getResourceLanguageByKey("sub_reason") + ": " + getSubReason(recordCursor.getString(recordCursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE)), recordCursor.getString(recordCursor.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE)));
                                    }
                                }
                                group.schoolName.add(entry);
                            } while (recordCursor.moveToNext());
                        }
                    }
                    if (recordCursor != null) recordCursor.close();
                    // Keys count up from 0 in query order.
                    groups.append(i, group);
                    i++;
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) cursor.close();
    }


    /**
     * Writes today's entry for the school inside a transaction and composes smsText from the same
     * values. It returns true once the transaction commits. noOfMDMServed must parse as an
     * integer; the button handlers check it with Validation.isNumberic before any path reaches
     * this method.
     */
    private boolean saveDailyEntry() {
        boolean saved = false;
        try {
            dbWriter.beginTransaction();

            String noOfMDMServed = EditTextNoOfServer.getText().toString();
            // An empty spinner reports -1 (AdapterView.INVALID_POSITION), so the code stays "0"
            // instead of indexing the lists.
            int reasonCodeIndex = SpinnerReason.getSelectedItemPosition();
            int subReasonCodeIndex = SpinnerSubReason.getSelectedItemPosition();
            String reasonCode = "0";
            String subReasonCode = "0";

            if (reasonCodeIndex >= 0) {
                reasonCode = reasonCodeList.get(reasonCodeIndex);
            }
            if (subReasonCodeIndex >= 0) {
                subReasonCode = subReasonCodeList.get(subReasonCodeIndex);
            }

            //No Reason defined when No of MDM served > 0
            if (Integer.parseInt(noOfMDMServed) > 0) {
                reasonCode = "0";
                subReasonCode = "0";
            }

            // The currentDateOnly() value is stored as ServedDate and also drives the
            // update-or-insert check below.
            String servedDate = currentDateOnly();

            ContentValues contentValues = new ContentValues();
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, schoolMaster.getUserCode());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, schoolMaster.getMobile());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, schoolMaster.getSchoolName());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, schoolMaster.getSchoolCode());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, schoolMaster.getMultipleSchoolID());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, schoolMaster.getShiftID());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, schoolMaster.getStateCode());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, schoolMaster.getDistrictCode());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, schoolMaster.getBlockCode());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, schoolMaster.getPanchayatCode());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, schoolMaster.getVillageCode());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, schoolMaster.getClusterCode());
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, schoolMaster.getSchoolCategoryCode());
            contentValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, reasonCode);
            contentValues.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE, subReasonCode);
            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, schoolMaster.getSchoolTypeCode());
            contentValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD, noOfMDMServed);
            // Every save through this method marks the row as sent with "Y", on both the web and
            // SMS paths.
            contentValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "Y");
            contentValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME, servedDate);

            // This default message is then narrowed by the branches below. With zero served, the
            // reasons are included and a sub-reason of 0 is dropped; the D suffix with
            // MultipleSchoolID is dropped when that ID is 0 or 1. Examples: 0 served, reason 3,
            // sub 0, ID 2 gives "MDM 0 3 D2"; the same with ID 1 gives "MDM 0 3". 25 served with
            // ID 2 gives "MDM 25 D2"; with ID 0 it gives "MDM 25".
            smsText = "MDM" + " " + noOfMDMServed + " " + reasonCode + " " + subReasonCode + " D" + schoolMaster.getMultipleSchoolID();
            if (Integer.parseInt(noOfMDMServed.trim()) == 0) {
                smsText = "MDM" + " " + "0" + " " + reasonCode + " " + subReasonCode + " D" + schoolMaster.getMultipleSchoolID();
                if (Integer.parseInt(subReasonCode.trim()) == 0) {
                    smsText = "MDM" + " " + "0" + " " + reasonCode + " D" + schoolMaster.getMultipleSchoolID();
                }
                if (Integer.parseInt(schoolMaster.getMultipleSchoolID().trim()) == 0 || Integer.parseInt(schoolMaster.getMultipleSchoolID().trim()) == 1) {
                    smsText = "MDM" + " " + "0" + " " + reasonCode + " " + subReasonCode;
                    if (Integer.parseInt(subReasonCode.trim()) == 0) {
                        smsText = "MDM" + " " + "0" + " " + reasonCode;
                    }
                }
            } else {
                smsText = "MDM" + " " + noOfMDMServed + " D" + schoolMaster.getMultipleSchoolID();
                if (Integer.parseInt(schoolMaster.getMultipleSchoolID().trim()) == 0 || Integer.parseInt(schoolMaster.getMultipleSchoolID().trim()) == 1) {
                    smsText = "MDM" + " " + noOfMDMServed;
                }
            }


            // Updates the existing row for this school and date, or inserts a new one; either way
            // the write happens inside the open transaction.
            if (hasRecord(schoolMaster.getSchoolCode(), servedDate))
                dbWriter.update(DbHelper.TABLE_NAME_DAILY_ENTRY, contentValues,
                        DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE + "  = ? AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME + " = ?", new String[]{schoolMaster.getSchoolCode(), servedDate});
            else
                dbWriter.insert(DbHelper.TABLE_NAME_DAILY_ENTRY, null, contentValues);
            contentValues.clear();
            dbWriter.setTransactionSuccessful();
            dbWriter.endTransaction();
            saved = true;
        } catch (SQLiteConstraintException ex) {
            // Ending the transaction without setTransactionSuccessful rolls the write back, and
            // saved stays false.
            dbWriter.endTransaction();
            // ignore
        }
        return saved;
    }


    /**
     * Asks for confirmation before SMS reporting on a holiday. On Yes it saves first, which also
     * sets smsText, then sends through sendSmsByManagerDaily. WelcomeActivity opens at position
     * "4" only when both steps succeed; a failure at either step shows the same not-saved toast.
     * Cancel does nothing.
     */
    protected void checkforHolidayMobile() {
        new AlertDialog.Builder(getActivity())
                .setTitle(SMSAlertTitle)
                .setMessage(SMSAlertMessage)
                .setIcon(android.R.drawable.ic_delete)
                .setPositiveButton(getResourceLanguageByKey("yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String to = stateMaster.getSMSPhoneNumber();
                        if (saveDailyEntry()) {
                            if (sendSmsByManagerDaily(to, smsText)) {
                                Intent i = new Intent(getActivity(), WelcomeActivity.class);
                                i.putExtra("displayPosition", "4");
                                getActivity().startActivity(i);
                            } else {
                                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_not_save_daily_entry"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_not_save_daily_entry"), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getResourceLanguageByKey("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    /**
     * Confirmation step for the web path on a holiday: Yes starts the same upload task that the
     * submit button starts directly on other days, and Cancel does nothing.
     */
    protected void checkforHolidayWeb() {
        new AlertDialog.Builder(getActivity())
                .setTitle(SMSAlertTitle)
                .setMessage(SMSAlertMessage)
                .setIcon(android.R.drawable.ic_delete)
                .setPositiveButton(getResourceLanguageByKey("yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new SyncInDoInBackgroundTask().execute();
                    }
                })
                .setNegativeButton(getResourceLanguageByKey("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }




    /**
     * Sends today's entry to the web service off the UI thread and saves it locally once the
     * server accepts it. The constructor runs on the UI thread, where it reads the widgets and
     * encrypts every request field. doInBackground only builds and sends the request. Each
     * submission creates a new instance.
     */
    @SuppressLint("StaticFieldLeak")
    class SyncInDoInBackgroundTask extends AsyncTask<Void, Void, String> {

        private String SchoolIds;
        private String stateCode;
        private String districtCode;
        private String blockCode;
        private String clusterCode;
        private String MobileNo;
        private String servedDate;
        private String IpAddress;
        private String msgMode;
        /**
         * Created together with the task, using the fragment's current activity.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());


        /**
         * Repeats saveDailyEntry's reason rules so the server receives the same codes the local
         * row will hold: a -1 position keeps "0", and a count above 0 clears both codes.
         */
        SyncInDoInBackgroundTask() {
            String noOfMDMServed = EditTextNoOfServer.getText().toString();
            int reasonCodeIndex = SpinnerReason.getSelectedItemPosition();
            int subReasonCodeIndex = SpinnerSubReason.getSelectedItemPosition();
            String reasonCode = "0";
            String subReasonCode = "0";

            if (reasonCodeIndex >= 0) {
                reasonCode = reasonCodeList.get(reasonCodeIndex);
            }
            if (subReasonCodeIndex >= 0) {
                subReasonCode = subReasonCodeList.get(subReasonCodeIndex);
            }


            //No Reason defined when No of MDM served > 0
            if (Integer.parseInt(noOfMDMServed) > 0) {
                reasonCode = "0";
                subReasonCode = "0";
            }

            String servedDate = currentDateOnly();

            try {
                this.stateCode = encrypt(schoolMaster.getStateCode());
                this.districtCode = encrypt(schoolMaster.getDistrictCode());
                this.blockCode = encrypt(schoolMaster.getBlockCode());
                this.clusterCode = encrypt(schoolMaster.getClusterCode());
                this.MobileNo = encrypt(schoolMaster.getMobile());
                this.servedDate = encrypt(servedDate);
                // Packs school code, count, shift, reason and sub-reason into one comma-separated
                // string ending in "-". For example, school 1234, 0 served, shift 1, reason 3 and
                // sub 0 give "1234,0,1,3,0-" before encryption.
                this.SchoolIds = encrypt(schoolMaster.getSchoolCode() + "," + noOfMDMServed + "," + schoolMaster.getShiftID() + "," + reasonCode + "," + subReasonCode + "-");
                this.IpAddress = encrypt(getWifiMac());
                this.msgMode = encrypt("M");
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
         * Returns "true" when the service answers 200 with a status other than "false". A status
         * of "false" returns the service's message, any other HTTP status returns a localized
         * not-responding text, and a thrown error returns its message. Each encrypted value is
         * URL-encoded as UTF-8 so it travels as a single query parameter.
         */
        @Override
        protected String doInBackground(Void... params) {
            String res;
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Sets HTTP/1.1 explicitly on the client's parameters.
                httpParameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);

                String url = getResources().getString(R.string.dailyWebUrl);

                url += "?stateCode=" + URLEncoder.encode(stateCode, "UTF-8");
                url += "&districtCode=" + URLEncoder.encode(districtCode, "UTF-8");
                url += "&blockCode=" + URLEncoder.encode(blockCode, "UTF-8");
                url += "&clusterCode=" + URLEncoder.encode(clusterCode, "UTF-8");
                url += "&MobileNo=" + URLEncoder.encode(MobileNo, "UTF-8");
                url += "&servedDate=" + URLEncoder.encode(servedDate, "UTF-8");
                url += "&SchoolIds=" + URLEncoder.encode(SchoolIds, "UTF-8");
                url += "&IpAddress=" + URLEncoder.encode(IpAddress, "UTF-8");
                url += "&msgMode=" + URLEncoder.encode(msgMode, "UTF-8");

                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = httpclient.execute(httpGet);
                HttpEntity entity = response.getEntity();

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String jsonString = EntityUtils.toString(entity);
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    // getString throws if either key is missing, and the catch below turns that
                    // into the result text.
                    statusMessage = jsonResponse.getString("message");
                    status = jsonResponse.getString("status");
                    if (status.equals("false")) {
                        res = statusMessage;
                    } else {
                        res = "true";
                    }
                } else {
                    res = getResourceLanguageByKey("server_not_responding");
                }

            } catch (Exception e) {
                // Catches every failure, including one raised while encoding a field left null by
                // a failed encryption. String.valueOf turns a null message into the text "null",
                // so onPostExecute still gets a non-null string.
                res = String.valueOf(e.getMessage());
            }
            return res;
        }

        /**
         * Runs on the UI thread and dismisses the progress dialog. When the result contains
         * "true", it saves locally, shows a success toast and opens WelcomeActivity at position
         * "4"; a failed save shows the not-saved toast. Any other result is shown as a toast.
         */
        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (result.contains("true")) {
                if (saveDailyEntry()) {
                    Toast.makeText(getActivity(), getResourceLanguageByKey("msg_success_save_daily_entry"), Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getActivity(), WelcomeActivity.class);
                    i.putExtra("displayPosition", "4");
                    getActivity().startActivity(i);
                } else {
                    Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_not_save_daily_entry"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Shows a progress dialog that neither the back key nor an outside touch can dismiss while
         * the request runs.
         */
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            dialog.show();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
    }


    /**
     * Opens the database handles used by every query in this class, builds the form and the list,
     * and decides which send buttons to show. Two orderings matter here: the text watcher is
     * attached before loadDailyListView prefills the count, and groups is filled before the
     * adapter is created. onDestroy closes the handles opened here.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_add_daily_mdm_entry, container, false);
        TextView infoTextView = rootView.findViewById(R.id.footer);
        stateMaster = new StateMaster(getActivity(), getState());
        // Tapping the footer opens a chooser for a plain-text message to the feedback address from
        // the language resources, with the feedback subject prefilled.
        infoTextView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);
            }
        });


        isReportedTextView = rootView.findViewById(R.id.isReported);
        isReportedTextView.setVisibility(View.VISIBLE);
        // Shows the state's reporting window; the reporting-window check at the end of this method
        // hides it again when the current time falls inside that window.
        isReportedTextView.setText(getResourceLanguageByKey("State_Reporting_Time") + stateMaster.getSMSCutOfStartTime() + " - " + stateMaster.getSMSCutOfEndTime());
        ((TextView) rootView.findViewById(R.id.TextViewReason)).setText(getResourceLanguageByKey("reason"));
        ((TextView) rootView.findViewById(R.id.TextViewSubReason)).setText(getResourceLanguageByKey("sub_reason"));
        infoTextView.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());
        ((TextView) rootView.findViewById(R.id.loginState)).setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());
        schoolMaster = new SchoolMaster(getActivity());
        SpinnerReasonID = rootView.findViewById(R.id.SpinnerReasonID);
        SpinnerSubReasonID = rootView.findViewById(R.id.SpinnerSubReasonID);
        headingTextView = rootView.findViewById(R.id.heading);
        // The title is bold, followed in small text by the user name, school name and school code.
        headingTextView.setText(Html.fromHtml("<b>" + getResourceLanguageByKey("daily_MDM_entry_add") + "</b>" + "<br/><small>" + schoolMaster.getUserName() + "," + schoolMaster.getSchoolName() + " (" + schoolMaster.getSchoolCode() + ")</small>"));
        // Every touch is consumed by returning true. Only an ACTION_UP whose raw X lies within the
        // right drawable's width, measured back from the view's right edge, opens WelcomeActivity
        // at position "22". Example: with a right edge of 1000 px and a 64 px drawable, taps at
        // raw X 936 or more count.
        headingTextView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // a tap on the right-hand drawable opens the welcome screen
                if (event.getAction() == MotionEvent.ACTION_UP)
                    if (event.getRawX() >= (headingTextView.getRight() - headingTextView.getCompoundDrawables()[2 /*DRAWABLE_RIGHT*/].getBounds().width())) {
                        Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
                        intent.putExtra("displayPosition", "22");
                        v.getContext().startActivity(intent);
                    }
                return true;
            }

        });
        EditDailyMDMDate = rootView.findViewById(R.id.dailyMDMDate);
        currentDate = currentDate(2);
        EditDailyMDMDate.setText(currentDate);
        EditTextNoOfServer = rootView.findViewById(R.id.SpinnerNoOfServer);
        EditTextNoOfServer.setHint(getResourceLanguageByKey("no_of_served"));

        SpinnerReason = rootView.findViewById(R.id.SpinnerReason);
        SpinnerSubReason = rootView.findViewById(R.id.SpinnerSubReason);

        // The reason rows start hidden; the text watcher is the only code that shows them.
        SpinnerReasonID.setVisibility(View.GONE);
        SpinnerSubReasonID.setVisibility(View.GONE);

        // _intReasonSpinner must run first, because _intSubReasonSpinner reads the selected
        // reason's code from reasonCodeList.
        _intReasonSpinner();
        _intSubReasonSpinner();

        EditTextNoOfServer.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Examples: "0" or "00" show the reason rows, while "12" or an empty field hide them.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // reasons are only asked for when no meals were served
                int visible = View.VISIBLE;
                if ((EditTextNoOfServer.getText().length() > 0 && Integer.parseInt(EditTextNoOfServer.getText().toString()) > 0) || (EditTextNoOfServer.getText().length() == 0)) {
                    visible = View.GONE;
                }
                SpinnerReasonID.setVisibility(visible);
                SpinnerSubReasonID.setVisibility(visible);
            }
        });

        // Changing the reason reloads the sub-reason spinner, so its list and codes follow the
        // selected reason.
        SpinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _intSubReasonSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // can leave this empty
            }
        });

        submitButton = rootView.findViewById(R.id.btn_submit);
        // Stays hidden unless the reporting-window check at the end of this method finds the
        // current time inside the window.
        submitButton.setVisibility(View.GONE);

        submitButton.setText(getResourceLanguageByKey("submit"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is validated before anything parses it with Integer.parseInt. The web
                // path then needs an internet connection, and a holiday adds a confirmation step.
                if (Validation.isNumberic(getActivity(), EditTextNoOfServer, true)) {
                    if (connectionDetector.isConnectingToInternet()) {
                        if (_hasHoliday()) {
                            checkforHolidayWeb();
                        } else {
                            new SyncInDoInBackgroundTask().execute();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        smsButton = rootView.findViewById(R.id.btn_sms);
        smsButton.setVisibility(View.GONE);

        smsButton.setText(getResourceLanguageByKey("send_sms"));
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a holiday, the entry is saved first because saveDailyEntry composes
                // smsText, and sendSMS then uses it. With a holiday, checkforHolidayMobile
                // confirms and then does the same through sendSmsByManagerDaily.
                if (Validation.isNumberic(getActivity(), EditTextNoOfServer, true)) {
                    String to = stateMaster.getSMSPhoneNumber();
                    if (_hasHoliday()) {
                        checkforHolidayMobile();
                    } else {
                        if (saveDailyEntry()) {
                            sendSMS(to, smsText);
                        } else {
                            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_not_save_daily_entry"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // When the SIM is not ready, hides the SMS button and shows a warning toast.
        if (!isSimStateReady(getActivity())) {
            smsButton.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_not_support_sim"), Toast.LENGTH_SHORT).show();
        }


        // Fills groups before the adapter is created from it; the first group is expanded when any
        // group exists.
        loadDailyListView();
        final ExpandableListView listView = rootView.findViewById(R.id.listView);
        MDMDailyExpandableListAdapter adapter = new MDMDailyExpandableListAdapter(getActivity(), groups, listView);
        listView.setAdapter(adapter);
        if (adapter.getGroupCount() > 0) listView.expandGroup(0);

        // Inside the state's reporting window, both send buttons appear and the window notice is
        // hidden. Outside it, the buttons keep the GONE visibility set earlier in this method.
        if (isTimeBetweenTwoTime(stateMaster.getSMSCutOfStartTime(), stateMaster.getSMSCutOfEndTime())) {
            isReportedTextView.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            smsButton.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Closes the reader, writer and helper opened in onCreateView before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
