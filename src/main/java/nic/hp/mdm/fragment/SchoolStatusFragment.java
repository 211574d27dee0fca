/*
 * Shows how one school of the state returned by getState is reporting: the user picks a district
 * and a block from a locally stored school table, then a school fetched from the server, and that
 * school's enrolment and daily meal report are displayed. In onCreateView the district spinner is
 * first filled from the local table; when online, RefreshTask then replaces that table with the
 * server's copy and refills the districts. Each spinner's selection drives the next one: a
 * district refills the blocks from the database, a block runs SchoolTask, and a school runs
 * DetailTask. The parallel code and name lists, the database handles opened in onCreateView and
 * the task list are shared between the view and the tasks. onDestroy cancels the tasks and closes
 * the database, unless a refresh is still running, in which case the refresh closes it.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static nic.hp.mdm.model.DbHelper.*;

/**
 * The tasks below read this fragment's spinners, lists and text views, so they may only be built
 * after onCreateView has found those views.
 */
public class SchoolStatusFragment extends BaseFragment {

    /**
     * Parallel lists: districtCode.get(i) is the code behind the label district.get(i), which the
     * district spinner shows at position i. The block and school pairs follow the same rule, so
     * both lists of a pair must be cleared and filled together.
     */
    List<String> districtCode = new ArrayList<>();
    List<String> district = new ArrayList<>();
    List<String> blockCode = new ArrayList<>();
    List<String> block = new ArrayList<>();
    /**
     * Unlike the district and block lists, these are filled by SchoolTask from the server rather
     * than from the local table.
     */
    List<String> schoolCode = new ArrayList<>();
    List<String> school = new ArrayList<>();
    /**
     * Container of the detail views; it stays hidden until a school list has loaded.
     */
    public LinearLayout showResult;
    protected View rootView;
    /**
     * Blanked when a DetailTask is built and refilled from its result.
     */
    public TextView subReasonTV, reasonTV, dailyTV, montlyEntollmentTV;
    /**
     * Cascade: a selection in spinnerDistrict refills bockDistrict, a selection there loads
     * spinnerSchool, and a selection there loads the details.
     */
    protected Spinner spinnerDistrict, bockDistrict, spinnerSchool;
    // The tasks started here; each is cancelled when the fragment is destroyed.
    List<AsyncTask<Void, Void, String>> tasks = new ArrayList<>();
    /**
     * Kept apart from tasks so onDestroy can tell whether the refresh is still running and must be
     * left to close the database itself.
     */
    RefreshTask refreshTask;

    // Reloads the school user table of the state and records the update date
    @SuppressLint("StaticFieldLeak")
    class RefreshTask extends AsyncTask<Void, Void, String> {

        /**
         * The dialog is created when the task object is constructed, so the task must be built
         * while the fragment is attached to an activity.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());
        String StateCode, EncryptedCurrentStateCode;

        /**
         * Encrypts the state code up front. If encrypt throws, the exception is only printed and
         * the encrypted field stays null. Building the URL in doInBackground then throws, and the
         * catch-all there reports this as a connection error.
         */
        RefreshTask(String StateCode) {
            this.StateCode = StateCode;
            try {
                this.EncryptedCurrentStateCode = encrypt(StateCode);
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
                // Forces HTTP/1.1. A new client is built for each call and is not shared between
                // tasks.
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter("http.protocol.version",
                        HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(httpParameters);
                // The state is sent as a query parameter on the POST URL. It is URL-encoded so
                // that any reserved characters in the encrypted text survive in the query string.
                String url = getResources().getString(R.string.publicUrl) + "?state=" + URLEncoder.encode(EncryptedCurrentStateCode, "UTF-8");
                HttpPost request = new HttpPost(url);
                HttpResponse response = client.execute(request);
                /*Checking response */
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Expects a body of the form {"message": {"message", "messageLocal",
                    // "status"}, "user": [...]}. A missing key throws JSONException, which the
                    // outer catch-all turns into the connection error.
                    String line = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObj = new JSONObject(line);
                    JSONObject jsonMessage = jsonObj.getJSONObject("message");
                    // Language 0 selects the English message and any other value the local one;
                    // the chosen text is what the user sees when status is not "true".
                    if (getLanguage() == 0) {
                        statusMessage = jsonMessage.getString("message");
                    } else {
                        statusMessage = jsonMessage.getString("messageLocal");
                    }
                    // status is compared as a string, so only the exact text "true" counts as
                    // success.
                    status = jsonMessage.getString("status");
                    if (status.equals("true")) {
                        try {
                            // Wraps the delete and all inserts so the table is replaced as a unit.
                            // If a record fails to parse part way, endTransaction runs without
                            // setTransactionSuccessful, which rolls back, so the previous rows
                            // stay.
                            dbWriter.beginTransaction();
                            /*Get data in JSONArray */
                            JSONArray jsonArrayData = jsonObj.getJSONArray("user");
                            // With a null where clause this removes every user row, of all states;
                            // the spinner queries later filter by state when reading.
                            dbWriter.delete(TABLE_NAME_SCHOOL_USER, null, null);
                            /*Reading all users*/
                            ContentValues values = new ContentValues();
                            for (int i = 0; i < jsonArrayData.length(); i++) {
                                JSONObject jsonObjData = jsonArrayData.getJSONObject(i);

                                // Each column name doubles as the JSON key. A record missing any
                                // of these keys throws, which aborts and rolls back the whole
                                // refresh.
                                values.put(COLUMN_NAME_SCHOOL_USER_USER_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_USER_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_USER_NAME, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_USER_NAME));
                                values.put(COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_USER_PASSWORD, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_USER_PASSWORD));
                                values.put(COLUMN_NAME_SCHOOL_USER_EMAILID, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_EMAILID));
                                values.put(COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
                                values.put(COLUMN_NAME_SCHOOL_USER_STATE_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                                values.put(COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH));
                                values.put(COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH));
                                values.put(COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH));
                                values.put(COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH));
                                values.put(COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH));
                                values.put(COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH));
                                values.put(COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_PINCODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_PINCODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3));
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4, jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4));
                                // Every row starts with IS_REPORTING set to the text "false", not
                                // to a value taken from the server.
                                values.put(COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "false");

                                dbWriter.insert(TABLE_NAME_SCHOOL_USER, null, values);
                                values.clear();
                            }


                            // LAST_UPDATE keeps a single row with ID 1: the old row is deleted and
                            // a new one holding currentDate() is inserted. values is empty at this
                            // point because the loop cleared it after the last user. For example,
                            // three users give three user inserts, followed by this one row.
                            dbWriter.delete(TABLE_NAME_LAST_UPDATE, null, null);
                            values.put("ID", "1");
                            values.put(COLUMN_NAME_LAST_UPDATE, currentDate());
                            dbWriter.insert(TABLE_NAME_LAST_UPDATE, null, values);
                            // Marked successful only after every insert, so the commit covers both
                            // tables together.
                            dbWriter.setTransactionSuccessful();
                            dbWriter.endTransaction();
                            // "true" is the success sentinel that onPostExecute tests; every other
                            // return value is a message to show the user.
                            return "true";
                        } catch (SQLiteConstraintException | JSONException e) {
                            // Ends the transaction without marking it successful, which rolls back
                            // the delete and any inserts done so far.
                            dbWriter.endTransaction();
                            return "Error: " + e.getMessage();
                        }
                    } else {
                        return statusMessage;
                    }
                } else {
                    // A non-200 reply gives the localized connection error instead of the server's
                    // message.
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception e) {
                // Any other failure, such as a network error or a malformed message object, is
                // reported the same way as a bad status code.
                return getResourceLanguageByKey("msg_error_service_connection");
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first so the dialog closes on both outcomes.
            dialog.dismiss();
            if (result.equals("true")) {
                // Rebuilds the districts from the refreshed table; this runs on the UI thread, as
                // changes to the spinners require.
                _intDistrictSpinner();
            } else {
                // Shows either the server's status message or the connection error.
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }
        }

        // Runs once doInBackground has returned, when the fragment was destroyed in between: the
        // database it wrote to is closed only now.
        @Override
        protected void onCancelled() {
            dbReader.close();
            dbWriter.close();
            dbHelper.close();
        }

        @Override
        protected void onPreExecute() {
            // Shown before doInBackground starts, and made non-cancelable so the user cannot
            // dismiss it while the table is being replaced.
            dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            dialog.show();
            dialog.setCancelable(false);
        }
    }

    // Loads the schools of the selected block
    @SuppressLint("StaticFieldLeak")
    class SchoolTask extends AsyncTask<Void, Void, String> {

        /**
         * Encrypted codes of the state and of the district and block selected when the task was
         * built, so a later spinner change does not alter this request.
         */
        String StateCode, EncryptedCurrentStateCode, blkcode, discode;
        private ProgressDialog dialog = new ProgressDialog(getActivity());

        /**
         * Looks up the codes by the district and block spinners' positions, so both spinners must
         * have a selection. Encryption failures leave the fields null and surface as the
         * connection error from doInBackground.
         */
        SchoolTask(String StateCode) {
            this.StateCode = StateCode;
            try {
                this.EncryptedCurrentStateCode = encrypt(StateCode);
                this.discode = encrypt(districtCode.get(spinnerDistrict.getSelectedItemPosition()));
                this.blkcode = encrypt(blockCode.get(bockDistrict.getSelectedItemPosition()));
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
            // Cleared at the start so the lists hold only this block's schools; if the request
            // fails they stay empty.
            schoolCode.clear();
            school.clear();
            try {
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter("http.protocol.version",
                        HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(httpParameters);
                // The state, district and block are each sent as a URL-encoded query parameter on
                // the POST URL.
                String url = getResources().getString(R.string.publicSchoolUrl) + "?state=" + URLEncoder.encode(EncryptedCurrentStateCode, "UTF-8") + "&district=" + URLEncoder.encode(discode, "UTF-8") + "&block=" + URLEncoder.encode(blkcode, "UTF-8");
                HttpPost request = new HttpPost(url);
                HttpResponse response = client.execute(request);
                /*Checking response */
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String line = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObj = new JSONObject(line);
                    JSONObject jsonMessage = jsonObj.getJSONObject("message");
                    if (getLanguage() == 0) {
                        statusMessage = jsonMessage.getString("message");
                    } else {
                        statusMessage = jsonMessage.getString("messageLocal");
                    }
                    status = jsonMessage.getString("status");
                    if (status.equals("true")) {
                        /*Get data in JSONArray */
                        JSONArray jsonArrayData = jsonObj.getJSONArray("user");
                        for (int i = 0; i < jsonArrayData.length(); i++) {
                            JSONObject jsonObjData = jsonArrayData.getJSONObject(i);
                            // Code and name are added in the same step, keeping the two lists
                            // index-aligned for DetailTask's lookup by spinner position.
                            schoolCode.add(jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                            // The displayed name follows the language: English for 0, the local
                            // name otherwise.
                            if (getLanguage() == 0) {
                                school.add(jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                            } else {
                                school.add(jsonObjData.getString(COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL));
                            }
                        }
                        return "true";
                    } else {
                        return statusMessage;
                    }
                } else {
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception e) {
                return getResourceLanguageByKey("msg_error_service_connection");
            }
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            // Hidden first and shown again only on success, so a failed lookup leaves the details
            // hidden and shows no message.
            showResult.setVisibility(View.GONE);
            if (result.equals("true")) {
                showResult.setVisibility(View.VISIBLE);
                // Setting an adapter with items normally makes the spinner report its first school
                // as selected, which starts a DetailTask for that school.
                ArrayAdapter<String> spinnerSchoolArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, school);
                spinnerSchoolArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerSchool.setAdapter(spinnerSchoolArrayAdapter);
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            dialog.show();
            dialog.setCancelable(false);
        }
    }

    // Loads the selected school's enrolment and daily meal report
    @SuppressLint("StaticFieldLeak")
    class DetailTask extends AsyncTask<Void, Void, String> {

        /**
         * Set by doInBackground and read by onPostExecute; it stays null unless the request
         * succeeded.
         */
        JSONArray SchoolDetails;

        String StateCode, EncryptedCurrentStateCode, blkcode, discode, schoolid;
        private ProgressDialog dialog = new ProgressDialog(getActivity());

        /**
         * Needs a selection in all three spinners. It also blanks the four detail views, so they
         * stay empty if the request fails.
         */
        DetailTask(String StateCode) {
            this.StateCode = StateCode;
            try {
                this.EncryptedCurrentStateCode = encrypt(StateCode);
                this.discode = encrypt(districtCode.get(spinnerDistrict.getSelectedItemPosition()));
                this.blkcode = encrypt(blockCode.get(bockDistrict.getSelectedItemPosition()));
                this.schoolid = encrypt(schoolCode.get(spinnerSchool.getSelectedItemPosition()));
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

            montlyEntollmentTV.setText("");
            dailyTV.setText("");
            reasonTV.setText("");
            subReasonTV.setText("");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter("http.protocol.version",
                        HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(httpParameters);
                // The state, district, block and school are each sent as a URL-encoded query
                // parameter on the POST URL.
                String url = getResources().getString(R.string.publicSchoolDetailUrl) + "?state=" + URLEncoder.encode(EncryptedCurrentStateCode, "UTF-8") + "&district=" + URLEncoder.encode(discode, "UTF-8") + "&block=" + URLEncoder.encode(blkcode, "UTF-8") + "&school=" + URLEncoder.encode(schoolid, "UTF-8");
                HttpPost request = new HttpPost(url);
                HttpResponse response = client.execute(request);
                /*Checking response */
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String line = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObj = new JSONObject(line);
                    JSONObject jsonMessage = jsonObj.getJSONObject("message");
                    if (getLanguage() == 0) {
                        statusMessage = jsonMessage.getString("message");
                    } else {
                        statusMessage = jsonMessage.getString("messageLocal");
                    }
                    status = jsonMessage.getString("status");
                    if (status.equals("true")) {
                        /*Get data in JSONArray */
                        SchoolDetails = jsonObj.getJSONArray("schoolDetail");
                        return "true";
                    } else {
                        return statusMessage;
                    }
                } else {
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception e) {
                return getResourceLanguageByKey("msg_error_service_connection");
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (result.equals("true")) {
                try {
                    // Each entry overwrites the same four views, so when the array holds several
                    // entries the last one is what stays shown. An empty array leaves the views
                    // blank.
                    for (int i = 0; i < SchoolDetails.length(); i++) {
                        JSONObject jsonObjData = SchoolDetails.getJSONObject(i);

                        // contains("1") treats any value holding the digit 1 as reported. For
                        // example, "1" shows the enrolment figure, while "0" shows the
                        // not-reported text.
                        if (jsonObjData.getString("MReported").contains("1")) {
                            montlyEntollmentTV.setText(getResourceLanguageByKey("monthly_entrolment") + " : " + jsonObjData.getString("Enrolment"));
                        } else {
                            montlyEntollmentTV.setText(getResourceLanguageByKey("monthly_entrolment") + " : " + getResourceLanguageByKey("not_reported"));
                        }

                        // Same test for the daily report: a MealServed value containing 1 shows
                        // TotalMealServe, anything else shows the not-reported text.
                        if (jsonObjData.getString("MealServed").contains("1")) {
                            dailyTV.setText(getResourceLanguageByKey("daily_MDM_report") + " : " + jsonObjData.getString("TotalMealServe"));
                        } else {
                            dailyTV.setText(getResourceLanguageByKey("daily_MDM_report") + " : " + getResourceLanguageByKey("not_reported"));
                        }

                        // Both reason views are hidden before each entry and shown again only when
                        // the entry supplies text for them.
                        reasonTV.setVisibility(View.GONE);
                        subReasonTV.setVisibility(View.GONE);

                        // The sub-reason is checked only inside this branch, so it never shows
                        // without a reason. The emptiness tests read the English fields even when
                        // the local text is displayed.
                        if (jsonObjData.getString("Reason").length() > 0) {
                            reasonTV.setVisibility(View.VISIBLE);
                            if (getLanguage() == 0) {
                                reasonTV.setText(getResourceLanguageByKey("reason") + " : " + jsonObjData.getString("Reason"));
                            } else {
                                reasonTV.setText(getResourceLanguageByKey("reason") + " : " + jsonObjData.getString("ReasonLocal"));
                            }
                            if (jsonObjData.getString("SubReaon").length() > 0) {
                                subReasonTV.setVisibility(View.VISIBLE);
                                if (getLanguage() == 0) {
                                    subReasonTV.setText(getResourceLanguageByKey("sub_reason") + " : " + jsonObjData.getString("SubReaon"));
                                } else {
                                    subReasonTV.setText(getResourceLanguageByKey("sub_reason") + " : " + jsonObjData.getString("SubReaonLocal"));
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    // A missing key in any entry stops the loop here, leaving the views as they
                    // were set up to that point.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            dialog.show();
            dialog.setCancelable(false);
        }
    }

    /**
     * Rebuilds districtCode and district from the local table for the current state and attaches
     * them to spinnerDistrict. It is called from onCreateView and again after a successful
     * refresh.
     */
    private void _intDistrictSpinner() {
        districtCode.clear();
        district.clear();
        String[] from = {COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH, COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL};
        // Grouping by DistrictCode yields one row per district, although the table holds a row per
        // user. Rows are ordered by the English name whichever language is shown. For example,
        // users in districts 2 "Beta" and 1 "Alpha" give districtCode [1, 2] and district [Alpha,
        // Beta].
        Cursor cur = dbReader.query(TABLE_NAME_SCHOOL_USER, from, "StateCode = ?", new String[]{getState()}, "DistrictCode", null, "DistrictNameEng  asc");
        // A null or empty result leaves both lists empty, and the spinner gets an empty adapter.
        if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
            do {
                districtCode.add(cur.getString(cur.getColumnIndex(COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE)));
                if (getLanguage() == 0) {
                    district.add(cur.getString(cur.getColumnIndex(COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH)));
                } else district.add(cur.getString(cur.getColumnIndex(COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL)));

            } while (cur.moveToNext());
        }
        if (cur != null) cur.close();
        ArrayAdapter<String> spinnerDistrictArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, district);
        spinnerDistrictArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Attaching an adapter with items normally selects the first district, which calls
        // _intBlockSpinner through the listener set in onCreateView.
        spinnerDistrict.setAdapter(spinnerDistrictArrayAdapter);
    }

    /**
     * Works like the district method, but only for the district selected in spinnerDistrict, so a
     * selection must exist.
     */
    private void _intBlockSpinner() {
        blockCode.clear();
        block.clear();
        String[] from = {COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH, COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL};
        // Grouped by BlockCode to give one row per block, ordered by the English block name.
        Cursor cur = dbReader.query(TABLE_NAME_SCHOOL_USER, from, "StateCode = ? AND DistrictCode = ? ", new String[]{getState(), districtCode.get(spinnerDistrict.getSelectedItemPosition())}, "BlockCode", null, "BlockNameEng  asc");
        if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
            do {
                blockCode.add(cur.getString(cur.getColumnIndex(COLUMN_NAME_SCHOOL_USER_BLOCK_CODE)));
                if (getLanguage() == 0) {
                    block.add(cur.getString(cur.getColumnIndex(COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH)));
                } else block.add(cur.getString(cur.getColumnIndex(COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL)));
            } while (cur.moveToNext());
        }
        if (cur != null) cur.close();
        ArrayAdapter<String> blockDistrictArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, block);
        blockDistrictArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // With items, the first block is normally reported as selected, which starts a SchoolTask.
        bockDistrict.setAdapter(blockDistrictArrayAdapter);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database handles opened here are shared by all the methods and tasks above; they are
        // closed in onDestroy or by a cancelled refresh.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_school_status, container, false);

        //Code for Footer
        TextView footerText = (TextView) rootView.findViewById(R.id.footer);
        footerText.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View view) {
                // Builds an ACTION_SEND with the feedback address and subject, wrapped in a
                // chooser so the user picks the mail app.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent emailAppChooserIntent = Intent.createChooser(emailIntent, null);
                startActivity(emailAppChooserIntent);
            }
        });
        showResult = rootView.findViewById(R.id.showResult);
        montlyEntollmentTV = rootView.findViewById(R.id.montlyEntollmentTV);
        dailyTV = rootView.findViewById(R.id.dailyTV);
        reasonTV = rootView.findViewById(R.id.reasonTV);
        subReasonTV = rootView.findViewById(R.id.subReasonTV);

        // Supplies the state name shown in the header line below.
        stateMaster = new StateMaster(getActivity(), getState());
        schoolMaster = new SchoolMaster(getActivity());

        // Kept hidden until SchoolTask succeeds.
        showResult.setVisibility(View.GONE);

        footerText.setText(getResourceLanguageByKey("project_copy_right"));

        ((TextView) rootView.findViewById(R.id.loginState)).setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

        ((TextView) rootView.findViewById(R.id.heading)).setText(getResourceLanguageByKey("school_status"));

        spinnerDistrict = (Spinner) rootView.findViewById(R.id.spinnerDistrict);
        bockDistrict = (Spinner) rootView.findViewById(R.id.spinnerBlock);
        spinnerSchool = (Spinner) rootView.findViewById(R.id.spinnerSchool);

        // Fills the districts from whatever the table already holds, so the screen works offline;
        // the refresh below refills them once new data arrives.
        _intDistrictSpinner();

        spinnerDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each new district clears and refills the block list, which in turn leads to a
                // school lookup.
                _intBlockSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        bockDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (connectionDetector.isConnectingToInternet()) {
                    // Each block selection starts a new SchoolTask on the parallel pool, so it
                    // need not wait behind a running refresh. The task is recorded so onDestroy
                    // can cancel it.
                    tasks.add(new SchoolTask(getState()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                } else {
                    // Offline, the lookup is skipped and only a toast is shown; the school spinner
                    // keeps its previous contents.
                    Toast.makeText(getActivity(), "* " + getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerSchool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (connectionDetector.isConnectingToInternet()) {
                    // Each school selection starts a DetailTask the same way, recorded for
                    // cancellation.
                    tasks.add(new DetailTask(getState()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                } else {
                    Toast.makeText(getActivity(), "* " + getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
        btnSubmit.setVisibility(View.GONE);
        btnSubmit.setText(getResourceLanguageByKey("search"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ((TextView) rootView.findViewById(R.id.districtTV)).setText(getResourceLanguageByKey("district_name"));
        ((TextView) rootView.findViewById(R.id.blockTV)).setText(getResourceLanguageByKey("block_name"));
        ((TextView) rootView.findViewById(R.id.schoolTV)).setText(getResourceLanguageByKey("schools"));

        if (connectionDetector.isConnectingToInternet()) {
            // executeOnExecutor returns the task itself, so the cast keeps the same RefreshTask
            // for onDestroy. refreshTask stays null when offline, which onDestroy treats as no
            // refresh to wait for.
            tasks.add(refreshTask = (RefreshTask) new RefreshTask(getState()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        } else {
            Toast.makeText(getActivity(), "* " + getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_LONG).show();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts a task's background thread. A task cancelled before it
        // completes gets onCancelled instead of onPostExecute, so its result is not applied to the
        // views.
        for (AsyncTask<Void, Void, String> task : tasks)
            task.cancel(true);
        // A refresh still running closes the database in its onCancelled.
        if (refreshTask == null || refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
            // A refresh that never started or has already finished will not run onCancelled, so
            // the handles must be closed here instead.
            dbReader.close();
            dbWriter.close();
            dbHelper.close();
        }
        // Called last, after the tasks are cancelled and the handles dealt with.
        super.onDestroy();
    }
}
