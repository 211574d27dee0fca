/*
 * Lists the user's schools as checkboxes and lets a tap make that school the single reporting
 * school. getView builds each row from four parallel lists indexed by position and keeps the
 * school code in the checkbox tag. A click passes that code to setReportingSchool, which rewrites
 * the school user table in one transaction. It then shows a localized toast from
 * getResourceLanguageByKey and returns to WelcomeActivity. Both database handles are opened in the
 * constructor from one DbHelper.
 */
package nic.hp.mdm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.List;

import nic.hp.mdm.R;
import nic.hp.mdm.WelcomeActivity;
import nic.hp.mdm.model.DbHelper;

@SuppressLint({"ViewHolder", "InflateParams"})
public class ChooseSchoolAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private List<String> schoolCode;
    private List<String> schoolName;
    private List<String> schoolDetail;
    private List<String> isReporting;
    protected DbHelper dbHelper;
    protected SQLiteDatabase dbReader;
    protected SQLiteDatabase dbWriter;

    // The four lists must be the same length, since getView reads each at the same position; the
    // row count comes from schoolName.
    public ChooseSchoolAdapter(Activity context, List<String> schoolCode, List<String> schoolName, List<String> schoolDetail, List<String> isReporting) {
        super(context, R.layout.choose_school_adapter, schoolName);
        this.context = context;
        this.schoolCode = schoolCode;
        this.schoolName = schoolName;
        this.schoolDetail = schoolDetail;
        this.isReporting = isReporting;
        dbHelper = new DbHelper(context);
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();
    }

    // Marks only the given school as the reporting school
    private boolean setReportingSchool(String updateSchoolCode) {

        // Stays false unless the transaction commits, so any exception reports failure.
        boolean b = false;
        try {

            dbWriter.beginTransaction();

            ContentValues valuesReporting_school = new ContentValues();
            // Clearing every row first keeps at most one reporting school. If no row has the given
            // code, all rows end up false and the method still returns true.
            valuesReporting_school.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "false");
            dbWriter.update(DbHelper.TABLE_NAME_SCHOOL_USER,
                    valuesReporting_school, null, null);

            // put replaces the value under the same key, so the reused ContentValues now sets
            // "true" on the matching row only.
            valuesReporting_school.put(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING, "true");
            dbWriter.update(DbHelper.TABLE_NAME_SCHOOL_USER,
                    valuesReporting_school, "SchoolCode = ?", new String[]{updateSchoolCode});

            valuesReporting_school.clear();

            dbWriter.setTransactionSuccessful();
            dbWriter.endTransaction();
            b = true;

        } catch (Exception e) {
            // Ending without setTransactionSuccessful rolls back both updates.
            dbWriter.endTransaction();
        }

        return b;

    }

    // Language index saved in default shared preferences. 0, also the default when unset, selects
    // the base value; any other number selects the local value.
    protected int getLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getInt(
                "language", 0);
    }

    // Looks up a UI string by key in the language resource table and takes the first row, ordered
    // by sequence read as an integer. It returns an empty string when the key has no rows.
    protected String getResourceLanguageByKey(String resourceKey) {
        String languageValue;
        String[] projection_language_resource_master = {DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_VALUE,
                DbHelper.COLUMN_NAME_LANGUAGE_RESOURCE_MASTER_RESOURCE_LOCAL_VALUE};
        String selection = "ResourceKey = ?";
        Cursor c_language_english = dbReader.query(DbHelper.TABLE_NAME_LANGUAGE_RESOURCE_MASTER, // The table to query
                projection_language_resource_master, selection, // The columns for the WHERE clause
                new String[]{resourceKey}, null, null, "CAST(sequence as integer)  asc"// The sort order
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

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call instead of reusing the passed view, so each row's
        // state is set from scratch.
        View rowView = inflater.inflate(R.layout.choose_school_adapter, null, false);
        CheckBox txtTitle = (CheckBox) rowView.findViewById(R.id.name);

        txtTitle.setTag(schoolCode.get(position));
        // A reporting row is checked and shows the detail text in small type under "name (code)";
        // other rows show only the name and code.
        if (isReporting.get(position).contains("true")) {
            txtTitle.setChecked(true);
            txtTitle.setText(Html.fromHtml(schoolName.get(position) + " (" + schoolCode.get(position) + ")" + "<br/><small>" + schoolDetail.get(position) + "</small>"));
        } else {
            txtTitle.setChecked(false);
            txtTitle.setText(schoolName.get(position) + " (" + schoolCode.get(position) + ")");
        }
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // Both outcomes open WelcomeActivity with displayPosition "22"; only the toast
                // message differs.
                if (setReportingSchool(checkBox.getTag().toString())) {
                    Toast.makeText(context, getResourceLanguageByKey("msg_success_change_school"), Toast.LENGTH_SHORT).show();
                    Intent router = new Intent(v.getContext(), WelcomeActivity.class);
                    router.putExtra("displayPosition", "22");
                    v.getContext().startActivity(router);
                } else {
                    Toast.makeText(context, getResourceLanguageByKey("msg_error_change_school"), Toast.LENGTH_SHORT).show();
                    Intent router = new Intent(v.getContext(), WelcomeActivity.class);
                    router.putExtra("displayPosition", "22");
                    v.getContext().startActivity(router);
                }
            }
        });

        return rowView;

    }

}
