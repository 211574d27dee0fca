/*
 * Shows saved entry records as an expandable list, one group per school name, read from either the
 * daily or the monthly entry table as chosen by the EntryType argument. onCreateView opens the
 * databases and builds SchoolMaster first, then one of the two loaders fills the shared groups
 * array, which is then handed to the expandable list adapter. For users whose level code is below
 * 4, each row shows the same summary totals; for other levels it shows that record's own values.
 * Daily rows also add a reason and sub-reason looked up by code. The database handles opened in
 * onCreateView are closed in onDestroy.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import nic.hp.mdm.R;
import nic.hp.mdm.WelcomeActivity;
import nic.hp.mdm.adapter.MDMDailyExpandableListAdapter;
import nic.hp.mdm.adapter.MDMDailyGroup;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

public class RecordFragment extends BaseFragment {

    /**
     * Group list shared by both loaders and the adapter. The key is the school's position in the
     * name-sorted query (0, 1, 2, …), and the value holds that school's child rows; it is filled
     * in onCreateView before the adapter is built from it.
     */
    private SparseArray<MDMDailyGroup> groups = new SparseArray<>();
    protected View rootView;
    /**
     * Selects which table to list: "D" means daily, "M" means monthly. It stays "D" unless the
     * fragment arguments carry an EntryType.
     */
    private String EntryType = "D";

    /**
     * Returns the reason text for a code from the reason master table: English when getLanguage()
     * is 0, the local-language column otherwise. If no row matches, the result is an empty string.
     */
    private String getReason(String reasonCode) {
        String column1, column2, reason;
        column1 = DbHelper.COLUMN_NAME_REASON_MASTER_REASON_ENGLISH;
        column2 = DbHelper.COLUMN_NAME_REASON_MASTER_REASON_LOCAL;
        reason = "";
        Cursor c = dbReader.query(DbHelper.TABLE_NAME_REASON_MASTER, new String[]{column1, column2},
                "ReasonCode = ?", new String[]{reasonCode}, null, null, null);
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                reason = c.getString(
                        getLanguage() == 0 ? c.getColumnIndex(column1) : c.getColumnIndex(column2)
                );
            }
        }
        // Closed outside the read block so that a cursor with no rows is released too.
        if (c != null) {
            c.close();
        }
        return reason;
    }

    /**
     * Same lookup as getReason but against the sub-reason table, matching the reason code and the
     * sub-reason code together. Returns an empty string when that pair has no row.
     */
    private String getSubReason(String reasonCode, String subCode) {
        String column1, column2, reason;
        column1 = DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_ENGLISH;
        column2 = DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_LOCAL;
        reason = "";
        Cursor c = dbReader.query(DbHelper.TABLE_NAME_SUB_REASON_MASTER, new String[]{column1, column2},
                "ReasonCode = ? AND SubReasonCode = ?",
                new String[]{reasonCode, subCode}, null, null, null);
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                reason = c.getString(
                        getLanguage() == 0 ? c.getColumnIndex(column1) : c.getColumnIndex(column2)
                );
            }
        }
        if (c != null) {
            c.close();
        }
        return reason;
    }

    /**
     * Fills groups from the daily entry table: one group per distinct school name in alphabetical
     * order, each with one child per stored record, newest served date first. For each record two
     * strings are added in step, a date heading to month and the detail label to schoolName. Both
     * lists therefore stay the same length, and index i in each refers to the same record.
     */
    private void loadDailyListView() {
        Cursor cursorSchool = dbReader.rawQuery(
                "SELECT " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " FROM " + DbHelper.TABLE_NAME_DAILY_ENTRY +
                        " GROUP BY " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " ORDER BY " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, null);
        if (cursorSchool != null) {
            if (cursorSchool.moveToFirst()) {
                // Group key; it rises by one per school, so keys follow the alphabetical order of
                // the outer query.
                int j = 0;
                do {
                    String schoolName = cursorSchool.getString(cursorSchool.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                    MDMDailyGroup mdmDailyGroup = new MDMDailyGroup(schoolName);
                    // ServedDate is stored day-month-year; rebuild it as year-month-day to sort newest first
                    Cursor cursorSchoolRecord = dbReader.rawQuery(
                            "SELECT * FROM " + DbHelper.TABLE_NAME_DAILY_ENTRY +
                                    " WHERE " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " = ? " +
                                    "ORDER BY date(substr(ServedDate, 7, 4) || '-' || substr(ServedDate, 4, 2)" +
                                    " || '-' || substr(ServedDate, 1, 2)) DESC",
                            new String[]{schoolName});

                    if (cursorSchoolRecord != null) {
                        if (cursorSchoolRecord.moveToFirst()) {
                            do {
                                String label = "";
                                // Integer.parseInt throws NumberFormatException if the stored
                                // level code is not numeric. Below level 4, every row gets the
                                // same summary, built from getTotalSchools and the served,
                                // reported and not-reported counts for currentDate(2), not from
                                // the record's columns.
                                if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
                                    label += "<small>" + getResourceLanguageByKey("total_schools") + " : " + getTotalSchools(Integer.parseInt(schoolMaster.getUserLevelCode())) + "</small>";
                                    label += "<br/><small>" + getResourceLanguageByKey("total_serverd") + " : " + "</small>" + getTotalServed(currentDate(2));
                                    label += "<br/><small>" + getResourceLanguageByKey("total_reported") + " : " + "</small>" + getTotalReported(currentDate(2));
                                    label += "<br/><small>" + getResourceLanguageByKey("total_not_reported") + " : " + "</small>" + getTotalNotReported(currentDate(2));
                                } else {
                                    // Other levels show the record's own served count, with any
                                    // reason lines appended below as small HTML text.
                                    label += getResourceLanguageByKey("total_serverd") + " : " + cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                    // A reason code of "0" counts as having no reason, and then no
                                    // sub-reason is shown either.
                                    if (!cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE)).equals("0")) {
                                        label = label + "<br/><small> " + getResourceLanguageByKey("label_reason") + " : " + getReason(cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE))) + "</small>";
                                        // A sub-reason is looked up only when its own code is also
                                        // not "0", and the lookup passes the record's reason code
                                        // together with it.
                                        if (!cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE)).equals("0")) {
                                            label = label + "<br/><small> " +
                                                    getResourceLanguageByKey("label_sub_reason") + " : " +
                                                    getSubReason(
                                                            cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_REASON_CODE)),
                                                            cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_REASON_MASTER_SUB_REASON_CODE))
                                                    ) + "</small>";
                                        }
                                    }
                                }
                                // The heading shows the stored served date string unchanged. It is
                                // added at the same index as the label in schoolName.
                                mdmDailyGroup.month.add(
                                        getResourceLanguageByKey("date") + " #" + cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME))
                                );

                                mdmDailyGroup.schoolName.add(label);
                            }
                            while (cursorSchoolRecord.moveToNext());
                        }
                    }
                    // Closed after each school's records, so besides the school cursor only one
                    // record cursor is open at a time.
                    if (cursorSchoolRecord != null) {
                        cursorSchoolRecord.close();
                    }
                    // append suits this loop because keys arrive in strictly increasing order.
                    groups.append(j, mdmDailyGroup);
                    j++;
                }
                while (cursorSchool.moveToNext());
            }
        }
        if (cursorSchool != null) {
            cursorSchool.close();
        }
    }

    /**
     * Same grouping as loadDailyListView but over the monthly entry table, again ordered newest
     * first by ServedDate. Child headings show only the month and year of the served date, and
     * labels show enrolment, buffer-stock and fund fields instead of reasons.
     */
    private void loadMonthlyListView() {
        Cursor cursorSchool = dbReader.rawQuery(
                "SELECT " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " FROM " + DbHelper.TABLE_NAME_MONTHLY_ENTRY +
                        " GROUP BY " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " ORDER BY " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH, null);
        // Declared once for the whole loop and reset to empty at the start of each record.
        String label;
        if (cursorSchool != null) {
            if (cursorSchool.moveToFirst()) {
                int j = 0;
                do {
                    String schoolName = cursorSchool.getString(cursorSchool.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                    MDMDailyGroup mdmDailyGroup = new MDMDailyGroup(schoolName);
                    Cursor cursorSchoolRecord = dbReader.rawQuery(
                            "SELECT * FROM " + DbHelper.TABLE_NAME_MONTHLY_ENTRY +
                                    " WHERE " + DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH + " = ? " +
                                    "ORDER BY date(substr(ServedDate, 7, 4) || '-' || substr(ServedDate, 4, 2)" +
                                    " || '-' || substr(ServedDate, 1, 2)) DESC",
                            new String[]{schoolName});
                    if (cursorSchoolRecord != null) {
                        if (cursorSchoolRecord.moveToFirst()) {
                            do {
                                label = "";
                                // Below level 4, every row gets the same summary: enrolments,
                                // school count, stock and fund details for currentDate(0),
                                // independent of the record.
                                if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
                                    label += "<small> " + getResourceLanguageByKey("total_enrolments") + " : " + getTotalEnrolments(currentDate(0)) + "</small>";
                                    label += "<br/><small> " + getResourceLanguageByKey("total_schools") + " : " + getTotalSchools(Integer.parseInt(schoolMaster.getUserLevelCode())) + "</small>";
                                    label += "<br/><small> " + getResourceLanguageByKey("food_grain_availability_not_aval") + " : " + getStockDetail(currentDate(0)) + "</small>";
                                    label += "<br/><small> " + getResourceLanguageByKey("fund_availabile_not_aval") + " : " + getFundDetail(currentDate(0)) + "</small>";
                                } else {
                                    // Other levels read the record's own values; the enrolment
                                    // figure comes from the column named by
                                    // COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD.
                                    label += getResourceLanguageByKey("total_enrolments") + " : " + cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_NO_OF_MDM_SERVERD));
                                    label += "<br/><small> " + getResourceLanguageByKey("label_buffer_stock_available") + " : " + cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_BUFFER_AVAILABLE)) + "</small>";
                                    label += "<br/><small> " + getResourceLanguageByKey("label_fund_available") + " : " + cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_IS_FUND_AVAILABLE)) + "</small>";
                                }
                                // The served date is split on "-". A dd-mm-yyyy value gives [dd,
                                // mm, yyyy], so month[1] and month[2] are the month and year and
                                // the heading reads "<month label> #mm,yyyy". A value with fewer
                                // than three parts throws ArrayIndexOutOfBoundsException.
                                String month[] = cursorSchoolRecord.getString(cursorSchoolRecord.getColumnIndex(DbHelper.COLUMN_NAME_DAILY_ENTRY_SERVERD_DATETIME)).split("-");
                                mdmDailyGroup.month.add(getResourceLanguageByKey("month") + " #" + month[1] + "," + month[2]);
                                mdmDailyGroup.schoolName.add(label);
                            }
                            while (cursorSchoolRecord.moveToNext());
                        }
                    }
                    if (cursorSchoolRecord != null) {
                        cursorSchoolRecord.close();
                    }
                    groups.append(j, mdmDailyGroup);
                    j++;
                }
                while (cursorSchool.moveToNext());
            }
        }
        if (cursorSchool != null) {
            cursorSchool.close();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view creation opens its own helper and both database handles; onDestroy closes all
        // three.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();

        Bundle bundle = this.getArguments();
        // EntryType keeps its default when there are no arguments or the key is absent.
        if (bundle != null && bundle.getString("EntryType") != null) {
            EntryType = bundle.getString("EntryType");
        }
        rootView = inflater.inflate(R.layout.fragment_record, container, false);
        // Must exist before the loginState text below reads the state name.
        stateMaster = new StateMaster(getActivity(), getState());

        TextView footer = (TextView) rootView.findViewById(R.id.footer);
        // Tapping the footer opens a chooser for a plain-text send intent with the localized
        // feedback address and subject.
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
        // Created before either loader runs, because both read the user level code from it for
        // every row.
        schoolMaster = new SchoolMaster(getActivity());

        footer.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());
        ((TextView) rootView.findViewById(R.id.loginState)).setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

        TextView daily = (TextView) rootView.findViewById(R.id.daily);
        daily.setText(getResourceLanguageByKey("daily_MDM_report"));
        daily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), WelcomeActivity.class);
                // Maps the user level to a WelcomeActivity screen: above 4 gives "6", exactly 3
                // gives "5", and any other value (for example 4, 2 or 1) gives "4". The monthly
                // tab uses the same mapping; only the EntryType extra differs.
                i.putExtra("displayPosition", Integer.parseInt(schoolMaster.getUserLevelCode()) > 4 ? "6" : Integer.parseInt(schoolMaster.getUserLevelCode()) == 3 ? "5" : "4");
                i.putExtra("EntryType", "D");
                v.getContext().startActivity(i);
            }
        });
        TextView monthly = (TextView) rootView.findViewById(R.id.monthly);
        monthly.setText(getResourceLanguageByKey("monthly_MDM_report"));
        monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), WelcomeActivity.class);
                i.putExtra("displayPosition", Integer.parseInt(schoolMaster.getUserLevelCode()) > 4 ? "6" : Integer.parseInt(schoolMaster.getUserLevelCode()) == 3 ? "5" : "4");
                i.putExtra("EntryType", "M");
                v.getContext().startActivity(i);
            }
        });

        // The two checks are independent and use contains. "D" loads daily rows and marks the
        // daily tab; "M" does the same for monthly. A value with neither letter loads nothing and
        // leaves both tab drawables as laid out.
        if (EntryType.contains("D")) {
            loadDailyListView();
            daily.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_selected, 0, 0, 0);
            monthly.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if (EntryType.contains("M")) {
            loadMonthlyListView();
            daily.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            monthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_selected, 0, 0, 0);
        }

        ((TextView) rootView.findViewById(R.id.heading)).setText(Html.fromHtml("<b>" + getResourceLanguageByKey("report") + "</b><br/><small>"
                + schoolMaster.getUserName() + "</small>"));
        ExpandableListView listView = (ExpandableListView) rootView.findViewById(R.id.listView);
        // Built only after a loader has filled groups, from that same SparseArray.
        MDMDailyExpandableListAdapter mDailyListAdapter = new MDMDailyExpandableListAdapter(getActivity(), groups, listView);
        listView.setAdapter(mDailyListAdapter);
        // With no school records there is no group 0, so expanding is skipped.
        if (mDailyListAdapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the handles opened in onCreateView before super.onDestroy() runs.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
