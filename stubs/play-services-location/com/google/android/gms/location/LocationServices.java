// Stand-in for Google Play services location (com.google.android.gms:play-services-location).
// The real library needs the Play services app on the device, which no machine here has; this
// stand-in has only the members the app calls. See FusedLocationProviderClient.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
