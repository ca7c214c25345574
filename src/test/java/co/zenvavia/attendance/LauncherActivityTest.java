/*
 * Tests the launcher screen against the local test server. They check its two-language label and
 * hint and the spacing of a typed number. A known number must open the reporting-in screen with
 * the surveyor's details as extras. Each refused lookup must end in its own toast without starting
 * a screen, and an unreachable server must end in the generic error toast.
 */
package co.zenvavia.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.LocalDate;

public class LauncherActivityTest extends AttendanceServerTestCase {

    @Test
    public void showsTwoLanguageLabelAndFormatsTheNumber() {
        LauncherActivity activity = Robolectric.setupActivity(LauncherActivity.class);
        TextView label = activity.findViewById(R.id.launcher_textView_mobilePhoneNumberLabel);
        EditText number = activity.findViewById(R.id.launcher_editText_mobilePhoneNumber);
        // The English and Hindi lines are joined by the platform line separator, so the expected
        // text uses System.lineSeparator() too.
        assertEquals("Mobile phone number" + System.lineSeparator() + "मोबाइल फ़ोन नंबर", label.getText().toString());
        assertEquals("10 digit mobile number (10 अंकों का मोबाइल नंबर)", number.getHint().toString());
        number.setText("9876543210");
        // Ten typed digits are shown as two groups of five: "9876543210" appears as "98765 43210".
        assertEquals("98765 43210", number.getText().toString());
    }

    @Test
    public void knownNumberOpensReportingInWithTheSurveyorsExtras() {
        // lookUp returns only after the lookup reply starts a screen or shows a toast, so the
        // intent is already queued.
        LauncherActivity launcher = lookUp("9876543210");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ReportingInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("S1", intent.getStringExtra(LauncherActivity.EXTRA_surveyorId));
        assertEquals("Ramesh Kumar", intent.getStringExtra(LauncherActivity.EXTRA_surveyorName));
        assertEquals("Rampur Tehsil Warehouse", intent.getStringExtra(LauncherActivity.EXTRA_tehsilWarehouseName));
        // Doubles are compared with a tolerance of 1e-9, so 28.6139 must arrive as parsed from the
        // reply.
        assertEquals(28.6139, intent.getDoubleExtra(LauncherActivity.EXTRA_tehsilWarehouseLocationLatitude, 0), 1e-9);
        assertEquals(200, intent.getDoubleExtra(LauncherActivity.EXTRA_tehsilWarehouseLocationRadiusMeters, 0), 1e-9);
        assertEquals("Rampur Kisan Seva Sahkari Samiti", intent.getStringExtra(LauncherActivity.EXTRA_tehsilWarehouseSocietyName));
        // reportingDate is today's ISO date as sent by the server; the test and the server run on
        // the same clock.
        assertEquals(LocalDate.now().toString(), intent.getStringExtra(LauncherActivity.EXTRA_reportingDate));
        assertEquals("Morning", intent.getStringExtra(LauncherActivity.EXTRA_surveyorWorkShiftName));
        assertEquals("09:00 AM", intent.getStringExtra(LauncherActivity.EXTRA_surveyorWorkShiftStartTimeDisplay));
    }

    @Test
    public void eachRefusalOfTheLookupEndsInItsToast() throws IOException {
        // Today's reports are recorded first, one with this device's id and one with a different
        // id. This sets up the report states that some of the numbers below depend on, such as the
        // last row's sign-in from another device.
        reportInDirectly("S7", THIS_DEVICE_ID);
        reportInDirectly("S8", "another-device");
        // Each row pairs a typed number with the opening of the toast it must produce.
        String[][] numberAndToast = {
                {"1234567890", "No surveyor is registered with this mobile number." + System.lineSeparator() + "इस मोबाइल नंबर से कोई सर्वेयर पंजीकृत नहीं है।"},
                {"9876500002", "Surveyor deactivated on 01 Dec 2026 10:00 AM."},
                {"9876500003", "Warehouse deactivated on 01 Oct 2026 09:30 AM."},
                {"9876500004", "Society deactivated on 30 Nov 2026 06:00 PM."},
                {"9876500005", "No work shift is assigned to you."},
                {"9876500006", "Signing in is not allowed for your shift."},
                {"9876500007", "Signing out is not allowed for your shift."},
                {"9876500008", "You signed in from another device. Sign out from that device."},
        };
        for (String[] expected : numberAndToast) {
            LauncherActivity launcher = lookUp(expected[0]);
            // startsWith is used because a toast may carry more text after this opening. The
            // failure message shows the number and the toast actually shown.
            assertTrue(expected[0] + ": " + latestToast(), latestToast().startsWith(expected[1]));
            // lookUp drained earlier intents, so null here means the lookup itself started no
            // screen.
            assertNull(shadowOf(launcher).getNextStartedActivity());
        }
    }

    @Test
    public void noServerEndsInTheGenericErrorToast() {
        // With the server closed, the connection fails, SendHttpRequestTask reports code 0, and
        // the launcher shows the generic error toast.
        server.stop(0);
        LauncherActivity launcher = lookUp("9876543210");
        assertTrue(latestToast(), latestToast().startsWith("Request failed (0): "));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
