/*
 * Base class for Robolectric tests that drive the app against the HTTP server in
 * stubs.AttendanceServer. A fresh server starts before each test and stops after it. The helpers
 * run a launcher lookup and open the screen it started. They also spin the main looper until
 * background replies land, and set permissions and a GPS fix. One helper records a report-in over
 * HTTP without going through the app.
 */
package co.zenvavia.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubs.AttendanceServer;

/** Runs each test against a fresh stand-in attendance server, on a device with an ANDROID_ID. */
@RunWith(RobolectricTestRunner.class)
public abstract class AttendanceServerTestCase {

    /**
     * Written as ANDROID_ID before each test; tests pass it to reportInDirectly to record a report
     * as made from this device.
     */
    static final String THIS_DEVICE_ID = "3f2a9c71d0e5b8a4";

    HttpServer server;

    @Before
    public void startServer() throws IOException {
        // The server keeps reports in memory, so each test starts with none. Its port must match
        // app_server_url, and the previous test's server must be stopped, or the bind fails.
        server = AttendanceServer.start(AttendanceServer.DEFAULT_PORT);
        // Written before any activity is built, so the app reads this id as the device's
        // ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, THIS_DEVICE_ID);
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    /** Types the number into the launcher's field and waits until a toast shows or a screen starts. */
    static LauncherActivity lookUp(ActivityController<LauncherActivity> launcher, String number) {
        // Clears the last toast so that an earlier one cannot end the wait below at once.
        ShadowToast.reset();
        // getNextStartedActivity removes one intent per call, so this loop empties the queue;
        // otherwise the peek below would match an old intent and return before the lookup answers.
        while (shadowOf(launcher.get()).getNextStartedActivity() != null) {
            // forget the screens started before, such as the permission request
        }
        ((EditText) launcher.get().findViewById(R.id.launcher_editText_mobilePhoneNumber)).setText(number);
        // Returns when a toast shows or a screen starts, or after the 10-second limit; on timeout
        // the test's own assertions fail rather than this helper.
        idleUntil(() -> ShadowToast.getLatestToast() != null || shadowOf(launcher.get()).peekNextStartedActivity() != null);
        return launcher.get();
    }

    static LauncherActivity lookUp(String number) {
        // setup() takes a new launcher through create, start and resume before the number is
        // typed.
        return lookUp(Robolectric.buildActivity(LauncherActivity.class).setup(), number);
    }

    /** Opens the screen that the launcher started, with the launcher's intent. */
    static <T extends Activity> T openStarted(LauncherActivity launcher, Class<T> activityClass) {
        // Removes the launcher's latest started intent; the assertion fails if that intent opens a
        // different screen.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // Building with the same intent gives the new screen the extras that the launcher put
        // there.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Runs the main looper until done, for 10 seconds at most: replies arrive on other threads. */
    static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        // The first idle runs work already posted, even when done is true from the start.
        shadowOf(Looper.getMainLooper()).idle();
        // Each round sleeps 20 ms so the background request can progress, then idles the looper so
        // onPostExecute and toasts run. Reaching the deadline returns quietly.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void grantPermissionsAndStandAt(double latitude, double longitude) {
        Application application = RuntimeEnvironment.getApplication();
        // Grants the five permissions up front, so the screens do not ask for them.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Setting the time to now makes the fix look fresh rather than a stale one.
        location.setTime(System.currentTimeMillis());
        // Only the GPS provider's last known location is set.
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Reports the surveyor in today straight to the server, as another device or an earlier session would. */
    static void reportInDirectly(String surveyorId, String mobileDeviceId) throws IOException {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("surveyorId", surveyorId);
        // An ISO date such as yyyy-MM-dd, as the reportingDate extra carries. The server keys
        // reports by surveyor and date, so a second call for the same surveyor on the same day
        // gets 409 and fails the assertion.
        parameters.put("reportingDate", LocalDate.now().toString());
        parameters.put("mobileDeviceType", "A");
        parameters.put("mobileDeviceId", mobileDeviceId);
        String serverUrl = RuntimeEnvironment.getApplication().getString(R.string.app_server_url);
        // Sends the same form POST that the app builds; these values contain no characters that
        // need percent-encoding.
        assertEquals(200, new HttpApi(HttpApi.REQUEST_METHOD_POST, serverUrl, "ap_zenvavia_attendance_surveyor_time_report_in", parameters).send().getResponseCode());
    }
}
