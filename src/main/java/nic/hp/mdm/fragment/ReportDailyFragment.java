/*
 * Builds a daily summary screen with tiles for total schools, enrolments, served count, and
 * reported and not-reported counts, each filled from the getTotal helpers for the current date.
 * What a tile does on tap depends on the user level code. Below 4, the schools tile and the two
 * reported tiles open WelcomeActivity lists that differ by a status extra, while the enrolment and
 * served tiles only get icons. At other levels, the first three tiles open other WelcomeActivity
 * screens and the reported tiles stay hidden.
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
import android.widget.TextView;

import nic.hp.mdm.R;
import nic.hp.mdm.WelcomeActivity;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

public class ReportDailyFragment extends BaseFragment {
    protected View rootView;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh helper and reader/writer pair are opened for each view and released in
        // onDestroy.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_report_daily, container, false);
        // Must be set before the level checks and heading below read from it.
        schoolMaster = new SchoolMaster(getActivity());
        TextView footer = (TextView) rootView.findViewById(R.id.footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View v) {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setData(Uri.parse("mailto:"));
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                email.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent mailer = Intent.createChooser(email, null);
                startActivity(mailer);
            }
        });
        // Created before the loginState line reads the state name.
        stateMaster = new StateMaster(getActivity(), getState());
        footer.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());
        ((TextView) rootView.findViewById(R.id.loginState)).setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

        ((TextView) rootView.findViewById(R.id.heading)).setText(Html.fromHtml("<b>" + getResourceLanguageByKey("daily_MDM_report") + "</b>" + "<br/>" +
                "<small>" + schoolMaster.getUserName() + "</small>"));

        TextView schools = (TextView) rootView.findViewById(R.id.schools);
        // Integer.parseInt throws NumberFormatException on a non-numeric level code; the same
        // below-4 test is repeated for each tile. Below 4, this tile opens displayPosition "1"
        // with status "0", and the reported and not-reported tiles open the same position with
        // status "1" and "2".
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            schools.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), WelcomeActivity.class);
                    i.putExtra("displayPosition", "1");
                    i.putExtra("status", "0");
                    v.getContext().startActivity(i);
                }
            });
        } else {
            // Other levels open displayPosition "22" with no status extra.
            schools.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), WelcomeActivity.class);
                    i.putExtra("displayPosition", "22");
                    v.getContext().startActivity(i);
                }
            });
        }

        TextView enroll = (TextView) rootView.findViewById(R.id.enrollment);
        // Below level 4 the tile gets only an icon and no click handler; other levels open
        // displayPosition "5".
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            enroll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_enrolments, 0, 0, 0);
        } else {
            enroll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), WelcomeActivity.class);
                    i.putExtra("displayPosition", "5");
                    v.getContext().startActivity(i);
                }
            });
        }

        TextView mdmStatus = (TextView) rootView.findViewById(R.id.mdmstatus);
        // Same split as the enrolment tile, with other levels opening displayPosition "4".
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            mdmStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_meal, 0, 0, 0);
        } else {
            mdmStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), WelcomeActivity.class);
                    i.putExtra("displayPosition", "4");
                    v.getContext().startActivity(i);
                }
            });
        }

        TextView totalReported = (TextView) rootView.findViewById(R.id.totalReportedTV);
        // Hidden by default and shown only for levels below 4, so other levels can neither see nor
        // tap it.
        totalReported.setVisibility(View.GONE);
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            totalReported.setVisibility(View.VISIBLE);
            totalReported.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), WelcomeActivity.class);
                    i.putExtra("displayPosition", "1");
                    i.putExtra("status", "1");
                    v.getContext().startActivity(i);
                }
            });
        }
        TextView totalNotReported = (TextView) rootView.findViewById(R.id.totalNotReportedTV);
        // Same visibility rule as the reported tile; its click passes status "2".
        totalNotReported.setVisibility(View.GONE);
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
            totalNotReported.setVisibility(View.VISIBLE);
            totalNotReported.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(v.getContext(), WelcomeActivity.class);
                    i.putExtra("displayPosition", "1");
                    i.putExtra("status", "2");
                    v.getContext().startActivity(i);
                }
            });
        }
        // Texts are set for every tile regardless of visibility, so the reported counts are still
        // queried for levels that hide those tiles.
        schools.setText(Html.fromHtml(
                "<i>" + getResourceLanguageByKey("total_schools") + "<i/>&nbsp;&nbsp;" + getTotalSchools(Integer.parseInt(schoolMaster.getUserLevelCode()))
        ));
        // Enrolments use currentDate(0) for the count and currentDate(3) for the caption. The
        // served and reported tiles use currentDate(2) for both.
        enroll.setText(Html.fromHtml(
                "<i>" + getResourceLanguageByKey("total_enrolments") + "<i/>&nbsp;&nbsp;" + getTotalEnrolments(currentDate(0)) + "<br/>&nbsp;&nbsp;(<small>" + currentDate(3) + ")</small>"
        ));
        mdmStatus.setText(Html.fromHtml(
                "<i>" + getResourceLanguageByKey("total_serverd") + "<i/>&nbsp;&nbsp;" + getTotalServed(currentDate(2)) + "<br/>&nbsp;&nbsp;(<small>" + currentDate(2) + ")</small>"
        ));
        totalReported.setText(Html.fromHtml(
                "<i>" + getResourceLanguageByKey("total_reported") + "<i/>&nbsp;&nbsp;" + getTotalReported(currentDate(2)) + "<br/>&nbsp;&nbsp;(<small>" + currentDate(2) + ")</small>"
        ));
        totalNotReported.setText(Html.fromHtml(
                "<i>" + getResourceLanguageByKey("total_not_reported") + "<i/>&nbsp;&nbsp;" + getTotalNotReported(currentDate(2)) + "<br/>&nbsp;&nbsp;(<small>" + currentDate(2) + ")</small>"
        ));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the handles from onCreateView before super.onDestroy().
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
