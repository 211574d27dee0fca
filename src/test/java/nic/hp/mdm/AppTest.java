package nic.hp.mdm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mdm.server.Crypto;
import mdm.server.MdmServer;
import nic.hp.mdm.model.NavDrawerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the replacement server for each test, runs the app's AsyncTasks on the calling thread, and
 * starts activities as the app itself does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MdmServer server;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServer() throws Exception {
        server = MdmServer.start(MdmServer.PORT);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Puts the device's clock at the given hour, mostly of today's UTC date, through its time zone:
     * the app reads the real time through Calendar. The server restarts on that clock, so that its
     * reports are dated by the device's day. The zone is restored after the test.
     */
    protected void clock(int hour) {
        int offset = hour - LocalTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
        server.stop();
        try {
            server = MdmServer.start(MdmServer.PORT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts an activity with String extras given as name, value pairs. */
    protected <T extends Activity> T start(Class<T> activityClass, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> target = (Class<? extends Activity>) loadClass(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(target, next).setup().get();
        idle();
        return activity;
    }

    /** A day's entry for 9876543210's schools, uploaded today as the app does. */
    protected static void upload(String schoolIds) throws Exception {
        String[] p = {"stateCode", "02", "districtCode", "0201", "blockCode", "020101", "clusterCode", "0201011", "MobileNo",
                "9876543210", "servedDate", new SimpleDateFormat("dd-MM-yyyy").format(new Date()), "SchoolIds", schoolIds,
                "IpAddress", "127.0.0.1", "msgMode", "M"};
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + MdmServer.PORT + "/mdm/dailyWebUrl");
        for (int i = 0; i < p.length; i += 2)
            url.append(i == 0 ? '?' : '&').append(p[i]).append('=').append(URLEncoder.encode(Crypto.encrypt(p[i + 1], Crypto.FRAGMENT_KEY), "UTF-8"));
        try (InputStream in = new URL(url.toString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"true\""));
        }
    }

    /** Runs an action while the server leaves the given key out of its answers; returns the toast shown last. */
    protected String withheld(String key, Runnable action) {
        server.withheld.add(key);
        action.run();
        idle();
        server.withheld.clear();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in from the login screen as a user would; returns the activity the app opens then. */
    protected Activity login(String mobile, String password) {
        StartActivity loginScreen = start(StartActivity.class, "displayPosition", "6");
        ((EditText) loginScreen.findViewById(R.id.EditTextUserName)).setText(mobile);
        ((EditText) loginScreen.findViewById(R.id.EditTextPassword)).setText(password);
        loginScreen.findViewById(R.id.btn_submit).performClick();
        idle();
        return follow(loginScreen);
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the visible TextViews below a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Taps the drawer entries of the given title. */
    protected static Activity openDrawerItem(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((NavDrawerItem) list.getAdapter().getItem(i)).getTitle().equals(title))
                list.performItemClick(null, i, 0);
        idle();
        return activity;
    }

    protected static String screen(Activity activity) {
        return String.join("\n", texts(activity.findViewById(R.id.frame_container)));
    }
}
