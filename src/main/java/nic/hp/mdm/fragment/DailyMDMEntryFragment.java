/*
 * Shows a read-only history of daily meal entries from the local database, grouped by school.
 * onCreateView opens the database handles and fills the footer, state line and heading. It also
 * wires the back control, then calls loadListView, which builds one MDMDailyGroup per distinct
 * school name with its entries newest first. The filled groups array is then handed to an
 * MDMDailyExpandableListAdapter. Reason and sub-reason codes become text through getReason and
 * getSubReason, which pick the English or local column by the current language, and onDestroy
 * closes the database handles opened in onCreateView.
 */
package nic.hp.mdm.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import nic.hp.mdm.R;
import nic.hp.mdm.WelcomeActivity;
import nic.hp.mdm.adapter.MDMDailyExpandableListAdapter;
import nic.hp.mdm.adapter.MDMDailyGroup;
import nic.hp.mdm.common.GPSTracker;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

/**
 * MDM - Daily MDM Entry
 */
public class DailyMDMEntryFragment extends BaseFragment {


    private MDMDailyExpandableListAdapter adapter;
    TextView headingTextView;
    ArrayAdapter<String> dataAdapterMeasurement;
    protected View rootView;
    private ExpandableListView listView;
    /**
     * Keyed 0, 1, 2 and so on in the alphabetical order of school names; this same instance is
     * passed to the adapter, so it must be filled before the adapter is created.
     */
    private SparseArray<MDMDailyGroup> groups = new SparseArray<MDMDailyGroup>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        /**
         * Common declaration and initialization for fragments
         */
        connectionDetector = new ConnectionDetector(getActivity());
        // loadListView and both lookup methods read through dbReader, and onDestroy closes these
        // handles, so they must be opened here before loadListView runs.
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        gpsTracker = new GPSTracker(getActivity());

        rootView = inflater.inflate(R.layout.fragment_daily_mdm_entry, container, false);

        final TextView footerTextView = (TextView) rootView.findViewById(R.id.footer);
        footerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a chooser for a plain-text feedback message whose recipient and subject
                // come from the language resources.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);
            }
        });

        schoolMaster = new SchoolMaster(getActivity());
        stateMaster = new StateMaster(getActivity(), getState());

        footerTextView.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());


        /**
         * Code for Login State
         */
        final TextView loginStateTV = (TextView) rootView.findViewById(R.id.loginState);
        loginStateTV.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());


        headingTextView = (TextView) rootView.findViewById(R.id.heading);
        // The heading is rendered as HTML: the screen title in bold, then the user name, school
        // name and school code in small text beneath it.
        headingTextView.setText(Html.fromHtml("<b>" + getResourceLanguageByKey("DailyMDMEntry") + "</b>" + "<br/><small>" + schoolMaster.getUserName() + "," + schoolMaster.getSchoolName() + " (" + schoolMaster.getSchoolCode() + ")" + "</small>"));


        /**
         * Code for Back button
         */
        headingTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift counts, and it navigates only when its raw x position falls
                // within the width of the heading's right-hand compound drawable (index 2 of
                // getCompoundDrawables); it then starts WelcomeActivity with displayPosition "23".
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the right compound drawable
                    if (event.getRawX() >= headingTextView.getRight() - headingTextView.getCompoundDrawables()[2].getBounds().width()) {
                        Intent goToHomeActivity = new Intent(v.getContext(), WelcomeActivity.class);
                        goToHomeActivity.putExtra("displayPosition", "23");
                        v.getContext().startActivity(goToHomeActivity);
                    }
                }
                // Returning true consumes every touch on the heading, including down and move
                // events, so the TextView gets no other touch handling.
                return true;
            }
        });

        listView = (ExpandableListView) rootView.findViewById(R.id.listView);

        // Fills groups before the adapter below is built from it.
        loadListView();

        adapter = new MDMDailyExpandableListAdapter(
                getActivity(),
                groups, listView);

        listView.setAdapter(adapter);

        // Opens the first school's group on entry; the check skips expansion when the table holds
        // no rows.
        if (adapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }

        return rootView;
    }


    private void loadListView() {
        // Returns one row per distinct school name, sorted A to Z, and each row becomes one
        // expandable group.
        String query = "SELECT SchoolNameEng FROM tbl_daily_entry " +
                "GROUP BY SchoolNameEng " +
                "ORDER BY SchoolNameEng";
        Cursor cursor = dbReader.rawQuery(query, null);
        int indexs = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String schoolName = cursor.getString(cursor.getColumnIndex("SchoolNameEng"));
                MDMDailyGroup group = new MDMDailyGroup(schoolName);
                // ServedDate is text with the day in characters 1–2, the month in 4–5 and the year
                // in 7–10. The substr calls rebuild it as YYYY-MM-DD so that date() can sort
                // entries newest first.
                String query1 = "SELECT * FROM tbl_daily_entry " +
                        "WHERE SchoolNameEng = ? " +
                        "ORDER BY date(substr(ServedDate, 7, 4) || '-' || substr(ServedDate, 4, 2) || '-' || substr(ServedDate, 1, 2)) DESC";
                Cursor cursor1 = dbReader.rawQuery(query1, new String[]{schoolName});
                if (cursor1 != null && cursor1.moveToFirst()) {
                    do {
                        // Each entry adds a matching pair, its date to group.month and its details
                        // to group.schoolName, so both lists stay the same length and aligned by
                        // position.
                        group.month.add(" " + getResourceLanguageByKey("date") + ": " + cursor1.getString(cursor1.getColumnIndex("ServedDate")));
                        // A ReasonCode of "0" hides the reason line. The sub-reason is only
                        // considered when a reason is shown, and is hidden by the same rule.
                        group.schoolName.add(" " + getResourceLanguageByKey("no_of_served") + ": " + cursor1.getString(cursor1.getColumnIndex("NoOfMDMServed")) + (cursor1.getString(cursor1.getColumnIndex("ReasonCode")).equals("0") ? "" : "\n " + getResourceLanguageByKey("reason") + ": " + getReason(cursor1.getString(cursor1.getColumnIndex("ReasonCode"))) + (cursor1.getString(cursor1.getColumnIndex("SubReasonCode")).equals("0") ? "" : "\n " + getResourceLanguageByKey("sub_reason") + ": " + getSubReason(cursor1.getString(cursor1.getColumnIndex("ReasonCode")), cursor1.getString(cursor1.getColumnIndex("SubReasonCode"))))));
                    } while (cursor1.moveToNext());
                }
                cursor1.close();
                // indexs rises by one per school, so keys follow the sorted order without gaps.
                groups.append(indexs++, group);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    /**
     * Returns the reason text for a code, taken from ReasonEng when getLanguage() is 0 and from
     * ReasonLocal otherwise. When no row matches, the empty string comes back and the reason line
     * shows its label with nothing after it.
     */
    private String getReason(String reasonCode) {
        String string = "";
        String[] projectionUser = {
                "ReasonEng",
                "ReasonLocal",
        };

        Cursor cursorReason = dbReader.query(
                "tbl_reason_master",// The table to query
                projectionUser,     // The columns to return
                "ReasonCode = ?",   // The columns for the WHERE clause
                new String[]{reasonCode},           // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null           // The sort order
        );


        if (cursorReason != null) {
            if (cursorReason.getCount() > 0) {
                if (cursorReason.moveToFirst()) {
                    if (getLanguage() == 0)
                        string = cursorReason.getString(cursorReason.getColumnIndex("ReasonEng"));
                    else
                        string = cursorReason.getString(cursorReason.getColumnIndex("ReasonLocal"));
                }
            }
        }
        cursorReason.close();
        return string;
    }


    /**
     * Looks the sub-reason up by the pair of reason code and sub-reason code, so a sub-reason code
     * is resolved only within its parent reason. The language choice and the empty-string fallback
     * match getReason.
     */
    private String getSubReason(String reasonCode, String subReasonCode) {
        String string = "";
        String[] projectionUser = {
                "SubReasonEng",
                "SubReasonLocal",
        };

        Cursor cursorReason = dbReader.query(
                "tbl_sub_reason_master",// The table to query
                projectionUser,     // The columns to return
                "ReasonCode = ? AND SubReasonCode = ?",   // The columns for the WHERE clause
                new String[]{reasonCode, subReasonCode},           // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null           // The sort order
        );


        if (cursorReason != null) {
            if (cursorReason.getCount() > 0) {
                if (cursorReason.moveToFirst()) {
                    if (getLanguage() == 0)
                        string = cursorReason.getString(cursorReason.getColumnIndex("SubReasonEng"));
                    else
                        string = cursorReason.getString(cursorReason.getColumnIndex("SubReasonLocal"));
                }
            }
        }
        cursorReason.close();
        return string;
    }

    @Override
    public void onDestroy() {

        // Closes the handles opened in onCreateView before the fragment is torn down;
        // super.onDestroy runs last.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
