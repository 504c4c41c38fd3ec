/*
 * GPS position control. start checks that a GPS provider exists, that it is enabled (otherwise
 * enableGps asks for location settings) and that fine or coarse permission is granted (otherwise
 * it requests both). It then seeds the public fields from the last fix, starts cgService with the
 * interval as "gpsTime" and registers gpsListener. stop sends cgService a gpsTime of 0 and
 * detaches the listener. Each fix is copied into the public fields and raises a change event.
 * esGpsAttached and minTime survive through the bundle.
 */
package com.telbetro.arqoserp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

public class cgGeo extends cgControl {
     /**
      * The same code is used for the settings resolution and for the permission request.
      */
     final static int REQUEST_LOCATION = 199;
    public Location location;
    public Boolean esGpsEnabled, esGpsAttached;
    /**
     * minTime is the update interval in milliseconds, used by start and by enableGps. maxTime is
     * used only as the fastest interval in enableGps.
     */
    public double latitude, longitude, accuracy, altitude,
            verticalAccuracyMeters, bearing, bearingAccuracyDegrees,
            speedAccuracyMetersPerSecond, speed, minTime, maxTime;
    public Date time;
    private LocationManager gpsManager;
    private Intent serviceIntent;
    /**
     * Holds this control so the anonymous listeners, where "this" is the listener, can register it
     * and raise its events.
     */
    private cgGeo me;

    public cgGeo(BaseForm baseForm) {
        super(baseForm);
        // start(30000) overwrites minTime, so after construction minTime is 30000 and updates run
        // every 30 s.
        minTime = 60000;
        maxTime = 10000;
        me = this;
        esGpsAttached = esGpsEnabled = false;
        start(30000);
    }

    public void readFromBundle(Bundle inState) {
        super.readFromBundle(inState);
        // minTime must be restored before run, because restart starts with the current minTime.
        minTime = inState.getDouble("minTime");
        run(inState.getBoolean("run"));
    }

    public void writeToBundle(Bundle outState) {
        super.writeToBundle(outState);
        // Saves whether a listener was attached as "run"; readFromBundle then restarts or stops to
        // match.
        outState.putBoolean("run", esGpsAttached);
        outState.putDouble("minTime", minTime);
    }

    public void enableGps() {
        LocationRequest loc_req = LocationRequest.create();
        loc_req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // With the values after construction, the interval is 30000 ms and the fastest interval is
        // 10000 ms.
        loc_req.setInterval((long) minTime);
        loc_req.setFastestInterval((long) maxTime);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(loc_req);
        builder.setAlwaysShow(true);

        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(f)
                        .checkLocationSettings(builder.build());

        result.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                restart();
            }
        });

        result.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception ex) {
                // Only resolvable failures open the settings dialog. Other failures, and a failed
                // send, end here with no further action.
                if (ex instanceof ResolvableApiException) {
                    try {
                        f.activityResult.put(REQUEST_LOCATION, me);
                        ResolvableApiException resolvable = (ResolvableApiException) ex;
                        resolvable.startResolutionForResult(f, REQUEST_LOCATION);
                    } catch (IntentSender.SendIntentException sendEx) {
                    }
                }
            }
        });
    }

    public void run(boolean val) {
        // If general.tryBool(val) is true, the control restarts with the saved minTime; otherwise
        // it stops.
        if (general.tryBool(val)) {
            restart();
        } else {
            stop();
        }
    }

    public Boolean restart() {
        return start(minTime);
    }

    public Boolean start(double time) {
        Boolean res = true;

        // The interval is stored before any early return, so a later restart uses it. A time of 0
        // means stop and returns true.
        minTime = time;

        if (time == 0) {
            stop();
            return true;
        }

        gpsManager = (LocationManager) f.getSystemService(Context.LOCATION_SERVICE);

        // Needs a LocationManager that lists the GPS provider; otherwise an error is shown and
        // false is returned.
        if (gpsManager != null && gpsManager.getAllProviders() != null && gpsManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            if (!gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Returns false while location is being enabled. The success listener, or
                // onActivityResult, calls restart afterwards.
                enableGps();
                return false;
            }

            // Either permission is enough to go on. With neither, both are requested and false is
            // returned.
            if (ActivityCompat.checkSelfPermission(this.f, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.f, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                f.activityResult.put(REQUEST_LOCATION, this);
                ActivityCompat.requestPermissions(this.f, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                return false;
            }
            // Seeds the fields before the first update arrives. A null fix leaves the previous
            // values in place.
            location = gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                accuracy = location.getAccuracy();
                altitude = location.getAltitude();
                verticalAccuracyMeters = 0;
                bearing = location.getBearing();
                bearingAccuracyDegrees = 0;
                // "this." is needed because the parameter time hides the Date field.
                this.time = new Date(location.getTime());
                speed = location.getSpeed();
                speedAccuracyMetersPerSecond = 0;

                // Those three accuracy getters exist only from API 26; below it, the fields stay
                // 0.
                if (Build.VERSION.SDK_INT >= 26) {
                    speedAccuracyMetersPerSecond = location.getSpeedAccuracyMetersPerSecond();
                    verticalAccuracyMeters = location.getVerticalAccuracyMeters();
                    bearingAccuracyDegrees = location.getBearingAccuracyDegrees();
                }

            }
            // Detaches any earlier listener before registering a new one, so repeated starts do
            // not stack listeners.
            stop();

            serviceIntent = new Intent(f, cgService.class);
            serviceIntent.putExtra("gpsTime", (long) time);
            if (Build.VERSION.SDK_INT >= 26) {
                // startForegroundService exists only from API 26.
                f.startForegroundService(serviceIntent);
            } else {
                f.startService(serviceIntent);
            }

            // A minimum distance of 0 means updates are limited by time alone.
            gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (long) time, 0, gpsListener);
            esGpsAttached = res = true;
        } else {
            general.showErrMsg("Gps not Supported");
            res = false;
        }

        return res;
    }

    public void stop() {
        serviceIntent = new Intent(f, cgService.class);
        serviceIntent.putExtra("gpsTime", 0);

        if (Build.VERSION.SDK_INT >= 26) {
            f.startForegroundService(serviceIntent);
        } else {
            f.startService(serviceIntent);
        }

        if (esGpsAttached) {
            // esGpsAttached becomes true only after requestLocationUpdates, so removeUpdates runs
            // only for a registered listener.
            gpsManager.removeUpdates(gpsListener);
        }
        esGpsAttached = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result retries start, even a declined dialog. If the provider is still disabled,
        // that leads back into enableGps.
        restart();
    }

    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location qlocation) {
            location = qlocation;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            altitude = location.getAltitude();
            verticalAccuracyMeters = 0;
            bearing = location.getBearing();
            bearingAccuracyDegrees = 0;
            time = new Date(location.getTime());
            speed = location.getSpeed();
            speedAccuracyMetersPerSecond = 0;

            if (Build.VERSION.SDK_INT >= 26) {
                speedAccuracyMetersPerSecond = location.getSpeedAccuracyMetersPerSecond();
                verticalAccuracyMeters = location.getVerticalAccuracyMeters();
                bearingAccuracyDegrees = location.getBearingAccuracyDegrees();
            }

            cgEventArgs e = new cgEventArgs();
            // estado is 4 for a new fix, 1 when the provider is enabled and 0 when it is disabled.
            e.estado = 4;
            me.raiseOnCambio(e);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            esGpsEnabled = true;
            cgEventArgs e = new cgEventArgs();
            e.estado = 1;
            me.raiseOnCambio(e);
        }

        @Override
        public void onProviderDisabled(String provider) {
            esGpsEnabled = false;
            cgEventArgs e = new cgEventArgs();
            e.estado = 0;
            me.raiseOnCambio(e);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
