/*
 * Builds a login screen that checks a mobile number and password and, when a connection is
 * present, hands them to the inherited authApp(String, String). A check box switches the same
 * screen into a resend mode that asks only for the mobile number and passes it to resendAuthApp.
 * That mode also reveals a button that sends a fixed SMS text to a number taken from StateMaster.
 * onCreateView opens the database handles, inflates the layout, sets the labels through
 * getResourceLanguageByKey and wires the listeners, and onDestroy closes those handles. The submit
 * button reads the check box when clicked to choose between the two flows.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import nic.hp.mdm.R;
import nic.hp.mdm.common.Validation;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.StateMaster;

/**
 * A login screen that offers login via mobile number/password.
 */
public class LoginFragment extends BaseFragment {


    Button btnSubmit;
    Button btnFreeSMS;
    /**
     * Fixed message body for the SMS button; it does not include the typed mobile number.
     */
    private final String smsText = "MDM A";



    private EditText editTextUserName;
    /**
     * When checked, the screen is in resend mode: the password field is hidden and submit calls
     * reSendAuthCode instead of authApp.
     */
    CheckBox reActiviationCBView;


    // UI references.
    private EditText editTextPassword;
    protected View rootView;

    /**
     * If there are form errors (invalid mobile number, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void authApp() {
        // Validation runs before the connection check, so an invalid form shows its field errors
        // even when offline; only when both fields pass are their raw texts forwarded.
        if (checkValidation()) {
            if (connectionDetector.isConnectingToInternet()) {
                authApp(editTextUserName.getText().toString(), editTextPassword
                        .getText().toString());
            } else {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks the mobile field first and stops at the first failure, so a password error appears
     * only once the mobile number has been accepted.
     */
    private boolean checkValidation() {
        if (!Validation.isMobile(getActivity(), editTextUserName, true)) {
            return false;
        } else if (!Validation.isPassword(getActivity(), editTextPassword, true)) {
            return false;
        }
        return true;
    }

    /**
     * Resend path: only the mobile number is validated and sent, because the password field is
     * hidden in this mode.
     */
    private void reSendAuthCode() {
        if (Validation.isMobile(editTextUserName, true)) {
            if (connectionDetector.isConnectingToInternet()) {
                resendAuthApp(editTextUserName.getText().toString());
            } else {
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The database handles opened here are closed in onDestroy, so the two methods have to
        // stay paired.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        TextView footerView = (TextView)rootView.findViewById(R.id.footer);
        editTextUserName = (EditText) rootView
                .findViewById(R.id.EditTextUserName);
        editTextUserName.setHint(getResourceLanguageByKey("mobile"));
        editTextPassword = (EditText) rootView
                .findViewById(R.id.EditTextPassword);
        editTextPassword.setHint(getResourceLanguageByKey("password"));
        footerView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // setType clears the data URI set on this line, so the mailto scheme is dropped
                // and the chooser lists any app that accepts a text/plain send; the IntentReset
                // lint suppression refers to this reset.
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);
            }
        });
        footerView.setText(getResourceLanguageByKey("project_copy_right"));
        // Must be built before any SMS click, since that listener reads the destination number
        // from it.
        stateMaster = new StateMaster(getActivity(),getState());
        TextView heading = (TextView) rootView.findViewById(R.id.heading);
        heading.setText(getResourceLanguageByKey("login"));
        btnFreeSMS = (Button) rootView.findViewById(R.id.btn_sms);
        btnFreeSMS.setText(getResourceLanguageByKey("send_sms"));
        // Hidden in normal login mode; the check box listener shows it only while resend mode is
        // on.
        btnFreeSMS.setVisibility(View.GONE);
        btnFreeSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed number is validated but not sent; the message goes to the StateMaster
                // number with the fixed text.
                if (Validation.isMobile(editTextUserName, true)) {
                    String from = stateMaster.getSMSPhoneNumber();
                    sendSMS(from,smsText);
                }
            }
        });
        reActiviationCBView = (CheckBox) rootView.findViewById(R.id.resActiviation);
        reActiviationCBView.setText(getResourceLanguageByKey("resendActication"));
        // This listener uses btnSubmit, which is assigned further down; that works because clicks
        // can only arrive after onCreateView has returned.
        reActiviationCBView.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       if (((CheckBox) v).isChecked()) {
                                                           editTextPassword.setVisibility(View.GONE);
                                                           btnSubmit.setText(getResourceLanguageByKey("send"));
                                                           btnFreeSMS.setVisibility(View.VISIBLE);
                                                       } else {
                                                           editTextPassword.setVisibility(View.VISIBLE);
                                                           btnSubmit.setText(getResourceLanguageByKey("login"));
                                                           btnFreeSMS.setVisibility(View.GONE);
                                                       }
                                                   }
                                               }
        );
        btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
        btnSubmit.setText(getResourceLanguageByKey("login"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read when the button is clicked, so toggling the check box changes
                // which request the same button makes.
                if (reActiviationCBView.isChecked()) {
                    reSendAuthCode();
                } else {
                    authApp();
                }

            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Relies on onCreateView having opened these handles; super.onDestroy is called only after
        // they are closed.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
