/*
 * Robolectric tests of the background paths. One is the periodic sync, which refills the local
 * tables from the server and posts a notification. The other is the SMS sent on a holiday, whose
 * sent and delivered broadcasts give toasts and a notification. Sync is driven by binding
 * SyncService, calling its ISyncAdapter as the system would and waiting on a latch. The SMS is
 * read from ShadowSmsManager, and its pending intents are fired by hand.
 */
package nic.hp.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Process;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import nic.hp.mdm.model.DbHelper;
import nic.hp.mdm.sync.SyncService;

public class SyncTest extends AppTest {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hourlySyncRefillsTheTablesAndNotifies() throws Exception {
        login("9876543210", "Mdm@2024");
        Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.auth_type))[0];
        String authority = app.getString(R.string.content_authority);
        // After login, the account has a periodic sync every 3600 seconds (one hour) for the
        // content authority, with automatic sync turned on.
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));

        String today = LocalDate.now().format(DAY);
        // upload stores a daily entry on the server for school 020101001: 57 served, shift 1,
        // reason 0 and sub-reason 0, closed by "-". The local table has no row for today yet, so a
        // 57 read after the sync can only have come from it.
        upload("020101001,57,1,0,0-");
        String served = "select NoOfMDMServed from tbl_daily_entry where SchoolCode = '020101001' and ServedDate = ?";
        assertEquals(0, DatabaseUtils.longForQuery(db(), "select count(*) from (" + served + ")", new String[]{today}));

        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // The binder is fetched with the action a sync adapter service is bound with, then wrapped
        // as an ISyncAdapter so startSync can be called as the sync manager would.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch finished = new CountDownLatch(1);
        // AbstractThreadedSyncAdapter ignores startSync from a caller that is not the system uid,
        // so the test sets that uid first.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, authority, account, new Bundle());
        // onFinished is the only sign that the sync thread is done. After 30 seconds await returns
        // false and the test fails instead of hanging.
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        idle();

        assertEquals("57", DatabaseUtils.stringForQuery(db(), served, new String[]{today}));
        // Notification 9000 is the sync one; only the start of its text is fixed.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9000);
        assertEquals("Mid Day Meal", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Data synchronised on "));
    }

    @Test
    public void holidaySmsIsSentTrackedAndNotified() throws Exception {
        // Noon is inside the reporting hours, so the SMS button can be offered.
        clock(12);
        login("9876543210", "Mdm@2024");
        LocalDate utc = LocalDate.now(ZoneOffset.UTC);
        ContentValues holiday = new ContentValues();
        holiday.put("StateCode", "02");
        // The holiday runs from the UTC yesterday to the UTC tomorrow. The app's local "today"
        // differs from the UTC date by at most one day, so it falls inside whatever the zone.
        holiday.put("PeriodFrom", utc.minusDays(1).format(DAY));
        holiday.put("PeriodTo", utc.plusDays(1).format(DAY));
        holiday.put("SubReasonEng", "Local Holiday");
        db().insert(DbHelper.TABLE_NAME_HOLIDAYS, null, holiday);

        smsOnHoliday("4", "45", "MDM 45");
        // After the daily SMS, today's entry has IsSend Y. Its ServedDate is looked up with the
        // local date, unlike the holiday's UTC dates.
        assertEquals("Y", DatabaseUtils.stringForQuery(db(), "select IsSend from tbl_daily_entry where ServedDate = ?",
                new String[]{LocalDate.now().format(DAY)}));
        // The monthly entry at position "5" goes through the same steps with its own SMS text.
        smsOnHoliday("5", "64", "MDM M 64 Y Y S1");
    }

    private void smsOnHoliday(String position, String number, String sms) throws Exception {
        Activity entry = start(WelcomeActivity.class, "displayPosition", position);
        ((EditText) entry.findViewById(R.id.SpinnerNoOfServer)).setText(number);
        // On a holiday the SMS button is visible. Its click first shows a dialog naming the
        // holiday's sub-reason, and only Yes sends.
        assertEquals(View.VISIBLE, entry.findViewById(R.id.btn_sms).getVisibility());
        entry.findViewById(R.id.btn_sms).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Local Holiday"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Here the SMS goes through SmsManager, not an SMS app as in the reporting test, so its
        // sent and delivery PendingIntents exist and can be fired.
        ShadowSmsManager.TextSmsParams params = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9000000302", params.getDestinationAddress());
        assertEquals(sms, params.getText());
        int toasts = ShadowToast.shownToastCount();
        // Firing the sent intent with RESULT_OK plays the radio's success report, and exactly one
        // new toast must follow it.
        params.getSentIntent().send(app, Activity.RESULT_OK, null);
        idle();
        assertEquals("The SMS was sent", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        params.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
        idle();
        assertEquals("The SMS was delivered", ShadowToast.getTextOfLatestToast());
        // Delivery also posts notification 9200, with the same title as its toast and the SMS text
        // as body.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9200);
        assertEquals("The SMS was delivered", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(sms, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private SQLiteDatabase db() {
        // A new helper is made on each call, so every query reads the database file as the app
        // last wrote it.
        return new DbHelper(app).getWritableDatabase();
    }
}
