/*
 * Tests general.dbRemote against the local server that Prueba starts, on form 2. It covers loading
 * tables both blocking and by callback, and filtering and sorting rows with SQL-like expressions
 * in cgDataTable.select and cgDataView. It also covers downloading and opening a PDF and reporting
 * a missing object. Errors are observed through the app's toasts.
 */
package com.telbetro.arqoserp;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SesionTest {
    private BaseForm f;

    @Before
    public void abrir() throws Exception {
        f = Prueba.abrir(new Intent().putExtra("idFormulario", 2)).get();
    }

    /**
     * Keeps row order, so the list's toString checks both the rows selected and their sort.
     */
    private static ArrayList<Object> nombres(ArrayList<cgDataRow> filas) {
        ArrayList<Object> res = new ArrayList<>();
        for (cgDataRow fila : filas) res.add(fila.get("nombre"));
        return res;
    }

    @Test
    public void tablaPorAmbasViasFiltradaYOrdenada() throws Exception {
        cgDataTable dt = general.dbRemote.get("clientes");
        assertEquals(4, dt.rows().size());
        final Object[] asincrona = new Object[2];
        // The callback must run on the main looper, so it records the looper; Prueba.esperar idles
        // that looper until the result arrives.
        general.dbRemote.get("clientes", obj -> {
            asincrona[0] = obj;
            asincrona[1] = Looper.myLooper() == Looper.getMainLooper();
        });
        Prueba.esperar(() -> asincrona[0] != null);
        assertEquals(4, ((cgDataTable) asincrona[0]).rows().size());
        assertEquals(true, asincrona[1]);

        assertEquals("[Ana Pérez, Carlos Díaz]", nombres(dt.select("zona = 'Norte'", "nombre")).toString());
        cgDataView dv = new cgDataView(dt, "", "id");
        final int[] avisos = {0};
        // The listener fires once for rowFilter and once for sort, which gives the count of 2.
        dv.setOnListChangedListener(() -> avisos[0]++);
        dv.rowFilter("id > 1");
        dv.sort("nombre");
        assertEquals("[Carlos Díaz, Luis Gómez, Marta Ruiz]", nombres(dv.Rows).toString());
        assertEquals(2, avisos[0]);
        dv = new cgDataView(dt, "id > 2", "id");
        dv.setOnListChangedListener(() -> avisos[0]++);
        dv.sort("nombre");
        assertEquals("[Carlos Díaz, Marta Ruiz]", nombres(dv.Rows).toString());
    }

    @Test
    public void filtrosSQL() throws Exception {
        cgDataTable dt = general.dbRemote.get("clientes");
        // null acts as an empty string under +, so only Marta Ruiz's null zona gives 'x'; like
        // ignores case, and in works with or without a space.
        assertEquals("[Marta Ruiz]", nombres(dt.select("zona is null")).toString());
        assertEquals(3, dt.select("zona is not null").size());
        assertEquals("[Luis Gómez]", nombres(dt.select("nombre like '%gómez%'")).toString());
        assertEquals("[Ana Pérez, Marta Ruiz]", nombres(dt.select("id in(1, 3)")).toString());
        assertEquals("[Carlos Díaz]", nombres(dt.select("zona = 'Norte' and id >= 2")).toString());
        assertEquals(3, dt.select("zona = 'Sur' or id * 2 < 7").size());
        assertEquals("[Ana Pérez, Marta Ruiz]", nombres(dt.select("id in (1, 3)")).toString());
        assertEquals("[Marta Ruiz]", nombres(dt.select("zona + 'x' = 'x'")).toString());
        assertEquals(4, dt.select("nombre <> 'Łukasz'").size());
        // A missing column yields null plus a toast naming it, and evalSQL then evaluates to
        // false.
        cgDataRow fila = dt.rows().get(0);
        assertNull(fila.get("nada"));
        assertEquals("nada no existe", ShadowToast.getTextOfLatestToast());
        assertEquals(false, general.evalSQL(fila, "nada in (1, 3)"));
    }

    @Test
    public void abrirPdfDescargaYLoAbre() throws Exception {
        // The file lands under the external files folder in the empresa subfolder and is opened by
        // a VIEW intent through a FileProvider content URI.
        f.evr.evaluar("abrirPdf('factura', 7);");
        Prueba.esperar(() -> shadowOf(f).peekNextStartedActivity() != null);
        Intent ver = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertEquals("content", ver.getData().getScheme());
        assertEquals("com.telbetro.arqoserp.provider", ver.getData().getAuthority());
        File pdf = new File(f.getExternalFilesDir(null), general.dbRemote.empresa + "/7.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "UTF-8").startsWith("%PDF"));
    }

    @Test
    public void objetoQueFaltaMuestraErrorYNoDaFilas() throws Exception {
        // An unknown object gives an empty table, and the toast joins the HTTP status with the
        // server's message.
        assertEquals(0, general.dbRemote.get("inexistente").rows().size());
        assertEquals("404 No existe inexistente.json", ShadowToast.getTextOfLatestToast());
    }
}
