/*
 * Sets or changes the login password of the current user. onCreateView builds the localized
 * heading, footer and password fields, and reads the stored login password value into hasPassword.
 * When that value is empty, the current-password field is hidden and checkValidation checks only
 * the new password and its confirmation; otherwise checkLoginValidation also compares the typed
 * current password with the stored value. After validation, changeLoginPassword passes the mobile
 * number and the new password to the inherited changePassword when a network is available.
 * Database handles opened at creation are closed in onDestroy.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import nic.hp.mdm.R;
import nic.hp.mdm.common.Validation;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

public class ChangePasswordFragment extends BaseFragment {

    /**
     * An empty hasPassword selects the first-time path, which asks for no current password.
     */
    private String Mobile, hasPassword = "";
    protected View rootView;
    private EditText EditTextPassword;
    private EditText EditTextConfirmPassword;
    private EditText EditTextCurrentPassword;

    @SuppressLint("SetTextI18n")
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        stateMaster = new StateMaster(getActivity(), getState());
        TextView stateTextView = (TextView) rootView.findViewById(R.id.loginState);
        String appName = getResourceLanguageByKey("app_name");
        stateTextView.setText(appName + "," + stateMaster.getStateName());
        schoolMaster = new SchoolMaster(getActivity());
        TextView headingView = (TextView) rootView.findViewById(R.id.heading);
        StringBuilder sb = new StringBuilder();
        // The heading is built only when a level code exists, since Integer.parseInt rejects an
        // empty string; without one, the heading keeps its layout text. Level 3 shows block and
        // district, 2 the district, 1 the state, and any other number the school name and code,
        // with each branch closing its own small tag.
        String login_name = schoolMaster.getUserLevelCode();
        if (login_name.length() > 0) {
            if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                sb.append(schoolMaster.getUserName()).append("<br/><small>").append(getResourceLanguageByKey("block_name")).append(": ").append(schoolMaster.getBlockName()).append(",").append(schoolMaster.getDistrictName()).append("</small>");
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                sb.append(schoolMaster.getUserName()).append("<br/><small>").append(getResourceLanguageByKey("district_name")).append(": ").append(schoolMaster.getDistrictName()).append("</small>");
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                sb.append(schoolMaster.getUserName()).append("<br/><small>").append(getResourceLanguageByKey("state_name")).append(": ").append(schoolMaster.getStateName()).append("</small>");
            } else {
                sb.append(schoolMaster.getUserName()).append("<br/><small>").append(schoolMaster.getSchoolName()).append(" (").append(schoolMaster.getSchoolCode()).append(")</small>");
            }
            headingView.setText(Html.fromHtml(sb.toString()));
        }
        TextView footerView = (TextView) rootView.findViewById(R.id.footer);
        Bundle args = getArguments();
        // Mobile defaults to the stored user's number and is replaced by a non-null "mobile"
        // argument. It is both the number displayed and the one passed to changePassword.
        hasPassword = getLoginPassword();
        Mobile = schoolMaster.getMobile();
        if (args != null && args.getString("mobile") != null) {
            Mobile = args.getString("mobile");
        }

        footerView.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("IntentReset")
            @Override
            public void onClick(final View v) {
                // Feedback chooser: setType clears the mailto data set just before it, so apps are
                // offered by the text/plain type.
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
        EditTextCurrentPassword = (EditText) rootView.findViewById(R.id.EditTextCurrentPassword);
        EditTextCurrentPassword.setHint(getResourceLanguageByKey("currentpassword"));
        // The field is hidden with GONE, and the first-time validator never reads it.
        if (hasPassword.length() == 0) {
            EditTextCurrentPassword.setVisibility(View.GONE);
        }
        TextView mobileTextview = (TextView) rootView.findViewById(R.id.mobileTextview);
        String lang_mobile = getResourceLanguageByKey("mobile");
        String strMobileNo = lang_mobile + ": " + Mobile;
        mobileTextview.setText(strMobileNo);
        EditTextPassword = (EditText) rootView.findViewById(R.id.EditTextPassword);
        EditTextPassword.setHint(getResourceLanguageByKey("password"));
        EditTextConfirmPassword = (EditText) rootView.findViewById(R.id.EditTextConfirmPassword);
        EditTextConfirmPassword.setHint(getResourceLanguageByKey("cpassword"));
        Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
        btnSubmit.setText(getResourceLanguageByKey("update"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                boolean v;
                // The same hasPassword test that hid the field picks the validator, so the hidden
                // field never blocks submission.
                if (hasPassword.length() == 0) {
                    v = checkValidation();
                } else {
                    v = checkLoginValidation();
                }
                if (v)
                    changeLoginPassword();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the reader, writer and helper opened in onCreateView before the base teardown.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }

    private void changeLoginPassword() {
        // Only the new password is read here; the current password serves just the local check and
        // is not passed on.
        boolean isConnectingToInternet = connectionDetector.isConnectingToInternet();
        if (isConnectingToInternet) {
            String Password = EditTextPassword.getText().toString();
            changePassword(Mobile, Password);
        } else {
            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops at the first failure: current password format, new password and confirmation through
     * isValidPassword, the current password against the stored value, new equals confirmation, and
     * new differs from current. The stored comparison lowercases both sides, so the MD5 result
     * matches a stored value that differs only in letter case.
     */
    private boolean checkLoginValidation() {
        boolean v = Validation.isPassword(getActivity(), EditTextCurrentPassword, true);
        if (!v)
            return false;
        v = Validation.isValidPassword(getActivity(), EditTextPassword, true);
        if (!v)
            return false;
        v = Validation.isValidPassword(getActivity(), EditTextConfirmPassword, true);
        if (!v)
            return false;
        v = MD5(EditTextCurrentPassword.getText().toString()).toLowerCase().equals(hasPassword.toLowerCase());
        if (!v) {
            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_current_password_not_match"), Toast.LENGTH_SHORT).show();
            return false;
        }
        v = EditTextPassword.getText().toString().equals(EditTextConfirmPassword.getText().toString());
        if (!v) {
            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_password_change_password_not_match"), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Compares the plain typed texts. For example, current "abc123" with new "abc123" is
        // rejected with the localized same-password message.
        v = !(EditTextPassword.getText().toString().equals(EditTextCurrentPassword.getText().toString()));
        if (!v) {
            Toast.makeText(getActivity(), getResourceLanguageByKey("change_password_match_change_password"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * First-time path: there is no stored password to check against, so only the new password, its
     * confirmation and their equality are validated.
     */
    private boolean checkValidation() {
        boolean v = Validation.isValidPassword(getActivity(), EditTextPassword, true);
        if (!v)
            return false;
        v = Validation.isValidPassword(getActivity(), EditTextConfirmPassword, true);
        if (!v)
            return false;
        v = EditTextPassword.getText().toString().equals(EditTextConfirmPassword.getText().toString());
        if (!v) {
            Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_password_change_password_not_match"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
