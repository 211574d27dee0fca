/*
 * Records a school's monthly count of meals served, plus buffer and fund Y/N flags, in the local
 * monthly entry table, and reports it either by an HTTP GET with encrypted parameters or by SMS.
 * onCreateView opens the database handles, builds the form, fills the expandable list with this
 * month's rows through loadListView (which also prefills the form), and shows the submit and SMS
 * buttons only inside the state's reporting window. On the web path, SyncInDoInBackgroundTask
 * saves the row only after the server reply passes its check. On the SMS path, saveMonthlyEntry
 * runs first because it builds smsText, and sending follows. onDestroy closes the handles that
 * onCreateView opened.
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
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AddMonthlyMDMEntryFragment extends BaseFragment {

    protected View rootView;
    /**
     * Display text for the date field, built in onCreateView from currentDate(3) and
     * currentDate(1).
     */
    protected String currentDate;
    protected TextView isReportedTextView, EditDailyMDMDate;
    protected Button submitButton, smsButton;
    TextView headingTextView;
    /**
     * Filled only by saveMonthlyEntry, so every SMS send must come after a successful save or it
     * sends the previous or empty text.
     */
    protected String smsText = "";
    /**
     * Month key set from currentDate(0) in onCreateView; loadListView filters by it and
     * saveMonthlyEntry writes it, so both must see the same value.
     */
    String mdmServerMonthName = "";
    EditText EditTextNoOfServer;
    CheckBox bufferAvailCB, fundAvailCB;

    /**
     * Keyed 0, 1, 2… by loadListView, one group per distinct school name; handed to the adapter
     * right after loadListView fills it.
     */
    private SparseArray<MDMDailyGroup> groups = new SparseArray<>();

    /**
     * True when at least one row exists for this school code and month; saveMonthlyEntry uses it
     * to pick update over insert so a month keeps one row per school.
     */
    private boolean hasRecord(String schoolCode, String month) {
        String[] fromColumn = {DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME};
        Cursor mCount = this.dbReader.query(DbHelper.TABLE_NAME_MONTHLY_ENTRY, fromColumn, DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE + "  = ? AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH + " = ?", new String[]{schoolCode, month}, null, null, null);
        Boolean hasRecord = (mCount != null && (mCount.getCount() > 0));
        mCount.close();
        return hasRecord;
    }

    @SuppressLint("Range")
    private void loadListView() {

        // Grouping by the English school name gives one outer group per distinct name stored under
        // the logged-in school code.
        String queryForShow = "SELECT " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " FROM " + DbHelper.TABLE_NAME_MONTHLY_ENTRY + " WHERE " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE + " = ?" + " GROUP BY " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " ORDER BY " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;

        Cursor mFilterCursor = this.dbReader.rawQuery(queryForShow, new String[]{schoolMaster.getSchoolCode()});

        if (mFilterCursor != null && mFilterCursor.moveToFirst()) {

            // Serves as the SparseArray key for each group in the order the names are read.
            int serialNumber = 0;

            do {

                String currentSchoolName = mFilterCursor.getString(mFilterCursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));

                MDMDailyGroup mdmDailyGroup = new MDMDailyGroup(currentSchoolName);

                // ServedDate is stored as dd/MM/yyyy, so it is rearranged to yyyy-MM-dd for the year filter and sorting
                String queryForAdd = "SELECT * FROM " + DbHelper.TABLE_NAME_MONTHLY_ENTRY + " WHERE " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " = ? " + " AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH + " = ?" + " AND substr(ServedDate, 7, 4) = strftime('%Y','now')" + " ORDER BY date(substr(ServedDate, 7, 4) || '-' || substr(ServedDate, 4, 2) || '-' || substr(ServedDate, 1, 2)) DESC";

                // The two placeholders bind to the school name and the month key. Worked example:
                // ServedDate "05/03/2024" gives substr(7,4) "2024", substr(4,2) "03" and
                // substr(1,2) "05", so it sorts as 2024-03-05 and passes the filter only when the
                // device's current year is 2024.
                Cursor mFilterSubCursor = this.dbReader.rawQuery(queryForAdd, new String[]{currentSchoolName, mdmServerMonthName});

                if (mFilterSubCursor != null && mFilterSubCursor.moveToFirst()) {
                    do {

                        // Each row overwrites the field, so it ends holding the count from the
                        // last row visited in the date-descending order; with one row per school
                        // and month this is the saved count.
                        EditTextNoOfServer.setText(mFilterSubCursor.getString(mFilterSubCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD)));
                        // The month list receives the child header line (date text) and the
                        // schoolName list the matching detail text, so both lists grow in step for
                        // each row.
                        mdmDailyGroup.month.add(" " + getResourceLanguageByKey("date") + ": " + mFilterSubCursor.getString(mFilterSubCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME)));
                        String detailText = " " + getResourceLanguageByKey("no_of_served") + ": " + mFilterSubCursor.getString(mFilterSubCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                        // Detail text is built as HTML markup, with the flags on smaller lines
                        // below the count.
                        detailText += "<br/> <small>" + getResourceLanguageByKey("label_is_buffer_available") + ": " + mFilterSubCursor.getString(mFilterSubCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE)) + "</small>";
                        detailText += "<br/> <small>" + getResourceLanguageByKey("label_fund_available") + ": " + mFilterSubCursor.getString(mFilterSubCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE)) + "</small>";
                        mdmDailyGroup.schoolName.add(detailText);


                        // saveMonthlyEntry writes only "Y" or "N", so a stored "Y" checks the box
                        // and anything else clears it, overriding the defaults set in
                        // onCreateView.
                        if (mFilterSubCursor.getString(mFilterSubCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE)).contains("Y")) {
                            this.bufferAvailCB.setChecked(true);
                        } else {
                            this.bufferAvailCB.setChecked(false);
                        }

                        if (mFilterSubCursor.getString(mFilterSubCursor.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE)).contains("Y")) {
                            this.fundAvailCB.setChecked(true);
                        } else {
                            this.fundAvailCB.setChecked(false);
                        }

                    } while (mFilterSubCursor.moveToNext());
                }

                // Closed on every outer pass so each school name's sub-cursor is released before
                // the next query opens.
                mFilterSubCursor.close();

                // serialNumber only increases, so append keeps the keys ascending.
                groups.append(serialNumber, mdmDailyGroup);
                serialNumber++;
            } while (mFilterCursor.moveToNext());
        }


        if (mFilterCursor != null) {
            mFilterCursor.close();
        }


    }

    /**
     * Builds one row from the form and the school profile inside a transaction and updates or
     * inserts it. It returns false only when a SQLiteConstraintException is caught; any other
     * exception is not caught here.
     */
    private boolean saveMonthlyEntry() {

        boolean flag = true;

        try {

            this.dbWriter.beginTransaction();

            // Stored as the raw text of the field; both buttons run Validation.isNumberic on it
            // before any path reaches this method.
            String noOfServer = EditTextNoOfServer.getText().toString();
            String buff = this.bufferAvailCB.isChecked() ? "Y" : "N";
            String fund = this.fundAvailCB.isChecked() ? "Y" : "N";
            // loadListView reads this value by character position as dd/MM/yyyy for its year
            // filter and ordering.
            String servedDate = currentDateOnly();


            ContentValues initialValues = new ContentValues();
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE, schoolMaster.getUserCode());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, schoolMaster.getMobile());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, schoolMaster.getSchoolName());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE, schoolMaster.getSchoolCode());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID, schoolMaster.getMultipleSchoolID());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID, schoolMaster.getShiftID());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, schoolMaster.getStateCode());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE, schoolMaster.getDistrictCode());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE, schoolMaster.getBlockCode());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE, schoolMaster.getPanchayatCode());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE, schoolMaster.getVillageCode());
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE, schoolMaster.getClusterCode());
            initialValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH, mdmServerMonthName);
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE, schoolMaster.getSchoolCategoryCode());
            initialValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE, buff);
            initialValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE, fund);
            initialValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE, schoolMaster.getSchoolTypeCode());
            initialValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD, noOfServer);
            // Every save marks the row "N", whichever path called it.
            initialValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_SEND, "N");
            initialValues.put(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME, servedDate);

            // Worked example: count "120", buffer checked, fund unchecked and multiple-school ID
            // "2" give "MDM M 120 Y N S2".
            smsText = "MDM M " + noOfServer + " " + buff + " " + fund + " " + "S" + schoolMaster.getMultipleSchoolID();

            // With an ID of "0" the suffix is dropped, giving "MDM M 120 Y N". A non-numeric ID
            // makes parseInt throw a NumberFormatException, which the constraint handler below
            // does not catch.
            if (Integer.parseInt(schoolMaster.getMultipleSchoolID().trim()) == 0) {
                smsText = "MDM M " + noOfServer + " " + buff + " " + fund;
            }


            // Update-or-insert keeps one row per school code and month; an update rewrites every
            // column, including ServedDate set to today.
            if (hasRecord(schoolMaster.getSchoolCode(), mdmServerMonthName)) {
                this.dbWriter.update(DbHelper.TABLE_NAME_MONTHLY_ENTRY, initialValues, DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE + "  = ? AND " + DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_MONTH + " = ?", new String[]{schoolMaster.getSchoolCode(), mdmServerMonthName});
            } else this.dbWriter.insert(DbHelper.TABLE_NAME_MONTHLY_ENTRY, null, initialValues);

            initialValues.clear();
            // Marking the transaction successful before endTransaction commits the write; ending
            // without it, as in the catch, rolls it back.
            this.dbWriter.setTransactionSuccessful();
            this.dbWriter.endTransaction();
        } catch (SQLiteConstraintException e) {
            this.dbWriter.endTransaction();
            flag = false;
        }
        return flag;
    }


    /**
     * Confirmation used on the SMS path when _hasHoliday is true. "Yes" saves first so smsText is
     * built, then sends with sendSmsByManager and opens WelcomeActivity at position "5" on
     * success. Both a failed save and a failed send show the same not-saved toast, but after a
     * failed send the row is already stored locally.
     */
    protected void checkforHolidayMobile() {
        new AlertDialog.Builder(getActivity()).setTitle(SMSAlertTitle).setMessage(SMSAlertMessage).setIcon(android.R.drawable.ic_delete).setPositiveButton(getResourceLanguageByKey("yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String smsPhoneNumber = stateMaster.getSMSPhoneNumber();
                if (AddMonthlyMDMEntryFragment.this.saveMonthlyEntry()) {
                    if (AddMonthlyMDMEntryFragment.this.sendSmsByManager(smsPhoneNumber, smsText)) {
                        Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                        intent.putExtra("displayPosition", "5");
                        getActivity().startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_not_save_monthly_entry"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_not_save_monthly_entry"), Toast.LENGTH_SHORT).show();
                }

            }
        }).setNegativeButton(getResourceLanguageByKey("cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Web counterpart of the dialog above: "Yes" starts a new upload task and "Cancel" does
     * nothing.
     */
    protected void checkforHolidayWeb() {

        new AlertDialog.Builder(getActivity()).setTitle(SMSAlertTitle).setMessage(SMSAlertMessage).setIcon(android.R.drawable.ic_delete).setPositiveButton(getResourceLanguageByKey("yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new SyncInDoInBackgroundTask().execute();
            }
        }).setNegativeButton(getResourceLanguageByKey("cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();

    }

    /**
     * The constructor runs on the calling thread and captures the form as encrypted parameters.
     * doInBackground sends them as a GET and reduces the reply to "true" or a message.
     * onPostExecute saves locally only on "true". Since an AsyncTask runs once, each click creates
     * a new instance.
     */
    class SyncInDoInBackgroundTask extends AsyncTask<Void, Void, String> {

        /**
         * Created with the fragment's activity when the task is constructed, shown in onPreExecute
         * and dismissed in onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());

        private String stateCode, districtCode, blockCode, clusterCode, MobileNo, servedDate, SchoolIds, IpAddress, msgMode;
        private String notEncodedSchoolCode, notEncodedServeredDate;

        /**
         * Form values are read here, at the moment the button or dialog is confirmed. If an
         * encrypt call throws, the trace is printed and this field and the later ones stay null;
         * doInBackground then fails inside its catch-all and reports the exception message.
         */
        public SyncInDoInBackgroundTask() {

            String noOfServer = EditTextNoOfServer.getText().toString();
            String buff = bufferAvailCB.isChecked() ? "Y" : "N";
            String fund = fundAvailCB.isChecked() ? "Y" : "N";
            String servedDate = currentDateOnly();

            try {

                stateCode = encrypt(schoolMaster.getStateCode());

                districtCode = encrypt(schoolMaster.getDistrictCode());

                blockCode = encrypt(schoolMaster.getBlockCode());

                clusterCode = encrypt(schoolMaster.getClusterCode());

                MobileNo = encrypt(schoolMaster.getMobile());

                this.servedDate = encrypt(servedDate);

                // The school code, count, both flags and shift ID are joined with commas and end
                // in "-". For example, school 12345, count 120, Y, N, shift 1 gives
                // "12345,120,Y,N,1-" before encryption.
                SchoolIds = encrypt(schoolMaster.getSchoolCode() + "," + noOfServer + "," + buff + "," + fund + "," + schoolMaster.getShiftID() + "-");

                IpAddress = encrypt(getWifiMac());

                // The literal "M" is sent, encrypted like the other parameters.
                msgMode = encrypt("M");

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
        protected String doInBackground(Void... voids) {

            try {
                HttpParams httpParams = new BasicHttpParams();
                httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(httpParams);

                // Base address comes from the monthlyWebUrl string resource. Each encrypted value
                // is URL-encoded as UTF-8 so that reserved characters in it cannot break the query
                // string.
                String url = getResources().getString(R.string.monthlyWebUrl);

                url += "?stateCode=" + URLEncoder.encode(stateCode, "UTF-8");

                url += "&districtCode=" + URLEncoder.encode(districtCode, "UTF-8");

                url += "&blockCode=" + URLEncoder.encode(blockCode, "UTF-8");

                url += "&clusterCode=" + URLEncoder.encode(clusterCode, "UTF-8");

                url += "&MobileNo=" + URLEncoder.encode(MobileNo, "UTF-8");

                url += "&servedDate=" + URLEncoder.encode(servedDate, "UTF-8");

                url += "&SchoolIds=" + URLEncoder.encode(SchoolIds, "UTF-8");

                url += "&IpAddress=" + URLEncoder.encode(IpAddress, "UTF-8");

                url += "&msgMode=" + URLEncoder.encode(msgMode, "UTF-8");

                HttpGet httpPost = new HttpGet(url);
                HttpResponse response = client.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Only HTTP 200 is parsed, and its body must be a JSON object holding "message"
                // and "status". A status of "false" returns the server's message; any other status
                // returns "true".
                if (statusCode == HttpStatus.SC_OK) {
                    String server_response = EntityUtils.toString(entity);
                    JSONObject jsonRootObject = new JSONObject(server_response);
                    statusMessage = jsonRootObject.getString("message");
                    status = jsonRootObject.getString("status");
                    if (status.equals("false")) {
                        return statusMessage;
                    } else {
                        return "true";
                    }
                } else {
                    return getResourceLanguageByKey("server_not_responding");
                }
            } catch (Exception e) {
                return String.valueOf(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            this.dialog.dismiss();
            // On success the row is saved locally and the user is taken to WelcomeActivity at
            // position "5". Any other result, a server message or an exception text, is shown as
            // it stands.
            if (result.contains("true")) {
                if (saveMonthlyEntry()) {
                    Toast.makeText(getActivity(), getResourceLanguageByKey("msg_success_save_monthly_entry"), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                    intent.putExtra("displayPosition", "5");
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_not_save_monthly_entry"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            this.dialog.show();
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Database handles are opened first because loadListView, called further down, queries
        // dbReader.
        connectionDetector = new ConnectionDetector(getActivity());
        this.dbHelper = new DbHelper(this.getActivity());
        this.dbReader = this.dbHelper.getReadableDatabase();
        this.dbWriter = this.dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_add_monthly_mdm_entry, container, false);

        TextView footerTextView = rootView.findViewById(R.id.footer);
        footerTextView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent chooser = Intent.createChooser(emailIntent, null);
                startActivity(chooser);
            }
        });


        stateMaster = new StateMaster(this.getActivity(), getState());
        schoolMaster = new SchoolMaster(this.getActivity());
        isReportedTextView = rootView.findViewById(R.id.isReported);
        isReportedTextView.setVisibility(View.VISIBLE);
        // The reporting window is shown by default and hidden again further down when the current
        // time falls inside it.
        isReportedTextView.setText(getResourceLanguageByKey("State_Reporting_Time") + stateMaster.getSMSCutOfStartTime() + " - " + stateMaster.getSMSCutOfEndTime());

        footerTextView.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());

        TextView loginState = rootView.findViewById(R.id.loginState);
        loginState.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

        stateMaster = new StateMaster(getActivity(), getState());


        headingTextView = rootView.findViewById(R.id.heading);
        headingTextView.setText(Html.fromHtml("<b>" + getResourceLanguageByKey("monthly_MDM_entry_add") + "</b>"
                        + "<br/>"
                        + "<small>"
                        + schoolMaster.getUserName() + ","
                        + schoolMaster.getSchoolName() + " (" + schoolMaster.getSchoolCode()
                        + ")</small>"
                )
        );


        // A tap on the right-hand drawable of the heading opens the welcome screen
        headingTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (headingTextView.getRight() - headingTextView.getCompoundDrawables()[2].getBounds().width())) {
                        Intent intent = new Intent(view.getContext(), WelcomeActivity.class);
                        intent.putExtra("displayPosition", "22");
                        view.getContext().startActivity(intent);
                    }
                }
                // Returning true consumes every touch on the heading, including touches outside
                // the icon.
                return true;
            }
        });

        EditDailyMDMDate = rootView.findViewById(R.id.dailyMDMDate);
        currentDate = currentDate(3) + "," + currentDate(1);
        // Must be set before loadListView and before any save, since both use it as the month key.
        mdmServerMonthName = currentDate(0);
        EditDailyMDMDate.setText(currentDate);

        EditTextNoOfServer = rootView.findViewById(R.id.SpinnerNoOfServer);
        EditTextNoOfServer.setHint(getResourceLanguageByKey("total_enrolment"));

        bufferAvailCB = rootView.findViewById(R.id.bufferAvailCB);
        bufferAvailCB.setText(getResourceLanguageByKey("label_is_buffer_available"));
        fundAvailCB = rootView.findViewById(R.id.fundAvailCB);
        fundAvailCB.setText(getResourceLanguageByKey("label_is_fund_available"));

        // Defaults to checked; loadListView may then reset both boxes from a saved row.
        bufferAvailCB.setChecked(true);
        fundAvailCB.setChecked(true);

        submitButton = rootView.findViewById(R.id.btn_submit);
        submitButton.setText(getResourceLanguageByKey("submit"));

        // Both action buttons start hidden and become visible only when the reporting-window check
        // at the end of onCreateView passes.
        submitButton.setVisibility(View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Nothing happens unless Validation.isNumberic accepts the count; an internet
                // connection is then required before the upload starts.
                if (Validation.isNumberic(getActivity(), EditTextNoOfServer, true)) {
                    if (connectionDetector.isConnectingToInternet()) {

                        // On a holiday the upload waits for the confirmation dialog; otherwise it
                        // starts at once.
                        if (AddMonthlyMDMEntryFragment.this._hasHoliday()) {
                            checkforHolidayWeb();
                        } else {
                            new SyncInDoInBackgroundTask().execute();
                        }
                    } else {
                        Toast.makeText(AddMonthlyMDMEntryFragment.this.getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        smsButton = rootView.findViewById(R.id.btn_sms);
        smsButton.setVisibility(View.GONE);
        smsButton.setText(getResourceLanguageByKey("send_sms"));
        smsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (Validation.isNumberic(getActivity(), EditTextNoOfServer, true)) {

                    String smsPhoneNumber = stateMaster.getSMSPhoneNumber();
                    // A holiday routes through the confirmation dialog, which both saves and
                    // sends. Otherwise saveMonthlyEntry must succeed first because it builds
                    // smsText, which sendSMS then sends.
                    if (AddMonthlyMDMEntryFragment.this._hasHoliday()) {
                        checkforHolidayMobile();
                    } else if (saveMonthlyEntry()) {
                        sendSMS(smsPhoneNumber, smsText);
                    } else {
                        Toast.makeText(AddMonthlyMDMEntryFragment.this.getActivity(), getResourceLanguageByKey("msg_error_not_save_monthly_entry"), Toast.LENGTH_SHORT).show();
                    }


                }
            }
        });
        // Without a ready SIM the button is hidden here and a toast explains why.
        if (!isSimStateReady(getActivity())) {
            smsButton.setVisibility(View.GONE);
            Toast.makeText(AddMonthlyMDMEntryFragment.this.getActivity(), getResourceLanguageByKey("msg_error_not_support_sim"), Toast.LENGTH_SHORT).show();
        }

        // Must run before the adapter is created, because the adapter receives the groups this
        // call fills.
        loadListView();

        ExpandableListView expandableListView = rootView.findViewById(R.id.listView);
        MDMDailyExpandableListAdapter adapter = new MDMDailyExpandableListAdapter(getActivity(), groups, expandableListView);
        expandableListView.setAdapter(adapter);
        // The first group is expanded only if loadListView found at least one school name.
        if (adapter.getGroupCount() > 0) {
            expandableListView.expandGroup(0);
        }

        // Inside the state's reporting window the notice is hidden and both buttons are shown.
        if (isTimeBetweenTwoTime(stateMaster.getSMSCutOfStartTime(), stateMaster.getSMSCutOfEndTime())) {
            isReportedTextView.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            smsButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Closes the reader, writer and helper opened in onCreateView before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        this.dbReader.close();
        this.dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }


}
