/*
 * Robolectric tests for the location control, the background location service, the file control
 * and the helpers that open files and links. Location is driven through the shadow
 * LocationManager, and permissions are granted on the application before or after the form opens.
 * Camera, gallery and file browser are stood in for by intent filters that atiende registers under
 * another package. Each result is fed back with receiveResult, which reaches cgFile through
 * BaseForm.activityResult.
 */
package com.telbetro.arqoserp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs on a fresh Robolectric application.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoArchivoTest {
    private Application app;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Gives access to the shadow location manager so tests can inject locations and switch
     * providers.
     */
    private static ShadowLocationManager gps(Context c) {
        return shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void geoConPermisoRecibeUbicacionesYEstados() throws Exception {
        // The permission is granted before the form opens, so cgGeo can attach to GPS as it is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseForm f = Prueba.abrir(null).get();
        cgGeo geo = (cgGeo) f.buscaControl("geoPos");
        assertTrue(geo.esGpsAttached);
        // Drains the started services so that the last one started is the one checked.
        Intent servicio = shadowOf(app).getNextStartedService();
        while (shadowOf(app).peekNextStartedService() != null) servicio = shadowOf(app).getNextStartedService();
        assertEquals(cgService.class.getName(), servicio.getComponent().getClassName());
        // The service is expected to receive the update interval in milliseconds as the "gpsTime"
        // extra.
        assertEquals(30000, servicio.getLongExtra("gpsTime", -1));

        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(40.5);
        loc.setLongitude(-3.25);
        loc.setAccuracy(8);
        loc.setTime(1700000000000L);
        // The simulated fix must be copied into the control's longitude, accuracy and time.
        gps(f).simulateLocation(loc);
        Prueba.esperar(() -> true);
        assertEquals(-3.25, geo.longitude, 0);
        assertEquals(8, geo.accuracy, 0);
        assertEquals(1700000000000L, geo.time.getTime());
        // The status label must change with each provider switch; the test checks the exact text
        // after each step.
        assertEquals("GPS 4 40.5", f.buscaControl("lblEstado").titulo());
        gps(f).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Prueba.esperar(() -> true);
        assertEquals("GPS 0 40.5", f.buscaControl("lblEstado").titulo());
        gps(f).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Prueba.esperar(() -> true);
        assertEquals("GPS 1 40.5", f.buscaControl("lblEstado").titulo());

        // Stopping must remove every update listener from the location manager.
        geo.stop();
        assertTrue(gps(f).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void geoSinPermisoLoPideYLaRespuestaLoReinicia() throws Exception {
        BaseForm f = Prueba.abrir(null).get();
        cgGeo geo = (cgGeo) f.buscaControl("geoPos");
        // Without permission, the control does not attach and asks for the permission instead.
        assertFalse(geo.esGpsAttached);
        assertEquals(cgGeo.REQUEST_LOCATION, shadowOf(f).getLastRequestedPermission().requestCode);
        // The control registers itself under its request code, so BaseForm routes the answer back
        // to it.
        assertSame(geo, f.activityResult.get(cgGeo.REQUEST_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A single granted result gives RESULT_OK, which must make the control attach.
        f.onRequestPermissionsResult(cgGeo.REQUEST_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(geo.esGpsAttached);
    }

    @Test
    public void servicioEnPrimerPlanoAunqueFalteGooglePlay() throws Exception {
        ShadowLog.clear();
        // Builds and starts the service directly with a 30000 ms interval, without any form.
        cgService s = Robolectric.buildService(cgService.class, new Intent().putExtra("gpsTime", 30000L)).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals("ArqosERP", n.extras.getString(Notification.EXTRA_TITLE));
        // Waits until the service logs that the Google API client failed, then checks that the
        // service neither stopped itself nor stopped being sticky.
        Prueba.esperar(() -> ShadowLog.getLogsForTag(cgService.TAG).toString().contains("GoogleApi Client Failed"));
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertEquals(android.app.Service.START_STICKY, s.onStartCommand(null, 0, 2));
    }

    /** Registra otra aplicación que atiende la acción, como la cámara o la galería del aparato. */
    private static void atiende(String accion, String tipo) throws Exception {
        IntentFilter filtro = new IntentFilter(accion);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        if (tipo != null) filtro.addDataType(tipo);
        // The action's hash code makes the component name unique, so the three registrations do
        // not overwrite each other.
        ComponentName c = new ComponentName("otra.app", "otra.app.A" + accion.hashCode());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filtro);
    }

    private static Intent lanzado(Activity a, String accion) {
        Intent i;
        // Discards launched-for-result intents until one with the wanted action appears.
        do i = shadowOf(a).getNextStartedActivityForResult().intent; while (!accion.equals(i.getAction()));
        return i;
    }

    @Test
    public void archivoDeCamaraGaleriaYExplorador() throws Exception {
        atiende(MediaStore.ACTION_IMAGE_CAPTURE, null);
        atiende(Intent.ACTION_PICK, "image/*");
        atiende(Intent.ACTION_GET_CONTENT, "*/*");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BaseForm f = Prueba.abrir(null).get();
        cgFile doc = (cgFile) f.buscaControl("filDoc");
        // Expected folder layout, matching BaseForm.archivoLocal with carpeta "objLocal".
        File carpeta = new File(f.getExternalFilesDir(null), general.dbRemote.empresa + "/objLocal");

        doc.abrirCamara();
        Intent camara = lanzado(f, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera must receive a content URI from the app's file provider that points at the
        // file that will hold the photo.
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.telbetro.arqoserp.provider", salida.getAuthority());
        assertTrue(salida.getPath().endsWith("/1_0_filDoc.png"));
        // The camera result has no data; the control must keep the file it prepared beforehand.
        shadowOf(f).receiveResult(camara, Activity.RESULT_OK, null);
        assertEquals(new File(carpeta, "1_0_filDoc.png"), doc.objFile);

        // A small real PNG stands in for the image picked from the gallery.
        File imagen = new File(f.getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(imagen)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Cleared so the next assertion proves the gallery result set the file.
        doc.objFile = null;
        doc.abrirGaleria();
        shadowOf(f).receiveResult(lanzado(f, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagen)));
        assertEquals(new File(carpeta, "1_0_filDoc.png").getAbsolutePath(), doc.fileName);
        assertTrue(doc.objFile.length() > 0);

        doc.abrirExpl();
        // A content URI from another app is returned. The test expects a file ending in .mmm whose
        // bytes are that URI's text.
        shadowOf(f).receiveResult(lanzado(f, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://otra.app/doc/9")));
        assertEquals(new File(carpeta, "1_0_filDoc.mmm"), doc.objFile);
        assertEquals("content://otra.app/doc/9", new String(java.nio.file.Files.readAllBytes(doc.objFile.toPath()), "UTF-8"));

        shadowOf(f).clearNextStartedActivities();
        // The download button must end in an ACTION_VIEW of a file named 5.pdf, matching the
        // id+".pdf" naming of cgSesion.abrirFile.
        doc.findViewById(R.id.download).performClick();
        Prueba.esperar(() -> shadowOf(f).peekNextStartedActivity() != null);
        Intent ver = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertTrue(ver.getData().getPath().endsWith("/5.pdf"));
    }

    @Test
    public void abrirArchivoYAbrirApp() throws Exception {
        // Opens form 2 directly through the idFormulario extra.
        BaseForm f = Prueba.abrir(new Intent().putExtra("idFormulario", 2)).get();
        File nota = new File(f.getExternalFilesDir(null), "nota.txt");
        new FileOutputStream(nota).close();
        general.abrirArchivo(nota.getAbsolutePath());
        Intent ver = shadowOf(f).getNextStartedActivity();
        // The empty .txt file must be opened as text/plain through the provider's "archivos" path.
        assertEquals("text/plain", ver.getType());
        assertEquals("content://com.telbetro.arqoserp.provider/archivos/nota.txt", ver.getData().toString());
        // abrirApp must return true and start an activity that views the given address.
        assertTrue(general.abrirApp("https://erp.example/pedidos"));
        assertEquals("https://erp.example/pedidos", shadowOf(f).getNextStartedActivity().getDataString());
    }
}
