package com.telbetro.arqoserp;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Ayudas de las pruebas: el servidor de stubs/ y la espera de lo asíncrono.
 */
final class Prueba {
    /**
     * Arranca una vez por JVM el servidor de stubs/ en un puerto libre y apunta general.urlCnx a él.
     */
    static void servidor() throws Exception {
        String url = System.getProperty("erp.url");
        if (url == null) {
            final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServidorErp.java", "0", "stubs/data")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            url = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            System.setProperty("erp.url", url);
        }
        general.urlCnx = url;
    }

    /**
     * Procesa el hilo principal hasta que se cumpla la condición (10 s como mucho).
     */
    static void esperar(Callable<Boolean> cond) throws Exception {
        long fin = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("Tiempo agotado");
            Thread.sleep(10);
        }
    }

    /**
     * Abre el formulario como lo hace la aplicación y espera a que estén sus controles y sus listas.
     */
    static ActivityController<BaseForm> abrir(Intent intent) throws Exception {
        servidor();
        // FileProvider guarda sus raíces en estático, y cada prueba tiene otra carpeta de archivos
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        final ActivityController<BaseForm> ctl = Robolectric.buildActivity(BaseForm.class, intent).setup();
        esperar(() -> construido(ctl.get()));
        return ctl;
    }

    static boolean construido(BaseForm f) {
        cgControl zona = f.controls.get("cboZona");
        return zona != null ? zona.dataSource() != null : f.controls.size() > 0;
    }
}
