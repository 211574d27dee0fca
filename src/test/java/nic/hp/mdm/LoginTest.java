/*
 * Drives the login and account screens end to end under Robolectric against the replacement server
 * started by AppTest. Each test types into real fields, taps real buttons, follows the activity
 * the app starts next and compares the texts shown or toasted with the server's fixture data.
 * withheld makes the server drop one key from its answers, so the error toast is checked first and
 * the same action is then repeated with full answers.
 */
package nic.hp.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;



import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import nic.hp.mdm.adapter.DashboardGroup;
import nic.hp.mdm.model.DbHelper;

public class LoginTest extends AppTest {

    @Test
    public void schoolUserLogsInToTheirSchoolsHome() throws Exception {
        // Uploads one day's figures for the first school before logging in, so the home's meal
        // total shows the uploaded figure.
        upload("020101001,61,1,0,0-");
        Activity home = login("9876543210", "Mdm@2024");
        String screen = text(home);
        assertTrue(screen, home instanceof WelcomeActivity && screen.contains("Sunita Devi\nGovt. Primary School Theog (020101001)"));
        assertTrue(screen, screen.contains("Total schools  2") && screen.contains("Total enrolment  0") && screen.contains("Total meals served  61"));
        // Going to Settings and back to Home must rebuild exactly the same screen, not just show
        // the first one again.
        assertEquals(screen, text(openDrawerItem(openDrawerItem(home, "Settings"), "Home")));
        DbHelper db = new DbHelper(home);
        // The login fills the local tables: both of the user's schools and the daily entries the
        // server holds, including the upload above.
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DbHelper.TABLE_NAME_SCHOOL_USER));
        assertEquals(4, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DbHelper.TABLE_NAME_DAILY_ENTRY));
        db.close();
    }

    @Test
    public void officialsSeeTheirLevelsHome() {
        // Each official level gets a heading naming its area, and the school count grows with the
        // area: 4, 6 and 9.
        assertTrue(text(login("9876543213", "Block@2024")).contains("Mohan Lal\nBlock: Theog,Shimla\nTotal schools  4"));
        assertTrue(text(login("9876543214", "District@2024")).contains("Rajesh Kumar\nDistrict: Shimla\nTotal schools  6"));
        assertTrue(text(login("9876543215", "State@2024")).contains("Meena Verma\nState: Himachal Pradesh\nTotal schools  9"));
    }

    @Test
    public void loginShowsTheServersRefusalAndTheFieldError() {
        // The server's refusal reaches the user as a toast. With the faq key withheld, the same
        // login fails with the parse error instead, and then succeeds with the full answer.
        assertEquals("Wrong password", tryLogin("9876543210", "Wrong@2024"));
        assertEquals("Error: No value for faq", withheld("faq", () -> tryLogin("9876543210", "Mdm@2024")));
        assertEquals("Logged in successfully", tryLogin("9876543210", "Mdm@2024"));
        // An empty form is stopped by the field check, which puts its error on the mobile field.
        StartActivity login = start(StartActivity.class, "displayPosition", "6");
        login.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter a valid 10-digit mobile number", login.<EditText>findViewById(R.id.EditTextUserName).getError().toString());
    }

    @Test
    public void homeShowsTotalsLevelLinksAndTheStateSummary() {
        Activity home = login("9876543213", "Block@2024");
        String screen = text(home);
        assertTrue(screen, screen.contains("Total enrolment  93") && screen.contains("Total meals served  60"));
        assertTrue(screen, screen.contains("Schools reported  2") && screen.contains("Schools not reported  2"));
        assertEquals(screen, text(openDrawerItem(openDrawerItem(home, "Settings"), "Home")));
        // After a Home refresh whose answer lacks LanguageCode, a normal refresh must give back
        // the same screen.
        withheld("LanguageCode", () -> openDrawerItem(home, "Home"));
        assertEquals(screen, text(openDrawerItem(home, "Home")));
        ExpandableListView summary = home.findViewById(R.id.listView);
        assertEquals("Himachal Pradesh ,Total schools:9", ((DashboardGroup) summary.getExpandableListAdapter().getGroup(0)).string);
        // Tapping the not-reported total starts an activity asking for displayPosition "1" with
        // status "2".
        home.findViewById(R.id.totalNotReportedTV).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals("1", list.getStringExtra("displayPosition"));
        assertEquals("2", list.getStringExtra("status"));
    }

    @Test
    public void firstPasswordIsSetThenChangedInSettings() {
        // A user who has no password yet is sent, whatever password is typed, to a screen opened
        // with displayPosition "10" to set one.
        Activity set = login("9876543212", "anything");
        assertEquals("10", set.getIntent().getStringExtra("displayPosition"));
        // A password of letters only is refused with a field error.
        type(set, R.id.EditTextPassword, "abcdefgh");
        set.findViewById(R.id.btn_submit).performClick();
        assertTrue(set.<EditText>findViewById(R.id.EditTextPassword).getError().toString().startsWith("Invalid password"));
        type(set, R.id.EditTextPassword, "Neel@2024");
        type(set, R.id.EditTextConfirmPassword, "Neel@2024");
        // The first submit fails on the withheld key. The second, with full answers, saves the
        // password and opens the home.
        assertEquals("Error: No value for faq", withheld("faq", () -> set.findViewById(R.id.btn_submit).performClick()));
        set.findViewById(R.id.btn_submit).performClick();
        idle();
        Activity home = follow(set);
        assertTrue(text(home), text(home).contains("Neelam Kumari"));
        // A school user's Settings offers the change of school. A wrong current password is
        // refused with a toast, and nothing changes.
        Activity change = settings(home, true, R.id.changePassword);
        type(change, R.id.EditTextCurrentPassword, "Neel@2023");
        type(change, R.id.EditTextPassword, "Neel@2025");
        type(change, R.id.EditTextConfirmPassword, "Neel@2025");
        change.findViewById(R.id.btn_submit).performClick();
        assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());
        type(change, R.id.EditTextCurrentPassword, "Neel@2024");
        change.findViewById(R.id.btn_submit).performClick();
        idle();
        // After the change the server refuses the old password and accepts the new one.
        assertTrue(follow(change) instanceof WelcomeActivity);
        assertEquals("Wrong password", tryLogin("9876543212", "Neel@2024"));
        assertEquals("Logged in successfully", tryLogin("9876543212", "Neel@2025"));
    }

    @Test
    public void resendAsksTheServerOrOpensTheStateSms() {
        StartActivity login = start(StartActivity.class, "displayPosition", "6");
        // After the resend link, submitting just the mobile asks the server to send the activation
        // code. The login screen is then opened again at "6".
        login.findViewById(R.id.resActiviation).performClick();
        type(login, R.id.EditTextUserName, "9876543211");
        login.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals("The activation code was sent to your mobile", ShadowToast.getTextOfLatestToast());
        assertEquals("6", shadowOf(login).getNextStartedActivity().getStringExtra("displayPosition"));
        // The SMS button opens a message to the state's number with a fixed body.
        login.findViewById(R.id.btn_sms).performClick();
        Intent sms = shadowOf(login).getNextStartedActivity();
        assertEquals("smsto:9000000302", sms.getDataString());
        assertEquals("MDM A", sms.getStringExtra("sms_body"));
    }

    @Test
    public void officialChangesTheMobileInSettings() {
        // An official's Settings hides the change of school. A five-digit mobile fails the field
        // check.
        Activity change = settings(login("9876543213", "Block@2024"), false, R.id.changeMobile);
        type(change, R.id.EditTextChangeMobile, "98765");
        change.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter a valid 10-digit mobile number", change.<EditText>findViewById(R.id.EditTextChangeMobile).getError().toString());
        type(change, R.id.EditTextChangeMobile, "9876543299");
        type(change, R.id.EditTextConfirmMobile, "9876543299");
        type(change, R.id.EditTextCurrentPassword, "Block@2024");
        change.findViewById(R.id.btn_submit).performClick();
        idle();
        // Once the change is accepted, the server knows the user only by the new number.
        assertTrue(follow(change) instanceof WelcomeActivity);
        assertEquals("This mobile number is not registered", tryLogin("9876543213", "Block@2024"));
        assertEquals("Logged in successfully", tryLogin("9876543299", "Block@2024"));
    }

    @Test
    public void schoolUserPicksTheOtherSchool() {
        Activity home = login("9876543210", "Mdm@2024");
        // The school choice lists both schools. Picking the second one saves it, so a freshly
        // started WelcomeActivity heads with that school.
        home.findViewById(R.id.schools).performClick();
        Activity choose = follow(home);
        ListView list = choose.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("The school was changed", ShadowToast.getTextOfLatestToast());
        follow(choose);
        assertTrue(text(start(WelcomeActivity.class)).contains("Govt. Middle School Theog (020101002)"));
    }

    @Test
    public void syncRefillsTheTablesFromTheServer() throws Exception {
        Activity home = login("9876543210", "Mdm@2024");
        // The home starts with no meals. The later upload shows only after a sync, whose first try
        // fails on the withheld key. The sync opens a new activity, and its home shows the new
        // total.
        assertTrue(text(home).contains("Total meals served  0"));
        upload("020101002,57,1,0,0-");
        assertEquals("Error: No value for faq", withheld("faq", () -> shadowOf(home).clickMenuItem(R.id.action_sync)));
        shadowOf(home).clickMenuItem(R.id.action_sync);
        idle();
        assertTrue(text(follow(home)).contains("Total meals served  57"));
    }

    /**
     * Turns non-breaking spaces into plain ones, so the assertions can be written with ordinary
     * spaces.
     */
    private static String text(Activity activity) {
        return screen(activity).replace('\u00a0', ' ');
    }

    private static void type(Activity activity, int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    /** Logs in from the login screen; returns the toast shown. */
    private String tryLogin(String mobile, String password) {
        // A fresh login screen is started at "6" on each call. StartActivity forwards a logged-in
        // user only for a missing or "0" position, so this works after earlier logins too.
        StartActivity login = start(StartActivity.class, "displayPosition", "6");
        type(login, R.id.EditTextUserName, mobile);
        type(login, R.id.EditTextPassword, password);
        login.findViewById(R.id.btn_submit).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens Settings from the drawer, checks whether it offers "change school" and taps a link. */
    private Activity settings(Activity home, boolean changeSchool, int link) {
        openDrawerItem(home, "Settings");
        assertEquals(changeSchool, home.findViewById(R.id.changeSchool).getVisibility() == View.VISIBLE);
        home.findViewById(link).performClick();
        return follow(home);
    }
}
