/*
 * Lets a user enter a mobile phone number, looks up that person's attendance status on the server,
 * and sends them to a reporting-in or reporting-out screen. A text watcher reformats the number as
 * it is typed. Once the number is complete, the watcher hides the keyboard and posts the number
 * through SendHttpRequestTask, with this activity as the OnHttpResponseReceived callback. The
 * response handler decodes the returned fields and checks deactivation, work shift and earlier
 * reporting in a fixed order. It then either shows a toast or starts the next activity, passing
 * the fields as intent extras under the EXTRA keys declared here. onResume clears the field, so
 * each visit starts with an empty number.
 */
package co.zenvavia.attendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class LauncherActivity extends AppCompatActivity implements OnHttpResponseReceived {

    /**
     * Application context, the source of every string resource read in this class.
     */
    private Context appContext;
    /**
     * Theme read after GenericUtils.setTheme has applied the app theme, so the color ids below
     * come from that theme.
     */
    private Resources.Theme currentTheme;
    /**
     * Resource ids of theme colors, each resolved in onCreate from the matching theme attribute.
     */
    private int colorPrimaryResourceId;
    private int colorPrimaryDarkResourceId;
    private int colorBackgroundFloatingResourceId;
    private int colorAccentResourceId;
    private int colorControlNormalResourceId;

    /**
     * Request codes passed to startActivityForResult, one per child screen, so a returning result
     * can be told apart by which screen produced it.
     */
    private static final int REQUEST_CODE_RETURN_FROM_REPORTING_IN_ACTIVITY = 1;
    private static final int REQUEST_CODE_RETURN_FROM_REPORTING_OUT_ACTIVITY = 2;

    /**
     * Intent extra keys shared with ReportingInActivity and ReportingOutActivity. Values are put
     * as strings, except the three location extras, which are put as doubles.
     */
    public static final String EXTRA_surveyorId = "co.zenvavia.attendance.surveyorId";
    public static final String EXTRA_surveyorName = "co.zenvavia.attendance.surveyorName";

    public static final String EXTRA_tehsilWarehouseId = "co.zenvavia.attendance.tehsilWarehouseId";
    public static final String EXTRA_tehsilWarehouseName = "co.zenvavia.attendance.tehsilWarehouseName";
    /**
     * Latitude, longitude and radius in meters are parsed from the response text with
     * Double.parseDouble before being put, so readers must fetch them as doubles.
     */
    public static final String EXTRA_tehsilWarehouseLocationLatitude = "co.zenvavia.attendance.tehsilWarehouseLocationLatitude";
    public static final String EXTRA_tehsilWarehouseLocationLongitude = "co.zenvavia.attendance.tehsilWarehouseLocationLongitude";
    public static final String EXTRA_tehsilWarehouseLocationRadiusMeters = "co.zenvavia.attendance.tehsilWarehouseLocationRadiusMeters";

    public static final String EXTRA_tehsilWarehouseSocietyId = "co.zenvavia.attendance.tehsilWarehouseSocietyId";
    public static final String EXTRA_tehsilWarehouseSocietyName = "co.zenvavia.attendance.tehsilWarehouseSocietyName";

    public static final String EXTRA_reportingDate = "co.zenvavia.attendance.reportingDate";
    public static final String EXTRA_reportingDateDisplay = "co.zenvavia.attendance.reportingDateDisplay";

    public static final String EXTRA_surveyorWorkShiftId = "co.zenvavia.attendance.surveyorWorkShiftId";
    public static final String EXTRA_surveyorWorkShiftName = "co.zenvavia.attendance.surveyorWorkShiftName";
    public static final String EXTRA_surveyorWorkShiftStartTimeDisplay = "co.zenvavia.attendance.surveyorWorkShiftStartTimeDisplay";
    public static final String EXTRA_surveyorWorkShiftEndTimeDisplay = "co.zenvavia.attendance.surveyorWorkShiftEndTimeDisplay";

    /**
     * Set only on the reporting-out intent, where a reporting-in time already exists.
     */
    public static final String EXTRA_reportingInDatetimeDisplay = "co.zenvavia.attendance.reportingInDatetimeDisplay";

    private TextView textView_mobilePhoneNumberLabel;
    private EditText editText_mobilePhoneNumber;

    /**
     * Same object as this; used as the context for the intents and for
     * GenericUtils.getColoredString.
     */
    private Activity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        thisActivity = this;
        // The theme must be applied before getTheme and setContentView, so that both the resolved
        // colors and the inflated views reflect it.
        GenericUtils.setTheme(this);
        currentTheme = this.getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
        setContentView(R.layout.activity_launcher);
        this.textView_mobilePhoneNumberLabel = findViewById(R.id.launcher_textView_mobilePhoneNumberLabel);
        this.editText_mobilePhoneNumber = findViewById(R.id.launcher_editText_mobilePhoneNumber);
        // The label shows the plain string and its _hi counterpart on two lines, joined by the
        // platform line separator.
        this.textView_mobilePhoneNumberLabel.setText(String.format("%s%s%s", appContext.getString(R.string.label_mobile_phone_number), System.getProperty("line.separator"), appContext.getString(R.string.label_mobile_phone_number_hi)));
        // Hint text combines both strings as "plain (_hi)" and is tinted with the theme accent
        // color.
        this.editText_mobilePhoneNumber.setHint(GenericUtils.getColoredString(thisActivity, String.format("%s (%s)", appContext.getString(R.string.hint_mobilePhoneNumber), appContext.getString(R.string.hint_mobilePhoneNumber_hi)), colorAccentResourceId));
        this.editText_mobilePhoneNumber.setBackgroundResource(GenericUtils.getEditTextDrawable());
        // Listeners are attached last, after the views they reference have been found.
        setupUserActionListeners();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing fires the text watcher with an empty value: no digits means no reformat, and
        // length 0 means no request. So after returning from a child screen the field is empty,
        // and a new lookup needs the number typed again.
        this.editText_mobilePhoneNumber.setText("");
    }

    /**
     * Attaches the watcher that both formats the number and triggers the lookup: onTextChanged
     * rewrites the text, and afterTextChanged then sees the rewritten value.
     */
    private void setupUserActionListeners() {

        this.editText_mobilePhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                editText_mobilePhoneNumber.removeTextChangedListener(this); // removed to prevent cyclic recursion
                String mobilePhoneNumber = editText_mobilePhoneNumber.getText().toString();
                Log.d(getClass().getSimpleName(), "editText_mobilePhoneNumber.onTextChanged: mobilePhoneNumber = " + mobilePhoneNumber);
                // Strips everything but digits, so spaces and other characters that were typed or
                // pasted are dropped before regrouping.
                String coreValue = mobilePhoneNumber.replaceAll("[^0-9]", "");
                Log.d(getClass().getSimpleName(), "editText_mobilePhoneNumber.onTextChanged: coreValue = " + coreValue);
                String formattedValue = "";
                // Groups the digits as five, a space, then the rest; for example "9876543210"
                // becomes "98765 43210", 11 characters. With five or fewer digits the text is left
                // exactly as typed.
                if (coreValue.length() > 5) {
                    formattedValue = coreValue.substring(0, 5) + " " + coreValue.substring(5);
                    Log.d(getClass().getSimpleName(), "editText_mobilePhoneNumber.onTextChanged: formattedValue = " + formattedValue);
                    // This setText would re-enter this watcher if the watcher had not been removed
                    // above.
                    editText_mobilePhoneNumber.setText(formattedValue);
                    // setText resets the cursor, so the cursor is moved to the end to let typing
                    // continue after the inserted space.
                    editText_mobilePhoneNumber.setSelection(formattedValue.length());
                }
                // Must run on every path, including when no reformat happened; otherwise later
                // edits would go unformatted and would never trigger a lookup.
                editText_mobilePhoneNumber.addTextChangedListener(this); // this re-adds the listener
            }

            @Override
            public void afterTextChanged(Editable value) {
                // Runs after onTextChanged has reformatted, so the text read here already includes
                // the inserted space.
                String mobilePhoneNumber = editText_mobilePhoneNumber.getText().toString();
                // Eleven characters matches ten digits plus the inserted space, as in "98765
                // 43210". Every time the text reaches this length another request is sent, for
                // example after deleting and retyping the last digit.
                if (mobilePhoneNumber.length() == 11) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(editText_mobilePhoneNumber.getWindowToken(), 0);
                    sendHttpRequestGetSurveyorTimeReportingInfo();
                }
            }
        });
    }

    @Override
    public void onHttpResponseReceived(String requestType, String responseObjectJson) {

        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + responseObjectJson);

        // Both error keys are read before branching so they are available to the generic handler
        // at the end.
        JsonHandler jsonHandler = new JsonHandler(responseObjectJson);
        String httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

        switch (requestType) {
            case "GetSurveyorTimeReportingInfo":
                // A null error code means success; every data field is URL-decoded before use.
                if (httpErrorResponseCode == null) {
                    String surveyorId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyorId"));
                    String surveyorName = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyorName"));
                    String surveyorDeactivationDatetimeDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyorDeactivationDatetimeDisplay"));
                    String tehsilWarehouseId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("tehsilWarehouseId"));
                    String tehsilWarehouseName = GenericUtils.decodeUrl(jsonHandler.getKeyValue("tehsilWarehouseName"));
                    String tehsilWarehouseLocationLatitude = GenericUtils.decodeUrl(jsonHandler.getKeyValue("tehsilWarehouseLocationLatitude"));
                    String tehsilWarehouseLocationLongitude = GenericUtils.decodeUrl(jsonHandler.getKeyValue("tehsilWarehouseLocationLongitude"));
                    String tehsilWarehouseLocationRadiusMeters = GenericUtils.decodeUrl(jsonHandler.getKeyValue("tehsilWarehouseLocationRadiusMeters"));
                    String tehsilWarehouseSocietyId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("tehsilWarehouseSocietyId"));
                    String tehsilWarehouseSocietyName = GenericUtils.decodeUrl(jsonHandler.getKeyValue("tehsilWarehouseSocietyName"));
                    String tehsilWarehouseDeactivationDatetimeDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("tehsilWarehouseDeactivationDatetimeDisplay"));
                    String tehsilWarehouseSocietyDeactivationDatetimeDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("tehsilWarehouseSocietyDeactivationDatetimeDisplay"));
                    String reportingDate = GenericUtils.decodeUrl(jsonHandler.getKeyValue("reportingDate"));
                    String reportingDateDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("reportingDateDisplay"));
                    String surveyorWorkShiftId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyorWorkShiftId"));
                    String surveyorWorkShiftName = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyorWorkShiftName"));
                    String surveyorWorkShiftStartTimeDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyorWorkShiftStartTimeDisplay"));
                    String surveyorWorkShiftEndTimeDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyorWorkShiftEndTimeDisplay"));
                    String reportingInAllowed = GenericUtils.decodeUrl(jsonHandler.getKeyValue("reportingInAllowed"));
                    String reportingInDatetimeDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("reportingInDatetimeDisplay"));
                    String mobileDeviceType = GenericUtils.decodeUrl(jsonHandler.getKeyValue("mobileDeviceType"));
                    String mobileDeviceId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("mobileDeviceId"));
                    String reportingOutDatetimeDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("reportingOutDatetimeDisplay"));
                    String reportingOutAllowed = GenericUtils.decodeUrl(jsonHandler.getKeyValue("reportingOutAllowed"));
                    // Checks run in this order and the first match wins: surveyor, warehouse, then
                    // society deactivation, a missing work shift, an existing reporting-out time,
                    // then an existing reporting-in time. For example, a response with both a
                    // surveyor and a warehouse deactivation time shows only the surveyor toast.
                    if (!surveyorDeactivationDatetimeDisplay.isEmpty()) {
                        // Each toast joins the plain message and its _hi counterpart with a line
                        // separator, with the relevant time filled into both.
                        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_surveyor_deactivated, surveyorDeactivationDatetimeDisplay), System.getProperty("line.separator"), appContext.getString(R.string.toast_surveyor_deactivated_hi, surveyorDeactivationDatetimeDisplay)), Toast.LENGTH_LONG).show();
                    } else if (!tehsilWarehouseDeactivationDatetimeDisplay.isEmpty()) {
                        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_warehouse_deactivated, tehsilWarehouseDeactivationDatetimeDisplay), System.getProperty("line.separator"), appContext.getString(R.string.toast_warehouse_deactivated_hi, tehsilWarehouseDeactivationDatetimeDisplay)), Toast.LENGTH_LONG).show();
                    } else if (!tehsilWarehouseSocietyDeactivationDatetimeDisplay.isEmpty()) {
                        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_society_deactivated, tehsilWarehouseSocietyDeactivationDatetimeDisplay), System.getProperty("line.separator"), appContext.getString(R.string.toast_society_deactivated_hi, tehsilWarehouseSocietyDeactivationDatetimeDisplay)), Toast.LENGTH_LONG).show();
                    } else if (surveyorWorkShiftId.isEmpty()) {
                        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_surveyor_no_work_shift), System.getProperty("line.separator"), appContext.getString(R.string.toast_surveyor_no_work_shift_hi)), Toast.LENGTH_LONG).show();
                    } else if (!reportingOutDatetimeDisplay.isEmpty()) {
                        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_surveyor_signed_out, reportingOutDatetimeDisplay), System.getProperty("line.separator"), appContext.getString(R.string.toast_surveyor_signed_out_hi, reportingOutDatetimeDisplay)), Toast.LENGTH_LONG).show();
                    } else if (!reportingInDatetimeDisplay.isEmpty()) {
                        // ANDROID_ID identifies this device, for comparison with the device fields
                        // in the response.
                        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (reportingOutAllowed.equals("N")) {
                            Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_surveyor_signing_out_disallowed), System.getProperty("line.separator"), appContext.getString(R.string.toast_surveyor_signing_out_disallowed_hi)), Toast.LENGTH_LONG).show();
                        } else if (!mobileDeviceType.equals("A") || !androidId.equals(mobileDeviceId)) {
                            Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_device_mismatch), System.getProperty("line.separator"), appContext.getString(R.string.toast_device_mismatch_hi)), Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(thisActivity, ReportingOutActivity.class);
                            // This intent is to start an activity where user records the reporting out date/time
                            intent.putExtra(EXTRA_surveyorId, surveyorId);
                            intent.putExtra(EXTRA_surveyorName, surveyorName);
                            intent.putExtra(EXTRA_tehsilWarehouseId, tehsilWarehouseId);
                            intent.putExtra(EXTRA_tehsilWarehouseName, tehsilWarehouseName);
                            // The three location values must be numeric text, because
                            // Double.parseDouble throws NumberFormatException on empty or
                            // non-numeric input.
                            intent.putExtra(EXTRA_tehsilWarehouseLocationLatitude, Double.parseDouble(tehsilWarehouseLocationLatitude));
                            intent.putExtra(EXTRA_tehsilWarehouseLocationLongitude, Double.parseDouble(tehsilWarehouseLocationLongitude));
                            intent.putExtra(EXTRA_tehsilWarehouseLocationRadiusMeters, Double.parseDouble(tehsilWarehouseLocationRadiusMeters));
                            intent.putExtra(EXTRA_tehsilWarehouseSocietyId, tehsilWarehouseSocietyId);
                            intent.putExtra(EXTRA_tehsilWarehouseSocietyName, tehsilWarehouseSocietyName);
                            intent.putExtra(EXTRA_reportingDate, reportingDate);
                            intent.putExtra(EXTRA_reportingDateDisplay, reportingDateDisplay);
                            intent.putExtra(EXTRA_surveyorWorkShiftId, surveyorWorkShiftId);
                            intent.putExtra(EXTRA_surveyorWorkShiftName, surveyorWorkShiftName);
                            intent.putExtra(EXTRA_surveyorWorkShiftStartTimeDisplay, surveyorWorkShiftStartTimeDisplay);
                            intent.putExtra(EXTRA_surveyorWorkShiftEndTimeDisplay, surveyorWorkShiftEndTimeDisplay);
                            // Unlike the reporting-in intent, this one also passes the recorded
                            // reporting-in time.
                            intent.putExtra(EXTRA_reportingInDatetimeDisplay, reportingInDatetimeDisplay);
                            startActivityForResult(intent, REQUEST_CODE_RETURN_FROM_REPORTING_OUT_ACTIVITY);
                        }
                    } else {
                        // No reporting-in time yet. Only an exact "N" blocks signing in; any other
                        // value, including empty, opens the reporting-in screen.
                        if (reportingInAllowed.equals("N")) {
                            Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_surveyor_signing_in_disallowed), System.getProperty("line.separator"), appContext.getString(R.string.toast_surveyor_signing_in_disallowed_hi)), Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(thisActivity, ReportingInActivity.class);
                            // This intent is to start an activity where user records the reporting in date/time
                            intent.putExtra(EXTRA_surveyorId, surveyorId);
                            intent.putExtra(EXTRA_surveyorName, surveyorName);
                            intent.putExtra(EXTRA_tehsilWarehouseId, tehsilWarehouseId);
                            intent.putExtra(EXTRA_tehsilWarehouseName, tehsilWarehouseName);
                            intent.putExtra(EXTRA_tehsilWarehouseLocationLatitude, Double.parseDouble(tehsilWarehouseLocationLatitude));
                            intent.putExtra(EXTRA_tehsilWarehouseLocationLongitude, Double.parseDouble(tehsilWarehouseLocationLongitude));
                            intent.putExtra(EXTRA_tehsilWarehouseLocationRadiusMeters, Double.parseDouble(tehsilWarehouseLocationRadiusMeters));
                            intent.putExtra(EXTRA_tehsilWarehouseSocietyId, tehsilWarehouseSocietyId);
                            intent.putExtra(EXTRA_tehsilWarehouseSocietyName, tehsilWarehouseSocietyName);
                            intent.putExtra(EXTRA_reportingDate, reportingDate);
                            intent.putExtra(EXTRA_reportingDateDisplay, reportingDateDisplay);
                            intent.putExtra(EXTRA_surveyorWorkShiftId, surveyorWorkShiftId);
                            intent.putExtra(EXTRA_surveyorWorkShiftName, surveyorWorkShiftName);
                            intent.putExtra(EXTRA_surveyorWorkShiftStartTimeDisplay, surveyorWorkShiftStartTimeDisplay);
                            intent.putExtra(EXTRA_surveyorWorkShiftEndTimeDisplay, surveyorWorkShiftEndTimeDisplay);
                            startActivityForResult(intent, REQUEST_CODE_RETURN_FROM_REPORTING_IN_ACTIVITY);
                        }
                    }
                    // Returning here keeps the success path away from the generic error handling
                    // below.
                    return;
                } else if (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_GONE) {
                    Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_no_employee), System.getProperty("line.separator"), appContext.getString(R.string.toast_no_employee_hi)), Toast.LENGTH_LONG).show();
                    return;
                }
        }
        // Reached for any other error code, and for any requestType other than
        // GetSurveyorTimeReportingInfo, because the case has no break and only its handled paths
        // return.
        GenericUtils.handleGenericHttpErrors(this, getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
    }

    private void sendHttpRequestGetSurveyorTimeReportingInfo() {
        // The number is sent as displayed, including the space inserted by the watcher.
        String mobilePhoneNumber = editText_mobilePhoneNumber.getText().toString();
        HashMap<String, String> requestParameters = new HashMap<>();
        // Uri.encode turns the space into %20, so "98765 43210" is sent as "98765%2043210".
        requestParameters.put("mobilePhoneNumber", Uri.encode(mobilePhoneNumber));
        String urlString = appContext.getString(R.string.app_server_url);
        String requestPath = "ap_zenvavia_attendance_surveyor_time_reporting_info_get";
        // POST request to the server URL held in a string resource, with the fixed request path
        // above.
        HttpApi httpApi = new HttpApi(HttpApi.REQUEST_METHOD_POST, urlString, requestPath, requestParameters);
        // The tag passed here must match the case label in onHttpResponseReceived, or the reply
        // falls through to the generic error handler.
        new SendHttpRequestTask(this, "GetSurveyorTimeReportingInfo").execute(httpApi);
    }
}
