/*
 * Builds the settings screen. It opens the shared database handles, sets the footer and state
 * line, and writes a heading chosen by the user level code. It then binds four rows that launch
 * WelcomeActivity with a displayPosition string, and three of them also pass the SchoolMaster
 * mobile number as a "mobile" extra. The change-school row is hidden for level codes below 4, and
 * onDestroy closes the handles opened in onCreateView.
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

public class SettingFragment extends BaseFragment {

	protected View rootView;

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		connectionDetector = new ConnectionDetector(getActivity());
		dbHelper = new DbHelper(getActivity());
		dbReader = dbHelper.getReadableDatabase();
		dbWriter = dbHelper.getWritableDatabase();

		// The SchoolMaster is created before inflation because the heading, the row visibility and
		// the click extras below all read from it.
		schoolMaster = new SchoolMaster(getActivity());
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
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
		stateMaster = new StateMaster(getActivity(), getState());
		tv_footer.setText(getResourceLanguageByKey("project_copy_right"));
		TextView tv_loginState = (TextView) rootView.findViewById(R.id.loginState);
		tv_loginState.setText(getResourceLanguageByKey("app_name") + "," + stateMaster.getStateName());

		TextView tv_heading = (TextView) rootView.findViewById(R.id.heading);
		// Level codes 1, 2 and 3 pick the state, district and block headings, each after the user
		// name. For example, code "2" yields the user name and then the district label and
		// district name in small text. Any other value, including 4 and above, falls through to
		// the school heading: the bold language label, then the user name, school name and school
		// code in brackets.
		if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 3) {
			tv_heading.setText(Html.fromHtml(schoolMaster.getUserName() + "<br/><small>"
					+ getResourceLanguageByKey("block_name") + ": " + schoolMaster.getBlockName() + ","
					+ schoolMaster.getDistrictName() + "</small>"));
		} else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 2) {
			tv_heading.setText(Html.fromHtml(schoolMaster.getUserName() + "<br/><small>"
					+ getResourceLanguageByKey("district_name") + ": " + schoolMaster.getDistrictName() + "</small>"));
		} else if (Integer.parseInt(schoolMaster.getUserLevelCode()) == 1) {
			tv_heading.setText(Html.fromHtml(schoolMaster.getUserName() + "<br/><small>"
					+ getResourceLanguageByKey("state_name") + ": " + schoolMaster.getStateName() + "</small>"));
		} else {
			tv_heading.setText(Html.fromHtml("<b>" + getResourceLanguageByKey("language") + "</b><br/><small>"
					+ schoolMaster.getUserName() + "," + schoolMaster.getSchoolName() + " ("
					+ schoolMaster.getSchoolCode() + ")</small>"));


		}

		TextView changePassword = (TextView) rootView.findViewById(R.id.changePassword);
		changePassword.setText(getResourceLanguageByKey("change_password"));
		changePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
				intent.putExtra("displayPosition", "20");
				// The mobile number is read from SchoolMaster when the row is tapped, not when the
				// view is built.
				intent.putExtra("mobile", schoolMaster.getMobile());
				v.getContext().startActivity(intent);
			}
		});
		TextView changeMobile = (TextView) rootView.findViewById(R.id.changeMobile);
		changeMobile.setText(getResourceLanguageByKey("change_mobile"));
		changeMobile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
				intent.putExtra("displayPosition", "21");
				intent.putExtra("mobile", schoolMaster.getMobile());
				v.getContext().startActivity(intent);
			}
		});
		TextView changeSchool = (TextView) rootView.findViewById(R.id.changeSchool);
		changeSchool.setText(getResourceLanguageByKey("change_school"));
		// Level codes below 4 hide this row; the listener is still attached, but a GONE view takes
		// no taps.
		if (Integer.parseInt(schoolMaster.getUserLevelCode()) < 4) {
			changeSchool.setVisibility(View.GONE);
		}
		changeSchool.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
				intent.putExtra("displayPosition", "22");
				intent.putExtra("mobile", schoolMaster.getMobile());
				v.getContext().startActivity(intent);
			}
		});
		TextView changeLang = (TextView) rootView.findViewById(R.id.changeLanguage);
		changeLang.setText(getResourceLanguageByKey("language"));
		changeLang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
				// The language row passes no extras beyond displayPosition "26".
				intent.putExtra("displayPosition", "26");
				v.getContext().startActivity(intent);
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Connections close before their helper, and the superclass callback runs last.
		dbReader.close();
		dbWriter.close();
		dbHelper.close();
		super.onDestroy();
	}
}
