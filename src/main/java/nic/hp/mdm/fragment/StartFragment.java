/*
 * Builds the start screen. onCreateView binds the header, about text and alert views, then
 * loadDailyListView turns each row of tbl_state_master into one DashboardGroup for an expandable
 * list and expands the group of the state returned by getState(). The value of getLanguage()
 * decides both the sort column and which state-name column is shown. After the list is filled, the
 * ConnectionDetector network status decides whether the alert line and a toast appear. The login
 * state decides whether the state line links to StartActivity.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nic.hp.mdm.R;
import nic.hp.mdm.StartActivity;
import nic.hp.mdm.adapter.DashboardExpandableListAdapter;
import nic.hp.mdm.adapter.DashboardGroup;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.StateMaster;

public class StartFragment extends BaseFragment {

	protected TextView isReportedTextView;
	protected View rootView;
	TextView aboutTextView, alertTV, readMoreTV, loginStateTV;
	private ExpandableListView listView;
	public List<String> totalSchool = new ArrayList<>();
	public List<String> dailyReported = new ArrayList<>();
	public List<String> dailyNotReported = new ArrayList<>();
	public List<String> totalmealServed = new ArrayList<>();
	public List<String> monthlyReported = new ArrayList<>();
	public List<String> monthlyNotReported = new ArrayList<>();
	public List<String> enrollment = new ArrayList<>();
	/**
	 * Groups are keyed by cursor row position, from 0 to the row count minus one, so the keys
	 * match the list positions that expandGroup takes.
	 */
	private SparseArray<DashboardGroup> groups = new SparseArray<>();

	/**
	 * Must run after listView and isReportedTextView are bound in onCreateView, since it writes to
	 * both. Its data comes only from the local table, so the list fills whether or not the device
	 * is online.
	 */
	private void loadDailyListView() {
		totalSchool.clear();
		dailyReported.clear();
		dailyNotReported.clear();
		totalmealServed.clear();
		monthlyReported.clear();
		monthlyNotReported.clear();
		enrollment.clear();
		// group expanded by default: the one of the current state
		int defaultPosition = 0;
		// Language 0 sorts by the English name and any other value sorts by the local name; the
		// same test picks the heading name below.
		Cursor cursor = getLanguage() == 0
				? dbReader.rawQuery("select * from tbl_state_master order by StateNameEng", null)
				: dbReader.rawQuery("select * from tbl_state_master order by StateNameLocal", null);
		if (cursor != null && cursor.moveToFirst()) {
			// The isReported text is taken from the FooterLineThreeLocal column of the first row
			// only.
			isReportedTextView.setText(cursor.getString(cursor.getColumnIndex("FooterLineThreeLocal")));
			int i = 0;

			 do {
				// Both codes are compared as parsed integers, so "05" and "5" match. If no row
				// matches, defaultPosition stays 0 and the first group is expanded. For example,
				// rows sorted as A, B, C with the current state B give position 1.
				if(Integer.parseInt(getState()) == Integer.parseInt(cursor.getString(cursor.getColumnIndex("StateCode")))) {
					defaultPosition=i;
				}
				// The heading joins the state name, the trimmed total_schools label and the
				// StateLogo column value. Each group then gets one entry per list, each built from
				// a label and one column.
				String dasboardGroupHeading =
						(getLanguage() == 0 ? cursor.getString(cursor.getColumnIndex("StateNameEng"))
								: cursor.getString(cursor.getColumnIndex("StateNameLocal")))
								+ " ,"
								+ getResourceLanguageByKey("total_schools").trim()
								+ ":" + cursor.getString(cursor.getColumnIndex("StateLogo"));
				DashboardGroup dashboardGroup1 = new DashboardGroup(dasboardGroupHeading);
				// StateLogo fills total schools. MessageOne, MessageTwo and MessageThree fill the
				// daily reported, not-reported and total_enrolments lines. The Local-suffixed
				// columns fill the monthly reported, not-reported and total_serverd lines.
				dashboardGroup1.totalSchool.add(cursor.getString(cursor.getColumnIndex("StateLogo")));
				dashboardGroup1.dailyReported.add(getResourceLanguageByKey("reported").trim() + ": "
						+ cursor.getString(cursor.getColumnIndex("MessageOne")));
				dashboardGroup1.dailyNotReported.add(getResourceLanguageByKey("not_reported").trim() + ": "
						+ cursor.getString(cursor.getColumnIndex("MessageTwo")));
				dashboardGroup1.totalmealServed.add(getResourceLanguageByKey("total_enrolments").trim() + ": "
						+ cursor.getString(cursor.getColumnIndex("MessageThree")));
				dashboardGroup1.monthlyReported.add(getResourceLanguageByKey("reported").trim() + ": "
						+ cursor.getString(cursor.getColumnIndex("MessageOneLocal")));
				dashboardGroup1.monthlyNotReported.add(getResourceLanguageByKey("not_reported").trim() + ": "
						+ cursor.getString(cursor.getColumnIndex("MessageTwoLocal")));
				dashboardGroup1.enrollment.add(getResourceLanguageByKey("total_serverd").trim()
						+ ": " + cursor.getString(cursor.getColumnIndex("MessageThreeLocal")));
				groups.append(i, dashboardGroup1);
				i++;
			} while (cursor.moveToNext());

		}
		cursor.close();
		DashboardExpandableListAdapter mExpandableListAdapter = new DashboardExpandableListAdapter(getActivity(), groups, listView);
		listView.setAdapter(mExpandableListAdapter);
		// Expansion is skipped for an empty table, where there is no group at defaultPosition 0.
		if (mExpandableListAdapter.getGroupCount() > 0) {
			listView.expandGroup(defaultPosition);
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		connectionDetector = new ConnectionDetector(getActivity());
		dbHelper = new DbHelper(getActivity());
		dbReader = dbHelper.getReadableDatabase();
		dbWriter = dbHelper.getWritableDatabase();
		rootView = inflater.inflate(R.layout.fragment_start, container, false);
		TextView tv_footer = (TextView) rootView.findViewById(R.id.footer);
		tv_footer.setText(getResourceLanguageByKey("project_copy_right"));
		listView = (ExpandableListView) rootView.findViewById(R.id.listView);
		stateMaster = new StateMaster(getActivity(), getState());
		loginStateTV = (TextView) rootView.findViewById(R.id.loginState);
		loginStateTV.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());
		// Logged-in users get the launcher icon on the state line; other users get a tap that
		// opens StartActivity with displayPosition "11".
		if (isLogin()) {
			loginStateTV.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
		} else {
			loginStateTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), StartActivity.class);
					intent.putExtra("displayPosition", "11");
					v.getContext().startActivity(intent);
				}
			});
		}
		isReportedTextView = (TextView) rootView.findViewById(R.id.isReported);
		isReportedTextView.setVisibility(View.VISIBLE);
		aboutTextView = (TextView) rootView.findViewById(R.id.aboutTextView);
		// Shows the first 300 characters of the about text followed by "....". The read-more row
		// below opens StartActivity with displayPosition "1".
		aboutTextView.setText(getResourceLanguageByKey("aboutMDMText").substring(0, 300) + "....");
		alertTV = (TextView) rootView.findViewById(R.id.alertTV);
		readMoreTV = (TextView) rootView.findViewById(R.id.readMoreTV);
		readMoreTV.setText(getResourceLanguageByKey("read_more"));
		readMoreTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), StartActivity.class);
				intent.putExtra("displayPosition", "1");
				v.getContext().startActivity(intent);
			}
		});

		loadDailyListView();
		// When offline, the alert line and a long toast both show the connection error. When
		// online and not logged in, the alert is hidden and emptied. When online and logged in,
		// alertTV keeps whatever the layout gave it.
		if (!connectionDetector.isConnectingToInternet()) {
			alertTV.setVisibility(View.VISIBLE);
			alertTV.setText(getResourceLanguageByKey("msg_error_internet_connection"));
			Toast.makeText(getActivity(), "* " + getResourceLanguageByKey("msg_error_internet_connection"),
					Toast.LENGTH_LONG).show();
		} else {

			if (!isLogin()) {
				alertTV.setVisibility(View.GONE);
				alertTV.setText("");
			}

		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Closes in the same order as the other fragments: connections, then helper, then
		// superclass.
		dbReader.close();
		dbWriter.close();
		dbHelper.close();
		super.onDestroy();
	}
}
