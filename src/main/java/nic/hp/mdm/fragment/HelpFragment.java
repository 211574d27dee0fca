/*
 * Shows the state helpline page: three footer lines, tappable helpline and IVRS numbers, and, for
 * users who are not logged in, a link to report a grievance. Reporting first checks a mobile
 * number with a one-time code sent by SMS. The dialog's submit button works in two steps: the
 * first valid tap reveals the code field and calls sendOTP, which stores the code in OTPID. Later
 * taps compare the typed code with OTPID and, on a match with internet available, start
 * StartActivity with the mobile number. onCreateView opens the database handles that onDestroy
 * closes.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.security.SecureRandom;

import nic.hp.mdm.R;
import nic.hp.mdm.StartActivity;
import nic.hp.mdm.common.Validation;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.StateMaster;

public class HelpFragment extends BaseFragment {

    /**
     * Holds the code last sent by sendOTP. It is 0 until the first send and is replaced by each
     * later send.
     */
    int OTPID;
    protected View rootView;

    private void sendOTP(String mobile){
        SecureRandom random = new SecureRandom();
        // nextInt(900000) returns 0 to 899999, so OTPID lies between 1000 and 900999; for example,
        // a draw of 5 gives 1005.
        OTPID = random.nextInt(900000) + 1000;
        String txtMsg = "MDM OTP";
        // The code is embedded in the SMS text, and the submit handler later compares it with what
        // the user types.
        txtMsg += " Your OTP to fill MDM Grievance is "+ OTPID +".It is valid for next 1 hour";
        // The message goes to the number typed into the dialog, so only its holder learns the code.
        sendReportingBySmsManager(mobile, txtMsg);
    }

    /**
     * Builds and shows the grievance dialog. Each call inflates a fresh view, so text typed in an
     * earlier dialog is not kept.
     */
    private void showChangeLangDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        dialogBuilder.setView(dialogView);

        final EditText mobileET = (EditText) dialogView.findViewById(R.id.mobileET);
        mobileET.setHint(getResourceLanguageByKey("mobile"));

        final EditText otpET = (EditText) dialogView.findViewById(R.id.otpET);
        otpET.setHint(getResourceLanguageByKey("correct_otp_pin"));

        Button submit = (Button) dialogView.findViewById(R.id.btnSubmit);
        submit.setText(getResourceLanguageByKey("submit"));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any error from a previous tap before the checks run again.
                otpET.setError(null);

                // Nothing else happens until the mobile number passes validation; an invalid
                // number only shows a toast.
                if(Validation.isMobile(mobileET, getResourceLanguageByKey("invalid_mobile_msg"))){
                    // A hidden, empty code field marks the first step: show the field and send the
                    // code. Nothing here hides the field again, so later taps in the same dialog
                    // only check the code and never send another SMS.
                    if (otpET.getVisibility() == View.GONE && otpET.getText().length() == 0) {
                        otpET.setVisibility(View.VISIBLE);
                        sendOTP(mobileET.getText().toString());
                    }else{
                        // Non-numeric input is flagged, and no comparison is made.
                        if (!Validation.isNumberic(otpET, getResourceLanguageByKey("correct_otp_pin"))) {
                            otpET.setError(getResourceLanguageByKey("correct_otp_pin"));
                        }else{
                            if(otpET.getText().length() > 0){
                                // A numeric code that differs from OTPID is flagged, and the tap
                                // ends here.
                                if(Integer.parseInt(otpET.getText().toString()) != OTPID){
                                    otpET.setError(getResourceLanguageByKey("correct_otp_pin"));
                                    return;
                                }
                            }
                            // Reaching this point with text means the code matched. An empty but
                            // visible field skips both checks, so the tap does nothing.
                            if(otpET.getText().length() > 0){
                                if(Integer.parseInt(otpET.getText().toString()) == OTPID){
                                    // Even a correct code goes no further without an internet
                                    // connection; only a toast is shown.
                                    if(connectionDetector.isConnectingToInternet()) {
                                        Toast.makeText(getActivity(), "Correct OTP", Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(getActivity(), StartActivity.class);
                                        intent.putExtra("mobile", mobileET.getText().toString());
                                        // The mobile number and displayPosition "12" go to
                                        // StartActivity as string extras.
                                        intent.putExtra("displayPosition", "12");
                                        view.getContext().startActivity(intent);
                                    }else {
                                        Toast.makeText(getActivity(), getResourceLanguageByKey("msg_error_internet_connection"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }else{
                    Toast.makeText(getActivity(), getResourceLanguageByKey("invalid_mobile_msg"), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialogBuilder.setTitle(getResourceLanguageByKey("report_grievance"));
        // The empty listener still closes the dialog, because AlertDialog buttons dismiss it by
        // default.
        dialogBuilder.setNegativeButton(getResourceLanguageByKey("cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });
        AlertDialog b = dialogBuilder.create();
        // Touching outside does not close the dialog; the cancel button or the back key must be
        // used.
        b.setCanceledOnTouchOutside(false);
        b.show();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_help, container, false);

        TextView tvFooterTextView = rootView.findViewById(R.id.footer);
        tvFooterTextView.setText(getResourceLanguageByKey("project_copy_right"));
        tvFooterTextView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View view) {
                String[] addresses = {getResourceLanguageByKey("feed_back_email")};
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);
            }
        });

        //App name and state name
        stateMaster = new StateMaster(getActivity(), getState());

        TextView appNameTextView = rootView.findViewById(R.id.loginState);
        appNameTextView.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

        TextView langObj = rootView.findViewById(R.id.heading);
        langObj.setText(getResourceLanguageByKey("helpline"));

        // The single langObj variable is reused for each text view in turn.
        langObj = rootView.findViewById(R.id.helpline);
        // The three footer lines are joined with <br/>, which Html.fromHtml turns into line
        // breaks.
        langObj.setText(Html.fromHtml(
                        stateMaster.getFooterLineOne() + "<br/>" +
                        stateMaster.getFooterLineTwo() + "<br/>" +
                        stateMaster.getFooterLineThree()
        ));

        langObj = rootView.findViewById(R.id.helpLineLabel);
        langObj.setText(getResourceLanguageByKey("helpline_number"));

        langObj = rootView.findViewById(R.id.helpLineNumber);
        langObj.setText(stateMaster.getHelpLineNumber());
        langObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A stored number N becomes the URI tel:+N. ACTION_VIEW with a tel: URI opens the
                // dialer with the number filled in instead of placing the call.
                intent.setData(Uri.parse("tel:+"+stateMaster.getHelpLineNumber()));
                startActivity(intent);
            }
        });

        langObj = rootView.findViewById(R.id.IVRSLabel);
        langObj.setText(getResourceLanguageByKey("ivrs"));

        langObj = rootView.findViewById(R.id.IVRSNumber);
        langObj.setText(stateMaster.getIVRSNumber());
        langObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Same as the helpline number: the IVRS number N opens the dialer as tel:+N.
                intent.setData(Uri.parse("tel:+"+stateMaster.getIVRSNumber()));
                startActivity(intent);
            }
        });


        TextView grievanceTVLink = rootView.findViewById(R.id.grievanceTV);
        grievanceTVLink.setText(Html.fromHtml("<i><u>" + getResourceLanguageByKey("report_grievance") + "</u></i>"));
        // Logged-in users never see the grievance link, so only users who are not logged in can
        // open the OTP dialog.
        if(isLogin()) grievanceTVLink.setVisibility(View.GONE);
        else {
            grievanceTVLink.setVisibility(View.VISIBLE);
            grievanceTVLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChangeLangDialog();
                }
            });
        }

        return rootView;
    }


    @Override
    public void onDestroy() {
        // Closes the handles opened in onCreateView, then lets the base class finish destruction.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
