/*
 * Lets the user switch the app to another state: it fills a spinner from the locally stored state
 * list, and on submit downloads that state's master data from a web service and replaces the local
 * tables with it. onCreateView opens the database handles, sets the localized labels and the
 * spinner, and wires the feedback footer and the submit button; onDestroy closes those handles.
 * The submit handler runs the ChangeState task. Its constructor encrypts the chosen code, its
 * background step posts that code and rewrites every table in one SQLite transaction, and its
 * completion step saves the new code and restarts StartActivity. The spinner position indexes the
 * parallel stateCode and stateName lists, so the two must stay aligned.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import nic.hp.mdm.StartActivity;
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
 * Extends BaseFragment. The database handles, connectionDetector, stateMaster, schoolMaster,
 * status, statusMessage and the helpers getState, setState, getLanguage, getResourceLanguageByKey,
 * encrypt and currentDate are inherited, not declared here.
 */
public class ChangeStateFragment extends BaseFragment {

    protected View rootView;
    protected Spinner SpinnerChangeState;

    /**
     * stateCode and stateName are parallel lists: entry i of each comes from the same state master
     * row, and spinner position i maps back to stateCode.get(i).
     */
    private List<String> stateCode = new ArrayList<>();
    private List<String> stateName = new ArrayList<>();

    /**
     * Reloads both lists from the state master table and binds the names to the spinner. It needs
     * dbReader and SpinnerChangeState already set, so onCreateView calls it only after assigning
     * both.
     */
    private void _intStateSpinner() {
        // Clearing first keeps a repeated call from appending a second copy of every state.
        stateCode.clear();
        stateName.clear();
        String[] projection = {
                DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE,
                DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH,
                DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL

        };

        // There is no WHERE or ORDER BY, so rows come back in whatever order SQLite returns them,
        // and the spinner shows that order.
        Cursor cs = dbReader.query(
                DbHelper.TABLE_NAME_STATE_MASTER,  // The table to query
                projection,                               // The columns to return
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // donot group the rows
                null,                                     // don't filter by row groups
                null                                 // don't sort
        );
        // A null cursor or an empty table leaves both lists empty. The spinner then has no items
        // and the submit handler returns early.
        if (cs != null && cs.getCount() > 0) {
            if (cs.moveToFirst()) {
                do {
                    stateCode.add(cs.getString(cs.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE)));
                    // A getLanguage() value of 0 shows the English name; any other value shows the
                    // local-language name. Only the label changes, and the code list is the same
                    // either way.
                    stateName.add(getLanguage() == 0 ? cs.getString(cs.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH)) :
                            cs.getString(cs.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL)));
                } while (cs.moveToNext());
            }
        }
        // The cursor is closed whatever the row count, since a cursor with zero rows still holds
        // resources.
        if (cs != null) {
            cs.close();
        }
        // The adapter wraps the stateName list itself, so spinner positions are the same as list
        // indexes.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stateName);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerChangeState.setAdapter(dataAdapter);

        // Preselects the saved state by looking its code up in stateCode. indexOf gives -1 when
        // that code is not among the stored rows.
        SpinnerChangeState.setSelection(stateCode.indexOf(getState()));
    }

    /**
     * Builds the screen. The order matters: the database handles and the spinner field must exist
     * before _intStateSpinner runs.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both database handles are opened here and closed in onDestroy. They must exist before
        // _intStateSpinner reads the state rows and before the task writes.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_change_state, container, false);
        TextView tv1 = (TextView) rootView.findViewById(R.id.footer);
        // Tapping the footer opens an email composer addressed to the feedback address and subject
        // taken from the language resources.
        tv1.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                // Intent.setType clears any data set earlier, so the mailto URI above does not
                // remain; the chooser lists apps that accept text/plain sends.
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                // A null title lets the system chooser use its default heading.
                Intent Title = Intent.createChooser(emailIntent, null);
                startActivity(Title);
            }
        });
        // Built from the currently saved state code, so the header shows the state in use before
        // any change.
        stateMaster = new StateMaster(getActivity(), getState());
        tv1.setText(getResourceLanguageByKey("project_copy_right"));
        TextView tv = (TextView) rootView.findViewById(R.id.loginState);
        tv.setText(getResourceLanguageByKey("app_name") + "," +
                stateMaster.getStateName());
        schoolMaster = new SchoolMaster(getActivity());
        tv = (TextView) rootView.findViewById(R.id.heading);
        tv.setText(getResourceLanguageByKey("change_state"));
        // Must be assigned before _intStateSpinner, which binds the adapter to this spinner.
        SpinnerChangeState = (Spinner) rootView.findViewById(R.id.SpinnerChangeState);
        _intStateSpinner();
        Button btn = (Button) rootView.findViewById(R.id.btn_submit);
        btn.setText(getResourceLanguageByKey("change_state"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getSelectedItemPosition returns -1 when nothing is selected, for example when
                // the state list is empty, so there is no code to send.
                if (SpinnerChangeState.getSelectedItemPosition() < 0)
                    return;
                // When offline, no task starts and only a toast is shown. The code is read by
                // position: position 2 sends stateCode.get(2).
                if (connectionDetector.isConnectingToInternet()) {
                    new ChangeState(stateCode.get(SpinnerChangeState.getSelectedItemPosition())).execute();
                } else {
                    Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        tv = (TextView) rootView.findViewById(R.id.changeStateTV);
        tv.setText(getResourceLanguageByKey("state_name"));
        return rootView;
    }

    /**
     * A non-static inner task that uses the fragment's database writer, resources and activity
     * directly. A result of "true" means every table was replaced; any other string is a failure
     * and only shows the error toast.
     */
    @SuppressLint("StaticFieldLeak")
    class ChangeState extends AsyncTask<Void, Void, String> {
        /**
         * Built with the activity that is current when the task is constructed, so the task must
         * be made while the fragment is attached, as happens in the click handler.
         */
        private final ProgressDialog dialog = new ProgressDialog(getActivity());
        String EncryptedCurrentStateCode;
        /**
         * StateCode keeps the plain code for setState after success, while
         * EncryptedCurrentStateCode is the value sent in the request.
         */
        String StateCode;

        ChangeState(String StateCode) {
            this.StateCode = StateCode;
            // If encrypt throws, the stack trace is printed and EncryptedCurrentStateCode stays
            // null. URLEncoder.encode then throws in doInBackground, the outer catch returns an
            // error string, and the user sees the change-state error toast.
            try {
                this.EncryptedCurrentStateCode = encrypt(StateCode);
            } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts. It is dismissed first thing in
            // onPostExecute, whatever the result.
            this.dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            this.dialog.show();
            // Tapping outside the dialog does not close it while the download runs.
            this.dialog.setCanceledOnTouchOutside(false);
        }

        /**
         * The result string is one of: "true" after a committed rewrite, the server's status when
         * it is not "true", the localized service error for a non-200 reply, or an "Error" message
         * for an exception.
         */
        protected String doInBackground(Void... arg0) {
            try {
                HttpParams params = new BasicHttpParams();
                // HTTP/1.1 is set on the parameters before DefaultHttpClient is built from them,
                // so requests from this client use that version.
                params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient httpClient1 = new DefaultHttpClient(params);
                // The base address comes from the reloadWebUrl string resource. The encrypted code
                // is URL-encoded as UTF-8 so any reserved characters survive as the value of the
                // state query parameter. The POST has no body.
                HttpPost httppost1 = new HttpPost(getResources().getString(R.string.reloadWebUrl) + "?state=" + URLEncoder.encode(EncryptedCurrentStateCode, "UTF-8"));
                HttpResponse httpResponse = httpClient1.execute(httppost1);
                // Only HTTP 200 is parsed; any other status skips the database entirely.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String xmlResponse = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject obj = new JSONObject(xmlResponse);
                    // The reply's "message" object holds both the status and the message text. A
                    // missing key throws JSONException before any transaction opens, so the outer
                    // catch handles it.
                    JSONObject jsonObject2 = obj.getJSONObject("message");
                    statusMessage = jsonObject2.getString("message");
                    status = jsonObject2.getString("status");
                    if (status.equals("true")) {
                        try {
                            // Every delete and insert from here up to setTransactionSuccessful
                            // runs in one transaction, so the tables change together or not at
                            // all.
                            dbWriter.beginTransaction();
                            // This array is fetched before the delete, so a reply without
                            // "stateMaster" throws before any row is removed. Later arrays are
                            // read after earlier tables are already cleared, and the rollback in
                            // the catch restores those tables.
                            JSONArray jsonArray = obj.getJSONArray("stateMaster");
                            int length = jsonArray.length();
                            // Each table is emptied and refilled, not merged, so rows missing from
                            // the reply disappear locally. For example, 30 stored states and a
                            // reply with 28 leaves 28 rows.
                            dbWriter.delete(DbHelper.TABLE_NAME_STATE_MASTER, null, null);
                            for (int i = 0; i < length; i++) {
                                // Each JSON key matches its DbHelper column name. getString on a
                                // missing key throws JSONException, which rolls the whole reload
                                // back.
                                JSONObject app = jsonArray.getJSONObject(i);
                                // New Value for one row
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, app.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH, app.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL, app.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_LANGUAGE_CODE, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_LANGUAGE_CODE));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_STATE_TIME, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_STATE_TIME));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_END_TIME, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_END_TIME));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_COUNT, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_COUNT));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_START_TIME, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_START_TIME));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_END_TIME, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_END_TIME));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALTER_PERIODICITY, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALTER_PERIODICITY));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME_LOCAL, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT_LOCAL, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_STATE_LOGO, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_STATE_LOGO));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE_LOCAL, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO_LOCAL, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE_LOCAL, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE_LOCAL, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO_LOCAL, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE_LOCAL, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE_LOCAL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_SERV_PROVIDER_CODE, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SERV_PROVIDER_CODE));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_HELP_LINE_NUMBER, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_HELP_LINE_NUMBER));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_PHONE_NUMBER, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_PHONE_NUMBER));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_IVRS_NUMNER, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_IVRS_NUMNER));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_MAX_RESPONDENT_PER_SCHOOL, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MAX_RESPONDENT_PER_SCHOOL));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_USSD_CODE, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_USSD_CODE));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_SECOND_SATURDAY, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SECOND_SATURDAY));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOURTH_SATURDAY, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOURTH_SATURDAY));
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_WORKING_DAYS, app.getString(DbHelper.COLUMN_NAME_STATE_MASTER_WORKING_DAYS));
                                // Every downloaded row is stored as not selected. The chosen state
                                // is recorded through setState in onPostExecute instead.
                                values.put(DbHelper.COLUMN_NAME_STATE_MASTER_SELECTED_STATE, "N");
                                // Inserting Row
                                dbWriter.insert(DbHelper.TABLE_NAME_STATE_MASTER, null, values);
                                values.clear();
                            }
                            // Reasons follow the same empty-then-refill pattern inside the same
                            // transaction.
                            dbWriter.delete(DbHelper.TABLE_NAME_REASON_MASTER, null, null);
                            jsonArray = obj.getJSONArray("reasons");
                            length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject app = jsonArray.getJSONObject(i);
                                // New Value for one row
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, app.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH, app.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL, app.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL));
                                // Inserting Row
                                dbWriter.insert(DbHelper.TABLE_NAME_REASON_MASTER, null, values);
                                values.clear();
                            }

                            // Each sub-reason row carries its parent reason code, which links it
                            // to the reason rows just loaded from the same reply.
                            dbWriter.delete(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, null);
                            jsonArray = obj.getJSONArray("subReasons");
                            length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject app = jsonArray.getJSONObject(i);
                                // New Value for one row
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE, app.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE, app.getString(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH, app.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH));
                                values.put(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL, app.getString(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL));
                                // Inserting Row
                                dbWriter.insert(DbHelper.TABLE_NAME_SUB_REASON_MASTER, null, values);
                                values.clear();
                            }

                            // The dashboard figures are replaced wholesale by the values in this
                            // reply.
                            dbWriter.delete(DbHelper.TABLE_NAME_DASHBOARD, null, null);
                            jsonArray = obj.getJSONArray("dashboard");
                            length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject app = jsonArray.getJSONObject(i);
                                // New Value for one row
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_DASHBOARD_SCHOOLS, app.getString(DbHelper.COLUMN_NAME_DASHBOARD_SCHOOLS));
                                values.put(DbHelper.COLUMN_NAME_DASHBOARD_ENROLMENTS, app.getString(DbHelper.COLUMN_NAME_DASHBOARD_ENROLMENTS));
                                values.put(DbHelper.COLUMN_NAME_DASHBOARD_TOTAL_SERVED, app.getString(DbHelper.COLUMN_NAME_DASHBOARD_TOTAL_SERVED));
                                values.put(DbHelper.COLUMN_NAME_DASHBOARD_LAST_SERVED, app.getString(DbHelper.COLUMN_NAME_DASHBOARD_LAST_SERVED));
                                // Inserting Row
                                dbWriter.insert(DbHelper.TABLE_NAME_DASHBOARD, null, values);
                                values.clear();
                            }

                            dbWriter.delete(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, null);
                            // The key must be spelled exactly as the reply spells it; a mismatch
                            // throws JSONException and rolls everything back.
                            jsonArray = obj.getJSONArray("foodQalityResons");
                            length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject app = jsonArray.getJSONObject(i);
                                // New Value for one row
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE, app.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE, app.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_CODE));
                                values.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY, app.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY));
                                values.put(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL, app.getString(DbHelper.COLUMN_NAME_FOOD_QUALITY_REASONS_FOOD_QUALITY_LOCAL));
                                // Inserting Row
                                dbWriter.insert(DbHelper.TABLE_NAME_FOOD_QUALITY_REASONS, null, values);
                                values.clear();
                            }

                            // The language texts from the reply replace every stored row,
                            // including the state id, keys, values and sequence.
                            dbWriter.delete(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, null);
                            jsonArray = obj.getJSONArray("languageResources");
                            length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject app = jsonArray.getJSONObject(i);
                                // New Value for one row
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID, app.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_STATE_ID));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY, app.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_MULTIPLE_RESOURCE_KEY));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY, app.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_KEY));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, app.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE, app.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
                                values.put(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE, app.getString(DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_SEQUENCE));
                                // Inserting Row
                                dbWriter.insert(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, null, values);
                                values.clear();
                            }

                            // Each holiday row is scoped by state, district, block, cluster and
                            // school codes plus a from/to period. All fields are stored as the
                            // strings received.
                            dbWriter.delete(DbHelper.TABLE_NAME_HOLIDAYS, null, null);
                            JSONArray holidaysJsonArray = obj.getJSONArray("holidays");
                            int holidaysJsonArrayLength = holidaysJsonArray.length();
                            for (int i = 0; i < holidaysJsonArrayLength; i++) {
                                JSONObject holidaysApp = holidaysJsonArray.getJSONObject(i);
                                // New Value for one row
                                ContentValues values = new ContentValues();
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE, holidaysApp.getString(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE, holidaysApp.getString(DbHelper.COLUMN_NAME_HOLIDAYS_DISTRICT_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE, holidaysApp.getString(DbHelper.COLUMN_NAME_HOLIDAYS_BLOCK_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE, holidaysApp.getString(DbHelper.COLUMN_NAME_HOLIDAYS_CLUSTER_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE, holidaysApp.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SCHOOL_CODE));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM, holidaysApp.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO, holidaysApp.getString(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG, holidaysApp.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG));
                                values.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL, holidaysApp.getString(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_LOCAL));
                                // Inserting Row
                                dbWriter.insert(DbHelper.TABLE_NAME_HOLIDAYS, null, values);
                                values.clear();
                            }


                            // Cleared first so the table ends with exactly one row, ID "1",
                            // holding the currentDate() of this reload.
                            dbWriter.delete(DbHelper.TABLE_NAME_LAST_UPDATE, null, null);
                            ContentValues updateTimeValues = new ContentValues();
                            updateTimeValues.put("ID", "1");
                            updateTimeValues.put(DbHelper.COLUMN_NAME_LAST_UPDATE, currentDate());
                            dbWriter.insert(DbHelper.TABLE_NAME_LAST_UPDATE, null, updateTimeValues);
                            // Marked successful only after all seven arrays and the timestamp are
                            // written; endTransaction then commits them.
                            dbWriter.setTransactionSuccessful();
                            dbWriter.endTransaction();
                            return "true";
                        } catch (SQLiteConstraintException | JSONException E) {
                            // Ending the transaction without setTransactionSuccessful rolls back
                            // every delete and insert, so the previous data stays intact. The
                            // "Error:" result is not "true", so the error toast follows.
                            dbWriter.endTransaction();
                            return "Error: " + E.getMessage();
                        }
                    } else {
                        // Any status other than "true" is returned as the result, so the caller
                        // treats it as a failure.
                        return status;
                    }
                } else {
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception E) {
                // Catches network, response-reading and encoding failures outside the table
                // rewrite, including a null encrypted code.
                return "Error " + E.getMessage();
            }
        }

        /**
         * Runs on the UI thread with the string from doInBackground.
         */
        protected void onPostExecute(String result) {
            dialog.dismiss();
            // Only the exact string "true" counts as success. Every other result, including server
            // messages, gives the same generic error toast.
            if (result.equals("true")) {
                // The new state code is the one whose data this task loaded.
                setState(StateCode);
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_success_change_state"), Toast.LENGTH_SHORT).show();
                // NEW_TASK with CLEAR_TOP starts StartActivity and finishes any activities above
                // it if it is already in the stack, so the app starts over from that screen after
                // the data swap.
                Intent i = new Intent(getActivity(), StartActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_change_state"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Closes the handles opened in onCreateView, the reader and writer first and then the helper
     * that produced them.
     */
    @Override
    public void onDestroy() {
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }

}
