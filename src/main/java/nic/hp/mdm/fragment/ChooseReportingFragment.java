/*
 * Lists the schools stored in the local school-user table so the user can pick one, with the
 * current user and school shown in the heading and a feedback link in the footer. onCreateView
 * opens the database handles held in BaseFragment fields, fills the heading and footer, finds the
 * list view and then calls loadListView. loadListView fills four parallel lists from one cursor
 * and hands them to ChooseSchoolAdapter. onDestroy closes the handles that onCreateView opened.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nic.hp.mdm.R;
import nic.hp.mdm.adapter.ChooseSchoolAdapter;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

public class ChooseReportingFragment extends BaseFragment{

    /**
     * A new adapter is built on each loadListView call, and it reads the four lists below by their
     * shared index.
     */
    ChooseSchoolAdapter customAdapterListView;
    ListView listView;
    protected View rootView;
    /**
     * These are parallel lists: entry i of each one describes the same database row, so they are
     * always added to together and cleared together.
     */
    private List<String> schoolCode = new ArrayList<>();
    private List<String> schoolName = new ArrayList<>();
    private List<String> schoolDetail = new ArrayList<>();
    private List<String> isReporting = new ArrayList<>();


    public ChooseReportingFragment() {}

    /**
     * Reads every school-user row and rebinds the list. It needs dbReader open and listView found
     * first, which onCreateView does before calling it.
     */
    private void loadListView(){

        try{
            // Clearing first lets a repeated call replace the rows instead of appending duplicates
            // after the old ones.
            schoolCode.clear();
            schoolName.clear();
            schoolDetail.clear();
            isReporting.clear();
            String query = "SELECT * FROM " + DbHelper.TABLE_NAME_SCHOOL_USER;
            Cursor cursor = dbReader.rawQuery(query, null);
            // moveToFirst returns false for an empty table, so no rows are added and the adapter
            // gets four empty lists.
            if(cursor != null && cursor.moveToFirst()){
                    do{
                        schoolCode.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE)));
                        // Language 0 selects the English name columns and any other value selects
                        // the local ones; the field labels come from getResourceLanguageByKey in
                        // both branches.
                        if(getLanguage() == 0) {
                            schoolName.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH)));
                            // Joins five labelled place names with <br/> separators, so a row
                            // reads as village, panchayat, block, district and state, each as
                            // "label: value".
                            schoolDetail.add(
                                    getResourceLanguageByKey("label_village_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH))
                                    + "<br/> " + getResourceLanguageByKey("label_panchayat_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH))
                                    + "<br/> " + getResourceLanguageByKey("block_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH))
                                    + "<br/> " + getResourceLanguageByKey("district_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH))
                                    + "<br/> " + getResourceLanguageByKey("state_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH))
                            );
                        }else{
                            schoolName.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL)));
                            schoolDetail.add(
                                    getResourceLanguageByKey("label_village_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL))
                                    + "<br/> " + getResourceLanguageByKey("label_panchayat_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL))
                                    + "<br/> " + getResourceLanguageByKey("block_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL))
                                    + "<br/> " + getResourceLanguageByKey("district_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL))
                                    + "<br/> " + getResourceLanguageByKey("state_name") + ": " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL))
                            );
                        }
                        // Kept outside the language branch because the reporting flag has a single
                        // column for both languages, which keeps all four lists the same length.
                        isReporting.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING)));
                    }while(cursor.moveToNext());
            }
            // The cursor is closed before the adapter is built because the adapter receives the
            // string lists, not the cursor.
            if(cursor != null) cursor.close();
            customAdapterListView = new ChooseSchoolAdapter(getActivity(), schoolCode, schoolName,
                                schoolDetail, isReporting);
                        listView.setAdapter(customAdapterListView);
        }catch (Exception e){
            // A failure, such as getColumnIndex returning -1 for a missing column, is only
            // printed. The adapter is then never set, so the list keeps whatever it showed before.
            e.printStackTrace();
        }
     }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These BaseFragment fields must be set before loadListView reads from dbReader and before
        // onDestroy closes them.
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_reporting_school, container, false);
        schoolMaster = new SchoolMaster(getActivity());

        TextView tvHeading = rootView.findViewById(R.id.heading);
        // The heading is a bold title followed, in small text, by user name, school name and the
        // school code in brackets.
        tvHeading.setText(Html.fromHtml(
                "<b>" + getResourceLanguageByKey("change_school") + "</b><br/>" +
                        "<small>" + schoolMaster.getUserName() + "," + schoolMaster.getSchoolName() + " (" + schoolMaster.getSchoolCode() + ")</small>"
        ));

        // Footer
        final TextView tvFooterTextView = rootView.findViewById(R.id.footer);
        // Tapping the footer opens a chooser to send feedback mail to the address and subject
        // taken from the language resources.
        tvFooterTextView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View view) {
                String[] addresses = {getResourceLanguageByKey("feed_back_email")};
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                // Intent.setType clears the data URI set just above, so the intent carries only
                // the text/plain type when the chooser looks for apps.
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                // A null title leaves the chooser with the system's default title.
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);
            }
        });
        //Footer copyright and state name
        stateMaster = new StateMaster(getActivity(), getState());
        String BottomLine = getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate();
        tvFooterTextView.setText(BottomLine);
        TextView appNameTextView = rootView.findViewById(R.id.loginState);
        appNameTextView.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

        //load ListView
        listView = rootView.findViewById(R.id.listView);
        // Called only after listView is assigned, since loadListView sets its adapter.
        loadListView();
        return rootView;
    }


   @Override
    public void onDestroy() {
       // The handles opened in onCreateView are released here rather than when the view goes away,
       // so they stay open for the fragment's whole life.
       dbReader.close();
       dbWriter.close();
       dbHelper.close();
        super.onDestroy();
    }
}
