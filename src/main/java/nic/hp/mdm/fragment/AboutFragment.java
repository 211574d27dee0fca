/*
 * Builds the About screen. It opens the database and fills every label from language resources
 * looked up by key. Tapping the footer starts an email to the feedback address. The database
 * handles opened in onCreateView are closed in onDestroy.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nic.hp.mdm.R;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.StateMaster;

public class AboutFragment extends BaseFragment {

    protected View rootView;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited detector, helper and database handles are set up here; the three database
        // objects are released in onDestroy.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView footer = rootView.findViewById(R.id.footer);

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("IntentReset")
            public void onClick(View v) {
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setData(Uri.parse("mailto:"));
                // setType clears the mailto data set on the line before, so the chooser lists apps
                // that accept text/plain, and the recipient comes only from EXTRA_EMAIL.
                Email.setType("text/plain");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                Email.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));

                // With a null title, the chooser uses the system's default heading.
                Intent mailer = Intent.createChooser(Email, null);
                startActivity(mailer);
            }

        });
        // The header shows the app name and the state name, joined by a comma with no space.
        stateMaster = new StateMaster(getActivity(), getState());
        ((TextView) rootView.findViewById(R.id.loginState)).setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());
        ((TextView) rootView.findViewById(R.id.heading)).setText(getResourceLanguageByKey("about"));
        footer.setText(getResourceLanguageByKey("project_copy_right"));
        ((TextView) rootView.findViewById(R.id.about)).setText(getResourceLanguageByKey("aboutMDMText"));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The reader and writer are closed before the helper that opened them, and the superclass
        // teardown runs last.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
