/*
 * Runs a started, unbound foreground service that asks the fused location provider for
 * high-accuracy location updates at an interval taken from the starting intent. onCreate connects
 * a GoogleApiClient and posts the foreground notification. The update registration is set up by
 * setLocationRequest, which is called both from onConnected and from any start command that
 * arrives once the client is connected, so whichever happens later applies the current gpsTime.
 * setLocationRequest first cancels the previous registration, using mLocationRequest as the
 * marker, and onDestroy cancels it and disconnects the client.
 */
package com.telbetro.arqoserp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class cgService extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener{
    /**
     * Built and connected in onCreate; its onConnected callback is one of the two places that
     * apply the location request.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Log tag, the simple class name.
     */
    public static final String TAG = cgService.class.getSimpleName();
    /** The desired interval for location updates. Inexact. Updates may be more or less frequent. */
    private long gpsTime;

    /**
     * Zero metres, so updates are not filtered by distance moved and only the interval governs
     * them.
     */
    private static final float LOCATION_REQUEST_DISPLACEMENT=0;
    /**
     * Obtained again on each start command; both requesting and removing updates go through it.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Set when setLocationRequest builds a request and cleared by removeLocationUpdate; a non-null
     * value is what makes removeLocationUpdate cancel a registration.
     */
    private LocationRequest mLocationRequest;
    /**
     * The same instance is passed to requestLocationUpdates and removeLocationUpdates, because
     * removal matches the registration by its callback.
     */
    private LocationCallback mLocationCallback;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only used through start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Default of 10000 ms, which onStartCommand overwrites with the "gpsTime" extra of its
        // intent.
        gpsTime=10000;
        // The connection completes asynchronously; onConnected applies the request when it does.
        buildGoogleApiClient();
        // Called from onCreate, so the service is in the foreground before any start command is
        // handled.
        showNotificationAndStartForegroundService();
        // New location has now been determined
        mLocationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
            }
        };

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra yields 0, which makes setLocationRequest cancel any running updates
        // without requesting new ones. A sticky restart brings no intent, and the interval stays
        // as it is.
        if (intent != null) gpsTime = intent.getLongExtra("gpsTime", 0);
        // setLocationRequest uses this provider client, so it must be assigned before that method
        // runs.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // When the client is not connected yet, onConnected later calls setLocationRequest and
        // picks up the gpsTime just stored.
        if(mGoogleApiClient.isConnected()){
            setLocationRequest();
        }
        // START_STICKY lets the system restart the service after it is killed, with a null intent,
        // which the null check above allows for.
        return START_STICKY;
    }

    /**
     * Registers this service as both the connection and the failure listener.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }

    /***
     * Settear Intervalo y petición de actualización
     */
    private void setLocationRequest() {
        // Cancelling first replaces the old interval instead of stacking registrations: a start
        // with 10000 followed by one with 5000 removes the 10000 ms registration, then requests
        // 5000 ms.
        removeLocationUpdate();
        // Zero means stop: updates stay removed and no request is built.
        if(gpsTime != 0) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The interval is in milliseconds.
            mLocationRequest.setInterval(gpsTime);
            mLocationRequest.setSmallestDisplacement(LOCATION_REQUEST_DISPLACEMENT);
            requestLocationUpdate();
        }
    }

    private void requestLocationUpdate() {
        // Without fine or coarse permission it returns without registering, though
        // mLocationRequest is already set.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
            }
        });
        // Updates are delivered on the calling thread's looper.
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
    }

    private void removeLocationUpdate(){
        if(mLocationRequest != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            // Clearing it turns a second call into a no-op, for example onDestroy after a start
            // command carrying 0.
            mLocationRequest = null;
        }
    }

    /***
     * Servicio Foreground para versiones mayores e igual la oreo
     */
    private void showNotificationAndStartForegroundService() {
        // Channel id and name both come from the package string with different suffixes.
        String NOTIFICATION_CHANNEL_ID = "com.telbetro.arqoserp".concat("_notification_id");
        String channelName = "com.telbetro.arqoserp".concat("_notification_name");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (Oreo).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created once; later calls reuse the existing one.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                                NotificationManager.IMPORTANCE_NONE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name));
            Notification notification = builder.build();
            // Both branches post id 100 with the same title and icon.
            startForeground(100, notification);
        } else {
            // The channel id is passed here as well, but before Oreo the platform has no channels
            // to use it with.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name));
            Notification notification = builder.build();
            startForeground(100, notification);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "GoogleApi Client Connected");
        // Runs on each (re)connection and rebuilds the request with the current gpsTime.
        setLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; no reconnect is attempted here.
        Log.d(TAG, "GoogleApi Client Suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; with no connection, setLocationRequest is reached only from onStartCommand
        // once the client is connected.
        Log.d(TAG, "GoogleApi Client Failed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //detenemos la actualizacion
        removeLocationUpdate();

        //desconectar cliente
        if(mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())){
            // Disconnects even while still connecting, which cancels the pending connection.
            mGoogleApiClient.disconnect();
        }
    }
}
