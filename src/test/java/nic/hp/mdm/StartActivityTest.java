/*
 * Robolectric tests of StartActivity, the entry screen. They cover the database copy and
 * permission request on first start, the state dashboard, the about text, the confirmation on back
 * and the feedback mail. Each test starts a fresh activity through AppTest and inspects the views,
 * the dialog or the intents it starts.
 */
package nic.hp.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import nic.hp.mdm.adapter.DashboardGroup;
import nic.hp.mdm.model.DbHelper;

public class StartActivityTest extends AppTest {

    @Test
    public void firstStartCopiesTheDatabaseAndAsksForPermissions() {
        StartActivity activity = start(StartActivity.class);
        assertTrue(activity.getDatabasePath(DbHelper.DATABASE_NAME).exists());
        assertTrue(activity.hasData());
        // The last request holds the whole permission array, so fine location only needs to be one
        // of the permissions asked for.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void dashboardListsEveryStateWithTheCurrentOneExpanded() {
        StartActivity activity = start(StartActivity.class);
        ExpandableListView list = activity.findViewById(R.id.listView);
        assertTrue(list.getExpandableListAdapter().getGroupCount() >= 2);
        String screen = screen(activity);
        assertTrue(screen, screen.contains("Himachal Pradesh"));
        assertTrue(screen, screen.contains("...."));
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            DashboardGroup group = (DashboardGroup) list.getExpandableListAdapter().getGroup(i);
            // Each group is checked both ways: a group whose text starts with "Himachal" must be
            // expanded and any other collapsed. The group's text serves as the failure message.
            assertEquals(group.string, group.string.startsWith("Himachal"), list.isGroupExpanded(i));
        }
    }

    @Test
    public void readMoreOpensTheWholeAboutText() {
        StartActivity activity = start(StartActivity.class);
        activity.findViewById(R.id.readMoreTV).performClick();
        StartActivity about = (StartActivity) follow(activity);
        String text = about.<android.widget.TextView>findViewById(R.id.about).getText().toString();
        // The start screen shows the opening of the same text, so its first 300 characters must
        // appear there. The length check comes first because substring would throw on a shorter
        // text.
        assertTrue(text.length() >= 300);
        assertTrue(screen(activity).contains(text.substring(0, 300)));
    }

    @Test
    public void backAsksBeforeLeavingAndYesGoesHome() {
        StartActivity activity = start(StartActivity.class);
        // onBackPressed is called directly, and the leave dialog is taken as the latest one shown.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent home = shadowOf(activity).getNextStartedActivity();
        // Yes starts the launcher's home intent and finishes this activity, rather than simply
        // going back.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void footerOpensTheFeedbackMail() {
        // Position "1" opens the screen that holds the feedback footer.
        StartActivity about = start(StartActivity.class, "displayPosition", "1");
        about.findViewById(R.id.footer).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // The mail intent is wrapped in a chooser and read back from its EXTRA_INTENT. Only the
        // first recipient is checked, and only for an "@".
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("@"));
    }
}
