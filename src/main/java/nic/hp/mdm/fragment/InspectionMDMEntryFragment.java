/*
 * Records a midday-meal inspection for one of the schools assigned to the user, sends it to a web
 * service, and then keeps a local copy in SQLite. onCreateView opens the database, loads the
 * assigned schools and the food-quality reasons into parallel lists that back the spinners, and
 * wires up the date picker and the submit button. Picking a school or a date reloads the form from
 * any report already saved for that school and date. On submit the two counts are validated, then
 * SaveInspectionInDoInBackgroundTask captures the form and sends it as an encrypted GET request.
 * Only when the server replies with success does saveInspectionReport insert or update the local
 * row.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nic.hp.mdm.R;
import nic.hp.mdm.WelcomeActivity;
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

public class InspectionMDMEntryFragment extends BaseFragment {
    /**
     * A checked box is stored and sent as "Y" and an unchecked one as "N"; bufferAvailCB maps to
     * the food grain stock column and fundAvailCB to the food availability column.
     */
    CheckBox bufferAvailCB, fundAvailCB;
    private Spinner SpinnerMenu;
    private Spinner SpinnerQuality;
    protected EditText totalEntrolmentET, mealET;
    protected Spinner SpinnerSchools;
    /**
     * schoolCode, inspectionID, schoolName and schoolShiftCode are parallel lists that loadSchools
     * fills row by row, so one SpinnerSchools position indexes the same school in all four.
     */
    private List<String> schoolCode = new ArrayList<String>();
    private List<String> inspectionID = new ArrayList<String>();
    private List<String> schoolName = new ArrayList<String>();
    private List<String> schoolShiftCode = new ArrayList<String>();
    /**
     * Code of the school the spinner currently shows, used by _populateForm as its lookup key; it
     * stays null while no school is assigned.
     */
    private String selectedSchoolCode;
    /**
     * foodQualityReasonsCode and foodQualityReasons are parallel too: the spinner shows the text,
     * and the code at the same index is what gets stored and sent.
     */
    private List<String> foodQualityReasonsCode = new ArrayList<String>();
    private List<String> foodQualityReasons = new ArrayList<String>();
    private int selectedPosition = 0;
    /**
     * Holds the inspection date as dd-MM-yyyy text, which serves both as the displayed value and
     * as the key for loading and saving a report.
     */
    protected TextView inspectionDateTextView;
    protected String currentDate;
    protected View rootView;

    /**
     * Reloads both reason lists from the reasons table in table order and binds the labels to
     * SpinnerQuality. The lists are cleared first, so a repeated call does not duplicate entries.
     * The code column is always read; only the label column depends on getLanguage(), where 0
     * picks the English text and any other value the local text.
     */
    private void _intFoodQualityReasonsSpinner() {
        foodQualityReasons.clear();
        foodQualityReasonsCode.clear();

        String[] foodQualityColumns = {
                DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE,
                DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY,
                DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL
        };

        Cursor cursor = dbReader.query(
                DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS,
                foodQualityColumns,
                null,
                null,
                null,
                null,
                null);

        // With an empty table both lists stay empty and the spinner gets an adapter with no items.
        if (cursor != null && cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {
                do {

                    if (getLanguage() == 0) {
                        foodQualityReasonsCode.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE)));
                        foodQualityReasons.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY)));
                    } else {
                        foodQualityReasonsCode.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE)));
                        foodQualityReasons.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL)));
                    }
                } while (cursor.moveToNext());
            }
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, foodQualityReasons);
        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerQuality.setAdapter(arrayAdapter);
        cursor.close();
    }

    /**
     * The menu_status values fill SpinnerMenu in their resource order. The save paths read
     * position 0 as "Y" (menu followed) and any other position as "N", and _populateForm selects
     * position 1 for "N", so that order matters.
     */
    private void _intMenuFollowedSpinner() {
        ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, getResourceLanguageByMultipleKey("menu_status"));
        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerMenu.setAdapter(arrayAdapter);
    }

    /**
     * Resets the form to its defaults (blank counts, both boxes checked, menu followed) and then,
     * if a report exists for selectedSchoolCode on the shown date, overwrites the fields from the
     * first matching row. The reset comes first so that moving to a school or date with no saved
     * report does not leave the previous values on screen.
     */
    private void _populateForm() {
        totalEntrolmentET.setText("");
        mealET.setText("");
        fundAvailCB.setChecked(true);
        bufferAvailCB.setChecked(true);
        SpinnerMenu.setSelection(0);

        // The date is read back exactly as displayed, which is the same text saveInspectionReport
        // stores, so the lookup matches rows saved through this form.
        String inspectionDate = inspectionDateTextView.getText().toString();

        String selectQuery = "SELECT * FROM " + DbHelper.TABLE_NAME_INSPECTION_REPORT + " WHERE " + DbHelper.COLUMN_NAME_INSPECTION_REPORT_SCHOOL_CODE + "  = ? AND " + DbHelper.COLUMN_NAME_INSPECTION_REPORT_INSPECTION_DATE + " = ?";

        Cursor cursor = dbReader.rawQuery(selectQuery, new String[]{selectedSchoolCode, inspectionDate});

        if (cursor != null && cursor.moveToFirst()) {
            totalEntrolmentET.setText(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_INSPECTION_REPORT_TOTAL_ENROLLMENT)));
            mealET.setText(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_INSPECTION_REPORT_TOTAL_MEALS_SERVED)));
            String str = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_INSPECTION_REPORT_FOOD_GRAIN_STOCK));
            // Stored flags are "Y" or "N"; a value containing N unchecks the box, and anything
            // else keeps the checked default set above.
            if (str.contains("N")) {
                bufferAvailCB.setChecked(false);
            }

            str = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_INSPECTION_REPORT_FOOD_AVAILABLITY));
            if (str.contains("N")) {
                fundAvailCB.setChecked(false);
            }

            str = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_INSPECTION_REPORT_FOOD_QUALITY));
            // The stored quality code is turned back into a spinner position through the parallel
            // code list, so the reasons must already be loaded; onCreateView calls
            // _intFoodQualityReasonsSpinner before its own _populateForm call.
            int index = foodQualityReasonsCode.indexOf(str);
            SpinnerQuality.setSelection(index);

            str = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_INSPECTION_REPORT_MENU_MEAL_FOLLOWED));
            // "N" selects position 1, the second menu_status entry; otherwise the reset to
            // position 0 stands.
            if (str.contains("N")) {
                SpinnerMenu.setSelection(1);
            }

        }

        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * The meal count is checked only after enrollment passes, so at most one failing field is
     * acted on per tap; both must pass Validation.isNumberic for submit to go on.
     */
    private boolean checkValidation() {
        boolean isValid = true;


        if (!Validation.isNumberic(getActivity(), totalEntrolmentET, true)) {
            isValid = false;
        } else if (!Validation.isNumberic(getActivity(), mealET, true)) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Formats the picked date as dd-MM-yyyy. DatePicker months are zero-based, so one is added
     * before padding: selectedMonth 8 and selectedDay 5 give month1 "9", padded to "09", and day1
     * "05", shown as 05-09- followed by the year.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @SuppressLint("SetTextI18n")
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            String year1 = String.valueOf(selectedYear);
            String month1 = String.valueOf(selectedMonth + 1);
            String day1 = String.valueOf(selectedDay);

            // Testing the zero-based month against 9 is the same as testing the shown month
            // against 10, so months 1 to 9 get a leading zero.
            if (selectedMonth < 9) {
                month1 = "0" + month1;
            }
            if (selectedDay < 10) {
                day1 = "0" + day1;
            }

            inspectionDateTextView.setText(day1 + "-" + month1 + "-" + year1);
            // The form is reloaded for the new date only when a school exists, because
            // _populateForm looks the report up by selectedSchoolCode.
            if (schoolCode.size() > 0) {
                _populateForm();
            }
        }
    };

    /**
     * Returns true when at least one inspection report row has this school code and inspection
     * date. saveInspectionReport uses the result to choose between update and insert, so school
     * code plus date acts as the identity of a report. Only the school code column is fetched,
     * since only the row count is read.
     */
    private boolean hasSchool(String schoolCode, String inspectionDate) {
        String[] projection = {
                DbHelper.COLUMN_NAME_INSPECTION_REPORT_SCHOOL_CODE
        };

        boolean flag = false;

        Cursor c = dbReader.query(
                DbHelper.TABLE_NAME_INSPECTION_REPORT,
                projection,
                DbHelper.COLUMN_NAME_INSPECTION_REPORT_SCHOOL_CODE + " " + " = ? " + "AND " + DbHelper.COLUMN_NAME_INSPECTION_REPORT_INSPECTION_DATE + " = ?",
                new String[]{schoolCode, inspectionDate},
                null,
                null,
                null
        );

        if (c != null && c.getCount() > 0) {
            flag = true;
        }

        c.close();

        return flag;
    }

    /**
     * Rebuilds the four parallel school lists from the school-user table, keeping only rows whose
     * InspectionID is not '0'. All four lists are cleared first and every row appends to each of
     * them, so they stay the same length and aligned by index. The school name comes from the
     * English or the local column, depending on getLanguage().
     */
    private void loadSchools() {
        schoolCode.clear();
        schoolName.clear();
        inspectionID.clear();
        schoolShiftCode.clear();
        String query = "Select * from " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE InspectionID <> '0'";
        Cursor cursor = dbReader.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                schoolCode.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)));
                inspectionID.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID)));
                if (getLanguage() == 0) {
                    schoolName.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH)));
                } else {
                    schoolName.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL)));
                }
                schoolShiftCode.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID)));

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Writes the current form into the inspection report table inside one transaction and returns
     * true once it commits. Values are read from the widgets at call time, so it must run on the
     * UI thread; onPostExecute calls it only after the server accepts the report.
     */
    private boolean saveInspectionReport() {
        boolean flag = false;
        try {
            dbWriter.beginTransaction();
            // currentDateOnly() fills the meal served date column; the inspection date itself
            // comes from the text view.
            String currentDate = currentDateOnly();

            /* Start Make Content Values */
            String inspectionDate = inspectionDateTextView.getText().toString();

            // The selected position indexes the parallel lists built by loadSchools, the same
            // lists the school adapter wraps.
            int spinnerSchoolsPosition = SpinnerSchools.getSelectedItemPosition();
            String schoolCodeStr = schoolCode.get(spinnerSchoolsPosition);
            String inspectionIDStr = inspectionID.get(spinnerSchoolsPosition);
            String schoolShiftCodeStr = schoolShiftCode.get(spinnerSchoolsPosition);
            // The displayed dd-MM-yyyy text is split on '-', so index 2 is the year and index 1
            // the month; for a view showing 05-09-YYYY the stored month is "09", with its leading
            // zero kept.
            String[] dateArray = inspectionDate.split("-");
            String yearStr = dateArray[2];
            String monthStr = dateArray[1];

            String foodGrainStockStr;
            // Y/N encoding matches what _populateForm reads back with its contains("N") checks.
            if (bufferAvailCB.isChecked()) {
                foodGrainStockStr = "Y";
            } else {
                foodGrainStockStr = "N";
            }

            String foodAvailabilityStr;
            if (fundAvailCB.isChecked()) {
                foodAvailabilityStr = "Y";
            } else {
                foodAvailabilityStr = "N";
            }

            // What gets stored is the code at the spinner's position, not the label the user sees.
            int qualitySpinner = SpinnerQuality.getSelectedItemPosition();
            String foodQualityStr = foodQualityReasonsCode.get(qualitySpinner);

            String totalTextStr = totalEntrolmentET.getText().toString();
            String mealTextStr = mealET.getText().toString();

            String mealMenuStr;
            // Position 0 means the menu was followed and stores "Y"; any other position stores
            // "N".
            if (SpinnerMenu.getSelectedItemPosition() == 0) {
                mealMenuStr = "Y";
            } else {
                mealMenuStr = "N";
            }

            ContentValues contentValues = new ContentValues();
            // The location codes and the inspecting user code come from schoolMaster, the same
            // object that supplies the heading, rather than from the school-user row.
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_STATE_CODE, schoolMaster.getStateCode());
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_DISTRICT_CODE, schoolMaster.getDistrictCode());
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_BLOCK_CODE, schoolMaster.getBlockCode());
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_CLUSTER_CODE, schoolMaster.getClusterCode());
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_SCHOOL_CODE, schoolCodeStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_SHIFT_ID, schoolShiftCodeStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_YEAR, yearStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_MONTH, monthStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_FOOD_QUALITY, foodQualityStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_TOTAL_ENROLLMENT, totalTextStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_FOOD_GRAIN_STOCK, foodGrainStockStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_FOOD_AVAILABLITY, foodAvailabilityStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_TOTAL_MEALS_SERVED, mealTextStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_MEAL_SERVED_DATE, currentDate);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_INSPECTION_USER_CODE, schoolMaster.getUserCode());
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_INSPECTION_DATE, inspectionDate);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_MENU_MEAL_FOLLOWED, mealMenuStr);
            contentValues.put(DbHelper.COLUMN_NAME_INSPECTION_REPORT_INSPECTION_ID, inspectionIDStr);

            /* End Make Content Values */


            if (hasSchool(schoolCodeStr, inspectionDate)) {
                // An existing row for this school and date is updated in place and otherwise a new
                // row is inserted, so submitting the same school and date again replaces the
                // earlier values.
                dbWriter.update(
                        DbHelper.TABLE_NAME_INSPECTION_REPORT,
                        contentValues,
                        DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE + "  = ? AND " + DbHelper.COLUMN_NAME_INSPECTION_REPORT_INSPECTION_DATE + " = ?",
                        new String[]{schoolCodeStr, inspectionDate});
            } else {
                dbWriter.insert(DbHelper.TABLE_NAME_INSPECTION_REPORT, null, contentValues);
            }

            contentValues.clear();
            // setTransactionSuccessful has to come before endTransaction, or ending the
            // transaction rolls the write back.
            dbWriter.setTransactionSuccessful();
            dbWriter.endTransaction();
            flag = true;

        } catch (SQLiteConstraintException e) {
            flag = false;
            // A constraint failure ends the transaction without marking it successful, which
            // discards the write, and the method returns false.
            dbWriter.endTransaction();
        }
        return flag;
    }

    /**
     * Sends one inspection to the web service off the UI thread. The constructor runs where the
     * task is created, in the submit click handler on the UI thread, and copies every form value
     * into fields after passing it through encrypt. doInBackground therefore only reads those
     * fields and never touches a widget. onPreExecute shows a progress dialog, doInBackground
     * returns "true" or a message, and onPostExecute then saves locally or shows that message.
     */
    class SaveInspectionInDoInBackgroundTask extends AsyncTask<Void, Void, String> {
        /**
         * Built with the fragment's activity when the task is constructed; it is shown in
         * onPreExecute and dismissed in onPostExecute whatever the result.
         */
        private ProgressDialog dialog = new ProgressDialog(
                getActivity());

        /**
         * Every field except notEncodedSchoolCode holds encrypt output. A throw inside the main
         * encrypt block leaves that field and every later one in the block null.
         */
        private String InspectionID,
                notEncodedSchoolCode,
                stateCode,
                districtCode,
                blockCode,
                clusterCode,
                schoolCode,
                noOfShifts,
                foodQuality,
                totalEnrollment,
                foodGrainStock,
                foodAvailability,
                totalMealsServed,
                mealServedDate,
                userMobile,
                mealMenuFollowed,
                sendMode,
                IPAddress;

        SaveInspectionInDoInBackgroundTask() {
            int spinnerSchoolsPosition = SpinnerSchools.getSelectedItemPosition();
            // The outer class is named explicitly here because the task's own schoolCode field
            // shadows the list.
            String SchoolCodeStr = InspectionMDMEntryFragment.this.schoolCode.get(spinnerSchoolsPosition);
            String schoolShiftCodeStr = schoolShiftCode.get(spinnerSchoolsPosition);
            try {
                // InspectionID is encrypted in its own try, so a failure here only prints the
                // stack trace and leaves this one field null, while the remaining fields are still
                // encrypted below.
                this.InspectionID = encrypt(inspectionID.get(spinnerSchoolsPosition));
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
                e.printStackTrace();
            }
            String foodGrainStockStr;
            if (bufferAvailCB.isChecked()) {
                foodGrainStockStr = "Y";
            } else {
                foodGrainStockStr = "N";
            }

            String foodAvailabilityStr;
            if (fundAvailCB.isChecked()) {
                foodAvailabilityStr = "Y";
            } else {
                foodAvailabilityStr = "N";
            }

            int qualitySpinner = SpinnerQuality.getSelectedItemPosition();
            String foodQualityStr = foodQualityReasonsCode.get(qualitySpinner);

            String totalTextStr = totalEntrolmentET.getText().toString();
            String mealTextStr = mealET.getText().toString();

            String mealMenuStr;
            if (SpinnerMenu.getSelectedItemPosition() == 0) {
                mealMenuStr = "Y";
            } else {
                mealMenuStr = "N";
            }
            // Sent as the meal served date, taken from the same helper that saveInspectionReport
            // uses for that column.
            String currentDate = currentDateOnly();
            this.notEncodedSchoolCode = SchoolCodeStr;

            try {
                this.stateCode = encrypt(schoolMaster.getStateCode());
                this.districtCode = encrypt(schoolMaster.getDistrictCode());
                this.blockCode = encrypt(schoolMaster.getBlockCode());
                this.clusterCode = encrypt(schoolMaster.getClusterCode());
                this.schoolCode = encrypt(this.notEncodedSchoolCode);
                this.noOfShifts = encrypt(schoolShiftCodeStr);
                this.foodQuality = encrypt(foodQualityStr);
                this.totalEnrollment = encrypt(totalTextStr);
                this.foodGrainStock = encrypt(foodGrainStockStr);
                this.foodAvailability = encrypt(foodAvailabilityStr);
                this.totalMealsServed = encrypt(mealTextStr);
                this.mealServedDate = encrypt(currentDate);
                this.userMobile = encrypt(schoolMaster.getMobile());
                this.mealMenuFollowed = encrypt(mealMenuStr);
                // sendMode is the fixed value "M", and IPAddress carries whatever getWifiMac()
                // returns; both are encrypted like the rest.
                this.sendMode = encrypt("M");
                this.IPAddress = encrypt(getWifiMac());
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a GET URL from the inspectionReportWebUrl string resource, appends each encrypted
         * field as a query parameter, and runs it with a DefaultHttpClient set to HTTP/1.1. It
         * returns "true" for an HTTP 200 reply whose status is not "false", and the server's
         * message when the status is "false". Any other HTTP code gives "Server not responding",
         * and any exception gives its message.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

                HttpClient client = new DefaultHttpClient(httpParameters);

                // Each value is URL-encoded so that characters with meaning in a query string,
                // such as '&', '=' or '+', reach the server unchanged. A null field makes
                // URLEncoder.encode throw NullPointerException, which the outer catch turns into
                // the returned text.
                String url = getResources().getString(R.string.inspectionReportWebUrl) + "?inspectionID=" + URLEncoder.encode(InspectionID, "UTF-8");
                url += "&stateCode=" + URLEncoder.encode(this.stateCode, "UTF-8");
                url += "&districtCode=" + URLEncoder.encode(this.districtCode, "UTF-8");
                url += "&blockCode=" + URLEncoder.encode(this.blockCode, "UTF-8");
                url += "&clusterCode=" + URLEncoder.encode(this.clusterCode, "UTF-8");
                url += "&schoolCode=" + URLEncoder.encode(this.schoolCode, "UTF-8");
                url += "&noOfShifts=" + URLEncoder.encode(this.noOfShifts, "UTF-8");
                url += "&foodQuality=" + URLEncoder.encode(this.foodQuality, "UTF-8");
                url += "&totalEnrollment=" + URLEncoder.encode(this.totalEnrollment, "UTF-8");
                url += "&foodGrainStock=" + URLEncoder.encode(this.foodGrainStock, "UTF-8");
                url += "&foodAvailability=" + URLEncoder.encode(this.foodAvailability, "UTF-8");
                url += "&totalMealsServed=" + URLEncoder.encode(this.totalMealsServed, "UTF-8");
                url += "&mealServedDate=" + URLEncoder.encode(this.mealServedDate, "UTF-8");
                url += "&userMobile=" + URLEncoder.encode(this.userMobile, "UTF-8");
                url += "&mealMenuFollowed=" + URLEncoder.encode(this.mealMenuFollowed, "UTF-8");
                url += "&sendMode=" + URLEncoder.encode(this.sendMode, "UTF-8");
                url += "&IPAddress=" + URLEncoder.encode(this.IPAddress, "UTF-8");


                HttpGet httpGet = new HttpGet(url);

                HttpResponse httpResponse = client.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();

                // Only a 200 reply is parsed. Its body must be a JSON object with message,
                // messageLocal and status keys, or JSONObject throws and the catch returns the
                // exception message.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String server_response = EntityUtils.toString(httpEntity);
                    JSONObject jsonObject = new JSONObject(server_response);

                    // The message is picked in the user's language before status is read, so it is
                    // ready for the failure return.
                    if (getLanguage() == 0) {
                        statusMessage = jsonObject.getString("message");
                    } else {
                        statusMessage = jsonObject.getString("messageLocal");
                    }

                    status = jsonObject.getString("status");

                    // Only the exact text "false" counts as failure; any other status value, such
                    // as "true", makes the task report success.
                    if (status.equals("false")) {
                        return statusMessage;
                    } else {
                        return "true";
                    }

                } else {
                    return "Server not responding";
                }

            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so
                // onPostExecute never receives a null result.
                return String.valueOf(e.getMessage());
            }
        }

        /**
         * Runs on the UI thread. A result containing "true" triggers the local save; if that
         * commits, a success toast appears and the user goes back to WelcomeActivity with
         * displayPosition "4", and if it fails an error toast appears. Any other result, whether a
         * server message or an error text, is shown as a toast.
         */
        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();

            if (result.contains("true")) {
                // The local row is written only after the server accepted the report, so a failed
                // upload leaves the local table as it was.
                if (saveInspectionReport()) {
                    Toast.makeText(
                            getActivity(),
                            getResourceLanguageByKey("msg_success_save_inspection_entry"),
                            Toast.LENGTH_SHORT
                    ).show();

                    Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                    intent.putExtra("displayPosition", "4");
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(
                            getActivity(),
                            getResourceLanguageByKey("msg_error_not_save_inspection_entry"),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            } else {
                Toast.makeText(
                        getActivity(),
                        result,
                        Toast.LENGTH_SHORT
                ).show();

            }
        }

        /**
         * Shows the progress dialog before the request starts; onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            dialog.setMessage("Processing ...");
            dialog.show();
        }

    }

    /**
     * Opens the reader and writer database handles that are kept until onDestroy, inflates the
     * layout, sets the localized labels and heading, loads the schools and reasons, and wires up
     * the school spinner, the date picker and the submit button. The school lists are loaded
     * before the school adapter is set, and the reasons before the form is first populated,
     * because both steps index into those lists.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        connectionDetector = new ConnectionDetector(getActivity());

        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_inspection_mdm_entry, container, false);

        TextView footer = (TextView) rootView.findViewById(R.id.footer);

        // Tapping the footer opens a chooser for a plain-text email prefilled with the feedback
        // address and subject taken from localized resources.
        footer.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View view) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                // setType after setData clears the mailto data URI, so only the text/plain type
                // decides which apps the chooser lists.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                final Intent chooser = Intent.createChooser(emailIntent, null);
                startActivity(chooser);
            }
        });

        stateMaster = new StateMaster(getActivity(), getState());

        footer.setText(getResourceLanguageByKey("project_copy_right") + "\n" +
                getLastUpdate());
        TextView stateLoginTV = (TextView) rootView
                .findViewById(R.id.loginState);
        stateLoginTV.setText(getResourceLanguageByKey("app_name") + ","
                + stateMaster.getStateName());

        // currentDate(2) supplies the initial text of the inspection date view set further below.
        currentDate = currentDate(2);

        /*  Set Labels Start*/

        TextView totalEntrolmentTV = (TextView) rootView
                .findViewById(R.id.totalEntrolmentTV);
        totalEntrolmentTV.setText(getResourceLanguageByKey("total_enrolments"));

        schoolMaster = new SchoolMaster(getActivity());


        TextView heading = (TextView) rootView.findViewById(R.id.heading);

        StringBuilder headingStringBuilder = new StringBuilder();

        // The heading depends on the numeric user level code: 3 shows block and district, 2 shows
        // district, 1 shows state, and any other level shows the entry title with the school name
        // and code. Integer.parseInt throws NumberFormatException if the code is not numeric.
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
            headingStringBuilder.append(schoolMaster.getUserName())
                    .append("<br/><small>")
                    .append(getResourceLanguageByKey("block_name"))
                    .append(": ").append(schoolMaster.getBlockName())
                    .append(",").append(schoolMaster.getDistrictName())
                    .append("</small>");
        } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
            headingStringBuilder.append(schoolMaster.getUserName())
                    .append("<br/><small>")
                    .append(getResourceLanguageByKey("district_name"))
                    .append(": ").append(schoolMaster.getDistrictName())
                    .append("</small>");
        } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
            headingStringBuilder.append(schoolMaster.getUserName())
                    .append("<br/><small>")
                    .append(getResourceLanguageByKey("state_name"))
                    .append(": ").append(schoolMaster.getStateName())
                    .append("</small>");
        } else {
            headingStringBuilder.append("<b>")
                    .append(getResourceLanguageByKey("InspectionMDMEntry"))
                    .append("</b><br/><small>")
                    .append(schoolMaster.getSchoolName())
                    .append(",").append(schoolMaster.getSchoolName())
                    .append(" (").append(schoolMaster.getSchoolCode())
                    .append(")</small>");
        }
        // Html.fromHtml renders the <br/>, <small> and <b> tags built above as styled text.
        heading.setText(Html.fromHtml(headingStringBuilder.toString()));

        /*
         * Inspection Schools
         * */
        loadSchools();

        SpinnerSchools = (Spinner) rootView
                .findViewById(R.id.SpinnerSchools);

        // Each selection updates selectedPosition and selectedSchoolCode and then reloads the
        // form, so the fields show the saved report, if any, for the shown school on the date in
        // the view.
        SpinnerSchools.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                selectedPosition = position;
                if (schoolCode.size() > 0) {
                    selectedSchoolCode = schoolCode.get(selectedPosition);
                }
                _populateForm();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        /*
         * Food Quality Reasons
         * */
        SpinnerQuality = (Spinner) rootView.findViewById(R.id.SpinnerQuality);

        // The adapter wraps schoolName itself, so spinner positions line up with the other
        // parallel school lists.
        ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, schoolName);
        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerSchools.setAdapter(arrayAdapter);

        /*
         * Inspection date
         * */
        inspectionDateTextView = (TextView) rootView.findViewById(R.id.inspectionDate);
        inspectionDateTextView.setText(currentDate);

        inspectionDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on today in the default time zone, and setMaxDate to the
                // current time stops a future date from being chosen.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        getActivity(),
                        R.style.AppTheme,
                        datePickerListener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)
                );

                Date currentDate = cal.getTime();
                datePickerDialog.getDatePicker().setMaxDate(currentDate.getTime());
                datePickerDialog.getDatePicker().getCalendarView().setDate(currentDate.getTime());

                // setCancelable(false) keeps the dialog from closing on a back press or an outside
                // tap; it closes only through its own buttons.
                datePickerDialog.setCancelable(false);
                datePickerDialog.getDatePicker().setCalendarViewShown(false);
                datePickerDialog.setTitle("Select the date");
                datePickerDialog.show();
            }
        });

        /* Init Food Quality Reason's*/
        _intFoodQualityReasonsSpinner();

        /* Init Submit Button */
        Button submitBtn = (Button) rootView
                .findViewById(R.id.btn_submit);
        submitBtn.setText(getResourceLanguageByKey("submit"));

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no assigned schools every parallel list is empty and there is nothing to
                // index, so submit only shows a message.
                if (schoolCode.size() > 0) {
                    if (!checkValidation())
                        return;

                    // Connectivity is checked here, before the task is built; the task itself
                    // makes no such check.
                    if (connectionDetector.isConnectingToInternet()) {
                         // A fresh task is created on every tap because an AsyncTask instance can
                         // be executed only once.
                         new SaveInspectionInDoInBackgroundTask().execute();
                    } else {
                        Toast.makeText(
                                getActivity(),
                                getResourceLanguageByKey("msg_error_internet_connection"),
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                } else {
                    Toast.makeText(
                            getActivity(),
                            getResourceLanguageByKey("have_not_assign_any_school_for_inspection"),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });

        /* End Submit Button */

        /* Menu */
        SpinnerMenu = (Spinner) rootView.findViewById(R.id.Spinnermenu);

        bufferAvailCB = (CheckBox) rootView.findViewById(R.id.foodGrainStockET);

        TextView foodGrainStockTV = (TextView) rootView.findViewById(R.id.foodGrainStockTV);
        foodGrainStockTV.setText(getResourceLanguageByKey("food_grain_stock"));

        fundAvailCB = (CheckBox) rootView.findViewById(R.id.fundStockET);

        TextView fundStockTV = (TextView) rootView.findViewById(R.id.fundStockTV);
        fundStockTV.setText(getResourceLanguageByKey("fund_availability"));

        // Both boxes start checked, matching the defaults that _populateForm resets to.
        bufferAvailCB.setChecked(true);
        fundAvailCB.setChecked(true);

        totalEntrolmentET = (EditText) rootView
                .findViewById(R.id.totalEntrolmentET);

        mealET = (EditText) rootView
                .findViewById(R.id.mealET);

        // Sets selectedSchoolCode to the first school so that the _populateForm call below has a
        // key before any spinner callback runs.
        if (schoolCode.size() > 0) {
            selectedSchoolCode = schoolCode.get(selectedPosition);
        }

         /* Set Labels */

        TextView qualityTV = (TextView) rootView
                .findViewById(R.id.qualityTV);
        qualityTV.setText(getResourceLanguageByKey("quality_of_food"));

        TextView mealTV = (TextView) rootView
                .findViewById(R.id.mealTV);
        mealTV.setText(getResourceLanguageByKey("total_serverd"));

        TextView menuTV = (TextView) rootView
                .findViewById(R.id.menuTV);
        menuTV.setText(getResourceLanguageByKey("meal_menu"));

        if (schoolCode.size() > 0) {
            _populateForm();
        }

        _intMenuFollowedSpinner();
        return rootView;
    }

    /**
     * Closes the database handles opened in onCreateView, then hands over to the superclass.
     */
    @Override
    public void onDestroy() {
        dbReader.close();
        dbWriter.close();
        dbHelper.close();

        super.onDestroy();
    }
}
