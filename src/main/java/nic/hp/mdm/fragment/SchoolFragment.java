/*
 * Builds an expandable list of reporting figures from the local SQLite school-user table and lets
 * the user filter it by reporting status with a spinner. Rows are grouped by school, block or
 * district name, chosen by the signed-in user's level code. onCreateView opens the database and
 * reads EntryType and status from the fragment arguments. It then sets up labels, the feedback
 * footer and the SMS button, and calls loadListView for daily entries or loadMonthlyListView
 * otherwise. Both loaders fill the shared groups array, which SchoolExpandableListAdapter shows in
 * listView; a spinner change rebuilds the list through loadOnChangeSpinner, and onDestroy closes
 * the database handles opened in onCreateView.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import nic.hp.mdm.R;
import nic.hp.mdm.adapter.SchoolExpandableListAdapter;
import nic.hp.mdm.adapter.SchoolGroup;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

/**
 * Relies on members inherited from BaseFragment, such as status, schoolMaster, stateMaster,
 * dbHelper, dbReader and dbWriter, plus helpers like getLanguage and getResourceLanguageByKey.
 * onCreateView assigns several of these, so the loaders must not run before it.
 */
public class SchoolFragment extends BaseFragment {

    /**
     * Group index to group data, filled by the loaders with keys 0, 1, 2 and so on in query order.
     * The same instance is handed to every new adapter, so it must be cleared before a reload
     * rather than replaced.
     */
    private SparseArray<SchoolGroup> groups = new SparseArray<SchoolGroup>();
    /**
     * Rebuilt on every reload so it always wraps the current contents of groups and the list view.
     */
    private SchoolExpandableListAdapter adapter;
    protected TextView isReportedTextView;
    private ExpandableListView listView;
    /**
     * Selects which loader runs: any value containing "D" takes the daily path, anything else the
     * monthly path. Defaults to daily when the fragment arguments carry no EntryType.
     */
    private String EntryType = "D";
    /**
     * Its item positions double as status codes: choosing position 2 sets status to "2", which the
     * loaders treat as the not-yet-reported filter.
     */
    protected Spinner SpinnerStatus;
    /**
     * Kept as a field so the views looked up in onCreateView come from the layout inflated there.
     */
    protected View rootView;

    /**
     * Starts with status "0", the unfiltered case, which also becomes the spinner's first selected
     * position unless the arguments supply another status.
     */
    public SchoolFragment() {
        status = "0";
    }

    /**
     * Fills the status spinner from the language resources; it has to run before setSelection in
     * onCreateView, since a selection index needs items to point at.
     */
    private void _intStatusSpinner() {
        // The order of the strings returned for the "status" key must match the codes the loaders
        // test, because the selected position is turned straight into the status string.
        ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, getResourceLanguageByMultipleKey("status"));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpinnerStatus.setAdapter(dataAdapter);
    }

    /**
     * Fills groups with the daily-reporting view. First it picks a grouping column from the user
     * level and language and runs a GROUP BY query for the distinct names. Then, for each name, it
     * runs a second query for the matching rows and turns each row into one child entry. Both
     * queries apply the same status filter, so a group only appears when at least one of its rows
     * passes that filter.
     */
    private void loadListView() {
        Cursor cursor;
        Cursor c;
        String query;
        SQLiteDatabase db;
        String columnName;
        // status "1": reported only, "2": not yet reported, otherwise all
        if (getLanguage() == 0) {
            // Level code 3 groups by school name. Integer.parseInt throws NumberFormatException if
            // the stored level code is not a plain integer, and this parse is repeated in every
            // branch below.
            if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                // "2" is tested before "1", so a status string holding both digits takes the
                // not-reported filter.
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    // Keeps names where the daily reported count is below the total. For example,
                    // TotalSchools "5" with DailyReported "3" gives 2 and is kept, while "5" with
                    // "5" gives 0 and is dropped. Both columns are CAST because they hold text.
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    // Keeps names with at least one daily report: DailyReported "0" is dropped,
                    // and "1" or more is kept.
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(DailyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    // Status "0" or any other value without "1" or "2" applies no filter; GROUP BY
                    // makes each name appear once, and ORDER BY sorts the group headers.
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                // Level code 2 groups by block name, with the same three status filters as the
                // school case.
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(DailyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                // Level code 1 groups by district name.
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(DailyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else {
                // Any other level code falls back to grouping by school name, like level 3, but
                // the per-group query below applies no status filter for these levels.
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(DailyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            }
            // Both language branches read through the shared readable handle opened in
            // onCreateView.
            db = dbReader;
        } else {
            // Any language value other than 0 switches every name column to its local-language
            // counterpart, with the same level and status rules as the English branch.
            if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(DailyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(DailyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE CAST(DailyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE CAST(DailyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            }
            db = dbReader;
        }
        // No arguments are bound here because the only variable parts are column names from
        // DbHelper constants, which cannot go through placeholders.
        cursor = db.rawQuery(query, null);
        // An empty result leaves groups empty, so the adapter gets no groups and no group is
        // expanded.
        if (cursor != null && cursor.moveToFirst()) {
            // Running group key; it rises by one per distinct name, so keys are 0..n-1 in the sort
            // order of the grouping query.
            int i = 0;
            do {
                // Re-derives the same column the outer query grouped by, from the same level and
                // language rules, so getColumnIndex finds it in the single-column outer cursor.
                if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                    String entity_name;
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL;
                    if (getLanguage() == 0) {
                        columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH;
                    }
                    // The group name is bound as a "?" argument rather than joined into the SQL,
                    // so names containing quotes still match.
                    entity_name = cursor.getString(cursor.getColumnIndex(columnName));
                    // Repeats the outer query's status filter row by row; without it a group would
                    // list rows the chosen status should hide.
                    if (status.contains("2")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? " +
                                "AND (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0", new String[]{entity_name});
                    } else if (status.contains("1")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? AND CAST(DailyReported as int) > 0", new String[]{entity_name});
                    } else {
                        // Unfiltered case: every row sharing this block name becomes a child.
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ?", new String[]{entity_name});
                    }
                } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                    // District-level variant of the same per-group lookup.
                    String entity_name;
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL;
                    if (getLanguage() == 0) {
                        columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH;
                    }
                    entity_name = cursor.getString(cursor.getColumnIndex(columnName));
                    if (status.contains("2")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? " +
                                "AND (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0", new String[]{entity_name});
                    } else if (status.contains("1")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? AND CAST(DailyReported as int) > 0", new String[]{entity_name});
                    } else {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ?", new String[]{entity_name});
                    }
                } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                    // School-level variant; several rows can share one school name and each
                    // becomes its own child.
                    String entity_name;
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    if (getLanguage() == 0) {
                        columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    }
                    entity_name = cursor.getString(cursor.getColumnIndex(columnName));
                    if (status.contains("2")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? " +
                                "AND (CAST(TotalSchools as int)-CAST(DailyReported as int)) > 0", new String[]{entity_name});
                    } else if (status.contains("1")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? AND CAST(DailyReported as int) > 0", new String[]{entity_name});
                    } else {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ?", new String[]{entity_name});
                    }
                } else {
                    // Levels other than 1, 2 and 3 fetch every row with the matching school name
                    // whatever the status, while the outer query has already filtered the set of
                    // names.
                    String entity_name;
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    if (getLanguage() == 0) {
                        columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    }
                    entity_name = cursor.getString(cursor.getColumnIndex(columnName));
                    c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                            " WHERE " + columnName + " = ?", new String[]{entity_name});
                }
                // The header text is the same value used as entity_name, read again from the outer
                // cursor.
                SchoolGroup group = new SchoolGroup(cursor.getString(cursor.getColumnIndex(columnName)));
                // If the per-group query returns nothing, the group is still appended below with
                // empty child lists.
                if (c != null && c.moveToFirst()) {
                    // Language is tested once per group; the loops below then read only English or
                    // only local columns.
                    if (getLanguage() == 0) {
                        do {
                            // Each branch appends exactly one entry to each of name, detail and
                            // isReported, so index k in all three lists describes the same
                            // database row.
                            if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                                group.name.add(" " + getResourceLanguageByKey("label_village_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_panchayat_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH)));
                                group.detail.add(" " + getResourceLanguageByKey("label_school_code") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_type") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_category") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_teachers") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS))
                                );
                                // Stores the raw DailyReported text for this row, unparsed.
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)));

                            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                                // Level 2 rows hold totals, so the child text is a summary. It
                                // shows the teachers column under the "label_beo" label, followed
                                // by total, reported and not-reported counts.
                                group.name.add(" " + getResourceLanguageByKey("label_beo") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS)) + "\n" +
                                        " " + getResourceLanguageByKey("label_total_schools") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS)) + "\n" +
                                        " " + getResourceLanguageByKey("total_reported") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)) + "\n" +
                                        " " + getResourceLanguageByKey("total_not_reported") + ": " + (Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS))) - Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)))));
                                // Empty detail keeps the detail list the same length as name and
                                // isReported.
                                group.detail.add("");
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)));
                            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                                // Same summary layout as level 2, shown under the "label_deo"
                                // label.
                                group.name.add(" " + getResourceLanguageByKey("label_deo") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS)) + "\n" +
                                        " " + getResourceLanguageByKey("label_total_schools") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS)) + "\n" +
                                        " " + getResourceLanguageByKey("total_reported") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)) + "\n" +
                                        " " + getResourceLanguageByKey("total_not_reported") + ": " + (Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS))) - Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)))));
                                group.detail.add("");
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)));
                            } else {
                                // Fallback levels show the full location chain from village up to
                                // state, because these rows are not already narrowed to one block
                                // or district.
                                group.name.add(" " + getResourceLanguageByKey("label_village_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_panchayat_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_block_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_district_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_state_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH)));
                                // The school teachers line is left out here, unlike the level 3
                                // detail.
                                group.detail.add(" " + getResourceLanguageByKey("label_school_code") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_type") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_category") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH))
                                );
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)));

                            }
                        } while (c.moveToNext());
                    } else {
                        do {
                            // Local-language counterpart of the level 3 branch; the teachers line
                            // reads the local teachers column.
                            if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                                group.name.add(" " + getResourceLanguageByKey("label_village_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_panchayat_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL))
                                );
                                group.detail.add(" " + getResourceLanguageByKey("label_school_code") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_type") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_category") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_teachers") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL)));
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)));
                            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                                // Local-language summary for level 2; only the teachers column
                                // switches to local, and the counts are the same numeric columns
                                // as in English.
                                group.name.add(" " + getResourceLanguageByKey("label_beo") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_total_schools") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS)) + "\n" +
                                        " " + getResourceLanguageByKey("total_reported") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)) + "\n" +
                                        " " + getResourceLanguageByKey("total_not_reported") + ": " + (Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS))) - Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)))));
                                group.detail.add("");
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)));
                            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                                group.name.add(" " + getResourceLanguageByKey("label_deo") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_total_schools") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS)) + "\n" +
                                        " " + getResourceLanguageByKey("total_reported") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)) + "\n" +
                                        " " + getResourceLanguageByKey("total_not_reported") + ": " + (Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS))) - Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)))));
                                group.detail.add("");
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)));
                            } else {
                                // Local-language fallback with the full village-to-state chain.
                                group.name.add(" " + getResourceLanguageByKey("label_village_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_panchayat_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_block_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_district_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_state_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL)));
                                group.detail.add(" " + getResourceLanguageByKey("label_school_code") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_type") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_category") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL))
                                );
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED)));
                            }

                        } while (c.moveToNext());
                    }
                }
                // Closes the per-group cursor on every pass, so one cursor per group never stays
                // open across loop iterations.
                if (c != null) {
                    c.close();
                }
                // append suits keys that only grow; with groups cleared beforehand, it simply adds
                // each new group at the end.
                groups.append(i, group);
                i++;
            } while (cursor.moveToNext());
        }
        // Closed after the loop so the outer cursor stays valid while the per-group queries run.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Monthly counterpart of loadListView with the same grouping and child layout, but every
     * filter and reported value uses MonthlyReported instead of DailyReported. It reuses the
     * column chosen for the grouping query for the per-group lookups instead of re-deriving it.
     */
    private void loadMonthlyListView() {
        Cursor cursor;
        String columnName;
        String query;
        Cursor c;
        // Language 0 selects English name columns; any other value selects local ones.
        if (getLanguage() == 0) {
            if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    // Example: TotalSchools "8" with MonthlyReported "8" gives 0 and is excluded;
                    // "8" with "6" gives 2 and is kept.
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    // Keeps names with at least one monthly report.
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(MonthlyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH;
                    // Block-level grouping for level code 2 with the monthly not-reported filter.
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(MonthlyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH;
                    // District-level grouping for level code 1.
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE CAST(MonthlyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    // Unknown level codes group by school name, as in the daily loader.
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE CAST(MonthlyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            }
        } else {
            if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    // Local-language school-name grouping; later branches mirror the English ones
                    // with local columns.
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(MonthlyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(MonthlyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(MonthlyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            } else {
                if (status.contains("2")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else if (status.contains("1")) {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " WHERE  CAST(MonthlyReported as int) > 0 GROUP BY " + columnName + " ORDER BY " + columnName;
                } else {
                    columnName = DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL;
                    query = "SELECT " + columnName + " FROM " + DbHelper.TABLE_NAME_SCHOOL_USER + " GROUP BY " + columnName + " ORDER BY " + columnName;
                }
            }
        }
        // Runs on the readable handle opened in onCreateView; a null or empty cursor leaves groups
        // empty.
        cursor = dbReader.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                String entity_name;
                // columnName still holds the grouping column from above, so the same column serves
                // as the filter key for each name.
                if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                    entity_name = cursor.getString(cursor.getColumnIndex(columnName));
                    // Same status precedence as the grouping query, "2" before "1", so groups and
                    // their children agree on the filter.
                    if (status.contains("2")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? " +
                                "AND (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0", new String[]{entity_name});
                    } else if (status.contains("1")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? AND CAST(MonthlyReported as int) > 0", new String[]{entity_name});
                    } else {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ?", new String[]{entity_name});
                    }
                } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                    entity_name = cursor.getString(cursor.getColumnIndex(columnName));
                    if (status.contains("2")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? " +
                                "AND (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0", new String[]{entity_name});
                    } else if (status.contains("1")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? AND CAST(MonthlyReported as int) > 0", new String[]{entity_name});
                    } else {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ?", new String[]{entity_name});
                    }
                } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                    entity_name = cursor.getString(cursor.getColumnIndex(columnName));
                    if (status.contains("2")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? " +
                                "AND (CAST(TotalSchools as int)-CAST(MonthlyReported as int)) > 0", new String[]{entity_name});
                    } else if (status.contains("1")) {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ? AND CAST(MonthlyReported as int) > 0", new String[]{entity_name});
                    } else {
                        c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                                " WHERE " + columnName + " = ?", new String[]{entity_name});
                    }
                } else {
                    entity_name = cursor.getString(cursor.getColumnIndex(columnName));
                    // Fallback levels list all rows with the name, whatever the status.
                    c = dbReader.rawQuery("SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER +
                            " WHERE " + columnName + " = ?", new String[]{entity_name});
                }
                // Group header comes straight from the grouped name.
                SchoolGroup group = new SchoolGroup(cursor.getString(cursor.getColumnIndex(columnName)));
                // Groups whose lookup returns no rows are still appended, with no children.
                if (c != null && c.moveToFirst()) {
                    if (getLanguage() == 0) {
                        do {
                            if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                                group.name.add(" " + getResourceLanguageByKey("label_village_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_panchayat_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH)));
                                group.detail.add(" " + getResourceLanguageByKey("label_school_code") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_type") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_category") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_teachers") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS))
                                );
                                // The monthly reported value is what each child records, not the
                                // daily one.
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)));

                            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                                // Not-reported here is TotalSchools minus MonthlyReported: for
                                // example, "10" and "4" show 6.
                                group.name.add(" " + getResourceLanguageByKey("label_beo") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS)) + "\n" +
                                        " " + getResourceLanguageByKey("label_total_schools") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS)) + "\n" +
                                        " " + getResourceLanguageByKey("total_reported") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)) + "\n" +
                                        " " + getResourceLanguageByKey("total_not_reported") + ": " + (Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS))) - Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)))));
                                // Empty detail keeps the three child lists the same length.
                                group.detail.add("");
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)));

                            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                                group.name.add(" " + getResourceLanguageByKey("label_deo") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS)) + "\n" +
                                        " " + getResourceLanguageByKey("label_total_schools") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS)) + "\n" +
                                        " " + getResourceLanguageByKey("total_reported") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)) + "\n" +
                                        " " + getResourceLanguageByKey("total_not_reported") + ": " + (Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS))) - Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)))));
                                group.detail.add("");
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)));

                            } else {
                                // The full location chain is used for fallback levels, just as in
                                // the daily loader.
                                group.name.add(" " + getResourceLanguageByKey("label_village_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_panchayat_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_block_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_district_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_state_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH)));
                                group.detail.add(" " + getResourceLanguageByKey("label_school_code") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_type") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_category") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH)));
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)));

                            }

                        } while (c.moveToNext());
                    } else {
                        // Local-language pass; only the text columns change, and the count columns
                        // stay the same.
                        do {
                            if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
                                group.name.add(" " + getResourceLanguageByKey("label_village_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_panchayat_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL))
                                );
                                group.detail.add(" " + getResourceLanguageByKey("label_school_code") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_type") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_category") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_teachers") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL)));
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)));
                            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
                                // Local-language level 2 summary reading the local teachers
                                // column.
                                group.name.add(" " + getResourceLanguageByKey("label_beo") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_total_schools") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS)) + "\n" +
                                        " " + getResourceLanguageByKey("total_reported") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)) + "\n" +
                                        " " + getResourceLanguageByKey("total_not_reported") + ": " + (Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS))) - Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)))));
                                group.detail.add("");
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)));
                            } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
                                group.name.add(" " + getResourceLanguageByKey("label_deo") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_total_schools") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS)) + "\n" +
                                        " " + getResourceLanguageByKey("total_reported") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)) + "\n" +
                                        " " + getResourceLanguageByKey("total_not_reported") + ": " + (Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS))) - Integer.parseInt(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)))));
                                group.detail.add("");
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)));
                            } else {
                                group.name.add(" " + getResourceLanguageByKey("label_village_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_panchayat_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_block_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_district_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_state_name") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL)));
                                group.detail.add(" " + getResourceLanguageByKey("label_school_code") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_type") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL)) + "\n" +
                                        " " + getResourceLanguageByKey("label_school_category") + ": " + c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL))
                                );
                                group.isReported.add(c.getString(c.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED)));
                            }

                        } while (c.moveToNext());
                    }
                }
                // The per-group cursor is closed before the next name is read, whether or not it
                // returned rows.
                if (c != null) {
                    c.close();
                }

                // Keys go up in step with the grouping query's row order.
                groups.append(i, group);
                i++;
            } while (cursor.moveToNext());
        }
        // The outer cursor is closed only after all per-group queries have finished using its
        // values.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Rebuilds the list after a status change. It clears groups, reloads them with the current
     * status and EntryType, and puts a fresh adapter on the list view.
     */
    private void loadOnChangeSpinner() {
        // Without clearing, groups from the previous status whose keys are above the new count
        // would remain and show stale rows when the new result is shorter.
        this.groups.clear();
        // Uses the same daily-or-monthly rule as onCreateView.
        if (EntryType.contains("D")) {
            this.loadListView();
        } else {
            this.loadMonthlyListView();
        }
        // A new adapter is built instead of reusing the old one, so the view picks up the refilled
        // groups.
        adapter = new SchoolExpandableListAdapter(getActivity(), this.groups, this.listView);
        listView.setAdapter(adapter);
        // Expands the first group only when one exists, so an empty result leaves the list
        // collapsed and empty.
        if (adapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }
    }

    /**
     * Opens the database and builds the views in an order that later steps depend on. schoolMaster
     * and stateMaster must exist before the level and time checks, the spinner must be filled
     * before its selection is set, and listView must be found before the first adapter is built.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These handles are kept in the inherited fields so the loaders and onDestroy share them.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        // dbReader is the handle both loaders query; dbWriter is opened here and closed in
        // onDestroy.
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_school, container, false);
        // Its level code drives the grouping column, the child layout and which controls are
        // visible.
        schoolMaster = new SchoolMaster(getActivity());

        TextView footer = rootView.findViewById(R.id.footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View v) {
                // The recipient address and subject both come from language resource keys rather
                // than fixed strings.
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setData(Uri.parse("mailto:"));
                Email.setType("text/plain");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResourceLanguageByKey("feed_back_email")});
                Email.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                // A null chooser title leaves the system default heading.
                Intent chooser = Intent.createChooser(Email, null);
                startActivity(chooser);
            }
        });
        // Built from the current state value; it provides the state name, the SMS number and the
        // alert cut-off times used below.
        stateMaster = new StateMaster(getActivity(), getState());
        footer.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());
        TextView mTitleTextView = rootView.findViewById(R.id.loginState);
        // Title shows the app name and the state name separated by a comma.
        mTitleTextView.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());
        TextView heading = rootView.findViewById(R.id.heading);
        heading.setText(getResourceLanguageByKey("schools"));
        // Arguments are optional; without them EntryType stays "D" and status stays "0".
        Bundle bundle = this.getArguments();
        // A null EntryType argument is ignored, so the default is kept.
        if (bundle != null && bundle.getString("EntryType") != null) {
            EntryType = bundle.getString("EntryType");
        }
        // Default label for the SMS action; levels 1 and 2 overwrite it below.
        isReportedTextView = rootView.findViewById(R.id.isReported);
        isReportedTextView.setText(getResourceLanguageByKey("reported_no_send_sms"));
        // The listener is attached for every level, but the view is only made visible for levels 1
        // to 3 inside the alert window.
        isReportedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When _hasHoliday returns true, checkforHoliday handles the tap and no SMS is
                // sent from here.
                if (_hasHoliday()) {
                    checkforHoliday();
                } else {
                    // Sends the fixed message text to the state's configured SMS number.
                    sendReportingBySmsManager(stateMaster.getSMSPhoneNumber(), "MDM Z en-US");
                }

            }
        });
        // Shows whether the list is daily or monthly.
        TextView reportingType = rootView.findViewById(R.id.reportingType);

        reportingType.setText(getResourceLanguageByKey("daily_meal_served"));
        // Hidden by default; only levels 1 to 3 make it visible below.
        reportingType.setVisibility(View.GONE);

        // This label checks for "M", while the loaders check for "D", so an EntryType holding
        // neither shows the daily label but loads the monthly list.
        reportingType.setText(getResourceLanguageByKey((EntryType.contains("M") ? "montly_enrolment_served" : "daily_meal_served")));

        // Must be a decimal index inside the spinner's item range, because setSelection below
        // parses it with Integer.parseInt.
        if (bundle != null && bundle.getString("status") != null) {
            status = bundle.getString("status");
        }

        SpinnerStatus = rootView.findViewById(R.id.SpinnerStatus);
        // Fills the spinner before setSelection, which needs items to select.
        _intStatusSpinner();

        // Both controls start hidden; the level branches below turn them on, so users with other
        // level codes see neither.
        isReportedTextView.setVisibility(View.GONE);
        SpinnerStatus.setVisibility(View.GONE);
        // Level 3 keeps the default SMS label.
        if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
            reportingType.setVisibility(View.VISIBLE);
            // The SMS button only appears when isTimeBetweenTwoTime accepts the current time
            // against the state's alert cut start and end.
            if (isTimeBetweenTwoTime(stateMaster.getAlertCutStartTime(), stateMaster.getAlertCutEndTime())) {
                isReportedTextView.setVisibility(View.VISIBLE);
            }
            SpinnerStatus.setVisibility(View.VISIBLE);

        } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
            reportingType.setVisibility(View.VISIBLE);
            if (isTimeBetweenTwoTime(stateMaster.getAlertCutStartTime(), stateMaster.getAlertCutEndTime())) {
                isReportedTextView.setVisibility(View.VISIBLE);
            }
            SpinnerStatus.setVisibility(View.VISIBLE);
            // Level 2 replaces the SMS label with the block-specific text.
            isReportedTextView.setText(getResourceLanguageByKey("send_sms_to_not_reported_block"));
        } else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
            reportingType.setVisibility(View.VISIBLE);
            // Level 1 gets the district-specific SMS label; its visibility follows the same time
            // check.
            isReportedTextView.setText(getResourceLanguageByKey("send_sms_to_not_reported_district"));
            SpinnerStatus.setVisibility(View.VISIBLE);
            if (isTimeBetweenTwoTime(stateMaster.getAlertCutStartTime(), stateMaster.getAlertCutEndTime())) {
                isReportedTextView.setVisibility(View.VISIBLE);
            }

        }
        // Selects the position matching status. A non-numeric status throws NumberFormatException,
        // and the spinner needs a position within its item count.
        SpinnerStatus.setSelection(Integer.parseInt(status));
        // Attached after setSelection, but a Spinner still reports its selection once laid out, so
        // this listener can trigger a second load after the direct load below.
        SpinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position becomes the new status code: 0 is all, 1 is reported and 2 is not yet
                // reported, matching the loaders' filters.
                status = position + "";
                loadOnChangeSpinner();
                if (status.contains("1")) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Must be found before an adapter is built, because both this method and
        // loadOnChangeSpinner pass it to SchoolExpandableListAdapter.
        listView = rootView.findViewById(R.id.listView);
        // Initial load with the status taken from the arguments or the constructor default.
        if (EntryType.contains("D")) {
            this.loadListView();
        } else {
            this.loadMonthlyListView();
        }
        // The adapter takes the groups array just filled by the loader.
        adapter = new SchoolExpandableListAdapter(getActivity(), this.groups, this.listView);
        listView.setAdapter(adapter);
        // Guard keeps expandGroup from being called when no groups were loaded.
        if (adapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }
        return rootView;
    }

    /**
     * Releases the database handles opened in onCreateView; the loaders must not run after this.
     */
    @Override
    public void onDestroy() {
        // Reader and writer are closed before the helper that created them.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
