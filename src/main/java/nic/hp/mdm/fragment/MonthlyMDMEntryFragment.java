/*
 * Shows a read-only history of monthly meal entries from the local database, grouped by school,
 * following the same flow as the daily screen. onCreateView opens the database handles, sets the
 * footer, state line and heading, and wires the back control. It then calls loadListView to fill
 * groups before handing them to the shared MDMDailyExpandableListAdapter. Each entry shows its
 * served count plus the buffer and fund availability values straight from the row, with no code
 * lookup. onDestroy closes the handles opened in onCreateView.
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
 * MDM - Monthly MDM Entry
 */
public class MonthlyMDMEntryFragment extends BaseFragment {

    protected View rootView;
    TextView headingTextView;
    ArrayAdapter<String> dataAdapterMeasurement;
    private ExpandableListView listView;
    private MDMDailyExpandableListAdapter adapter;
    /**
     * Keyed 0, 1, 2 and so on in alphabetical school order, and filled by loadListView before the
     * adapter receives it.
     */
    private SparseArray<MDMDailyGroup> groups = new SparseArray<MDMDailyGroup>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        /**
         * Common declaration and initialization for fragments
         */
        connectionDetector = new ConnectionDetector(getActivity());
        // These handles feed loadListView and are closed in onDestroy, so they must be opened
        // before loadListView runs.
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        gpsTracker = new GPSTracker(getActivity());

        rootView = inflater.inflate(R.layout.fragment_montly_mdm_entry, container, false);

        final TextView footerTextView = (TextView) rootView.findViewById(R.id.footer);
        footerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends plain-text feedback through a chooser; the address and subject come from
                // the language resources.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);
            }
        });

        //Code to get the Copy Right
        footerTextView.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());

        stateMaster = new StateMaster(getActivity(), getState());


        //Code to get state name
        final TextView loginStateTV = (TextView) rootView.findViewById(R.id.loginState);
        loginStateTV.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());


        //Code to get school name
        schoolMaster = new SchoolMaster(getActivity());

        headingTextView = (TextView) rootView.findViewById(R.id.heading);
        headingTextView.setText(Html.fromHtml("<b>" + getResourceLanguageByKey("MonthlyMDMEntry") + "</b>" + "<br/><small>" + schoolMaster.getUserName() + "," + schoolMaster.getSchoolName() + " (" + schoolMaster.getSchoolCode() + ")" + "</small>"));


        //Code for Back button
        headingTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Works like the daily screen's back control: a finger lift within the width of
                // the right-hand compound drawable opens WelcomeActivity, here with
                // displayPosition "24". Returning true consumes every touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the right compound drawable
                    if (event.getRawX() >= headingTextView.getRight() - headingTextView.getCompoundDrawables()[2].getBounds().width()) {
                        Intent goToHomeActivity = new Intent(v.getContext(), WelcomeActivity.class);
                        goToHomeActivity.putExtra("displayPosition", "24");
                        v.getContext().startActivity(goToHomeActivity);
                    }
                }
                return true;
            }
        });


        listView = (ExpandableListView) rootView.findViewById(R.id.listView);

        loadListView();

        adapter = new MDMDailyExpandableListAdapter(
                getActivity(),
                groups, listView);

        listView.setAdapter(adapter);

        // Expands the first school only when at least one group exists.
        if (adapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }

        return rootView;
    }

    private void loadListView() {

        // Returns one row per distinct school name, A to Z, and each row becomes one group.
        String query = "SELECT SchoolNameEng FROM tbl_monthly_entry " +
                "GROUP BY SchoolNameEng " +
                "ORDER BY SchoolNameEng";
        Cursor cursor = dbReader.rawQuery(query, null);
        int indexs = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String schoolName = cursor.getString(cursor.getColumnIndex("SchoolNameEng"));
                MDMDailyGroup group = new MDMDailyGroup(schoolName);
                // Sorts entries newest first by rebuilding the ServedDate text (day in characters
                // 1–2, month in 4–5, year in 7–10) into YYYY-MM-DD for date().
                String query1 = "SELECT * FROM tbl_monthly_entry " +
                        "WHERE SchoolNameEng = ? " +
                        "ORDER BY date(substr(ServedDate, 7, 4) || '-' || substr(ServedDate, 4, 2) || '-' || substr(ServedDate, 1, 2)) DESC";
                Cursor cursor1 = dbReader.rawQuery(query1, new String[]{schoolName});
                if (cursor1 != null && cursor1.moveToFirst()) {
                    do {
                        // Dates go to group.month and details to group.schoolName in step, keeping
                        // the two lists aligned by position.
                        group.month.add(" " + getResourceLanguageByKey("date") + ": " + cursor1.getString(cursor1.getColumnIndex("ServedDate")));
                        String recData = " " + getResourceLanguageByKey("no_of_served") + ": " + cursor1.getString(cursor1.getColumnIndex("NoOfMDMServed"));
                        // Unlike the daily entries, this detail text carries HTML line breaks and
                        // small tags. The buffer and fund values are shown exactly as stored in
                        // the row.
                        recData += "<br/> <small>" + getResourceLanguageByKey("label_is_buffer_available") + ": " + cursor1.getString(cursor1.getColumnIndex("IsBufferAvailable")) + "</small>";
                        recData += "<br/> <small>" + getResourceLanguageByKey("label_fund_available") + ": " + cursor1.getString(cursor1.getColumnIndex("IsFundAvailable")) + "</small>";

                        group.schoolName.add(recData);

                    } while (cursor1.moveToNext());
                }
                cursor1.close();
                // indexs rises by one per school, giving keys without gaps.
                groups.append(indexs++, group);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    @Override
    public void onDestroy() {

        // Closes the handles opened in onCreateView; super.onDestroy runs last.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
