/*
 * Robolectric tests of the school's daily and monthly reporting screens, each opened as
 * WelcomeActivity with a displayPosition extra. The same position can open a different screen by
 * role: "5" is the monthly entry for the school user but the records tabs for the block official.
 * A test logs in through AppTest, fills the count field, and clicks submit or SMS. It then checks
 * the toast, the intent started, the screen that follows and the totals or histories shown after
 * another login.
 */
package nic.hp.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import nic.hp.mdm.model.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that the lists show all their rows. */
@Config(qualifiers = "h2000dp")
public class ReportingTest extends AppTest {
    /**
     * These are the school user's credentials; each test logs in with them again before reopening
     * a screen whose totals it checks.
     */
    private static final String SCHOOL = "9876543210", PASSWORD = "Mdm@2024";

    /** Inside the reporting hours (08:00-20:00) on today's UTC date; the server restarts on that clock. */
    @Before
    public void atTwoInTheAfternoon() {
        clock(14);
    }

    /**
     * The position is passed as a string. For the school user, "0" opens the home totals, "4" the
     * daily entry, "5" the monthly entry, "6" the records, and "7" and "8" the daily and monthly
     * histories.
     */
    private WelcomeActivity open(String position) {
        return start(WelcomeActivity.class, "displayPosition", position);
    }

    /**
     * SpinnerNoOfServer is cast to EditText and takes the count as text. The result is the
     * activity follow gives after the click, not the entry screen, and callers read the saved
     * values from it.
     */
    private Activity submit(Activity activity, String count) {
        ((EditText) activity.findViewById(R.id.SpinnerNoOfServer)).setText(count);
        activity.findViewById(R.id.btn_submit).performClick();
        idle();
        return follow(activity);
    }

    /** The screen at the position with the list's second group (Govt. Primary School Theog) expanded. */
    private String expanded(String position) {
        // expandGroup takes a 0-based index, so 1 is the second group; screen reads the text only
        // after idle has run.
        WelcomeActivity activity = open(position);
        ((ExpandableListView) activity.findViewById(R.id.listView)).expandGroup(1);
        idle();
        return screen(activity);
    }

    private static String day(int daysAgo) {
        // This uses the default zone's date in the dd-MM-yyyy pattern the screens print: 0 is
        // today, 1 yesterday, 2 the day before.
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    @Test
    public void mealsServedAreSentStoredTotalledAndCanGoBySms() {
        login(SCHOOL, PASSWORD);
        Activity saved = submit(open("4"), "120");
        assertEquals("The daily entry was saved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(saved), screen(saved).contains("Number of children: 120"));
        // The SMS button hands the report to an SMS app through an ACTION_SENDTO intent instead of
        // sending it itself. The body is "MDM " followed by the count.
        saved.findViewById(R.id.btn_sms).performClick();
        Intent sms = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:9000000302", sms.getDataString());
        assertEquals("MDM 120", sms.getStringExtra("sms_body"));
        login(SCHOOL, PASSWORD);
        String home = screen(open("0"));
        assertTrue(home, home.contains("Total meals served\u00a0\u00a0120"));
    }

    @Test
    public void noMealsAskForAReasonWhichIsSentAndStored() {
        login(SCHOOL, PASSWORD);
        WelcomeActivity entry = open("4");
        // Both reason spinners are hidden while the count is empty and appear as soon as 0 is
        // typed, before any submit.
        assertEquals(View.GONE, entry.findViewById(R.id.SpinnerReasonID).getVisibility());
        ((EditText) entry.findViewById(R.id.SpinnerNoOfServer)).setText("0");
        assertEquals(View.VISIBLE, entry.findViewById(R.id.SpinnerReasonID).getVisibility());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.SpinnerSubReasonID).getVisibility());
        // No reason is picked, so Holiday and Local holiday in the saved text are the spinners'
        // preselected values.
        entry.findViewById(R.id.btn_submit).performClick();
        idle();
        String saved = screen(follow(entry));
        assertTrue(saved, saved.contains("Reason: Holiday\nSub-reason: Local holiday"));
        login(SCHOOL, PASSWORD);
        String history = expanded("7");
        // Today's history row carries the same reason and sub-reason lines, directly under its
        // count of 0.
        assertTrue(history, history.contains(day(0) + "\nNumber of children: 0\nReason: Holiday\nSub-reason: Local holiday"));
    }

    @Test
    public void anEmptyCountAndTheHoursOutsideTheWindowAreRefused() {
        login(SCHOOL, PASSWORD);
        WelcomeActivity entry = open("4");
        entry.findViewById(R.id.btn_submit).performClick();
        idle();
        // Submitting an empty count sets an error on the field instead of saving; getError returns
        // a CharSequence, hence toString.
        assertEquals("Enter digits only", ((EditText) entry.findViewById(R.id.SpinnerNoOfServer)).getError().toString());
        // At 22:00 the default window of 08:00-20:00 is closed, so both submit and SMS are hidden
        // and only the reporting hours are shown.
        clock(22);
        WelcomeActivity late = open("4");
        assertFalse(late.findViewById(R.id.btn_submit).isShown());
        assertFalse(late.findViewById(R.id.btn_sms).isShown());
        assertTrue(screen(late), screen(late).contains("Reporting time: 08:00 - 20:00"));
        // A window from 21:00 to 02:00 crosses midnight, and 22:00 lies after its start, so a
        // screen opened now shows submit again. The update has a null where clause, so it rewrites
        // every state master row.
        ContentValues overnight = new ContentValues();
        overnight.put("SMSCutOfStartTime", "21:00");
        overnight.put("SMSCutOfEndTime", "02:00");
        new DbHelper(late).getWritableDatabase().update(DbHelper.TABLE_NAME_STATE_MASTER, overnight, null, null);
        assertTrue(open("4").findViewById(R.id.btn_submit).isShown());
    }

    @Test
    public void monthlyEnrolmentIsSentStoredAndTotalled() {
        login(SCHOOL, PASSWORD);
        WelcomeActivity entry = open("5");
        ((CheckBox) entry.findViewById(R.id.fundAvailCB)).setChecked(false);
        String saved = screen(submit(entry, "150"));
        assertEquals("The monthly entry was saved", ShadowToast.getTextOfLatestToast());
        assertTrue(saved, saved.contains("Number of children: 150\nBuffer stock of food grain available: Y\nFund available: N"));
        login(SCHOOL, PASSWORD);
        String home = screen(open("0"));
        // Unlike the daily test, the home screen here is checked for "Total enrolment", fed by the
        // monthly entry just saved.
        assertTrue(home, home.contains("Total enrolment\u00a0\u00a0150"));
    }

    @Test
    public void historiesListEachSchoolsEntriesNewestFirst() {
        login(SCHOOL, PASSWORD);
        String history = expanded("7");
        // This relies on seeded entries. The 58 of yesterday comes before the 60 of two days ago,
        // newest first, and each date line starts with a space.
        assertTrue(history, history.contains("Govt. Primary School Theog\n Date: " + day(1) + "\nNumber of children: 58\n Date: "
                + day(2) + "\nNumber of children: 60"));
        // The monthly history needs no expanding: the Middle School's group and its 82 enrolment
        // row are on screen as opened.
        String monthly = screen(open("8"));
        assertTrue(monthly, monthly.contains("Govt. Middle School Theog\n Date: "));
        assertTrue(monthly, monthly.contains("Number of children: 82\nBuffer stock of food grain available: Y\nFund available: N"));
    }

    @Test
    public void recordsShowDailyAndMonthlyTabsForSchoolsAndOfficials() {
        login(SCHOOL, PASSWORD);
        WelcomeActivity records = open("6");
        assertTrue(screen(records), screen(records).contains("Date #" + day(1) + "\nTotal meals served : 71"));
        // The daily tab shows first. The monthly tab is a separate activity, reached through
        // follow after the click.
        records.findViewById(R.id.monthly).performClick();
        Activity monthly = follow(records);
        assertTrue(screen(monthly), screen(monthly).contains("Total enrolment : 82"));
        // A block official sees records at position "5", with the number of schools before the
        // meal total: 4 schools and 60 meals, then 93 enrolled on the monthly tab.
        login("9876543213", "Block@2024");
        WelcomeActivity block = open("5");
        assertTrue(screen(block), screen(block).contains("Total schools : 4\nTotal meals served : 60"));
        block.findViewById(R.id.monthly).performClick();
        Activity blockMonthly = follow(block);
        assertTrue(screen(blockMonthly), screen(blockMonthly).contains("Total enrolment : 93"));
    }
}
