/*
 * Robolectric tests of start-screen features that depend on the test server: the delayed version
 * check, changing the state, refreshing the dashboard figures and the school status screen. Each
 * test sets server fields or shared preferences before starting StartActivity and then drives the
 * screen. withheld repeats a step with one value left out of the server's reply and returns the
 * message shown for it; the step is then run again with the full reply.
 */
package nic.hp.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import nic.hp.mdm.adapter.DashboardGroup;

public class PublicServerTest extends AppTest {

    @Test
    public void versionCheckFiveSecondsAfterStartShowsTheServersNewerVersion() {
        start(StartActivity.class);
        // The check runs 5000 ms after start; with the server's current version no dialog appears.
        idleFor(5000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.appVersion = "24.0";
        // With "Mandatory" left out of the version reply, no dialog appears although 24.0 is
        // newer.
        withheld("Mandatory", () -> {
            start(StartActivity.class);
            idleFor(5000);
        });
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start(StartActivity.class);
        idleFor(5000);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(optional).getMessage().toString().contains("version 24.0\nWhat's New\n" + server.whatsNew));
        // The optional update can be dismissed: the dialog is cancelable and its negative button
        // reads Close.
        assertTrue(shadowOf(optional).isCancelable());
        assertEquals("Close", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        server.mandatoryUpdate = true;
        StartActivity activity = start(StartActivity.class);
        idleFor(5000);
        AlertDialog mandatory = ShadowAlertDialog.getLatestAlertDialog();
        // A new start builds a new dialog, so the mandatory one is not the earlier object.
        assertFalse(mandatory == optional);
        assertFalse(shadowOf(mandatory).isCancelable());
        // The mandatory dialog cannot be cancelled and its negative button has no text.
        assertEquals(0, mandatory.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());
        mandatory.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the server's updateUrl with ACTION_VIEW.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(server.updateUrl, store.getDataString());
    }

    @Test
    public void choosingAStateLoadsItsDataAndOpensItsDashboard() {
        StartActivity startScreen = start(StartActivity.class);
        startScreen.findViewById(R.id.loginState).performClick();
        Activity changeScreen = follow(startScreen);
        Spinner states = changeScreen.findViewById(R.id.SpinnerChangeState);
        states.setSelection(1);
        assertEquals("Punjab", states.getSelectedItem());

        ConnectivityManager cm = (ConnectivityManager) changeScreen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected WiFi network makes submit stop at the connectivity check with a toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        changeScreen.findViewById(R.id.btn_submit).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        // The saved original network info puts the device back online.
        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals("The state could not be changed. Please try again.",
                withheld("holidays", () -> changeScreen.findViewById(R.id.btn_submit).performClick()));
        changeScreen.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals("The state was changed", ShadowToast.getTextOfLatestToast());
        // Punjab's code "03" is saved under "state" in the default preferences.
        assertEquals("03", PreferenceManager.getDefaultSharedPreferences(changeScreen).getString("state", null));
        Activity dashboard = follow(changeScreen);
        assertEquals("Mid Day Meal,Punjab", ((TextView) dashboard.findViewById(R.id.loginState)).getText().toString());
        ExpandableListView list = dashboard.findViewById(R.id.listView);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            DashboardGroup group = (DashboardGroup) list.getExpandableListAdapter().getGroup(i);
            // A group is expanded exactly when its title starts with Punjab.
            assertEquals(group.string, group.string.startsWith("Punjab"), list.isGroupExpanded(i));
        }
        assertTrue(screen(dashboard), screen(dashboard).contains("Punjab ,Total schools:3"));
    }

    @Test
    public void refreshLoadsTheServersFigures() {
        StartActivity activity = start(StartActivity.class);
        assertTrue(screen(activity).contains("Himachal Pradesh ,Total schools:0"));
        // With faq left out, refresh fails and shows the error prefixed with "Error: ".
        assertEquals("Error: No value for faq", withheld("faq", () -> shadowOf(activity).clickMenuItem(R.id.action_refresh)));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle();
        assertEquals("The data was updated", ShadowToast.getTextOfLatestToast());
        String screen = screen(follow(activity));
        // After refresh 9 schools are shown; 4 reported plus 5 not reported make 9 in both
        // reports.
        assertTrue(screen, screen.contains("Himachal Pradesh ,Total schools:9\nMonthly MDM report\nReported: 4\nNot reported: 5"
                + "\nTotal enrolment: 243\nDaily MDM report\nReported: 4\nNot reported: 5\nTotal meals served: 183"));
    }

    @Test
    public void schoolStatusShowsTheChosenSchoolsReports() {
        // The state "04" is saved before start so the app opens with that state's data.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("state", "04").commit();
        StartActivity activity = start(StartActivity.class);
        // Drawer item 4 opens the school status screen; with EmailID left out the load fails.
        assertEquals("Error: No value for EmailID",
                withheld("EmailID", () -> shadowOf((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(4)));
        shadowOf((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(4);
        idle();
        // one district, block and school each: the app selects them and loads the next list, then the school's reports
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerDistrict)).getCount());
        assertEquals("Chandigarh", ((Spinner) activity.findViewById(R.id.spinnerBlock)).getSelectedItem());
        assertEquals("Govt. Model Primary School Manimajra", ((Spinner) activity.findViewById(R.id.spinnerSchool)).getSelectedItem());
        String screen = screen(activity);
        // The screen lists the chosen school's monthly enrolment, daily report count, reason and
        // sub-reason.
        assertTrue(screen, screen.contains("Monthly enrolment : 118\nDaily MDM report : 0\nReason : Cook absent\nSub-reason : Cook on leave"));
    }
}
