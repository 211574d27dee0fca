/*
 * Builds the monthly summary screen. It reads an optional EntryType argument, fills labelled
 * totals from BaseFragment query helpers and wires taps into WelcomeActivity. The user level code
 * from SchoolMaster decides the navigation. Below 4, the schools tile opens displayPosition "1"
 * with the current EntryType and a status, and the enrolment tile is display-only; from 4 up,
 * those two tiles open displayPosition "22" and "5" instead. The not-enrolled tile opens
 * displayPosition "1" with status "2" at every level.
 */
package nic.hp.mdm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nic.hp.mdm.R;
import nic.hp.mdm.WelcomeActivity;
import nic.hp.mdm.model.ConnectionDetector;
import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.model.SchoolMaster;
import nic.hp.mdm.model.StateMaster;

public class ReportMonthlyFragment extends BaseFragment {

	protected View rootView;
	/**
	 * Defaults to "M" and is replaced only by a non-null "EntryType" string in the fragment
	 * arguments. The click listeners read this field when tapped, so they send the value settled
	 * here.
	 */
	private String EntryType = "M";

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		connectionDetector = new ConnectionDetector(getActivity());
		dbHelper = new DbHelper(getActivity());
		dbReader = dbHelper.getReadableDatabase();
		dbWriter = dbHelper.getWritableDatabase();

		// With no arguments, or with a bundle that lacks the key, the default stays. For example,
		// arguments holding EntryType "D" make both status-based taps send "D".
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			if (bundle.getString("EntryType") != null)
				EntryType = bundle.getString("EntryType");

		}
		rootView = inflater.inflate(R.layout.fragment_report_monthly, container, false);
		schoolMaster = new SchoolMaster(getActivity());

		TextView tv_footer = (TextView) rootView.findViewById(R.id.footer);
		tv_footer.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("IntentReset")
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setData(Uri.parse("mailto:"));
				intent.setType("text/plain");
				String[] to = { getResourceLanguageByKey("feed_back_email") };
				intent.putExtra(Intent.EXTRA_EMAIL, to);
				intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
				Intent mailer = Intent.createChooser(intent, null);
				startActivity(mailer);
			}
		});
		// The StateMaster is built before its state name is read for the login line.
		stateMaster = new StateMaster(getActivity(), getState());
		tv_footer.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());
		TextView tv_loginState = (TextView) rootView.findViewById(R.id.loginState);
		tv_loginState.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

		TextView tv_heading = (TextView) rootView.findViewById(R.id.heading);
		tv_heading.setText(Html.fromHtml("<b>" + getResourceLanguageByKey("monthly_MDM_report") + "</b><br/><small>"
				+ schoolMaster.getUserName() + "</small>"));
		TextView schools = (TextView) rootView.findViewById(R.id.schools);

		// The level code is parsed again at each check, and a non-numeric code makes
		// Integer.parseInt throw during view creation. For example, code "3" takes this branch and
		// "4" takes the else branch.
		if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
			schools.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
					intent.putExtra("displayPosition", "1");
					intent.putExtra("EntryType", EntryType);
					// Status "0" here and status "2" on the not-enrolled tile are the only
					// difference between these two launches of displayPosition "1".
					intent.putExtra("status", "0");
					v.getContext().startActivity(intent);
				}
			});

		} else {
			schools.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
					intent.putExtra("displayPosition", "22");

					v.getContext().startActivity(intent);
				}
			});

		}
		TextView enrollment = (TextView) rootView.findViewById(R.id.enrollment);
		if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
			// Below level 4 the enrolment tile gets an icon and no listener, so tapping it does
			// nothing.
			enrollment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_enrolments, 0, 0, 0);
		} else {
			enrollment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
					intent.putExtra("displayPosition", "5");

					v.getContext().startActivity(intent);
				}
			});

		}

		// getTotalSchools receives the same parsed level code that chose the branches above.
		schools.setText(Html.fromHtml("<i>" + getResourceLanguageByKey("total_schools") + "<i/>&nbsp;&nbsp;"
				+ getTotalSchools(Integer.parseInt(schoolMaster.getUserLevelCode()))));
		// Date-dependent totals take currentDate(0), while currentDate(3) is shown in small text
		// in brackets under the enrolment and not-enrolled counts.
		enrollment.setText(Html
				.fromHtml("<i>" + getResourceLanguageByKey("total_enrolments") + "<i/>&nbsp;&nbsp;"
						+ getTotalEnrolments(currentDate(0)) + "<br/>&nbsp;&nbsp;(<small>" + currentDate(3) + ")</small>"));
		TextView fundTV = (TextView) rootView.findViewById(R.id.fundTV);
		// fundTV shows getStockDetail under the food-grain label, and foodTV shows getFundDetail
		// under the fund label.
		fundTV.setText(Html.fromHtml("<i>" + getResourceLanguageByKey("food_grain_availability_not_aval") + "<i/>&nbsp;&nbsp;"
				+ getStockDetail(currentDate(0))));
		TextView foodTV = (TextView) rootView.findViewById(R.id.foodTV);
		foodTV.setText(Html.fromHtml("<i>" + getResourceLanguageByKey("fund_availabile_not_aval") + "<i/>&nbsp;&nbsp;"
				+ getFundDetail(currentDate(0))));

		TextView totalNotEntrolledTV = (TextView) rootView.findViewById(R.id.totalNotEntrolledTV);
		totalNotEntrolledTV.setText(Html.fromHtml("<i>" + getResourceLanguageByKey("total_not_enrolments") + "<i/>&nbsp;&nbsp;"
				+ getNotEntrolled(currentDate(0)) + "<br/>&nbsp;&nbsp;(<small>" + currentDate(3) + ")</small>"));
		totalNotEntrolledTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
				intent.putExtra("displayPosition", "1");
				intent.putExtra("EntryType", EntryType);
				intent.putExtra("status", "2");
				v.getContext().startActivity(intent);
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Connections close first, then the helper, then the superclass callback.
		dbReader.close();
		dbWriter.close();
		dbHelper.close();
		super.onDestroy();
	}
}
