/*
 * Lets a signed-in user switch between two display languages. onCreateView opens the database,
 * fills labels from language resources, writes a heading that depends on the user's level, and
 * preselects the spinner from the saved language. The submit button saves the choice and starts
 * WelcomeActivity. The footer opens an email chooser addressed to the feedback address, and
 * onDestroy closes the handles opened at creation.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import nic.hp.mdm.R;
import nic.hp.mdm.WelcomeActivity;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

public class ChangeLanguageFragment extends BaseFragment {

    protected Spinner SpinnerChangeLanguage;
    protected View rootView;

    /**
     * Entries come from the "language_drop_down" resource. Position 0 must be the entry for
     * language 0 and position 1 the entry for language 1, because onCreateView and the submit
     * handler both map positions that way.
     */
    private void _intLanguageSpinner() {
        ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, getResourceLanguageByMultipleKey("language_drop_down"));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerChangeLanguage.setAdapter(spinnerArrayAdapter);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_change_language, container, false);
        TextView footer = rootView.findViewById(R.id.footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("IntentReset")
            public void onClick(View v) {
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setData(Uri.parse("mailto:"));
                Email.setType("text/plain");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                Email.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));

                Intent mailer = Intent.createChooser(Email, null);
                startActivity(mailer);
            }

        });
        stateMaster = new StateMaster(getActivity(), getState());
        schoolMaster = new SchoolMaster(getActivity());
        footer.setText(getResourceLanguageByKey("project_copy_right"));
        ((TextView) rootView.findViewById(R.id.loginState)).setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());
        // The level code is parsed as an integer at each test, so a non-numeric code throws
        // NumberFormatException. Level 3 shows the block and district, 2 shows the district, and 1
        // shows the state. Any other level shows the school name and code under a bold "language"
        // title.
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
            ((TextView) rootView.findViewById(R.id.heading)).setText(Html.fromHtml(schoolMaster.getUserName() + "<br/><small>" + getResourceLanguageByKey("block_name") + ": " + schoolMaster.getBlockName() + "," + schoolMaster.getDistrictName() + "</small>"));
        } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
            ((TextView) rootView.findViewById(R.id.heading)).setText(Html.fromHtml(schoolMaster.getUserName() + "<br/><small>" + getResourceLanguageByKey("district_name") + ": " + schoolMaster.getDistrictName() + "</small>"));
        } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
            ((TextView) rootView.findViewById(R.id.heading)).setText(Html.fromHtml(schoolMaster.getUserName() + "<br/><small>" + getResourceLanguageByKey("state_name") + ": " + schoolMaster.getStateName() + "</small>"));
        } else {
            ((TextView) rootView.findViewById(R.id.heading)).setText(Html.fromHtml("<b>" + getResourceLanguageByKey("language") + "</b><br/><small>" + schoolMaster.getUserName() + "," + schoolMaster.getSchoolName() + " (" + schoolMaster.getSchoolCode() + ")</small>"));
        }

        SpinnerChangeLanguage = rootView.findViewById(R.id.SpinnerChangeLanguage);
        _intLanguageSpinner();
        // Any saved language other than 0 selects position 1.
        if (getLanguage() == 0) {
            SpinnerChangeLanguage.setSelection(0);
        } else {
            SpinnerChangeLanguage.setSelection(1);
        }
        Button btn_submit = rootView.findViewById(R.id.btn_submit);
        btn_submit.setText(getResourceLanguageByKey("update"));
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rootView) {
                // Any position other than 0 saves language 1, so only the first two spinner
                // entries have distinct meanings.
                if (SpinnerChangeLanguage.getSelectedItemPosition() == 0) {
                    setLanguage(0);
                    SpinnerChangeLanguage.setSelection(0);
                } else {
                    setLanguage(1);
                    SpinnerChangeLanguage.setSelection(1);
                }
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_success_change_language"), Toast.LENGTH_SHORT).show();
                // This screen's labels were filled once in onCreateView and are not refreshed
                // here; the handler starts WelcomeActivity after saving the language.
                Intent main = new Intent(getActivity(), WelcomeActivity.class);
                // The extra is passed as the String "26", not as an int.
                main.putExtra("displayPosition", "26");
                getActivity().startActivity(main);
            }
        });

        ((TextView) rootView.findViewById(R.id.changeLanguageTV)).setText(getResourceLanguageByKey("language"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes what onCreateView opened, the reader and writer before their helper, then runs
        // the superclass teardown.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
