/*
 * Lets a logged-in user replace the mobile number on record. onCreateView builds a localized
 * heading, footer and three input fields, and the submit button runs checkValidation and then
 * changeMobile, which starts a ChangeMobileTask when a network is available. The task encrypts the
 * current number, the new number and the hashed password in its constructor, then posts them as
 * query parameters to the changeMobileWebUrl service. When the service answers with a "true"
 * status, the task writes the new number into the local school user table. Database handles opened
 * in onCreateView are shared with the task and closed in onDestroy, and on success the user is
 * sent back to WelcomeActivity.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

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

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ChangeMobileFragment extends BaseFragment {

    private String Mobile;
    private EditText EditTextChangeMobile, EditTextConfirmMobile, EditTextCurrentPassword;
    protected View rootView;

    @SuppressLint("SetTextI18n")
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The detector and the reader and writer databases are fields of the base class. The
        // writer opened here is the one the background task later updates, and all three handles
        // are closed in onDestroy.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_change_mobile, container, false);

        schoolMaster = new SchoolMaster(getActivity());
        TextView headingView = (TextView) rootView.findViewById(R.id.heading);
        StringBuilder sb = new StringBuilder();
        // The heading is HTML rendered by Html.fromHtml. Level code 3 shows block and district, 2
        // the district, 1 the state, and any other number the school name with its code. For
        // example, level 2 gives "Name<br/><small><district label>: X</small>" once the closing
        // tag below is appended.
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
            sb.append(schoolMaster.getUserName()).append("<br/><small>").append(getResourceLanguageByKey("block_name")).append(": ").append(schoolMaster.getBlockName()).append(",").append(schoolMaster.getDistrictName());
        } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
            sb.append(schoolMaster.getUserName()).append("<br/><small>").append(getResourceLanguageByKey("district_name")).append(": ").append(schoolMaster.getDistrictName());
        } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
            sb.append(schoolMaster.getUserName()).append("<br/><small>").append(getResourceLanguageByKey("state_name")).append(": ").append(schoolMaster.getStateName());
        } else {
            sb.append(schoolMaster.getUserName()).append("<br/><small>").append(schoolMaster.getSchoolName()).append(" (").append(schoolMaster.getSchoolCode()).append(")");
        }
        // Closes the small tag that every branch above opens.
        sb.append("</small>");
        headingView.setText(Html.fromHtml(sb.toString()));

        TextView footerView = (TextView) rootView.findViewById(R.id.footer);
        footerView.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("IntentReset")
            @Override
            public void onClick(final View v) {
                // Opens a chooser to send feedback to the localized feedback address with the
                // localized subject. setType clears the mailto data set just before it, so apps
                // are offered by the text/plain type, and the IntentReset suppression silences the
                // lint warning for that.
                final Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setData(Uri.parse("mailto:"));
                intent1.setType("text/plain");
                String email = getResourceLanguageByKey("feed_back_email");
                intent1.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                String subject = getResourceLanguageByKey("feed_back_subject");
                intent1.putExtra(Intent.EXTRA_SUBJECT, subject);
                Intent chooser = Intent.createChooser(intent1, null);
                startActivity(chooser);
            }
        });
        String copyRight = getResourceLanguageByKey("project_copy_right");
        footerView.setText(copyRight);

        // Builds the state label as "<app name>,<state name>" from the state that getState
        // returns.
        stateMaster = new StateMaster(getActivity(), getState());
        TextView stateTextView = (TextView) rootView.findViewById(R.id.loginState);
        String appName = getResourceLanguageByKey("app_name");
        stateTextView.setText(appName + "," + stateMaster.getStateName());
        // The current number comes from the stored school user record, unless the fragment
        // arguments carry a non-null "mobile" string, which then wins. This value is displayed and
        // sent as the mobile parameter.
        Mobile = schoolMaster.getMobile();
        Bundle args = getArguments();
        if (args != null && args.getString("mobile") != null) {
            Mobile = args.getString("mobile");
        }
        // Hints come from the language lookup rather than the layout, so the form follows the
        // chosen language.
        EditTextChangeMobile = (EditText) rootView.findViewById(R.id.EditTextChangeMobile);
        EditTextChangeMobile.setHint(getResourceLanguageByKey("new_mobile"));
        EditTextConfirmMobile = (EditText) rootView.findViewById(R.id.EditTextConfirmMobile);
        EditTextConfirmMobile.setHint(getResourceLanguageByKey("confirm_mobile"));
        EditTextCurrentPassword = (EditText) rootView.findViewById(R.id.EditTextCurrentPassword);
        EditTextCurrentPassword.setHint(getResourceLanguageByKey("currentpassword"));
        TextView mobileTextview = (TextView) rootView.findViewById(R.id.mobileTextview);
        String lang_mobile = getResourceLanguageByKey("mobile");
        String strMobileNo = lang_mobile + ": " + Mobile;
        mobileTextview.setText(strMobileNo);
        Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
        btnSubmit.setText(getResourceLanguageByKey("update_mobile"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The request is sent only when every check passes.
                boolean v = checkValidation();
                if (v)
                    changeMobile();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes both database handles and the helper before the base teardown.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }

    private void changeMobile() {
        // Reads the fields at click time and hands them to a new task. With no connection, only a
        // toast is shown and nothing is sent.
        boolean isConnectingToInternet = connectionDetector.isConnectingToInternet();
        if (isConnectingToInternet) {
            String CurrentMobile = Mobile;
            String NewMobile = EditTextChangeMobile.getText().toString();
            String CurrPassword = EditTextCurrentPassword.getText().toString();
            ChangeMobileTask task = new ChangeMobileTask(CurrentMobile, NewMobile, CurrPassword);
            task.execute();
        } else {
            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order and stop at the first failure: new number, confirmation, current
     * password format, then exact string equality of the two numbers. Only the mismatch toast for
     * the last check is raised here.
     */
    private boolean checkValidation() {
        boolean v = Validation.isMobile(getActivity(), EditTextChangeMobile, true);
        if (!v)
            return false;
        v = Validation.isMobile(getActivity(), EditTextConfirmMobile, true);
        if (!v)
            return false;
        v = Validation.isPassword(getActivity(), EditTextCurrentPassword, true);
        if (!v)
            return false;
        v = EditTextChangeMobile.getText().toString().equals(EditTextConfirmMobile.getText().toString());
        if (!v) {
            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_new_mobile_confirm_mobile_not_match"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Background task that performs the service call and the local update. As an inner class it
     * reads the fragment's dbWriter, statusMessage, status and resources directly.
     */
    @SuppressLint("StaticFieldLeak")
    class ChangeMobileTask extends AsyncTask<Void, Void, String> {

        /**
         * Created against the activity when the task is built, shown in onPreExecute and dismissed
         * first in onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());
        String EncryptedCurrentMobile, EncryptedNewMobile, password;

        String CurrentMobile, NewMobile;

        /**
         * The plain new number is kept for the local update, while encrypted copies go to the
         * service. The password is passed through MD5 first and then encrypted. If one of the
         * listed crypto exceptions is thrown, the stack trace is printed and the encrypted fields
         * not yet assigned stay null.
         */
        ChangeMobileTask(String CurrentMobile, String NewMobile, String password) {
            this.CurrentMobile = CurrentMobile;
            this.NewMobile = NewMobile;
            try {
                this.EncryptedCurrentMobile = encrypt(CurrentMobile);
                this.EncryptedNewMobile = encrypt(NewMobile);
                this.password = encrypt(MD5(password));
            } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(httpParameters);
                String url = getResources().getString(R.string.changeMobileWebUrl);
                // All three values travel in the query string of the POST. Each is URL-encoded as
                // UTF-8 so that reserved characters in the encrypted text survive.
                url += "?mobile=" + URLEncoder.encode(EncryptedCurrentMobile, "UTF-8") + "&newmobile=" + URLEncoder.encode(EncryptedNewMobile, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                HttpPost post = new HttpPost(url);
                HttpResponse resp = client.execute(post);
                int responseCode = resp.getStatusLine().getStatusCode();
                // Only HTTP 200 is parsed; any other code yields the localized service-connection
                // message.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String jsonString = EntityUtils.toString(resp.getEntity());

                    // Expects a body like
                    // {"message":{"message":..,"messageLocal":..,"status":..}}. Language 0 picks
                    // the message field and any other language picks the local one. A missing key
                    // throws JSONException, which the outer catch turns into "Error <text>".
                    JSONObject jsonRootObject = new JSONObject(jsonString);
                    JSONObject jsonObject = jsonRootObject.getJSONObject("message");
                    if (getLanguage() == 0) {
                        statusMessage = jsonObject.getString("message");
                    } else {
                        statusMessage = jsonObject.getString("messageLocal");
                    }
                    status = jsonObject.getString("status");
                    if (status.equals("true")) {
                        try {
                            // The update passes no where clause, so every row of the school user
                            // table gets the new number. The change commits only because
                            // setTransactionSuccessful runs before endTransaction. On a constraint
                            // error, endTransaction is still called without it, which rolls the
                            // change back.
                            dbWriter.beginTransaction();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(DbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER, NewMobile);
                            dbWriter.update(DbHelper.TABLE_NAME_SCHOOL_USER, contentValues, null, null);
                            dbWriter.setTransactionSuccessful();
                            dbWriter.endTransaction();
                            return "true";
                        } catch (SQLiteConstraintException e) {
                            dbWriter.endTransaction();
                            return "Error: " + e.getMessage();
                        }
                    } else {
                        // Any status other than "true" is returned as is, and onPostExecute
                        // answers it with statusMessage.
                        return status;
                    }
                } else {
                    return statusMessage = getResourceLanguageByKey("msg_error_service_connection");
                }
            } catch (Exception e) {
                // Any other exception, including network and JSON errors, becomes both the shown
                // message and the result.
                return statusMessage = "Error " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            this.dialog.dismiss();
            // On "true", the success toast is shown and WelcomeActivity is started with CLEAR_TOP
            // and NEW_TASK, which drops activities above an existing instance of it. Any other
            // result shows statusMessage.
            if (result.equals("true")) {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_success_change_mobile"), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the localized processing text followed by "..." while the request runs.
            this.dialog.setMessage(getResourceLanguageByKey("processing") + "...");
            this.dialog.show();
        }
    }

}
