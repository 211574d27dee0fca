/*
 * Offers the same language switch to users who have not signed in. The heading is only the
 * "language" label rather than user details, and submitting goes to StartActivity with
 * displayPosition "0". Labels are filled from language resources when the view is created. The
 * footer opens a feedback email chooser, and onDestroy closes the database handles opened in
 * onCreateView.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import nic.hp.mdm.R;
import nic.hp.mdm.StartActivity;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

public class ChangeLanguagePublicFragment extends BaseFragment {

    protected Spinner SpinnerChangeLanguage;
    protected View rootView;

    private void _intLanguageSpinner() {
        // Spinner positions follow the "language_drop_down" entries, with position 0 standing for
        // language 0 and position 1 for language 1.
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
                // setType clears the mailto data set just before, so the recipient comes only from
                // EXTRA_EMAIL.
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
        ((TextView) rootView.findViewById(R.id.heading)).setText(getResourceLanguageByKey("language"));

        SpinnerChangeLanguage = rootView.findViewById(R.id.SpinnerChangeLanguage);
        _intLanguageSpinner();
        // Any saved value other than 0 preselects position 1.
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
                // Any position other than 0 saves language 1.
                if (SpinnerChangeLanguage.getSelectedItemPosition() == 0) {
                    setLanguage(0);
                    SpinnerChangeLanguage.setSelection(0);
                } else {
                    setLanguage(1);
                    SpinnerChangeLanguage.setSelection(1);
                }
                Toast.makeText(getActivity(), getResourceLanguageByKey("msg_success_change_language"), Toast.LENGTH_SHORT).show();
                // This screen's labels were filled once in onCreateView and are not refreshed
                // here; the handler starts StartActivity after saving the language.
                Intent main = new Intent(getActivity(), StartActivity.class);
                // The position is passed as the String "0", not as an int.
                main.putExtra("displayPosition", "0");
                getActivity().startActivity(main);
            }
        });

        ((TextView) rootView.findViewById(R.id.changeLanguageTV)).setText(getResourceLanguageByKey("language"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the reader, the writer and then the helper opened in onCreateView, before the
        // superclass teardown.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
