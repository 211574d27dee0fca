/*
 * Shows a dashboard screen with headline totals, a greeting line for the logged-in user and an
 * expandable list built from the local state master table. onCreateView opens the database
 * handles, fills each text view from base-class getters and wires click listeners that start
 * WelcomeActivity with a displayPosition extra chosen by the user level code. It then draws the
 * list from cached rows and, when online, starts RefreshTask. That task posts the encrypted state
 * code, replaces the state master table and the last-update row in one transaction, and on success
 * redraws the list. The database handles opened in onCreateView are shared with the task and
 * closed in onDestroy.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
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
import nic.hp.mdm.adapter.DashboardExpandableListAdapter;
import nic.hp.mdm.adapter.DashboardGroup;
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

public class WelcomeFragment extends BaseFragment {
    public List<String> totalSchool = new ArrayList<>();
    public List<String> dailyReported = new ArrayList<>();
    public List<String> dailyNotReported = new ArrayList<>();
    public List<String> totalmealServed = new ArrayList<>();
    public List<String> monthlyReported = new ArrayList<>();
    public List<String> monthlyNotReported = new ArrayList<>();
    public List<String> enrollment = new ArrayList<>();
    TextView alertTV;
    TextView loginUserTV;
    /**
     * Groups keyed by cursor position (0, 1, 2...). The array is not cleared between loads, so a
     * reload replaces the entries at keys it reaches again.
     */
    private SparseArray<DashboardGroup> groups = new SparseArray<DashboardGroup>();
    private ExpandableListView listView;
    TextView readMoreTV;
    TextView aboutTextView;
    TextView allStateTV;
    protected View rootView;
    /**
     * Rebuilds the expandable list from tbl_state_master rows matching the current state code and
     * gives the list view a new adapter. listView must already be assigned: onCreateView sets it
     * before the first call, and RefreshTask calls this again after a successful sync.
     */
    private void loadDailyListView()
    {
        totalSchool.clear();
        dailyReported.clear();
        dailyNotReported.clear();
        totalmealServed.clear();
        monthlyReported.clear();
        monthlyNotReported.clear();
        enrollment.clear();
        int defaultIndex = 0;
        Cursor c = null;
        // Both branches run the same query. The language choice only matters later, when the
        // header picks the English or local state-name column.
        if(getLanguage() == 0)
            c = dbReader.rawQuery("select * from tbl_state_master where StateCode = ?",new String[]{getState()});
        else
            c = dbReader.rawQuery("select * from tbl_state_master where StateCode = ?",new String[]{getState()});
        // An empty result skips the loop, leaving defaultIndex at 0 and the groups unchanged
        // before the adapter is built.
        if (c != null && c.moveToFirst()) {
            int index =0;
            do
            {
                int newState = index;
                // Compares the codes as integers, so "02" and "2" match. A non-numeric code in
                // either place throws NumberFormatException. The matching row's position becomes
                // the group expanded at the end.
                if(Integer.parseInt(getState()) == Integer.parseInt(c.getString(c.getColumnIndex("StateCode")))) {
                    defaultIndex = newState;
                }
                // The header joins the state name, the translated "total_schools" label and the
                // StateLogo column value. For example, name X, label "Total Schools" and StateLogo
                // "120" give "X ,Total Schools:120".
                String header = c.getString(c.getColumnIndex(getLanguage() == 0 ? "StateNameEng" : "StateNameLocal")) + " ," + getResourceLanguageByKey("total_schools").trim() + ":" + c.getString(c.getColumnIndex("StateLogo"));
                DashboardGroup group = new DashboardGroup(header);
                // Each child line pairs a translated label with one message column. The list it
                // lands in follows the code as written, e.g. the "total_enrolments" label with
                // MessageThree goes into totalmealServed.
                group.totalSchool.add(c.getString(c.getColumnIndex("StateLogo")));
                group.dailyReported.add(getResourceLanguageByKey("reported").trim() + ": "+ c.getString(c.getColumnIndex("MessageOne")));
                group.dailyNotReported.add(getResourceLanguageByKey("not_reported").trim() + ": " + c.getString(c.getColumnIndex("MessageTwo")));
                group.totalmealServed.add(getResourceLanguageByKey("total_enrolments").trim() + ": " + c.getString(c.getColumnIndex("MessageThree")));
                group.monthlyReported.add(getResourceLanguageByKey("reported").trim() + ": " + c.getString(c.getColumnIndex("MessageOneLocal")));
                group.monthlyNotReported.add(getResourceLanguageByKey("not_reported").trim() + ": " + c.getString(c.getColumnIndex("MessageTwoLocal")));
                group.enrollment.add(getResourceLanguageByKey("total_serverd").trim() + ": " + c.getString(c.getColumnIndex("MessageThreeLocal")));
                // Keyed by the running row position, so the first row is group 0, the second group
                // 1, and so on.
                groups.append(newState, group);
                index = newState+1;
            } while(c.moveToNext());
        }
        if(c != null) {
            c.close();
        }
        // A fresh adapter is created on every load, so the list always reflects the groups array
        // at this moment.
        DashboardExpandableListAdapter dashboardAdapter = new DashboardExpandableListAdapter(getActivity(), groups,listView);
        listView.setAdapter(dashboardAdapter);
        // Expanding is skipped when there are no groups, so defaultIndex is never used against an
        // empty adapter.
        if(dashboardAdapter.getGroupCount() > 0) {
            listView.expandGroup(defaultIndex);
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These inherited handles must exist before any getter below is called, and onDestroy
        // closes them, so this lifecycle pairing must stay intact.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        TextView footerText = (TextView) rootView.findViewById(R.id.footer);
        // StateMaster is built for the state from getState(); its name goes into the title line
        // next to the app name.
        stateMaster = new StateMaster(getActivity(), getState());
        footerText.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());
        TextView loginStateTV = (TextView) rootView.findViewById(R.id.loginState);
        loginStateTV.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());
        schoolMaster = new SchoolMaster(getActivity());
        TextView schoolTV = (TextView) rootView.findViewById(R.id.schools);
        // Level codes below 4 open the school list with status "0" (the same screen the
        // reported/not-reported tiles open with status "1" and "2"). Any other level opens
        // displayPosition "22". The level string is re-parsed at each check, and a non-numeric
        // value throws NumberFormatException.
        if(Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            schoolTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent welcomeViewIntent = new Intent(view.getContext(), WelcomeActivity.class);
                    welcomeViewIntent.putExtra("displayPosition", "1");
                    welcomeViewIntent.putExtra("status", "0");
                    view.getContext().startActivity(welcomeViewIntent);
                }
            });
        }else{
            schoolTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent welcomeViewIntent = new Intent(view.getContext(), WelcomeActivity.class);
                    welcomeViewIntent.putExtra("displayPosition", "22");
                    view.getContext().startActivity(welcomeViewIntent);
                }
            });
        }
        final TextView enrollTV = (TextView) rootView.findViewById(R.id.enrollment);
        // Below level 4 this tile only gets an icon and no click action. At level 4 or above it
        // opens displayPosition "5".
        if(Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            enrollTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_enrolments, 0, 0, 0);
        }else{
            enrollTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent welcomeViewIntent = new Intent(view.getContext(), WelcomeActivity.class);
                    welcomeViewIntent.putExtra("displayPosition", "5");
                    view.getContext().startActivity(welcomeViewIntent);
                }
            });
        }
        TextView mealTV = (TextView) rootView.findViewById(R.id.mdmstatus);
        // Same split as the enrolment tile: an icon only below level 4, otherwise a click that
        // opens displayPosition "4".
        if(Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            mealTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_meal, 0, 0, 0);
        }else{
            mealTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent welcomeViewIntent = new Intent(view.getContext(), WelcomeActivity.class);
                    welcomeViewIntent.putExtra("displayPosition", "4");
                    view.getContext().startActivity(welcomeViewIntent);
                }
            });
        }
        TextView totalReportedTV = (TextView) rootView.findViewById(R.id.totalReportedTV);
        // Hidden by default and shown only for level codes below 4, where a click opens the school
        // list with status "1".
        totalReportedTV.setVisibility(View.GONE);
        if(Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            totalReportedTV.setVisibility(View.VISIBLE);
            totalReportedTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent welcomeViewIntent = new Intent(view.getContext(), WelcomeActivity.class);
                    welcomeViewIntent.putExtra("displayPosition", "1");
                    welcomeViewIntent.putExtra("status", "1");
                    view.getContext().startActivity(welcomeViewIntent);
                }
            });
        }
        TextView totalNotReportedTV = (TextView) rootView.findViewById(R.id.totalNotReportedTV);
        // Mirrors the reported tile, but passes status "2".
        totalNotReportedTV.setVisibility(View.GONE);
        if(Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            totalNotReportedTV.setVisibility(View.VISIBLE);
            totalNotReportedTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent welcomeViewIntent = new Intent(view.getContext(), WelcomeActivity.class);
                    welcomeViewIntent.putExtra("displayPosition", "1");
                    welcomeViewIntent.putExtra("status", "2");
                    view.getContext().startActivity(welcomeViewIntent);
                }
            });
        }
        // Each tile's text is HTML: an italic label, two non-breaking spaces and the value, and
        // for the date-based tiles a small bracketed date on a second line. The school total takes
        // the parsed level code.
        schoolTV.setText(Html.fromHtml("<i>" + getResourceLanguageByKey("total_schools") + "<i/>&nbsp;&nbsp;" + getTotalSchools(Integer.parseInt(schoolMaster.getUserLevelCode()))));
        // The enrolment count is fetched with currentDate(0), while the bracketed date shown under
        // it comes from currentDate(3). The other tiles use currentDate(2) for both.
        enrollTV.setText(Html.fromHtml("<i>" + getResourceLanguageByKey("total_enrolments") + "<i/>&nbsp;&nbsp;" + getTotalEnrolments(currentDate(0)) + "<br/>&nbsp;&nbsp;(<small>" +currentDate(3) + ")</small>"));
        mealTV.setText(Html.fromHtml("<i>" + getResourceLanguageByKey("total_serverd") + "<i/>&nbsp;&nbsp;" + getTotalServed(currentDate(2)) + "<br/>&nbsp;&nbsp;(<small>" +currentDate(2) + ")</small>"));
        totalReportedTV.setText(Html.fromHtml("<i>" + getResourceLanguageByKey("total_reported") + "<i/>&nbsp;&nbsp;" + getTotalReported(currentDate(2)) + "<br/>&nbsp;&nbsp;(<small>" +currentDate(2) + ")</small>"));
        totalNotReportedTV.setText(Html.fromHtml("<i>" + getResourceLanguageByKey("total_not_reported") + "<i/>&nbsp;&nbsp;" + getTotalNotReported(currentDate(2)) + "<br/>&nbsp;&nbsp;(<small>" +currentDate(2) + ")</small>"));
        loginUserTV = (TextView) rootView.findViewById(R.id.loginUser);
        // The second line depends on the level: 3 shows block and district, 2 shows district, 1
        // shows state. Any other value shows the school name and code and gets the touch handler
        // below.
        if(Integer.parseInt(schoolMaster.getUserLevelCode()) == 3)
        {
            loginUserTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_login_user, 0, 0, 0);
            loginUserTV.setText(Html.fromHtml(schoolMaster.getUserName()  + "<br/><small>"  + getResourceLanguageByKey("block_name") + ": " + schoolMaster.getBlockName() + "," + schoolMaster.getDistrictName() + "</small>"));
        }
        else if(Integer.parseInt(schoolMaster.getUserLevelCode()) == 2)
        {
            loginUserTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_login_user, 0, 0, 0);
            loginUserTV.setText(Html.fromHtml(schoolMaster.getUserName()  + "<br/><small>"  + getResourceLanguageByKey("district_name") + ": " + schoolMaster.getDistrictName() + "</small>"));
        }
        else if(Integer.parseInt(schoolMaster.getUserLevelCode()) == 1)
        {
            loginUserTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_login_user, 0, 0, 0);
            loginUserTV.setText(Html.fromHtml(schoolMaster.getUserName()  + "<br/><small>"  + getResourceLanguageByKey("state_name") + ": " + schoolMaster.getStateName() + "</small>"));
        }
        else
        {
            loginUserTV.setText(Html.fromHtml(schoolMaster.getUserName()  + "<br/><small>" + schoolMaster.getSchoolName() + " (" + schoolMaster.getSchoolCode() +")</small>"));
            loginUserTV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Treats an ACTION_UP whose x falls within the width of the end-side
                        // compound drawable (index 2) as a tap on that icon. This relies on the
                        // layout giving the view an end drawable, since its bounds are read here.
                        if (motionEvent.getX() >= (loginUserTV.getWidth() - loginUserTV.getCompoundDrawables()[2].getBounds().width())) {
                            Intent loginIntentIvrs = new Intent(view.getContext() ,WelcomeActivity.class);
                            loginIntentIvrs.putExtra("displayPosition", "22");
                            view.getContext().startActivity(loginIntentIvrs);
                        }
                    }
                    // Returning true consumes every touch on this view, including taps that miss
                    // the icon.
                    return true;
                }
            });
        }
        aboutTextView = (TextView) rootView.findViewById(R.id.aboutTextView);
        // Shows the first 300 characters of the translated about text followed by "....". The
        // translation must be at least 300 characters long or substring throws.
        aboutTextView.setText(getResourceLanguageByKey("aboutMDMText").substring(0,300) + "....");
        readMoreTV = (TextView) rootView.findViewById(R.id.readMoreTV);
        readMoreTV.setText(getResourceLanguageByKey("read_more"));
        readMoreTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent welcomeViewIntent = new Intent(view.getContext(), WelcomeActivity.class);
                welcomeViewIntent.putExtra("displayPosition", "100");
                view.getContext().startActivity(welcomeViewIntent);
            }
        });
        alertTV = (TextView) rootView.findViewById(R.id.alertTV);
        // Only when a connection is detected does a sync start. Offline, the alert text and a
        // toast show the error and the list uses whatever rows are already cached.
        boolean isInternetPresent = connectionDetector.isConnectingToInternet();

        if (isInternetPresent) {
            // Started before listView is assigned further down. This works because onPostExecute
            // runs later on the UI thread, after this method has returned.
            new RefreshTask(getState()).execute();
            alertTV.setVisibility(View.GONE);
            alertTV.setText("");
        }else{
            alertTV.setVisibility(View.VISIBLE);
            alertTV.setText(
                    getResourceLanguageByKey("msg_error_internet_connection"));
            Toast.makeText(getActivity(),
                    getResourceLanguageByKey("msg_error_internet_connection"),
                    Toast.LENGTH_LONG).show();
        }
        allStateTV = (TextView) rootView.findViewById(R.id.allStateTV);
        allStateTV.setText(getResourceLanguageByKey("view_all").toLowerCase() + "....");
        // Falls back to a fixed English label when the "view_all" translation is empty.
        if(getResourceLanguageByKey("view_all").length() == 0)
            allStateTV.setText("view all states....");
        allStateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent welcomeViewIntent = new Intent(view.getContext(), WelcomeActivity.class);
                welcomeViewIntent.putExtra("displayPosition", "101");
                view.getContext().startActivity(welcomeViewIntent);
            }
        });
        // listView must be set before loadDailyListView, which hands it to the adapter and expands
        // a group.
        listView = (ExpandableListView) rootView.findViewById(R.id.listView);
        loadDailyListView();
        return rootView;
    }
    /**
     * A non-static inner task, so it reaches the fragment's database handles, status fields and
     * resources directly; the lint suppression covers the reference it holds.
     */
    @SuppressLint("StaticFieldLeak")
    class RefreshTask extends AsyncTask<Void, Void, String> {
        /**
         * Created with the host activity at construction, which happens on the UI thread inside
         * onCreateView.
         */
        private ProgressDialog dialog = new ProgressDialog(
                WelcomeFragment.this.getActivity());

        String StateCode;
        String EncryptedCurrentStateCode;
        /**
         * Encrypts the state code once, up front. If encryption throws, the exception is only
         * printed and EncryptedCurrentStateCode stays null. URLEncoder.encode then throws in
         * doInBackground, and the outer catch turns that into the service-connection message.
         */
        RefreshTask(String stateCode) {
            StateCode = stateCode;
            try {
                EncryptedCurrentStateCode = encrypt(stateCode);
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
                // The encrypted value is URL-encoded because it goes into the query string.
                String url = getResources().getString(R.string.dashboardUrl) + "?state=" + URLEncoder.encode(EncryptedCurrentStateCode, "UTF-8");
                HttpPost httppost = new HttpPost(url);
                HttpResponse httpResponse;
                httpResponse = httpclient.execute(httppost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // Any non-200 status skips parsing and returns the translated service-connection
                // error.
                if (statusCode == HttpStatus.SC_OK) {
                    String jsonString = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jObj = new JSONObject(jsonString);
                    JSONObject m = jObj.getJSONObject("message");
                    // The language choice picks the English or local message text. statusMessage
                    // and status are inherited fields, so their last values stay readable after
                    // the task ends.
                    if(getLanguage() == 0)
                        statusMessage = m.getString("message");
                    else
                        statusMessage = m.getString("messageLocal");
                    status = m.getString("status");
                    // Anything but the exact string "true" returns the server's message. No table
                    // is touched in that case, and onPostExecute only dismisses the dialog.
                    if (!status.equals("true")) {
                        return (statusMessage);
                    }
                    try {
                        // Deleting and reinserting inside one transaction means a failure during
                        // the loop leaves the previous rows in place instead of a half-filled
                        // table.
                        dbWriter.beginTransaction();
                        JSONArray jArr = jObj.getJSONArray("stateMaster");
                        // One ContentValues object is reused for every row and cleared after each
                        // insert, so no value carries into the next row.
                        ContentValues data = new ContentValues();
                        dbWriter.delete(DbHelper.TABLE_NAME_STATE_MASTER, null, null);
                        JSONObject jo;
                        for (int i = 0; i < jArr.length(); i++) {
                            jo = jArr.getJSONObject(i);
                            // Each JSON key matches the column name, so a missing key throws
                            // JSONException and ends the transaction without commit.
                            data.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE, jo.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
                            data.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH, jo.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                            data.put(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL, jo.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_LANGUAGE_CODE, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_LANGUAGE_CODE));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_STATE_TIME, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_STATE_TIME));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_END_TIME, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_END_TIME));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_COUNT, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_COUNT));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_START_TIME, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_START_TIME));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_END_TIME, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_END_TIME));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_ALTER_PERIODICITY, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_ALTER_PERIODICITY));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME_LOCAL, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME_LOCAL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT_LOCAL, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT_LOCAL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_STATE_LOGO, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_STATE_LOGO));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE_LOCAL, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE_LOCAL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO_LOCAL, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO_LOCAL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE_LOCAL, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE_LOCAL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE_LOCAL, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE_LOCAL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO_LOCAL, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO_LOCAL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE_LOCAL, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE_LOCAL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_SERV_PROVIDER_CODE, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SERV_PROVIDER_CODE));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_HELP_LINE_NUMBER, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_HELP_LINE_NUMBER));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_PHONE_NUMBER, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_PHONE_NUMBER));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_IVRS_NUMNER, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_IVRS_NUMNER));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_MAX_RESPONDENT_PER_SCHOOL, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_MAX_RESPONDENT_PER_SCHOOL));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_USSD_CODE, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_USSD_CODE));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_SECOND_SATURDAY, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_SECOND_SATURDAY));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_FOURTH_SATURDAY, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_FOURTH_SATURDAY));
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_WORKING_DAYS, jo.getString(DbHelper.COLUMN_NAME_STATE_MASTER_WORKING_DAYS));
                            // Every inserted row is marked "N" for the selected-state column;
                            // nothing in this task sets a selected row.
                            data.put(DbHelper.COLUMN_NAME_STATE_MASTER_SELECTED_STATE, "N");
                            dbWriter.insert(DbHelper.TABLE_NAME_STATE_MASTER, null, data);
                            data.clear();
                        }
                        // The last-update table is reduced to a single row with ID 1 and the
                        // current timestamp, which the footer reads through getLastUpdate.
                        dbWriter.delete(DbHelper.TABLE_NAME_LAST_UPDATE, null, null);
                        data = new ContentValues();
                        data.put("ID", "1");
                        data.put(DbHelper.COLUMN_NAME_LAST_UPDATE, currentDate());
                        dbWriter.insert(DbHelper.TABLE_NAME_LAST_UPDATE, null, data);
                        // Marking success before endTransaction commits all deletes and inserts
                        // together. The catch path calls endTransaction without it, so SQLite
                        // rolls everything back.
                        dbWriter.setTransactionSuccessful();
                        dbWriter.endTransaction();
                        // "true" is the sentinel onPostExecute checks; every other returned string
                        // counts as failure.
                        return "true";
                    } catch (SQLiteConstraintException | JSONException e) {
                        dbWriter.endTransaction();
                        return "Error: " + e.getMessage();
                    }
                }else {
                    return getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception e) {
                // Network, parsing and other unexpected exceptions all collapse into the same
                // translated connection-error message.
                return getResourceLanguageByKey("msg_error_service_connection");
            }
        }
        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (result.equals("true")){
                loadDailyListView();
            }
        }
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            this.dialog.show();
        }
    }
    @Override
    public void onDestroy() {
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }

}
