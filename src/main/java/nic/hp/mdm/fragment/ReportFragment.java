/*
 * Builds the report menu screen. onCreateView opens the database handles kept in the BaseFragment
 * fields, inflates the layout and fills the header and footer from getResourceLanguageByKey
 * strings. It then binds tiles that each launch WelcomeActivity with a displayPosition string and
 * an EntryType of "D" or "M". The state name comes from a StateMaster built from getState(), and
 * the user name comes from a SchoolMaster.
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

public class ReportFragment extends BaseFragment {

	protected View rootView;

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The helper and both connections are created here and held in inherited fields; onDestroy
		// closes them, so it depends on this method having run first.
		connectionDetector = new ConnectionDetector(getActivity());
		dbHelper = new DbHelper(getActivity());
		dbReader = dbHelper.getReadableDatabase();
		dbWriter = dbHelper.getWritableDatabase();

		rootView = inflater.inflate(R.layout.fragment_report, container, false);
		schoolMaster = new SchoolMaster(getActivity());

		TextView tv_footer = (TextView) rootView.findViewById(R.id.footer);
		tv_footer.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("IntentReset")
			@Override
			public void onClick(View v) {
				// setType two lines down clears the mailto data that setData sets. The chooser
				// therefore matches apps by the plain-text type, with the recipient and subject
				// carried as extras; the lint check for this is suppressed above.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setData(Uri.parse("mailto:"));
				intent.setType("text/plain");
				String[] to = { getResourceLanguageByKey("feed_back_email") };
				intent.putExtra(Intent.EXTRA_EMAIL, to);
				intent.putExtra(Intent.EXTRA_SUBJECT, getResourceLanguageByKey("feed_back_subject"));
				// A null title lets the system chooser use its default heading.
				Intent mailer = Intent.createChooser(intent, null);
				startActivity(mailer);
			}
		});
		// The StateMaster has to exist before getStateName is read for the login line two
		// statements below.
		stateMaster = new StateMaster(getActivity(), getState());
		tv_footer.setText(getResourceLanguageByKey("project_copy_right") + "\n" + getLastUpdate());
		TextView tv_loginState = (TextView) rootView.findViewById(R.id.loginState);
		tv_loginState.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

		TextView tv_heading = (TextView) rootView.findViewById(R.id.heading);
		// The heading is parsed as HTML: the bold report label on top and the SchoolMaster user
		// name in small text beneath.
		tv_heading.setText(Html.fromHtml(
				"<b>" + getResourceLanguageByKey("report") + "</b><br/><small>" + schoolMaster.getUserName() + "</small>"));
		TextView daily = (TextView) rootView.findViewById(R.id.daily);
		daily.setText(getResourceLanguageByKey("daily_MDM_report"));
		daily.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
				// The daily and monthly tiles differ only in displayPosition ("23" against "24")
				// and EntryType ("D" against "M"), which WelcomeActivity receives as string
				// extras.
				intent.putExtra("displayPosition", "23");
				intent.putExtra("EntryType", "D");
				v.getContext().startActivity(intent);
			}
		});
		TextView monthly = (TextView) rootView.findViewById(R.id.monthly);
		monthly.setText(getResourceLanguageByKey("monthly_MDM_report"));
		monthly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
				intent.putExtra("displayPosition", "24");
				intent.putExtra("EntryType", "M");
				v.getContext().startActivity(intent);
			}
		});
		TextView mealServed = (TextView) rootView.findViewById(R.id.mealServed);
		mealServed.setText(getResourceLanguageByKey("daily_meal_enrolment"));
		mealServed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
				intent.putExtra("displayPosition", "25");
				intent.putExtra("EntryType", "D");
				v.getContext().startActivity(intent);
			}
		});
		TextView enrolmentServed = (TextView) rootView.findViewById(R.id.enrolmentServed);
		enrolmentServed.setText(getResourceLanguageByKey("daily_meal_enrolment"));
		// This tile has the same label and displayPosition "25" as the meal-served tile but sends
		// EntryType "M". It is set to GONE, so its listener takes no taps while it stays hidden.
		enrolmentServed.setVisibility(View.GONE);
		enrolmentServed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
				intent.putExtra("displayPosition", "25");
				intent.putExtra("EntryType", "M");
				v.getContext().startActivity(intent);
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Both connections are closed before the helper that produced them, and the framework
		// callback runs last.
		dbReader.close();
		dbWriter.close();
		dbHelper.close();
		super.onDestroy();
	}
}
