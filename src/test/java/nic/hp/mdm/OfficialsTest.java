/*
 * Robolectric tests that log in as block, district and state officials and walk the Reports menu,
 * the per-status school lists, the meal-served search and the inspection form against the fixture
 * data of the inherited test server. Each test starts from login or openDrawerItem, moves to each
 * next screen with follow, and reads results from screen text, list adapters, toasts, started
 * intents or the app's database. Expected counts and names come from that fixture data, so
 * changing it means changing the strings here. The SMS test also depends on clock setting the hour
 * and on a holiday row written straight into the app's database.
 */
package nic.hp.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nic.hp.mdm.adapter.SchoolGroup;
import nic.hp.mdm.model.DbHelper;

/** Block (020101), district (0201) and state (02) officials: reports, school lists, search, inspection. */
public class OfficialsTest extends AppTest {
    /**
     * Replacing non-breaking spaces with plain ones lets expected lines be written with ordinary
     * spaces, as in "Total schools  4"; without it those contains checks fail wherever the screen
     * uses U+00A0.
     */
    private static String screenText(Activity activity) {
        return screen(activity).replace('\u00a0', ' ');
    }

    /** Logs in, opens the daily report, checks one count and taps it. */
    private Activity fromDailyReport(String mobile, String password, int count, String line) {
        Activity home = openDrawerItem(login(mobile, password), "Reports");
        home.findViewById(R.id.daily).performClick();
        Activity report = follow(home);
        // The screen text is the assertion message, so a failure shows what the report really
        // said.
        assertTrue(screenText(report), screenText(report).contains(line));
        // count is a view id on the report, such as R.id.totalNotReportedTV; tapping it opens the
        // list for that status, which follow returns.
        report.findViewById(count).performClick();
        return follow(report);
    }

    private static TextView smsLink(Activity list) {
        TextView link = list.findViewById(R.id.isReported);
        assertEquals(View.VISIBLE, link.getVisibility());
        return link;
    }

    /**
     * Group titles of the expandable list in adapter order; each group's string is a school, block
     * or district name depending on the user's level, as the district and state checks below show.
     */
    private static List<String> groups(Activity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.listView)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++)
            names.add(((SchoolGroup) adapter.getGroup(i)).string);
        return names;
    }

    /** Picks the day before today in the inspection date picker; returns the date shown. */
    private static String pickYesterday(Activity activity) {
        activity.findViewById(R.id.inspectionDate).performClick();
        // The date picker is the latest dialog because the click just above opened it.
        DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar and DatePicker both count months from zero, so the MONTH value passes through
        // unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field is read only after idle() so the dialog's listener has written the chosen
        // date.
        idle();
        String shown = ((TextView) activity.findViewById(R.id.inspectionDate)).getText().toString();
        // The field must hold the date as dd-MM-yyyy with zero-padded day and month.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(day.getTime()), shown);
        return shown;
    }

    @Test
    public void reportsMenuOpensTheDailyAndMonthlyReportsWithTheBlocksCounts() {
        Activity home = openDrawerItem(login("9876543213", "Block@2024"), "Reports");
        home.findViewById(R.id.daily).performClick();
        String daily = screenText(follow(home));
        // Two spaces separate each label from its figure; 2 reported plus 2 not reported make the
        // 4 schools.
        for (String line : new String[]{"Total schools  4", "Total enrolment  93", "Total meals served  60",
                "Schools reported  2", "Schools not reported  2"})
            assertTrue(daily, daily.contains(line));
        // The monthly button sits on the home activity, so it is tapped there again and followed
        // to the monthly report.
        home.findViewById(R.id.monthly).performClick();
        String monthly = screenText(follow(home));
        for (String line : new String[]{"Total schools  4", "Total enrolment  93", "Food grain available/not available  1/1",
                "Fund available/not available  2/0", "Enrolment not reported  2"})
            assertTrue(monthly, monthly.contains(line));
    }

    @Test
    public void countsOpenTheListOfTheirStatusAndNonReportersAreSentAnSmsInTheAlertHours() {
        // Hour 15 lies inside the alert hours, so the list shows the SMS link for non-reporters.
        clock(15);
        Activity list = fromDailyReport("9876543213", "Block@2024", R.id.totalNotReportedTV, "Schools not reported  2");
        // Only the two schools without a report appear, in this order.
        assertEquals(List.of("Govt. Middle School Theog", "Govt. Primary School Theog"), groups(list));
        assertEquals("Send SMS to schools not reported", smsLink(list).getText().toString());
        // The SMS intent carries the recipient in "address" and the text in "sms_body"; only these
        // two extras are checked.
        smsLink(list).performClick();
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals("9000000302", sms.getStringExtra("address"));
        assertEquals("MDM Z en-US", sms.getStringExtra("sms_body"));

        // The holiday runs from yesterday to tomorrow, so it covers the current date even if the
        // UTC date and the local date differ by one.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        ContentValues holiday = new ContentValues();
        holiday.put(DbHelper.COLUMN_NAME_HOLIDAYS_STATE_CODE, "02");
        holiday.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_FROM, LocalDate.now(ZoneOffset.UTC).minusDays(1).format(day));
        holiday.put(DbHelper.COLUMN_NAME_HOLIDAYS_PERIOD_TO, LocalDate.now(ZoneOffset.UTC).plusDays(1).format(day));
        holiday.put(DbHelper.COLUMN_NAME_HOLIDAYS_SUB_REASON_ENG, "Winter break");
        // Writing straight into the app's holidays table makes today a holiday for state 02
        // without a server reply.
        new DbHelper(list).getWritableDatabase().insert(DbHelper.TABLE_NAME_HOLIDAYS, null, holiday);
        smsLink(list).performClick();
        // On a holiday the link shows the holiday's English sub-reason in a dialog.
        assertEquals("Winter break", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Intent next = shadowOf(list).getNextStartedActivity();
        // The first SMS intent was already taken by getNextStartedActivity above, so any intent
        // now left must not be an SMS.
        assertTrue(next == null || !next.hasExtra("sms_body"));

        clock(10);
        // The status-2 list opened directly at hour 10, outside the alert hours, must hide the SMS
        // link.
        list = start(WelcomeActivity.class, "displayPosition", "1", "status", "2");
        assertEquals(View.GONE, list.findViewById(R.id.isReported).getVisibility());
        clock(15);
        // For the district user the reported count is 3, the groups are blocks, and the link
        // wording names blocks.
        list = fromDailyReport("9876543214", "District@2024", R.id.totalReportedTV, "Schools reported  3");
        assertEquals(List.of("Rampur", "Theog"), groups(list));
        assertEquals("Send SMS to blocks not reported", smsLink(list).getText().toString());
        // For the state user the 9 schools fall under two districts, and the link names districts.
        list = fromDailyReport("9876543215", "State@2024", R.id.schools, "Total schools  9");
        assertEquals(List.of("Kangra", "Shimla"), groups(list));
        assertEquals("Send SMS to districts not reported", smsLink(list).getText().toString());
    }

    @Test
    public void mealServedSearchListsTheBlocksSchoolsUnderThePercentage() {
        Activity home = openDrawerItem(login("9876543213", "Block@2024"), "Reports");
        home.findViewById(R.id.mealServed).performClick();
        Activity search = follow(home);
        EditText percentage = search.findViewById(R.id.mealAndEnrolmentEV);
        // With the field empty the search does not run and sets "Enter digits only" as the
        // EditText's error.
        search.findViewById(R.id.searchButtom).performClick();
        assertEquals("Enter digits only", String.valueOf(percentage.getError()));
        percentage.setText("50");
        // withheld clicks with the server's "schools" value left out and returns the message
        // shown, the parse error for the missing key.
        assertEquals("No value for schools", withheld("schools", () -> search.findViewById(R.id.searchButtom).performClick()));
        // The same click, now with the full reply, fills the list.
        search.findViewById(R.id.searchButtom).performClick();
        idle();
        ListView list = search.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // A row view may hold several TextViews; texts gathers all their strings, so rows is one
        // flat list.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.addAll(texts(list.getAdapter().getView(i, null, list)));
        // Schools under the 50 percent entered are listed with code and meals served; 020101003 is
        // not among them.
        assertEquals(List.of("Govt. Primary School Theog (020101001) \nTotal meals served #0",
                "Govt. Middle School Theog (020101002) \nTotal meals served #0",
                "Govt. Primary School Sandhu (020101004) \nTotal meals served #20"), rows);
    }

    @Test
    public void blockUserRecordsAnInspectionThatTheServerAndTheAppKeep() {
        Activity home = openDrawerItem(login("9876543213", "Block@2024"), "Inspection entry");
        ((Spinner) home.findViewById(R.id.SpinnerSchools)).setSelection(2);
        // idle() lets the app finish reacting to the school selection before the date is picked.
        idle();
        String day = pickYesterday(home);
        ((EditText) home.findViewById(R.id.totalEntrolmentET)).setText("48");
        ((EditText) home.findViewById(R.id.mealET)).setText("41");
        ((Spinner) home.findViewById(R.id.SpinnerQuality)).setSelection(1);
        ((Spinner) home.findViewById(R.id.Spinnermenu)).setSelection(1);
        ((CheckBox) home.findViewById(R.id.fundStockET)).setChecked(false);
        home.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals("The inspection entry was saved", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = server.inspections().get(0);
        // The server received the third spinner school 020101003, the chosen spinner positions,
        // the typed figures, three Y/N flags and the logged-in mobile.
        assertEquals("020101003|1|2|48|41|Y|N|N|9876543213", String.join("|", sent.get("schoolCode"), sent.get("noOfShifts"),
                sent.get("foodQuality"), sent.get("totalEnrollment"), sent.get("totalMealsServed"), sent.get("foodGrainStock"),
                sent.get("foodAvailability"), sent.get("mealMenuFollowed"), sent.get("userMobile")));

        // After saving, the form opens again; choosing the same school and date refills it from
        // the saved record.
        Activity again = follow(home);
        ((Spinner) again.findViewById(R.id.SpinnerSchools)).setSelection(2);
        idle();
        assertEquals(day, pickYesterday(again));
        assertEquals("48", ((EditText) again.findViewById(R.id.totalEntrolmentET)).getText().toString());
        assertEquals("41", ((EditText) again.findViewById(R.id.mealET)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.SpinnerQuality)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.Spinnermenu)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.fundStockET)).isChecked());

        ((EditText) again.findViewById(R.id.mealET)).setText("44");
        again.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals("The inspection entry was saved", ShadowToast.getTextOfLatestToast());
        Activity corrected = follow(again);
        ((Spinner) corrected.findViewById(R.id.SpinnerSchools)).setSelection(2);
        idle();
        pickYesterday(corrected);
        assertEquals("44", ((EditText) corrected.findViewById(R.id.mealET)).getText().toString());
        // Exactly one row for this school and date shows that the second save replaced the first
        // rather than adding a row.
        assertEquals(1, DatabaseUtils.queryNumEntries(new DbHelper(corrected).getReadableDatabase(), DbHelper.TABLE_NAME_INSPECTION_REPORT,
                DbHelper.COLUMN_NAME_INSPECTION_REPORT_SCHOOL_CODE + " = ? AND " + DbHelper.COLUMN_NAME_INSPECTION_REPORT_INSPECTION_DATE + " = ?",
                new String[]{"020101003", day}));
    }
}
