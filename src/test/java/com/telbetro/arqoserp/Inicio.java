package com.telbetro.arqoserp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Arranque de la aplicación en su anfitrión (Robolectric), como lo abre el lanzador, contra el
 * servidor de stubs/. Imprime los controles de la pantalla y la guarda en target/pantalla.png.
 * No es prueba de ningún trabajo: solo lo corre la orden de arranque del README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class Inicio {
    @Test
    public void arrancar() throws Exception {
        BaseForm f = Prueba.abrir(null).get();
        Thread.sleep(500);
        Prueba.esperar(() -> true);
        System.out.println("Formulario " + f.idFormulario + " desde " + general.urlCnx);
        for (cgControl c : f.controls.values()) {
            String texto = c.ui() instanceof TextView ? ((TextView) c.ui()).getText().toString() : c.texto();
            System.out.println(String.format("%-11s %-9s %-8s titulo=%s texto=%s", c.nomControl, c.getClass().getSimpleName(),
                    c.visible() ? "visible" : "oculto", c.titulo(), texto));
        }
        if (ShadowToast.shownToastCount() > 0) System.out.println("Avisos: " + ShadowToast.shownToastCount() + ", el último: " + ShadowToast.getTextOfLatestToast());
        View v = f.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/pantalla.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: target/pantalla.png");
    }
}
