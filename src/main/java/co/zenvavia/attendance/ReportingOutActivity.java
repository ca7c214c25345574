/*
 * Shows a surveyor's current shift and reporting-in time, and signs the surveyor out with the
 * device's location. The calling activity passes every value in intent extras, and onCreate copies
 * them into fields and fills the views. A tap on the sign-out button first checks five runtime
 * permissions and requests any that are missing. Once all are granted, the last known location is
 * read and posted to the server with the surveyor id and reporting date. The server's reply comes
 * back through onHttpResponseReceived, which closes the screen with RESULT_OK on success.
 */
package co.zenvavia.attendance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportingOutActivity
    extends AppCompatActivity
    implements OnHttpResponseReceived {

  /**
   * Request code carried from initiateSignOut through the permission request and location lookup;
   * getGeoLocation sends the sign-out request only when it receives this code.
   */
  private static final int REQUEST_CODE_LOCATION_PERMISSIONS_FOR_INITIATE_SIGN_OUT = 1;

  private Intent callingIntent;

  private Context appContext;

  /**
   * Color resource ids resolved from the current theme's attributes in onCreate, so they reflect
   * the theme set by GenericUtils.setTheme just before.
   */
  private int colorBackgroundFloatingResourceId;
  private int colorPrimaryResourceId;
  private int colorPrimaryDarkResourceId;
  private int colorAccentResourceId;
  private int colorControlNormalResourceId;

  private Toolbar toolbar_logoTitle;
  private TextView textView_surveyorName;
  private TextView textView_tehsilWarehouseName;
  private TextView textView_tehsilWarehouseSocietyName;
  private TextView textView_surveyorShiftDesc;
  private TextView textView_reportingInDesc;
  private Button button_signOut;

  private String surveyorId;
  private String surveyorName;
  private String tehsilWarehouseId;
  private String tehsilWarehouseName;
  /**
   * Read with a default of 0.0, so a missing extra gives 0.0 rather than null.
   */
  private Double tehsilWarehouseLocationLatitude;
  private Double tehsilWarehouseLocationLongitude;
  private Double tehsilWarehouseLocationRadiusMeters;
  private String tehsilWarehouseSocietyId;
  private String tehsilWarehouseSocietyName;
  private String reportingDate;
  private String reportingDateDisplay;
  private String surveyorWorkShiftId;
  private String surveyorWorkShiftName;
  private String surveyorWorkShiftStartTimeDisplay;
  private String surveyorWorkShiftEndTimeDisplay;
  private String reportingInDatetimeDisplay;
  /**
   * Null until the last-location callback succeeds; sendHttpRequestReportOut calls toString on
   * both, so it may run only after they are set.
   */
  private Double reportingOutLatitude;
  private Double reportingOutLongitude;

  private FusedLocationProviderClient fusedLocationProviderClient;

  /**
   * Kept so the anonymous location listener can reach the activity, since inside it this refers to
   * the listener.
   */
  private Activity thisActivity;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.appContext = getApplicationContext();
    this.thisActivity = this;
    Resources.Theme currentTheme;

/* Preliminaries--------------------------------------------------------------------------Start */
    GenericUtils.setTheme(this);
    currentTheme = getTheme();
    this.colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
    this.colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
    this.colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
    this.colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
    this.colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);

    setContentView(R.layout.activity_reporting_out);
/* Preliminaries----------------------------------------------------------------------------Stop */

    // Get data passed by the calling activity.
    this.callingIntent = this.getIntent();

    // Each extra is read with the package-prefixed key the calling activity uses; a missing string
    // extra leaves its field null.
    this.surveyorId = this.callingIntent.getStringExtra("co.zenvavia.attendance.surveyorId");

    this.surveyorName = this.callingIntent.getStringExtra("co.zenvavia.attendance.surveyorName");

    this.tehsilWarehouseId = this.callingIntent.getStringExtra("co.zenvavia.attendance.tehsilWarehouseId");

    this.tehsilWarehouseName = this.callingIntent.getStringExtra("co.zenvavia.attendance.tehsilWarehouseName");

    this.tehsilWarehouseLocationLatitude = this.callingIntent.getDoubleExtra("co.zenvavia.attendance.tehsilWarehouseLocationLatitude", 0.0);

    this.tehsilWarehouseLocationLongitude = this.callingIntent.getDoubleExtra("co.zenvavia.attendance.tehsilWarehouseLocationLongitude", 0.0);

    this.tehsilWarehouseLocationRadiusMeters = this.callingIntent.getDoubleExtra("co.zenvavia.attendance.tehsilWarehouseLocationRadiusMeters", 0.0);

    this.tehsilWarehouseSocietyId = this.callingIntent.getStringExtra("co.zenvavia.attendance.tehsilWarehouseSocietyId");

    this.tehsilWarehouseSocietyName = this.callingIntent.getStringExtra("co.zenvavia.attendance.tehsilWarehouseSocietyName");

    this.reportingDate = this.callingIntent.getStringExtra("co.zenvavia.attendance.reportingDate");

    this.reportingDateDisplay = this.callingIntent.getStringExtra("co.zenvavia.attendance.reportingDateDisplay");

    this.surveyorWorkShiftId = this.callingIntent.getStringExtra("co.zenvavia.attendance.surveyorWorkShiftId");

    this.surveyorWorkShiftName = this.callingIntent.getStringExtra("co.zenvavia.attendance.surveyorWorkShiftName");

    this.surveyorWorkShiftStartTimeDisplay = this.callingIntent.getStringExtra("co.zenvavia.attendance.surveyorWorkShiftStartTimeDisplay");

    this.surveyorWorkShiftEndTimeDisplay = this.callingIntent.getStringExtra("co.zenvavia.attendance.surveyorWorkShiftEndTimeDisplay");

    this.reportingInDatetimeDisplay = this.callingIntent.getStringExtra("co.zenvavia.attendance.reportingInDatetimeDisplay");




/* Toolbar_logoTitle----------------------------------------------------------------------Start */
    this.toolbar_logoTitle = findViewById(R.id.reportingOut_toolbar_logoTitle);
    // Colors the toolbar with the theme's primary color resolved above.
    this.toolbar_logoTitle.setBackgroundColor(getResources().getColor(this.colorPrimaryResourceId));
    this.toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);

    this.toolbar_logoTitle.setTitle(this.appContext.getString(R.string.label_attendance));
/* Toolbar_logoTitle------------------------------------------------------------------------Stop */

    // Setting scaled app logo in title bar.
    GenericUtils.setActionbarLogo(
        this,
        this.getClass().getSimpleName(),
        this.toolbar_logoTitle);

    // Installs the toolbar as the action bar, so getSupportActionBar below returns it and the up
    // button is routed to onOptionsItemSelected.
    setSupportActionBar(this.toolbar_logoTitle);

    // Enabling toolbar behavior as action bar behavior.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {

      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }


    this.textView_surveyorName = findViewById(R.id.reportingOut_textView_surveyorName);
    this.textView_tehsilWarehouseName = findViewById(R.id.reportingOut_textView_tehsilWarehouseName);
    this.textView_tehsilWarehouseSocietyName = findViewById(R.id.reportingOut_textView_tehsilWarehouseSocietyName);
    this.textView_surveyorShiftDesc = findViewById(R.id.reportingOut_textView_surveyorShiftDesc);
    this.textView_reportingInDesc = findViewById(R.id.reportingOut_textView_reportingInDesc);
    this.button_signOut = findViewById(R.id.reportingOut_button_signOut);


    // An empty society id hides the society name line; otherwise the line is shown.
    if (this.tehsilWarehouseSocietyId.isEmpty()) {
      this.textView_tehsilWarehouseSocietyName.setVisibility(TextView.GONE);

    } else {
      this.textView_tehsilWarehouseSocietyName.setVisibility(TextView.VISIBLE);
    }

    this.textView_surveyorName.setText(this.surveyorName);
    this.textView_tehsilWarehouseName.setText(this.tehsilWarehouseName);

    this.textView_tehsilWarehouseSocietyName.setText(this.tehsilWarehouseSocietyName);

    // Built as the display date, then the shift name with " Shift", then the start and end times
    // in parentheses joined by a spaced em dash, e.g. "Morning", "09:00" and "17:00" give "…
    // Morning Shift (09:00 — 17:00)".
    String surveyorShiftDesc =
        this.reportingDateDisplay
            + "\u0020"
            + this.surveyorWorkShiftName + " Shift"
            + "\u0020"
            + "("
            + this.surveyorWorkShiftStartTimeDisplay
            + "\u0020"
            + "\u2014"
            + "\u0020"
            + this.surveyorWorkShiftEndTimeDisplay
            + ")";

    this.textView_surveyorShiftDesc.setText(surveyorShiftDesc);

    String reportingInDesc = "Reported at" + "\u0020" + this.reportingInDatetimeDisplay;

    this.textView_reportingInDesc.setText(reportingInDesc);

    // The button label is two string resources on two lines, joined by the platform line
    // separator.
    this.button_signOut.setText(
        String.format(
            "%s%s%s",
            this.appContext.getString(R.string.action_signOut),
            System.getProperty("line.separator"),
            this.appContext.getString(R.string.action_signOut_hi)));


    // Initializing fusedLocationProviderClient for location retrieval.
    this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

  }


  @Override
  public void onBackPressed() {
    // Returning by back or up still reports RESULT_OK with an empty intent, the same result as a
    // successful sign-out.
    setResult(RESULT_OK, new Intent());
    super.onBackPressed();
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {

    // The action bar's up button is treated the same as the back button.
    if (menuItem.getItemId() == android.R.id.home) {
      // Handling app icon or up button as back button.
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(menuItem);
  }


  @Override
  public void onHttpResponseReceived(String requestType, String httpResponse) {
    // Handles the reply to the request tagged "ReportOut" in sendHttpRequestReportOut; both error
    // keys are read before the switch so the generic handler below can use them.
    Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
    Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: response = " + httpResponse);
    String httpErrorResponseCode;
    String httpErrorResponseMessage;
    JsonHandler jsonHandler = new JsonHandler(httpResponse);

    httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");

    httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

    switch (requestType) {

      case "ReportOut":
        // A null error code is taken as success: a toast is shown and the screen closes with
        // RESULT_OK.
        if (httpErrorResponseCode == null) {
          // No error.
          // Display success message and finish current activity.
          Toast.makeText(
              this,
              String.format(
                  "%s%s%s",
                  this.appContext.getString(R.string.toast_reported_out),
                  System.getProperty("line.separator"),
                  this.appContext.getString(R.string.toast_reported_out_hi)),
              Toast.LENGTH_LONG).show();

          setResult(RESULT_OK, new Intent());
          finish();
        }
        break;

      default:
        break;
    }

    // Runs after the switch for every reply, so the error code and message of a failed sign-out
    // are handled here and not in the switch.
    GenericUtils.handleGenericHttpErrors(
        this,
        this.getClass().getSimpleName(),
        httpErrorResponseCode,
        httpErrorResponseMessage);
  }


  /**
   * Entry point for the sign-out button; it passes the sign-out request code so the flow ends in
   * sendHttpRequestReportOut.
   */
  public void initiateSignOut(View view) {
    handleLocationPermissionsStatus(REQUEST_CODE_LOCATION_PERMISSIONS_FOR_INITIATE_SIGN_OUT);
  }


  /**
   * Collects each of the five permissions not yet granted. If any are missing, they are requested
   * and the flow continues in onRequestPermissionsResult; if none are missing, it goes straight to
   * getGeoLocation with the same request code.
   */
  private void handleLocationPermissionsStatus(int requestCode) {
    ArrayList<String> permissionRequestArrayList = new ArrayList<>();

    // Checking for permissions needed for initiating sign out.
    if (ActivityCompat.checkSelfPermission(
        this.thisActivity,
        Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      // No permission to detect geolocation.
      Log.d(this.getClass().getSimpleName(), "No ACCESS_COARSE_LOCATION");
      permissionRequestArrayList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    if (ActivityCompat.checkSelfPermission(
        this.thisActivity,
        Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      // No permission to detect geolocation.
      Log.d(this.getClass().getSimpleName(), "No ACCESS_FINE_LOCATION");
      permissionRequestArrayList.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    if (ActivityCompat.checkSelfPermission(
        this.thisActivity,
        Manifest.permission.READ_PHONE_NUMBERS)
        != PackageManager.PERMISSION_GRANTED) {
      // No permission to read phone numbers.
      Log.d(this.getClass().getSimpleName(), "No READ_PHONE_NUMBERS");
      permissionRequestArrayList.add(Manifest.permission.READ_PHONE_NUMBERS);
    }

    if (ActivityCompat.checkSelfPermission(
        this.thisActivity,
        Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED) {
      // No permission to read phone state.
      Log.d(this.getClass().getSimpleName(), "No READ_PHONE_STATE");
      permissionRequestArrayList.add(Manifest.permission.READ_PHONE_STATE);
    }

    if (ActivityCompat.checkSelfPermission(
        this.thisActivity,
        Manifest.permission.READ_SMS)
        != PackageManager.PERMISSION_GRANTED) {
      // No permission to read SMS.
      Log.d(this.getClass().getSimpleName(), "No READ_PHONE_NUMBERS");
      permissionRequestArrayList.add(Manifest.permission.READ_SMS);
    }

    // Only the missing permissions are requested, e.g. with only the two location permissions
    // absent the array holds those two.
    if (permissionRequestArrayList.size() > 0) {

      // Request the missing permissions.
      String[] permissionRequestArray =
          permissionRequestArrayList.toArray(new String[0]);

      Log.d(this.getClass().getSimpleName(), "Requesting for " + permissionRequestArray.length + " permissions");

      ActivityCompat.requestPermissions(
          this.thisActivity,
          permissionRequestArray,
          requestCode);

    } else {
      // All permissions were already given.
      getGeoLocation(requestCode);
    }
  }

  // Handling callback after requesting location and phone permissions.
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {

    // Rather than reading grantResults, the method checks all five permissions again, so a grant
    // the user gave earlier counts as well as one given in this dialog.
    super.onRequestPermissionsResult(
        requestCode,
        permissions,
        grantResults);

    // Every one of the five must be granted to go on; if any is refused, only a toast is shown and
    // the user has to tap sign-out again.
    if (ActivityCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        &&
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        &&
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_NUMBERS)
            == PackageManager.PERMISSION_GRANTED
        &&
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED
        &&
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_SMS)
            == PackageManager.PERMISSION_GRANTED) {

      Log.d(this.getClass().getSimpleName(), "Got all the permissions");

      // Got the permissions now.
      getGeoLocation(requestCode);
    } else {
      // Did not get all the permissions.

      Log.d(this.getClass().getSimpleName(), "Did not get all the permissions 2");
      Toast.makeText(
          this,
          String.format(
              "%s%s%s",
              this.appContext.getString(R.string.toast_missingLocationPermission),
              System.getProperty("line.separator"),
              this.appContext.getString(R.string.toast_missingLocationPermission_hi)),
          Toast.LENGTH_LONG).show();
    }
  }


  /**
   * The lint warning is suppressed because the permissions are checked again just below, before
   * getLastLocation is called.
   */
  @SuppressLint("MissingPermission")
  private void getGeoLocation(int requestCode) {

    // Checked again because this method is reached from two paths, and getLastLocation is only
    // called once all five permissions are granted.
    Log.d(this.getClass().getSimpleName(), "Looking for geolocation permissions");
    // Checking again for the permissions.
    if (ActivityCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        &&
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        &&
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_NUMBERS)
            == PackageManager.PERMISSION_GRANTED
        &&
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED
        &&
        ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_SMS)
            == PackageManager.PERMISSION_GRANTED) {

      Log.d(this.getClass().getSimpleName(), "Got all the permissions 1");

      // getLastLocation returns the last location the provider already holds and does not ask for
      // a new fix, so its result can be null. The listener is tied to this activity's lifecycle.
      this.fusedLocationProviderClient.getLastLocation().addOnSuccessListener(
          this,
          new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
              // A null location stops the flow with a toast and no request is sent; the stored
              // coordinates keep their earlier values.
              if (location != null) {
                // Got location.
                // Updating global values with sign out geolocation.
                reportingOutLatitude = location.getLatitude();
                reportingOutLongitude = location.getLongitude();
                Log.d("########", "reportingOutLatitude=" + String.format("%.6f", reportingOutLatitude));
                Log.d("########", "reportingOutLongitude=" + String.format("%.6f", reportingOutLongitude));

                Log.d("########", "requestCode=" + requestCode);
                // Only the sign-out request code leads to the server call; any other code just
                // stores the coordinates.
                if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_INITIATE_SIGN_OUT) {
                  Log.d("########", "Check location and sign out");

                  // Sending http request to sign out surveyor.
                  sendHttpRequestReportOut();
                }
              } else {
                // Notifying that location is not available.
                Toast.makeText(
                    thisActivity,
                    appContext.getString(R.string.toast_locationUnavailable),
                    Toast.LENGTH_LONG).show();
              }
            }
          });

    } else {

      Log.d(this.getClass().getSimpleName(), "Did not get all the permissions 1");
      Toast.makeText(
          this,
          String.format(
              "%s%s%s",
              this.appContext.getString(R.string.toast_missingLocationPermission),
              System.getProperty("line.separator"),
              this.appContext.getString(R.string.toast_missingLocationPermission_hi)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds a POST to the report-out endpoint on the configured app server and runs it in a
   * SendHttpRequestTask, whose reply reaches onHttpResponseReceived under the tag "ReportOut".
   */
  private void sendHttpRequestReportOut() {
    HttpApi httpApi;
    String appServerUrl;
    String endPoint;

    HashMap<String, String> requestParameters = new HashMap<>();

    // Each value is percent-encoded with Uri.encode before it goes into the parameter map.
    requestParameters.put("surveyorId", Uri.encode(this.surveyorId));
    requestParameters.put("reportingDate", Uri.encode(this.reportingDate));
    // Double.toString gives the coordinate's decimal text, e.g. 28.6139 becomes "28.6139", which
    // Uri.encode leaves unchanged.
    requestParameters.put("reportingOutLatitude", Uri.encode(this.reportingOutLatitude.toString()));
    requestParameters.put("reportingOutLongitude", Uri.encode(this.reportingOutLongitude.toString()));

    appServerUrl = this.appContext.getString(R.string.app_server_url);
    endPoint = "ap_zenvavia_attendance_surveyor_time_report_out";
    httpApi = new HttpApi(HttpApi.REQUEST_METHOD_POST, appServerUrl, endPoint, requestParameters);
    // The tag "ReportOut" must match the case in onHttpResponseReceived, or the success toast and
    // finish are skipped.
    new SendHttpRequestTask(this, "ReportOut").execute(httpApi);
  }

}
