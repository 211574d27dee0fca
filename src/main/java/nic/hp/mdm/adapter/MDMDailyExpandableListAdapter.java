/*
 * Feeds an ExpandableListView from a SparseArray of MDMDailyGroup. Each group row shows the
 * group's string, with a check mark that follows its expansion. Each child row pairs an entry of
 * the group's month list with the HTML text at the same index of its schoolName list. Expanding a
 * group collapses the one opened before, through the list view passed in.
 */
package nic.hp.mdm.adapter;

import android.app.Activity;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import nic.hp.mdm.R;

/**
 * One group a school; each child shows one entry: its date or month and its details. The details
 * are HTML, and a "\n" in them is a line break.
 */
public class MDMDailyExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * SparseArray.get takes a key, not an index, so the array must hold the keys 0 to size()-1. A
     * missing key gives null, and the row code then throws NullPointerException.
     */
    private final SparseArray<MDMDailyGroup> groups;
    public LayoutInflater inflater;
    public Activity activity;
    public int lastGroupPosition = -1;
    public ExpandableListView expendListView;

    public MDMDailyExpandableListAdapter(Activity act, SparseArray<MDMDailyGroup> groups, ExpandableListView expendListView) {
        activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
        this.expendListView = expendListView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // schoolName and month are read at the same index, and the child count comes from month,
        // so schoolName must be at least as long.
        return groups.get(groupPosition).schoolName.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A given row is reused. In the details, each "\n" becomes <br/> before Html.fromHtml,
        // because HTML parsing folds a plain newline into a space.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exp_row_mdm_entry, null);
        }
        ((TextView) convertView.findViewById(R.id.month)).setText(groups.get(groupPosition).month.get(childPosition));
        ((TextView) convertView.findViewById(R.id.details)).setText(Html.fromHtml(((String) getChild(groupPosition, childPosition)).replace("\n", "<br/>")));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).month.size();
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
    public void onGroupExpanded(int groupPosition) {
        // Keeps at most one group expanded
        if (groupPosition != lastGroupPosition) {
            // On the first expansion lastGroupPosition is -1, which names no group. Re-expanding
            // the open group skips the collapse.
            expendListView.collapseGroup(lastGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        lastGroupPosition = groupPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The inflated root is cast to CheckedTextView, so exp_row_group must have one as its
            // root.
            convertView = inflater.inflate(R.layout.exp_row_group, null);
        }
        ((CheckedTextView) convertView).setText(groups.get(groupPosition).string);
        ((CheckedTextView) convertView).setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
