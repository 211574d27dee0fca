/*
 * Fills a list row for each school by reading three parallel lists at the row's position. Each row
 * shows the school's name and code, followed by a localized "total_serverd" label and the school's
 * total. The label is fetched from the language resource table on every getView call, with the
 * "language" preference choosing the base or local column.
 */
package nic.hp.mdm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nic.hp.mdm.R;
import nic.hp.mdm.model.DbHelper;

@SuppressLint("ViewHolder")
public class SchoolListingAdapter
        extends ArrayAdapter<String> {
    private List<String> schoolCode;
    private List<String> schoolName;
    private List<String> total;
    protected DbHelper dbHelper;
    protected SQLiteDatabase dbReader;
    protected SQLiteDatabase dbWriter;
    private final Activity context;

    /**
     * schoolName is passed to ArrayAdapter, so the row count is its size. schoolCode and total
     * need at least as many entries, or getView throws for the extra positions.
     */
    public SchoolListingAdapter(Activity context, List<String> schoolCode, List<String> schoolName, List<String> total) {
        super(context,
                R.layout.school_listing_adapter,
                schoolName);
        this.context =
                context;
        this.schoolCode =
                schoolCode;
        this.schoolName =
                schoolName;
        this.total =
                total;


        this.dbHelper =
                new DbHelper(
                        context);
        this.dbReader =
                this.dbHelper.getReadableDatabase();
        this.dbWriter =
                this.dbHelper.getWritableDatabase();
    }


    /**
     * A value of 0, which is also the default when the preference is unset, selects the base
     * resource column. Any other value selects the local column.
     */
    protected int getLanguage() {
        return
                PreferenceManager.
                        getDefaultSharedPreferences(this.
                                context).
                        getInt(
                                "language",
                                0);
    }


    /**
     * Takes the first row for the key in numeric sequence order, then reads the base or local
     * column according to getLanguage. It returns "" when the key has no row.
     */
    protected String getResourceLanguageByKey(String resource_key) {
        String resourceValue =
                "";
        Cursor cursorLanguageResourceMaster = null;

        cursorLanguageResourceMaster =
                this.dbReader.query(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, new String[]{DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE, DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE}, " ResourceKey = ?", new String[]{resource_key}, null, null, " CAST(sequence as integer)  asc ");
        if ((cursorLanguageResourceMaster != null) &&
                (cursorLanguageResourceMaster.getCount() > 0) &&
                (cursorLanguageResourceMaster.moveToFirst())) {
            if (getLanguage() == 0) {
                resourceValue =
                        cursorLanguageResourceMaster.getString(
                                cursorLanguageResourceMaster.getColumnIndex(
                                        DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE));
            } else {
                resourceValue =
                        cursorLanguageResourceMaster.getString(
                                cursorLanguageResourceMaster.getColumnIndex(
                                        DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE));
            }
        }

        // Closed after both the found and not-found paths. Unlike the expandable adapter, this
        // close has no null guard.
        cursorLanguageResourceMaster.close();
        return resourceValue;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(
            int position, View view, ViewGroup parent) {
        LayoutInflater inflater =
                this.context.getLayoutInflater();

        // A new row is inflated on every call and the recycled view is ignored, which is what the
        // ViewHolder suppression on the class covers.
        View rowView =
                inflater.inflate(
                        R.layout.school_listing_adapter,
                        null,
                        false);
        TextView txtTitle =
                (TextView)
                        rowView.findViewById(
                                R.id.name);

        // For example, with name "A", code "12", label "Total" and total "30", the row reads "A
        // (12) ", then "Total #30" on a second line.
        txtTitle.setText(
                this.schoolName.get(
                        position) +
                        " (" +
                        this.schoolCode.get(
                                position) +
                        ") \n" +
                        getResourceLanguageByKey(
                                "total_serverd") +
                        " #" +
                        this.total.get(
                                position));
        return rowView;
    }
}
