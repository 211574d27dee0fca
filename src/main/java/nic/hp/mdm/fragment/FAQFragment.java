/*
 * Shows the FAQ entries stored in the local FAQ table as a numbered list in English or the local
 * language, with the app and state name above it and a feedback-mail link in the footer.
 * onCreateView opens the database handles, sets the texts and calls _initloadListView. That method
 * fills two parallel lists from one cursor and hands them to FAQdapter. onDestroy closes the
 * handles.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nic.hp.mdm.R;
import nic.hp.mdm.adapter.FAQdapter;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.StateMaster;

public class FAQFragment extends BaseFragment {

    FAQdapter faqdapter;
    ListView listView;
    protected View rootView;
    /**
     * Parallel lists: question i and answer i come from the same row, so both are cleared and
     * added to together.
     */
    private List<String> question = new ArrayList<>();
    private List<String> answer = new ArrayList<>();

    public FAQFragment() {}

    /**
     * Reads every FAQ row and rebinds the list. It needs dbReader open and listView found, which
     * onCreateView does first.
     */
    private void _initloadListView(){
        try{
            // Clearing first lets a repeated call replace the entries rather than append to them.
            question.clear();
            answer.clear();
            String query = "SELECT * FROM " + DbHelper.TABLE_NAME_FAQ;
            Cursor cursor = dbReader.rawQuery(query, null);
            // The counter is incremented before use, so numbering starts at 1: the first row reads
            // "1 : question", the second "2 : question".
            int i = 0;
            if(cursor != null && cursor.moveToFirst()){
                do{
                    i ++;
                    // Language 0 reads the English columns and any other value reads the local
                    // ones. The number prefix is added to questions only, never to answers.
                    if(getLanguage() == 0){
                        question.add(i + " : " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_FAQ_QUESTION_ENGLISH)));
                        answer.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_FAQ_ANSWER_ENGLISH)));
                    }else{
                        question.add(i + " : " + cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_FAQ_QUESTION_LOCAL)));
                        answer.add(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_FAQ_ANSWER_LOCAL)));
                    }
                }while(cursor.moveToNext());
            }
            // Closed before the adapter is made, because the adapter takes the string lists rather
            // than the cursor.
            if(cursor != null) cursor.close();
            faqdapter = new FAQdapter(getActivity(), question, answer);
            listView.setAdapter(faqdapter);
        }catch (Exception e){
            // Any failure is only printed; the adapter is not set, and the list keeps its earlier
            // contents.
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectionDetector = new ConnectionDetector(getActivity());
        dbHelper = new DbHelper(getActivity());
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_faq, container, false);

        TextView tvFooterTextView = rootView.findViewById(R.id.footer);
        tvFooterTextView.setText(getResourceLanguageByKey("project_copy_right"));
        tvFooterTextView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View view) {
                String[] addresses = {getResourceLanguageByKey("feed_back_email")};
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                // setType clears the mailto data set on the line before, leaving only the
                // text/plain type for choosing a sending app.
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
                Intent mailer = Intent.createChooser(intent, null);
                startActivity(mailer);
            }
        });

        //App name and state name
        stateMaster = new StateMaster(getActivity(), getState());

        TextView appNameTextView = rootView.findViewById(R.id.loginState);
        // The app name and state name are joined by a comma, for example "app,state".
        appNameTextView.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

        TextView langObj = rootView.findViewById(R.id.heading);
        langObj.setText(getResourceLanguageByKey("faq"));

        listView = rootView.findViewById(R.id.listView);
        // Runs after listView is found, since the loader sets its adapter.
        _initloadListView();
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Releases the handles opened in onCreateView when the fragment is destroyed.
        dbReader.close();
        dbWriter.close();
        dbHelper.close();
        super.onDestroy();
    }
}
