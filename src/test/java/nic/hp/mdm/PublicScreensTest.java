/*
 * Robolectric tests of the screens open before an official logs in: language switching, both
 * before and after a login, the help screen's dial links and its OTP-checked grievance link, the
 * FAQ text in both languages, and the grievance form's lists, date picker, photo, location and
 * field checks. Screens are reached through the slider menu by displayPosition or by starting
 * StartActivity with extras, driven through spinners and dialogs, and checked through toasts,
 * dialogs, started intents and screen text. choosePhoto and field act on the fragment inside
 * R.id.frame_container, so the grievance form must already be shown there.
 */
package nic.hp.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nic.hp.mdm.model.NavDrawerItem;

public class PublicScreensTest extends AppTest {
    /**
     * Toast and error text shared by the fields that fail for being blank or, in the email case,
     * malformed.
     */
    private static final String REQUIRED = "Required: enter a valid value";

    /** Taps the drawer entry of the given displayPosition; returns its title. */
    private static String drawer(Activity activity, String position) {
        ListView list = activity.findViewById(R.id.list_slidermenu);
        // The loop has no bound; it ends only when an item has the given displayPosition.
        for (int i = 0; ; i++) {
            NavDrawerItem item = (NavDrawerItem) list.getItemAtPosition(i);
            // Matching on displayPosition rather than list index keeps a position such as "10"
            // stable whatever the item's place in the list.
            if (item.getDisplayPosition().equals(position)) {
                // With no view, the index is passed as both position and id.
                list.performItemClick(null, i, i);
                idle();
                return item.getTitle();
            }
        }
    }

    /** Picks a language on the language screen and presses update; returns the screen the app opens. */
    private Activity chooseLanguage(Activity screen, int position) {
        ((Spinner) screen.findViewById(R.id.SpinnerChangeLanguage)).setSelection(position);
        // After update the app starts a new screen, which follow returns for the next steps.
        screen.findViewById(R.id.btn_submit).performClick();
        idle();
        return follow(screen);
    }

    /**
     * Spinner entries as their toString values, in adapter order.
     */
    private static List<String> items(Activity activity, int spinnerId) {
        SpinnerAdapter adapter = ((Spinner) activity.findViewById(spinnerId)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        return items;
    }

    @Test
    public void languageChangesBeforeAndAfterLogin() {
        StartActivity start = start(StartActivity.class);
        // Entry "2" is the language screen; spinner position 1 gives Hindi and 0 English, as the
        // checks below show.
        drawer(start, "2");
        Activity home = chooseLanguage(start, 1);
        assertEquals("भाषा बदल दी गई", ShadowToast.getTextOfLatestToast());
        // The title turning Hindi shows that the whole screen, not only the toast, uses the new
        // language.
        assertTrue(screen(home), screen(home).startsWith("मध्याह्न भोजन,हिमाचल प्रदेश"));
        drawer(home, "2");
        home = chooseLanguage(home, 0);
        assertTrue(screen(home), screen(home).startsWith("Mid Day Meal,Himachal Pradesh"));

        Activity welcome = login("9876543210", "Mdm@2024");
        // After login, drawer entry "10" is Settings, whose changeLanguage item opens the same
        // language screen.
        assertEquals("Settings", drawer(welcome, "10"));
        welcome.findViewById(R.id.changeLanguage).performClick();
        Activity language = chooseLanguage(follow(welcome), 1);
        assertTrue(screen(language), screen(language).startsWith("मध्याह्न भोजन,हिमाचल प्रदेश\nभाषा"));
        // The drawer titles switch language too.
        assertEquals("सेटिंग्स", drawer(language, "10"));
        language.findViewById(R.id.changeLanguage).performClick();
        language = chooseLanguage(follow(language), 0);
        assertTrue(screen(language), screen(language).startsWith("Mid Day Meal,Himachal Pradesh\nLanguage"));
    }

    @Test
    public void helpDialsTheNumbersAndTheGrievanceLinkChecksAnOtp() {
        StartActivity help = start(StartActivity.class);
        // Entry "4" is the help screen with the help line and IVRS numbers.
        drawer(help, "4");
        assertTrue(screen(help), screen(help).contains("Help line number\n9000000102\nIVRS number\n9000000202"));
        help.findViewById(R.id.helpLineNumber).performClick();
        Intent dial = shadowOf(help).getNextStartedActivity();
        // The number is opened with ACTION_VIEW on a tel: URI prefixed with "+".
        assertEquals(Intent.ACTION_VIEW + " tel:+9000000102", dial.getAction() + " " + dial.getDataString());
        help.findViewById(R.id.IVRSNumber).performClick();
        assertEquals("tel:+9000000202", shadowOf(help).getNextStartedActivity().getDataString());

        help.findViewById(R.id.grievanceTV).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText mobile = dialog.findViewById(R.id.mobileET), otp = dialog.findViewById(R.id.otpET);
        View submit = dialog.findViewById(R.id.btnSubmit);
        // With no mobile entered the toast asks for one and the OTP field stays hidden.
        submit.performClick();
        assertEquals("Enter a valid 10-digit mobile number", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, otp.getVisibility());
        mobile.setText("9812345678");
        // A 10-digit mobile reveals the OTP field and starts an SMS to that number with the code
        // in its body.
        submit.performClick();
        assertEquals(View.VISIBLE, otp.getVisibility());
        Intent sms = shadowOf(help).getNextStartedActivity();
        assertEquals("9812345678", sms.getStringExtra("address"));
        // The regex keeps the digits between " is " and the next period of the SMS body; adding
        // "1" below turns them into a wrong code.
        String code = sms.getStringExtra("sms_body").replaceAll(".* is (\\d+)\\..*", "$1");
        otp.setText(code + "1");
        submit.performClick();
        assertEquals("Enter the OTP received by SMS", otp.getError().toString());
        // The last started intent has no displayPosition extra, so a wrong code does not open the
        // grievance form.
        assertEquals(null, shadowOf(help).peekNextStartedActivity().getStringExtra("displayPosition"));
        otp.setText(code);
        submit.performClick();
        assertEquals("Correct OTP", ShadowToast.getTextOfLatestToast());
        // The right code opens the grievance form with the verified mobile filled in.
        Activity form = follow(help);
        assertTrue(screen(form), screen(form).startsWith("Mid Day Meal,Himachal Pradesh\nReport a grievance"));
        assertEquals("9812345678", ((TextView) form.findViewById(R.id.MobileEV)).getText().toString());
    }

    @Test
    public void faqListsTheQuestionsInTheChosenLanguage() {
        StartActivity start = start(StartActivity.class);
        // Entry "5" is the FAQ, numbered from 1, each question followed by its answer.
        drawer(start, "5");
        assertTrue(screen(start), screen(start).contains("Frequently asked questions\n1 : How do I report the meals served today?\nOpen the daily entry"));
        assertTrue(screen(start), screen(start).contains("\n3 : I forgot my password. What do I do?\nOn the login screen"));
        drawer(start, "2");
        // The language change returns a new home screen, so the FAQ opened from it is in Hindi.
        Activity home = chooseLanguage(start, 1);
        drawer(home, "5");
        assertTrue(screen(home), screen(home).contains("अक्सर पूछे जाने वाले प्रश्न\n1 : आज परोसे गए भोजन की सूचना कैसे दें?\nदैनिक प्रविष्टि खोलें"));
    }

    @Test
    public void grievanceFormOffersItsChoicesPhotoAndLocation() throws Exception {
        // The last known GPS fix is set before the form starts, so the form can read it when it
        // opens.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.1);
        fix.setLongitude(77.36);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // displayPosition "12" with a mobile opens the grievance form directly, as a correct OTP
        // does.
        StartActivity form = start(StartActivity.class, "displayPosition", "12", "mobile", "9812345678");
        assertEquals(List.of("Poor quality of food", "Too little food", "Meal not served", "Unclean kitchen or utensils", "Other"),
                items(form, R.id.spinnerGrievanceType));
        // Kangra is the first district, so the block and school lists start with Kangra's.
        assertEquals(List.of("Kangra", "Shimla"), items(form, R.id.spinnerDistrict));
        assertEquals(List.of("Dharamshala", "Nurpur"), items(form, R.id.spinnerBlock));
        assertEquals(List.of("Govt. Primary School Sidhbari", "Govt. Middle School Khaniyara"), items(form, R.id.spinnerSchool));
        ((Spinner) form.findViewById(R.id.spinnerDistrict)).setSelection(1);
        idle();
        assertEquals(List.of("Rampur", "Theog"), items(form, R.id.spinnerBlock));
        assertEquals(List.of("Govt. Primary School Rampur", "Govt. Middle School Jhakri"), items(form, R.id.spinnerSchool));
        // Delta 0 demands exactly the fix set above.
        assertEquals(31.1, field(form, "lat"), 0);
        assertEquals(77.36, field(form, "log"), 0);

        TextView date = form.findViewById(R.id.mealservedDateTV);
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime()), date.getText().toString());
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker days = picker.getDatePicker();
        // The picker allows a span of exactly seven days between its earliest and latest date.
        assertEquals(TimeUnit.DAYS.toMillis(7), days.getMaxDate() - days.getMinDate());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -3);
        days.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After picking, the day and month carry no zero padding and the month is index plus one:
        // day 5 of month index 2 shows as "5-3-" and the year, unlike the padded text the field
        // starts with.
        assertEquals(day.get(Calendar.DATE) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.YEAR), date.getText().toString());

        ImageView preview = form.findViewById(R.id.uploadImage);
        // The browse dialog's positive button chooses the camera, its negative button the gallery.
        Intent camera = choosePhoto(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, preview.getVisibility());
        // A 1024-pixel-wide capture is shown 512 wide.
        assertEquals(512, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        Intent chooser = choosePhoto(form, DialogInterface.BUTTON_NEGATIVE);
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.getAction() + " " + gallery.getType());
        File photo = new File(form.getCacheDir(), "photo.jpg");
        // A real 300 by 600 JPEG file is written; the decoded size in Robolectric comes from the
        // width and height hints given below.
        ImageIO.write(new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Location now = new Location(LocationManager.GPS_PROVIDER);
        now.setLatitude(31.2);
        now.setLongitude(77.4);
        // The simulated fix reaches the form's location listener before the gallery result
        // arrives.
        shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(now);
        idle();
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(photo), 300, 600);
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The gallery branch shows the GPS toast even though lat and log then hold the simulated
        // fix.
        assertEquals("Location not available. Please turn on GPS.", ShadowToast.getTextOfLatestToast());
        // The 300-pixel-wide gallery image is shown 256 wide.
        assertEquals(256, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertEquals(31.2, field(form, "lat"), 0);
        assertEquals(77.4, field(form, "log"), 0);
    }

    /**
     * Returns the intent started for result without removing it, so the test can later hand a
     * result to that same intent.
     */
    private Intent choosePhoto(Activity form, int button) {
        form.findViewById(R.id.browseBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return shadowOf(form).peekNextStartedActivityForResult().intent;
    }

    private static double field(Activity activity, String name) throws Exception {
        // The form is looked up through the platform fragment manager, so it must be an
        // android.app.Fragment; lat and log are private doubles read by reflection.
        Object fragment = activity.getFragmentManager().findFragmentById(R.id.frame_container);
        java.lang.reflect.Field field = fragment.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getDouble(fragment);
    }

    @Test
    public void grievanceFormChecksEachFieldAndAsksForTheLocation() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off before the form opens, so it asks for the location at once.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StartActivity form = start(StartActivity.class, "displayPosition", "12", "mobile", "9812345678");
        // The form also shows a ProgressDialog; skipping it finds the GPS alert.
        AlertDialog gps = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).findFirst().get();
        assertEquals("Location not available. Please turn on GPS.", shadowOf(gps).getMessage().toString());
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The alert's positive button opens the location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());
        assertEquals("Remarks", ((EditText) form.findViewById(R.id.remarkET)).getHint().toString());

        // For each field i, bad[i] is entered and submit must fail with message[i] as both toast
        // and field error, then good[i] is put back; the other fields are still blank or wrong, so
        // each step passing shows the fields are checked in this order.
        int[] ids = {R.id.NameEV, R.id.EmailEV, R.id.MobileEV, R.id.PinCodeEV, R.id.addressET, R.id.remarkET};
        String[] bad = {" ", "asha@", "98123", "1712a1", "", ""};
        String[] good = {"Asha Devi", "asha@example.com", "9812345678", "171201", "Theog", "No meal served today"};
        String[] message = {REQUIRED, REQUIRED, "Enter a valid 10-digit mobile number", "Enter digits only", REQUIRED, REQUIRED};
        for (int i = 0; i < ids.length; i++) {
            EditText field = form.findViewById(ids[i]);
            field.setText(bad[i]);
            form.findViewById(R.id.btnSubmit).performClick();
            assertEquals(message[i], ShadowToast.getTextOfLatestToast());
            assertEquals(message[i], field.getError().toString());
            field.setText(good[i]);
        }
        // With every field valid, submit shows the toast "Send".
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Send", ShadowToast.getTextOfLatestToast());
    }
}
