/*
 * Turns the list of NavDrawerItem objects into drawer rows, setting each item's title into the
 * row's title TextView. Positions serve as ids, and the list is kept by reference, not copied
 * here.
 */
package nic.hp.mdm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nic.hp.mdm.R;
import nic.hp.mdm.model.NavDrawerItem;

/**
 * Shows the titles of the navigation drawer's entries.
 */
public class NavDrawerListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without adding it. Recycled rows only get their title reset.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        ((TextView) convertView.findViewById(R.id.title)).setText(navDrawerItems.get(position).getTitle());
        return convertView;
    }
}
