/*
 * Drives a two-level dashboard list whose groups come from a SparseArray of DashboardGroup and
 * whose children show per-school report figures. Each child row reads six parallel string lists in
 * its group at the child position and hides any figure whose string is empty. Expanding a group
 * collapses the one expanded before, which is tracked in lastGroupPosition, so these callbacks
 * keep at most one group open. Header labels are localized from the database through
 * getResourceLanguageByKey, using the language index stored in shared preferences.
 */
package nic.hp.mdm.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import nic.hp.mdm.R;
import nic.hp.mdm.model.DbHelper;

public class DashboardExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Keyed by group position. getGroup and the child accessors call get(position), so keys must
     * run from 0 to size-1, or a lookup returns null.
     */
    private final SparseArray<DashboardGroup> groups;
    public LayoutInflater inflater;
    public Activity activity;
    /**
     * -1 means no group has been expanded yet.
     */
    public  int lastGroupPosition = -1;
    public ExpandableListView expendListView;
    protected DbHelper dbHelper;
    protected SQLiteDatabase dbReader;
    protected SQLiteDatabase dbWriter;

    public DashboardExpandableListAdapter(Activity act, SparseArray<DashboardGroup> groups, ExpandableListView expendListView) {
        activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
        this.expendListView = expendListView;
        dbHelper = new DbHelper(activity);
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the totalSchool entry; the figures for the same child are read through the
        // getTotal* methods.
        return groups.get(groupPosition).totalSchool.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are a constant 0 and hasStableIds returns false, so the list does not rely on ids.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // All six values are read up front, so every list in the group needs an entry at
        // childPosition, or get throws IndexOutOfBoundsException.
        final String dailyReportedC = (String) getTotalDailyReported(groupPosition, childPosition);
        final String dailyNotReportedC = (String) getTotalDailyNotReported(groupPosition, childPosition);
        final String totalmealServedC = (String) getTotalmealServed(groupPosition, childPosition);
        final String monthlyReportedC = (String) getTotalMonthlyReported(groupPosition, childPosition);
        final String monthlyNotReportedC = (String) getTotalMonthlyNotReported(groupPosition, childPosition);
        final String enrollmentC = (String) getTotalEnrollment(groupPosition, childPosition);

        // Recycled views keep their earlier visibility, so each field below sets VISIBLE or GONE
        // explicitly.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exp_row_dashboard, null);
        }
        TextView txtTotalDailyReported = (TextView) convertView.findViewById(R.id.dailyReported);
        // An empty string hides the field instead of showing a blank, so a school with no daily
        // count loses that line.
        if (dailyReportedC.length() > 0) {
            txtTotalDailyReported.setText(dailyReportedC);
            txtTotalDailyReported.setVisibility(View.VISIBLE);
        } else {
            txtTotalDailyReported.setVisibility(View.GONE);
        }

        TextView txtTotalDailyNotReported = (TextView) convertView.findViewById(R.id.dailyNotReported);
        if (dailyNotReportedC.length() > 0) {
            txtTotalDailyNotReported.setText(dailyNotReportedC);
            txtTotalDailyNotReported.setVisibility(View.VISIBLE);
        } else {
            txtTotalDailyNotReported.setVisibility(View.GONE);
        }

        TextView txtTotalmealServed = (TextView) convertView.findViewById(R.id.totalmealServed);
        if (totalmealServedC.length() > 0) {
            txtTotalmealServed.setText(totalmealServedC);
            txtTotalmealServed.setVisibility(View.VISIBLE);
        } else {
            txtTotalmealServed.setVisibility(View.GONE);
        }

        TextView txtTotalMonthlyReported = (TextView) convertView.findViewById(R.id.monthlyReported);
        if (monthlyReportedC.length() > 0) {
            txtTotalMonthlyReported.setText(monthlyReportedC);
            txtTotalMonthlyReported.setVisibility(View.VISIBLE);
        } else {
            txtTotalMonthlyReported.setVisibility(View.GONE);
        }

        TextView txtTotalMonthlyNotReported = (TextView) convertView.findViewById(R.id.monthlyNotReported);
        if (monthlyNotReportedC.length() > 0) {
            txtTotalMonthlyNotReported.setText(monthlyNotReportedC);
            txtTotalMonthlyNotReported.setVisibility(View.VISIBLE);
        } else {
            txtTotalMonthlyNotReported.setVisibility(View.GONE);
        }
        TextView txtTotalEnrollment = (TextView) convertView.findViewById(R.id.enrollment);
        if (enrollmentC.length() > 0) {
            txtTotalEnrollment.setText(enrollmentC);
            txtTotalEnrollment.setVisibility(View.VISIBLE);
        } else {
            txtTotalEnrollment.setVisibility(View.GONE);
        }
        TextView txtTotalDailyHeader = (TextView) convertView.findViewById(R.id.daily);
        txtTotalDailyHeader.setText(getResourceLanguageByKey("monthly_MDM_report"));
        TextView txtTotalMonthlyHeader = (TextView) convertView.findViewById(R.id.monthly);
        txtTotalMonthlyHeader.setText(getResourceLanguageByKey("daily_MDM_report"));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count comes from totalSchool alone, so the other lists in the group must be at
        // least as long.
        return groups.get(groupPosition).totalSchool.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Collapsing the previous group before recording the new one gives accordion behaviour;
        // expanding the same group again skips the collapse.
        if (groupPosition != lastGroupPosition) {
            expendListView.collapseGroup(lastGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        lastGroupPosition = groupPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exp_row_dashboard_group, null);
        }
        // The group layout's root must be a CheckedTextView; its checked state mirrors isExpanded
        // and acts as an open or closed indicator.
        DashboardGroup group = (DashboardGroup) getGroup(groupPosition);
        ((CheckedTextView) convertView).setText(group.string);
        ((CheckedTextView) convertView).setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows only display figures and cannot be selected.
        return false;
    }

    /**
     * Language index from default shared preferences: 0, also the default when unset, picks the
     * base value, and any other number picks the local one.
     */
    protected int getLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(
                activity).getInt(
                "language", 0);
    }

    /**
     * Returns the first row for the key, ordered by sequence read as an integer, in the chosen
     * language column; it returns an empty string when the key has no rows.
     */
    protected String getResourceLanguageByKey(String resourcekey) {
        String languageValue;

        String[] projection_language_english = {DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE,
                DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE};

        String selection = "ResourceKey = ?";
        Cursor c_language_english = dbReader.query(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, // The table to query
                projection_language_english, selection, // The columns for the WHERE clause
                new String[]{resourcekey}, null, null, "CAST(sequence as integer)  asc"// The sort order
        );

        if (c_language_english != null && c_language_english.getCount() > 0 && c_language_english.moveToFirst()) {
            languageValue = c_language_english.getString(getLanguage() == 0 ? c_language_english.getColumnIndex(
                    DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE) : c_language_english.getColumnIndex(
                    DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));

        } else {

            languageValue = "";

        }
        c_language_english.close();
        return languageValue;
    }

    /**
     * Each getTotal* accessor returns the value at the same child position from one of the group's
     * parallel lists.
     */
    public Object getTotalMonthlyNotReported(int groupPosition, int childPosition) {
        return groups.get(groupPosition).monthlyNotReported.get(childPosition);
    }

    public Object getTotalMonthlyReported(int groupPosition, int childPosition) {
        return groups.get(groupPosition).monthlyReported.get(childPosition);
    }

    public Object getTotalmealServed(int groupPosition, int childPosition) {
        return groups.get(groupPosition).totalmealServed.get(childPosition);
    }

    public Object getTotalDailyReported(int groupPosition, int childPosition) {
        return groups.get(groupPosition).dailyReported.get(childPosition);
    }

    public Object getTotalDailyNotReported(int groupPosition, int childPosition) {
        return groups.get(groupPosition).dailyNotReported.get(childPosition);
    }

    public Object getTotalEnrollment(int groupPosition, int childPosition) {
        return groups.get(groupPosition).enrollment.get(childPosition);
    }
}
