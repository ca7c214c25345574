/*
 * Lets a surveyor report in for a shift from a screen filled with assignment details taken from
 * the launching intent. A sign-in tap runs initiateSignIn, then handleLocationPermissionsStatus,
 * then, after any permission dialog, onRequestPermissionsResult, then getGeoLocation, then
 * sendHttpRequestReportIn, and the server reply arrives in onHttpResponseReceived, which closes
 * the screen with RESULT_OK on success. Each request code travels along this chain so the location
 * callback knows which follow-up to run. A separate camera chain (handleCameraPermissionStatus,
 * launchImageCapture, onActivityResult) also ends in sendHttpRequestReportIn. The report-in
 * coordinates and the photo file path are instance fields that must be set before the step that
 * reads them.
 */
package co.zenvavia.attendance;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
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
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnHttpResponseReceived so the activity itself can be handed to SendHttpRequestTask as
 * the receiver of the report-in reply.
 */
public class ReportingInActivity extends AppCompatActivity implements OnHttpResponseReceived
{
    /**
     * These codes serve both as permission request codes and as tags that getGeoLocation switches
     * on, so each value must stay distinct from the others.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS_FOR_INITIATE_SIGN_IN = 1;
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS_FOR_UPLOAD_PICTURE   = 2;
    private static final int REQUEST_CODE_CAMERA_PERMISSION                         = 3;
    /**
     * Used as the startActivityForResult code for the camera, and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_IMAGE_CAPTURE                             = 4;

    private Context       appContext;
    private Activity      thisActivity;
    private Intent        callingIntent;
    private Resources.Theme currentTheme;

    /**
     * Theme colour resource ids, resolved in onCreate after GenericUtils.setTheme so they follow
     * the theme actually applied.
     */
    private  int colorPrimaryResourceId;
    private  int colorPrimaryDarkResourceId;
    private  int colorBackgroundFloatingResourceId;
    private  int colorAccentResourceId;
    private  int colorControlNormalResourceId;

    private  Toolbar toolbar_logoTitle;

    private  TextView textView_surveyorName;
    private  TextView textView_tehsilWarehouseName;
    private  TextView textView_tehsilWarehouseSocietyName;
    private  TextView textView_surveyorShiftDesc;
    private  Button   button_signIn;

    /**
     * Assignment fields below are copied from intent extras in onCreate; the ids are later sent
     * unchanged to the server by sendHttpRequestReportIn.
     */
    private String surveyorId;
    private String surveyorName;
    private String tehsilWarehouseId;
    private String tehsilWarehouseName;
    /**
     * Read with getDoubleExtra and a default of 0, so a missing extra becomes 0.0 rather than
     * null, which lets the distance check unbox them without a null check.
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

    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Filled only by the location success callback; sendHttpRequestReportIn calls toString on
     * both, so they must hold a fix before any report-in is sent.
     */
    private Double reportingInLatitude;
    private Double reportingInLongitude;


    /**
     * Set by launchImageCapture before the camera starts and read in onActivityResult to decode
     * the saved photo.
     */
    private String imageFilePath;
    private Bitmap bitmapCapturedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = this.getApplicationContext();
        thisActivity = this;
        // The theme is applied before getTheme and setContentView so the colour lookups and the
        // inflated views both use it.
        GenericUtils.setTheme(this);
        currentTheme = this.getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);

        // Must run before any findViewById call below, otherwise those lookups return null.
        setContentView(R.layout.activity_reporting_in);

        callingIntent = getIntent();

        surveyorId = callingIntent.getStringExtra("co.zenvavia.attendance.surveyorId");
        surveyorName = callingIntent.getStringExtra("co.zenvavia.attendance.surveyorName");
        tehsilWarehouseId = callingIntent.getStringExtra("co.zenvavia.attendance.tehsilWarehouseId");
        tehsilWarehouseName = callingIntent.getStringExtra("co.zenvavia.attendance.tehsilWarehouseName");
        // Default 0 means an absent radius extra leaves a radius of 0 m, so the check in
        // getGeoLocation then accepts only a distance of exactly 0.
        tehsilWarehouseLocationLatitude = callingIntent.getDoubleExtra("co.zenvavia.attendance.tehsilWarehouseLocationLatitude", 0);
        tehsilWarehouseLocationLongitude = callingIntent.getDoubleExtra("co.zenvavia.attendance.tehsilWarehouseLocationLongitude", 0);
        tehsilWarehouseLocationRadiusMeters = callingIntent.getDoubleExtra("co.zenvavia.attendance.tehsilWarehouseLocationRadiusMeters", 0);
        tehsilWarehouseSocietyId = callingIntent.getStringExtra("co.zenvavia.attendance.tehsilWarehouseSocietyId");
        tehsilWarehouseSocietyName = callingIntent.getStringExtra("co.zenvavia.attendance.tehsilWarehouseSocietyName");
        reportingDate = callingIntent.getStringExtra("co.zenvavia.attendance.reportingDate");
        reportingDateDisplay = callingIntent.getStringExtra("co.zenvavia.attendance.reportingDateDisplay");
        surveyorWorkShiftId = callingIntent.getStringExtra("co.zenvavia.attendance.surveyorWorkShiftId");
        surveyorWorkShiftName = callingIntent.getStringExtra("co.zenvavia.attendance.surveyorWorkShiftName");
        surveyorWorkShiftStartTimeDisplay = callingIntent.getStringExtra("co.zenvavia.attendance.surveyorWorkShiftStartTimeDisplay");
        surveyorWorkShiftEndTimeDisplay = callingIntent.getStringExtra("co.zenvavia.attendance.surveyorWorkShiftEndTimeDisplay");

        toolbar_logoTitle = findViewById(R.id.reportingIn_toolbar_logoTitle);
        // Uses colorPrimary resolved from the applied theme rather than a fixed colour.
        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.label_attendance));
        GenericUtils.setActionbarLogo(this, this.getClass().getSimpleName(), toolbar_logoTitle);

        // The toolbar is configured first and then installed as the action bar, so
        // getSupportActionBar below returns an object wrapping it.
        setSupportActionBar(toolbar_logoTitle);

        ActionBar actionbar_toolbar_logoTitle = getSupportActionBar();

        // allows back navigation
        if (actionbar_toolbar_logoTitle != null)
        {
            // allow title bar to be displayed
            actionbar_toolbar_logoTitle.setDisplayShowTitleEnabled(true);
            // The up arrow reports as android.R.id.home, which onOptionsItemSelected routes to
            // onBackPressed.
            actionbar_toolbar_logoTitle.setDisplayHomeAsUpEnabled(true);
        }

        textView_surveyorName = findViewById(R.id.reportingIn_textView_surveyorName);
        textView_tehsilWarehouseName = findViewById(R.id.reportingIn_textView_tehsilWarehouseName);
        textView_tehsilWarehouseSocietyName = findViewById(R.id.reportingIn_textView_tehsilWarehouseSocietyName);
        textView_surveyorShiftDesc = findViewById(R.id.reportingIn_textView_surveyorShiftDesc);
        button_signIn = findViewById(R.id.reportingIn_button_signIn);

        // The caller must always send the society id extra, even as an empty string; an absent
        // extra is null and isEmpty would throw. An empty id hides the society name row.
        if (tehsilWarehouseSocietyId.isEmpty())
        {
            textView_tehsilWarehouseSocietyName.setVisibility(View.GONE);
        }
        else
        {
            textView_tehsilWarehouseSocietyName.setVisibility(View.VISIBLE);
        }

        textView_surveyorName.setText(surveyorName);
        textView_tehsilWarehouseName.setText(tehsilWarehouseName);
        textView_tehsilWarehouseSocietyName.setText(tehsilWarehouseSocietyName);

        // Builds one line in this order: display date, shift name, the word Shift, then start and
        // end times in brackets, for example "<date> Morning Shift (09:00 — 17:00)".
        String
                surveyorShiftDesc
                = reportingDateDisplay
                + " "
                + surveyorWorkShiftName
                + " Shift ("
                + surveyorWorkShiftStartTimeDisplay
                + " — "
                + surveyorWorkShiftEndTimeDisplay
                + ")";
        textView_surveyorShiftDesc.setText(surveyorShiftDesc);

        // The label is the action_signIn string, a platform line break, then its _hi variant,
        // giving a two-line button; the toasts below use the same pattern.
        String
                button_signInLabel
                = String.format
                (
                        "%s%s%s",
                        appContext.getString(R.string.action_signIn),
                        System.getProperty("line.separator"),
                        appContext.getString(R.string.action_signIn_hi)
                );
        button_signIn.setText(button_signInLabel);

        // Created once here and reused by every getGeoLocation call.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

    }

    /**
     * Closing the screen by back or by the up arrow always hands the caller RESULT_OK with an
     * empty intent, the same code used after a successful report-in.
     */
    @Override
    public void onBackPressed()
    {
        // The result is set before super.onBackPressed, because the default back handling finishes
        // the activity and the result must already be in place when it does.
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
        finish();
    }

    /**
     * Only the home item is handled here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles replies to requests started with this activity as receiver; only the "ReportIn" type
     * has its own branch.
     */
    @Override
    public void onHttpResponseReceived(String requestType, String response)
    {
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: response = " + response);

        JsonHandler responseJson;
        String      httpErrorResponseCodeFromApiCall = null, httpErrorResponseMessageFromApiCall = null;

        // Both error keys are read for every reply; a null error code is taken as success.
        responseJson      = new JsonHandler(response);
        httpErrorResponseCodeFromApiCall = responseJson.getKeyValue("httpErrorResponseCode");
        httpErrorResponseMessageFromApiCall = responseJson.getKeyValue("httpErrorResponseMessage");

        switch (requestType)
        {
            case "ReportIn":
                // On success a two-line toast is shown and the screen closes with RESULT_OK; on
                // failure the screen stays open for another attempt.
                if (httpErrorResponseCodeFromApiCall == null)
                {
                    Toast.makeText(this,
                            String.format("%s%s%s",
                                    appContext.getString(R.string.toast_reported_in),
                                    System.getProperty("line.separator"),
                                    appContext.getString(R.string.toast_reported_in_hi)),
                            Toast.LENGTH_LONG).show();

                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }
                break;
            default:
                break;
        }

        // Runs for every reply, including successful ones, after the type-specific branch.
        GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCodeFromApiCall, httpErrorResponseMessageFromApiCall);
    }

    /**
     * Only the camera result is handled; any other request code is ignored after the superclass
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CODE_IMAGE_CAPTURE:
                Log.d(this.getClass().getSimpleName(), "REQUEST_CODE_IMAGE_CAPTURE");
                if (resultCode == RESULT_OK)
                {
                    // The camera wrote the photo into the file passed as EXTRA_OUTPUT, so it is
                    // decoded from imageFilePath rather than from the returned intent; decodeFile
                    // gives null if the file cannot be decoded.
                    bitmapCapturedImage = BitmapFactory.decodeFile(imageFilePath);
                    // The photo path also ends in the report-in request, which sends the
                    // coordinates last stored by getGeoLocation.
                    sendHttpRequestReportIn();
                }
                else
                {
                    // A cancelled or failed capture only shows a toast, and no request is sent.
                    Toast.makeText(this,
                            String.format("%s%s%s",
                                    appContext.getString(R.string.toast_image_capture_cancelled),
                                    System.getProperty("line.separator"),
                                    appContext.getString(R.string.toast_image_capture_cancelled_hi)),
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Entry point of the sign-in flow; the tag makes getGeoLocation run the radius check once a
     * location arrives.
     */
    @SuppressWarnings("unused")
    public void initiateSignIn(View view)
    {
        handleLocationPermissionsStatus(REQUEST_CODE_LOCATION_PERMISSIONS_FOR_INITIATE_SIGN_IN);
    }

    /**
     * Starts the system camera and has it write a full-size image to a new cache file; the result
     * comes back through onActivityResult with REQUEST_CODE_IMAGE_CAPTURE.
     */
    private void launchImageCapture()
    {
        Intent
                pictureIntent
                = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity is null when no app can take pictures; the method then returns without
        // any message.
        if (pictureIntent.resolveActivity(getPackageManager()) != null)
        {
            // output file for our picture
            File photoFile = null;
            try
            {
                // createTempFile adds a unique part between prefix and suffix, so each capture
                // gets a new file in the app cache directory; a prefix shorter than three
                // characters throws, which the catch below turns into a silent return.
                photoFile
                        = File.createTempFile(
                        appContext.getString(R.string.file_image_prefix), // prefix
                        ".jpg",                         // suffix
                        getCacheDir()                          // directory
                );

                // save file path for decoding once the picture is taken
                imageFilePath = photoFile.getPath();
                Log.d(this.getClass().getSimpleName(), "Image cache file=" + imageFilePath);

                if (photoFile == null)
                {
                    return;
                }

            } catch (Exception ex)
            {
                // Any failure to create the file is only logged, and the camera is not started.
                Log.d(this.getClass().getSimpleName(), ex.getMessage());
                return;
            }

            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared for the app whose paths cover the cache directory, or getUriForFile throws.
            Uri photoFileUri = FileProvider.getUriForFile(this,
                    appContext.getPackageName() + ".provider",
                    photoFile);

            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
            startActivityForResult(pictureIntent, REQUEST_CODE_IMAGE_CAPTURE);
        }
    }

    /**
     * Collects every one of five permissions not yet granted and asks for them in one dialog; the
     * request code is passed through so the result callback and getGeoLocation keep the purpose.
     * For example, with only the two location permissions granted, three are requested and the log
     * reads "Requesting for 3 permissions".
     */
    private void handleLocationPermissionsStatus(int requestCode)
    {
        List<String> permissionsToRequest = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(this.getClass().getSimpleName(), "No ACCESS_COARSE_LOCATION");
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(this.getClass().getSimpleName(), "No ACCESS_FINE_LOCATION");
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(this.getClass().getSimpleName(), "No READ_PHONE_NUMBERS");
            permissionsToRequest.add(Manifest.permission.READ_PHONE_NUMBERS);
        }

        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(this.getClass().getSimpleName(), "No READ_PHONE_STATE");
            permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(this.getClass().getSimpleName(), "No READ_PHONE_NUMBERS");
            permissionsToRequest.add(Manifest.permission.READ_SMS);
        }

        // The dialog is shown only when at least one permission is missing; the answer arrives
        // later in onRequestPermissionsResult.
        if (permissionsToRequest.size() > 0)
        {
            Log.d(this.getClass().getSimpleName(), "Requesting for " + permissionsToRequest.size() + " permissions");
            //-----------------------------------
            // format
            //  public void requestPermissions (Activity activity, String[] permissions, int requestCode)
            //-----------------------------------
            ActivityCompat.requestPermissions(thisActivity, permissionsToRequest.toArray(new String[0]), requestCode);
        }
        else
        {
            // All five already granted, so the flow skips the dialog and goes straight to the
            // location lookup with the same code.
            getGeoLocation(requestCode);
        }
    }

    /**
     * Decides the next step by checking the current permission state again rather than reading
     * grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            // Camera granted leads straight to the capture; denied shows the capture-cancelled
            // toast.
            case REQUEST_CODE_CAMERA_PERMISSION:
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED))
                {
                    launchImageCapture();
                }
                else
                {
                    Toast.makeText(this,
                            String.format("%s%s%s",
                                    appContext.getString(R.string.toast_image_capture_cancelled),
                                    System.getProperty("line.separator"),
                                    appContext.getString(R.string.toast_image_capture_cancelled_hi)),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CODE_IMAGE_CAPTURE:
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            // Both location codes and any unlisted code share this branch, so an unknown code
            // still reaches getGeoLocation, where it leads to no action.
            case REQUEST_CODE_LOCATION_PERMISSIONS_FOR_UPLOAD_PICTURE:
            case REQUEST_CODE_LOCATION_PERMISSIONS_FOR_INITIATE_SIGN_IN:
            default:
                // All five permissions are needed, not just the location ones, so denying any of
                // them stops sign-in with the missing-location-permission toast.
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED))
                {
                    Log.d(this.getClass().getSimpleName(), "Got all the permissions");
                    getGeoLocation(requestCode);
                }
                else
                {
                    Log.d(this.getClass().getSimpleName(), "Did not get all the permissions 2");
                    Toast.makeText(this,
                            String.format("%s%s%s",
                                    appContext.getString(R.string.toast_missingLocationPermission),
                                    System.getProperty("line.separator"),
                                    appContext.getString(R.string.toast_missingLocationPermission_hi)),
                            Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    /**
     * Rechecks all five permissions because it is reached both directly and after the dialog, then
     * asks the fused provider for the last known location and acts on the request code in the
     * callback.
     */
    private void getGeoLocation(int requestCode)
    {
        // the location is only read when all the required permissions are granted
        Log.d(this.getClass().getSimpleName(), "Looking for geolocation permissions");
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED))
        {

            Log.d(this.getClass().getSimpleName(), "Got all the permissions 1");

            // getLastLocation returns a cached fix rather than a fresh one, and may give null; the
            // listener is bound to this activity, so it is removed when the activity stops.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this,
                    new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            if (location != null)
                            {
                                // Stored in fields so sendHttpRequestReportIn can read them after
                                // this callback returns.
                                reportingInLatitude = location.getLatitude();
                                reportingInLongitude = location.getLongitude();

                                Log.d("########", "reportingInLatitude=" + String.format("%.6f", reportingInLatitude));
                                Log.d("########", "reportingInLongitude=" + String.format("%.6f", reportingInLongitude));
                                Log.d("########", "requestCode=" + requestCode);


                                // Only the sign-in code does anything; the upload-picture code
                                // keeps the stored coordinates and stops, and other codes fall
                                // through with no action.
                                switch (requestCode)
                                {
                                    case REQUEST_CODE_LOCATION_PERMISSIONS_FOR_UPLOAD_PICTURE:
                                        break;
                                    case REQUEST_CODE_LOCATION_PERMISSIONS_FOR_INITIATE_SIGN_IN:
                                        Log.d("########", "Check location and initiate picture taking if within radius");

                                        // distanceBetween writes the straight-line distance in
                                        // metres from the warehouse point to the device into
                                        // distance[0].
                                        float[] distance= new float[1];
                                        Location.distanceBetween(tehsilWarehouseLocationLatitude,
                                                tehsilWarehouseLocationLongitude,
                                                reportingInLatitude,
                                                reportingInLongitude,
                                                distance);
                                        Log.d("########", "distance=" + distance[0]);

                                        // report in only from within the warehouse radius
                                        if(distance[0] > tehsilWarehouseLocationRadiusMeters)
                                        {
                                            Toast.makeText(appContext,
                                                    String.format("%s%s%s",
                                                            appContext.getString(R.string.toast_notInLocation),
                                                            System.getProperty("line.separator"),
                                                            appContext.getString(R.string.toast_notInLocation_hi)),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            sendHttpRequestReportIn();
                                        }
                                        break;
                                }

                            }
                            else
                            {
                                // No cached fix exists, so only a single-language toast is shown
                                // and no request is sent.
                                Toast.makeText(thisActivity, appContext.getString(R.string.toast_locationUnavailable), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
        else
        {
            Log.d(this.getClass().getSimpleName(), "Did not get all the permissions 1");

            // Reached when a permission was revoked between the check in
            // handleLocationPermissionsStatus and this call.
            Toast.makeText(this,
                    String.format("%s%s%s",
                            appContext.getString(R.string.toast_missingLocationPermission),
                            System.getProperty("line.separator"),
                            appContext.getString(R.string.toast_missingLocationPermission_hi)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks only for CAMERA when it is missing, and starts the capture at once when it is already
     * granted; a denial is handled by the REQUEST_CODE_CAMERA_PERMISSION branch of
     * onRequestPermissionsResult.
     */
    private void handleCameraPermissionStatus()
    {
        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(this.getClass().getSimpleName(), "No CAMERA");
            List<String> permissionsToRequest = new ArrayList<>();
            permissionsToRequest.add(Manifest.permission.CAMERA);
            //-----------------------------------
            // format
            //  public void requestPermissions (Activity activity, String[] permissions, int requestCode)
            //-----------------------------------
            ActivityCompat.requestPermissions(thisActivity, permissionsToRequest.toArray(new String[0]), REQUEST_CODE_CAMERA_PERMISSION);
        }
        else
        {
            launchImageCapture();
        }

    }

    /**
     * Builds the report-in POST from the assignment ids, a device id and the stored coordinates,
     * then hands it to SendHttpRequestTask with this activity as receiver.
     */
    private void sendHttpRequestReportIn()
    {
        // ANDROID_ID is the platform's per-device identifier string, read from secure settings.
        String
                mobileDeviceId
                = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        HashMap<String, String>
                params
                = new HashMap<>();

        // Every value is percent-encoded with Uri.encode before it is placed in the parameter map.
        params.put("surveyorId", Uri.encode(surveyorId));
        params.put("reportingDate", Uri.encode(reportingDate));
        params.put("tehsilWarehouseId", Uri.encode(tehsilWarehouseId));
        params.put("tehsilWarehouseSocietyId", Uri.encode(tehsilWarehouseSocietyId));
        params.put("surveyorWorkShiftId", Uri.encode(surveyorWorkShiftId));
        params.put("mobileDeviceType", Uri.encode("A"));
        params.put("mobileDeviceId", Uri.encode(mobileDeviceId));
        // The coordinates are sent as the Double string form, for example "12.3456789", not the
        // six-decimal form used in the log lines.
        params.put("reportingInLatitude", Uri.encode(reportingInLatitude.toString()));
        params.put("reportingInLongitude", Uri.encode(reportingInLongitude.toString()));

        // The server root URL comes from a string resource, so changing the target server needs no
        // code change.
        String
                httpServerRootUrl = appContext.getString(R.string.app_server_url);

        HttpApi
                httpApi
                =
                new HttpApi(
                        HttpApi.REQUEST_METHOD_POST,
                        httpServerRootUrl,
                        "ap_zenvavia_attendance_surveyor_time_report_in",
                        params
                );

        // The "ReportIn" tag is the same string onHttpResponseReceived switches on, so changing
        // one requires changing the other.
        new SendHttpRequestTask(this, "ReportIn").execute(httpApi);
    }
}
