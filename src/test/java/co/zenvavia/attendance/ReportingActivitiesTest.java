/*
 * Tests the reporting-in and reporting-out screens opened through launcher lookups. They check the
 * header and shift text, and that signing in near the warehouse succeeds. They walk one screen
 * through a denied permission, a missing location, standing too far away and a duplicate
 * report-in. They also cover sign-out after a direct report-in, and back and up returning to an
 * empty number field. State across steps lives in the server's in-memory reports, which start
 * empty for each test.
 */
package co.zenvavia.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class ReportingActivitiesTest extends AttendanceServerTestCase {

    /**
     * The latitude matches the one the launcher test expects in the extras for 9876543210.
     */
    static final double WAREHOUSE_W1_LATITUDE = 28.6139, WAREHOUSE_W1_LONGITUDE = 77.209;

    private static String text(android.app.Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Clicking starts the request. The wait ends when the screen finishes, which marks success, or
     * when a toast shows; the reset stops an old toast from ending it early.
     */
    private static void signInAndWait(ReportingInActivity activity) {
        ShadowToast.reset();
        activity.findViewById(R.id.reportingIn_button_signIn).performClick();
        idleUntil(() -> activity.isFinishing() || latestToast() != null);
    }

    @Test
    public void reportInAtTheWarehouseIsRecorded() {
        ReportingInActivity activity = openStarted(lookUp("9876543210"), ReportingInActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.reportingIn_toolbar_logoTitle);
        assertEquals("Attendance", toolbar.getTitle().toString());
        assertNotNull(toolbar.getLogo());
        // DISPLAY_HOME_AS_UP means the action bar shows the up arrow that
        // backAndUpReturnToAnEmptyNumberField clicks.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Ramesh Kumar", text(activity, R.id.reportingIn_textView_surveyorName));
        assertEquals("Rampur Tehsil Warehouse", text(activity, R.id.reportingIn_textView_tehsilWarehouseName));
        // Here the society name is shown; for 9876500008 the same view is GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reportingIn_textView_tehsilWarehouseSocietyName).getVisibility());
        // The date uses the pattern "dd MMM yyyy" with English month names and is followed by the
        // shift name and its start and end times joined by an em dash.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)) + " Morning Shift (09:00 AM — 05:00 PM)",
                text(activity, R.id.reportingIn_textView_surveyorShiftDesc));

        // 0.001 degrees of latitude is about 111 m north, inside the 200 m radius that the
        // launcher test expects for this warehouse.
        grantPermissionsAndStandAt(WAREHOUSE_W1_LATITUDE + 0.001, WAREHOUSE_W1_LONGITUDE);
        signInAndWait(activity);
        assertTrue(activity.isFinishing());
        assertTrue(latestToast(), latestToast().startsWith("Signed in." + System.lineSeparator()));
        // recorded from this device: the next lookup opens the report-out screen
        assertEquals(ReportingOutActivity.class.getName(), shadowOf(lookUp("9876543210")).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportInRefusalsKeepTheScreenOpen() {
        // The intent is kept so that a second screen for the same surveyor can be built later.
        Intent intent = shadowOf(lookUp("9876500008")).getNextStartedActivity();
        ReportingInActivity activity = Robolectric.buildActivity(ReportingInActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.reportingIn_textView_tehsilWarehouseSocietyName).getVisibility());

        // With no permissions granted, the first click asks for them instead of reporting in.
        signInAndWait(activity);
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, requested.length);
        // Denying only the first permission is enough to get the permissions toast.
        activity.onRequestPermissionsResult(1, requested, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0, 0});
        assertTrue(latestToast(), latestToast().startsWith("Location and phone permissions are needed."));

        // Permissions are granted but no GPS fix is set, so the next click finds no location.
        shadowOf(activity.getApplication()).grantPermissions(requested);
        signInAndWait(activity);
        // This toast has no second line, so it is compared whole.
        assertEquals("Location is not available. Turn on location and try again.", latestToast());

        // Stands 0.01 degrees of latitude, about 1.1 km, north of the point where sign-in later
        // succeeds.
        grantPermissionsAndStandAt(31.7083 + 0.01, 76.9317);
        signInAndWait(activity);
        assertTrue(latestToast(), latestToast().startsWith("You are not at the warehouse."));
        // The refused attempts recorded nothing, so a new lookup still opens reporting-in.
        assertEquals(ReportingInActivity.class.getName(), shadowOf(lookUp("9876500008")).getNextStartedActivity().getComponent().getClassName());

        // Built before the report-in succeeds, so this screen still offers sign-in.
        ReportingInActivity sameScreenAgain = Robolectric.buildActivity(ReportingInActivity.class, intent).setup().get();
        grantPermissionsAndStandAt(31.7083, 76.9317);
        signInAndWait(activity);
        assertTrue(activity.isFinishing());
        // The server already holds today's report, so it answers 409 with a plain-text body, which
        // ends up in the generic error toast. The second screen stays open.
        signInAndWait(sameScreenAgain);
        assertTrue(latestToast(), latestToast().startsWith("Request failed (409): Already reported in on " + LocalDate.now()));
        assertFalse(sameScreenAgain.isFinishing());
    }

    @Test
    public void reportOutAfterReportInIsRecorded() throws IOException {
        // With a report-in recorded from this device, the lookup opens the reporting-out screen
        // instead.
        reportInDirectly("S1", THIS_DEVICE_ID);
        ReportingOutActivity activity = openStarted(lookUp("9876543210"), ReportingOutActivity.class);
        assertEquals("Ramesh Kumar", text(activity, R.id.reportingOut_textView_surveyorName));
        assertEquals("Reported at " + activity.getIntent().getStringExtra(LauncherActivity.EXTRA_reportingInDatetimeDisplay),
                text(activity, R.id.reportingOut_textView_reportingInDesc));
        // The display must match a form like "dd MMM yyyy hh:mm AM", as the server formats it.
        assertTrue(text(activity, R.id.reportingOut_textView_reportingInDesc).matches("Reported at \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d [AP]M"));

        grantPermissionsAndStandAt(WAREHOUSE_W1_LATITUDE, WAREHOUSE_W1_LONGITUDE);
        activity.findViewById(R.id.reportingOut_button_signOut).performClick();
        // Success finishes the screen; the toast is checked after the wait.
        idleUntil(activity::isFinishing);
        assertTrue(latestToast(), latestToast().startsWith("Signed out." + System.lineSeparator()));
        lookUp("9876543210");
        // After the sign-out, the lookup is refused with a toast, not a screen.
        assertTrue(latestToast(), latestToast().startsWith("You already signed out at "));
    }

    @Test
    public void backAndUpReturnToAnEmptyNumberField() throws IOException {
        // The launcher's controller is kept so the same launcher can be paused and resumed around
        // each screen.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        ReportingInActivity reportingIn = openStarted(lookUp(launcher, "9876543210"), ReportingInActivity.class);
        // Paused as it would be while another screen covers it.
        launcher.pause();
        reportingIn.onBackPressed();
        assertTrue(reportingIn.isFinishing());
        // Resuming the launcher leaves the number field empty, which the assertion below checks.
        launcher.resume();
        assertEquals("", ((EditText) launcher.get().findViewById(R.id.launcher_editText_mobilePhoneNumber)).getText().toString());

        // Reports in so that the next lookup opens reporting-out.
        reportInDirectly("S1", THIS_DEVICE_ID);
        ReportingOutActivity reportingOut = openStarted(lookUp(launcher, "9876543210"), ReportingOutActivity.class);
        launcher.pause();
        // android.R.id.home is the up arrow; clickMenuItem returns true when the screen handled
        // it.
        assertTrue(shadowOf(reportingOut).clickMenuItem(android.R.id.home));
        assertTrue(reportingOut.isFinishing());
        launcher.resume();
        assertEquals("", ((EditText) launcher.get().findViewById(R.id.launcher_editText_mobilePhoneNumber)).getText().toString());
    }
}
