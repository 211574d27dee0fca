/*
 * Serves the logged-in screens: onCreate checks the login, reads the user's level, adds the drawer
 * entries that level may use and shows the screen named by the extra. getFragment maps each
 * position to a new fragment, choosing by level for 4, 5 and 6. The level field is shared by both,
 * so it must be set before any screen is shown.
 */
package nic.hp.mdm;

import android.app.Fragment;
import android.os.Bundle;

import nic.hp.mdm.fragment.AboutFragment;
import nic.hp.mdm.fragment.AddDailyMDMEntryFragment;
import nic.hp.mdm.fragment.AddMonthlyMDMEntryFragment;
import nic.hp.mdm.fragment.ChangeLanguageFragment;
import nic.hp.mdm.fragment.ChangeMobileFragment;
import nic.hp.mdm.fragment.ChangePasswordFragment;
import nic.hp.mdm.fragment.ChooseReportingFragment;
import nic.hp.mdm.fragment.DailyMDMEntryFragment;
import nic.hp.mdm.fragment.FAQFragment;
import nic.hp.mdm.fragment.HelpFragment;
import nic.hp.mdm.fragment.InspectionMDMEntryFragment;
import nic.hp.mdm.fragment.MealAndEnrolmentSearchFragment;
import nic.hp.mdm.fragment.MonthlyMDMEntryFragment;
import nic.hp.mdm.fragment.RecordFragment;
import nic.hp.mdm.fragment.ReportDailyFragment;
import nic.hp.mdm.fragment.ReportFragment;
import nic.hp.mdm.fragment.ReportMonthlyFragment;
import nic.hp.mdm.fragment.SchoolFragment;
import nic.hp.mdm.fragment.SettingFragment;
import nic.hp.mdm.fragment.StartFragment;
import nic.hp.mdm.fragment.WelcomeFragment;

/**
 * Host of the logged-in user's screens. The String extra "displayPosition" picks the screen;
 * 4, 5 and 6 depend on the user's level: school users (level 4 and up) enter daily (4) and monthly
 * (5) figures and see their records at 6, a block user (3) records inspections at 4 and sees the
 * records at 5, district and state users see the records at 4.
 */
public class WelcomeActivity extends BaseActivity {
    /**
     * Set once in onCreate. Until then it is 0, which getFragment treats like a district or state
     * user.
     */
    private int level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user who is not logged in is sent to the login before the level is read, and the
        // return leaves the drawer unbuilt.
        if (!isLogin()) {
            goToLogin();
            return;
        }
        // Integer.parseInt throws NumberFormatException for a code that is not a plain decimal
        // integer.
        level = Integer.parseInt(schoolMaster.getUserLevelCode());
        addDrawerItem("home", "0");
        if (level >= 4) {
            addDrawerItem("daily_MDM_entry_add", "4");
            addDrawerItem("monthly_MDM_entry_add", "5");
            addDrawerItem("records", "6");
            addDrawerItem("daily_history", "7");
            addDrawerItem("monthly_history", "8");
        } else {
            addDrawerItem("schools", "1");
            // Records sit at "5" for a block user because "4" is their inspection form. Example:
            // level 3 taps records, giving "5" and RecordFragment; level 2 taps records, giving
            // "4" and also RecordFragment.
            addDrawerItem("records", level == 3 ? "5" : "4");
            addDrawerItem("InspectionMDMEntry", "13");
        }
        addDrawerItem("report", "9");
        addDrawerItem("settings", "10");
        addDrawerItem("helpline", "11");
        addDrawerItem("faq", "12");
        addDrawerItem("about", "100");
        setUpDrawer();
        displayView(getIntent().getStringExtra("displayPosition"));
    }

    @Override
    protected Fragment getFragment(String displayPosition) {
        // Positions 20 to 26 and 101 have no drawer entry and are reached only through the extra.
        // Null counts as home, and unknown strings also fall back to WelcomeFragment.
        switch (displayPosition == null ? "0" : displayPosition) {
            case "1":
                return new SchoolFragment();
            case "4":
                // Example: "4" gives the daily entry form at level 5, the inspection form at level
                // 3 and the records at level 2.
                return level >= 4 ? new AddDailyMDMEntryFragment() : level == 3 ? new InspectionMDMEntryFragment() : new RecordFragment();
            case "5":
                // A position that a level has no drawer entry for falls back to the home screen,
                // e.g. "5" for a district user or "6" for a block user.
                return level >= 4 ? new AddMonthlyMDMEntryFragment() : level == 3 ? new RecordFragment() : new WelcomeFragment();
            case "6":
                return level >= 4 ? new RecordFragment() : new WelcomeFragment();
            case "7":
                return new DailyMDMEntryFragment();
            case "8":
                return new MonthlyMDMEntryFragment();
            case "9":
                return new ReportFragment();
            case "10":
                return new SettingFragment();
            case "11":
                return new HelpFragment();
            case "12":
                return new FAQFragment();
            case "13":
                return new InspectionMDMEntryFragment();
            case "20":
                return new ChangePasswordFragment();
            case "21":
                return new ChangeMobileFragment();
            case "22":
                return new ChooseReportingFragment();
            case "23":
                return new ReportDailyFragment();
            case "24":
                return new ReportMonthlyFragment();
            case "25":
                return new MealAndEnrolmentSearchFragment();
            case "26":
                return new ChangeLanguageFragment();
            case "100":
                return new AboutFragment();
            case "101":
                return new StartFragment();
            default:
                return new WelcomeFragment();
        }
    }
}
