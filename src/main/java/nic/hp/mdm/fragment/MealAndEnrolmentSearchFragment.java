/*
 * Shows a search screen where the user enters a percentage, sends it with the mobile number from
 * SchoolMaster to a meal-serve report service, and lists the schools returned. onCreateView opens
 * the database handles and reads an optional EntryType argument to pick the daily-meal or
 * enrolment heading and label. It also wires a search button that validates the number, checks
 * connectivity and starts MealServedPercentageTask. The task passes both values through encrypt in
 * its constructor, issues an HTTP GET in the background and fills the three parallel lists
 * schoolCode, schoolName and total. It then returns a status string, and onPostExecute either
 * rebuilds the list adapter through loadListView or shows that text as a toast.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import nic.hp.mdm.adapter.SchoolListingAdapter;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MealAndEnrolmentSearchFragment extends BaseFragment {
    protected View rootView;
    SchoolListingAdapter customAdapterListView;
    ListView listView;
    /**
     * Defaults to daily mode; onCreateView replaces it with the EntryType argument when one is
     * given.
     */
    private String EntryType = "D";
    private EditText mealAndEnrolmentEV;
    /**
     * schoolCode, schoolName and total are parallel lists: index i of each describes the same
     * school, so they are cleared and filled together.
     */
    private List<String> schoolCode = new ArrayList<>();
    private List<String> schoolName = new ArrayList<>();
    private List<String> total = new ArrayList<>();

    /**
     * Builds a new adapter over the three lists on each call; after a search that returned an
     * empty schools array, it shows the no-record toast over an empty list.
     */
    private void loadListView() {
        try {
            customAdapterListView = new SchoolListingAdapter(getActivity(), schoolCode, schoolName, total);
            listView.setAdapter(customAdapterListView);
            if (schoolCode.size() == 0)
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_no_record"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_daily_and_enrolment_search, container, false);
        TextView footerView = (TextView) rootView.findViewById(R.id.footer);
        // Created before the footer and state label below, which read from it.
        stateMaster = new StateMaster(getActivity(), getState());
        footerView.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());
        TextView loginState = (TextView) rootView.findViewById(R.id.loginState);
        loginState.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());
        footerView.setOnClickListener(new View.OnClickListener() {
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
        // Only a non-null EntryType string overrides the default, so a missing bundle or a missing
        // key leaves daily mode.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getString("EntryType") != null)
                EntryType = bundle.getString("EntryType");
        }
        schoolMaster = new SchoolMaster(getActivity());
        TextView heading = (TextView) rootView.findViewById(R.id.heading);
        TextView mealAndEnrolmentTV = (TextView) rootView.findViewById(R.id.mealAndEnrolmentTV);
        // This first label is always replaced by one of the two branches below.
        mealAndEnrolmentTV.setText(getResourceLanguageByKey("enrolment_percentage"));
        mealAndEnrolmentEV = (EditText) rootView.findViewById(R.id.mealAndEnrolmentEV);
        Button searchButtom = (Button) rootView.findViewById(R.id.searchButtom);
        searchButtom.setText(getResourceLanguageByKey("search"));
        searchButtom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation comes before the connection check; a new task is created on each
                // click because an AsyncTask instance can run only once.
                if (Validation.isNumberic(getActivity(), mealAndEnrolmentEV, true)) {
                    if (connectionDetector.isConnectingToInternet()) {
                        new MealServedPercentageTask().execute();
                    } else {
                        Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        // Uses contains rather than equals: "D", or any value holding that letter, picks the daily
        // heading and label, and anything else picks the enrolment ones.
        if (EntryType.contains("D")) {
            heading.setText(Html.fromHtml("<b>" + getResourceLanguageByKey("daily_meal_enrolment") + "</b>"
                    + "<br/>" + "<small>" + schoolMaster.getUserName() + "</small>"));
            heading.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_meal, 0, 0, 0);
            mealAndEnrolmentTV.setText(getResourceLanguageByKey("daily_percentage"));
        } else {
            heading.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_enrolments, 0, 0, 0);
            mealAndEnrolmentTV.setText(getResourceLanguageByKey("enrolment_percentage"));
            heading.setText(Html.fromHtml("<b>" + getResourceLanguageByKey("meal_enrolment_search") + "</b>"
                    + "<br/>" + "<small>" + schoolMaster.getUserName() + "</small>"));
        }
        // listView is only needed once a search finishes and loadListView runs.
        listView = (ListView) rootView.findViewById(R.id.listView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    class MealServedPercentageTask extends AsyncTask<Void, Void, String> {

        /**
         * Built from the activity that is current when the task is constructed on the click.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());
        private String mobile, percentage;

        /**
         * Encryption runs here, on the UI thread where the task is created, so the edit text is
         * read at click time; if encrypt throws, the field stays null and the request step fails
         * into its catch block.
         */
        MealServedPercentageTask() {
            try {
                mobile = encrypt(schoolMaster.getMobile());
                percentage = encrypt(mealAndEnrolmentEV.getText().toString());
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
        protected String doInBackground(Void... params) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                String mealServeReportUrl = getResources().getString(R.string.mealServeReportUrl);
                // Both encrypted values are URL-encoded so any reserved characters in them cannot
                // alter the query string.
                mealServeReportUrl += "?mobile=" + URLEncoder.encode(mobile, "UTF-8");
                mealServeReportUrl += "&percentage=" + URLEncoder.encode(percentage, "UTF-8");
                // A GET request despite the variable name; the parameters travel only in the query
                // string.
                HttpGet httpPost = new HttpGet(mealServeReportUrl);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity entity = httpResponse.getEntity();
                // Only a 200 body is parsed. Any other status returns a fixed text that
                // onPostExecute shows.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String json = EntityUtils.toString(entity);
                    JSONObject jsonObject = new JSONObject(json);
                    // The status pair sits in a nested message object, which now replaces
                    // jsonObject; statusMessage and status are fields shared with the base class.
                    jsonObject = jsonObject.getJSONObject("message");
                    statusMessage = jsonObject.getString("message");
                    status = jsonObject.getString("status");
                    // Only the exact text false returns the server message here; any other status
                    // goes on to read the schools.
                    if (status.equals("false"))
                        return statusMessage;
                    else {
                        // Cleared before filling, so a repeat search replaces the rows rather than
                        // appending to them.
                        schoolCode.clear();
                        schoolName.clear();
                        total.clear();
                        // The body is parsed again because jsonObject now points at the nested
                        // object, while schools sits at the top level.
                        jsonObject = new JSONObject(json);
                        JSONArray jsonArray = jsonObject.getJSONArray("schools");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            schoolCode.add(jsonObject.getString(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
                            schoolName.add(jsonObject.getString(DbHelper.COLUMN_NAME_SCHOOL_NAME));
                            total.add(jsonObject.getString(DbHelper.COLUMN_NAME_TOTAL));
                        }
                        return "true";
                    }
                } else {
                    return ("Server not responding");
                }
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so
                // onPostExecute never receives null and shows that text as a toast.
                return String.valueOf(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first, so the dialog closes on both outcomes.
            dialog.dismiss();
            // Any result containing "true" reloads the list; any other text is shown to the user.
            if (result.contains("true"))
                loadListView();
            else
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts; onPostExecute dismisses it.
            dialog.setMessage("Processing ...");
            dialog.show();
        }
    }
}
