/*
 * Serves the screens open to anyone: onCreate either forwards a logged-in user to the dashboard or
 * builds the drawer and shows the asked-for screen, and getFragment turns a displayPosition string
 * into a new fragment. The drawer entries carry the same strings that getFragment matches, so an
 * entry and its case must change together.
 */
package nic.hp.mdm;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;

import nic.hp.mdm.fragment.AboutFragment;
import nic.hp.mdm.fragment.ChangeLanguagePublicFragment;
import nic.hp.mdm.fragment.ChangePasswordFragment;
import nic.hp.mdm.fragment.ChangeStateFragment;
import nic.hp.mdm.fragment.FAQFragment;
import nic.hp.mdm.fragment.GrievanceFragment;
import nic.hp.mdm.fragment.HelpFragment;
import nic.hp.mdm.fragment.LoginFragment;
import nic.hp.mdm.fragment.SchoolStatusFragment;
import nic.hp.mdm.fragment.StartFragment;

/**
 * Host of the public screens, and the app's start. The String extra "displayPosition" picks the
 * screen; a logged-in user is sent on to the dashboard.
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String displayPosition = getIntent().getStringExtra("displayPosition");
        // Only a missing or "0" position forwards a logged-in user; any other, such as "6" for the
        // login screen, is shown even when logged in. The return skips building the drawer.
        if ((displayPosition == null || displayPosition.equals("0")) && isLogin()) {
            goToWelcome();
            return;
        }
        addDrawerItem("home", "0");
        addDrawerItem("login", "6");
        addDrawerItem("change_state", "11");
        addDrawerItem("language", "2");
        addDrawerItem("school_status", "3");
        addDrawerItem("helpline", "4");
        addDrawerItem("faq", "5");
        addDrawerItem("about", "1");
        setUpDrawer();
        displayView(displayPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The public screens hide the sync action; returning true keeps the menu shown.
        menu.findItem(R.id.action_sync).setVisible(false);
        return true;
    }

    @Override
    protected Fragment getFragment(String displayPosition) {
        // A null position becomes "0" because switching on a null String throws
        // NullPointerException. "10" and "12" have no drawer entry and are reached only through
        // the extra, and any unknown string gets the start screen.
        switch (displayPosition == null ? "0" : displayPosition) {
            case "1":
                return new AboutFragment();
            case "2":
                return new ChangeLanguagePublicFragment();
            case "3":
                return new SchoolStatusFragment();
            case "4":
                return new HelpFragment();
            case "5":
                return new FAQFragment();
            case "6":
                return new LoginFragment();
            case "10":
                return new ChangePasswordFragment();
            case "11":
                return new ChangeStateFragment();
            case "12":
                return new GrievanceFragment();
            default:
                return new StartFragment();
        }
    }
}
