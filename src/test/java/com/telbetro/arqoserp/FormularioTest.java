/*
 * Robolectric tests of how the form screen is built, how it opens a second form, how state
 * survives re-creation, and how styles and permission levels apply. Each test opens the activity
 * through Prueba.abrir and then checks the controls by name. The last test changes nivel at run
 * time and re-applies permissions to show that visibility and editing follow it.
 */
package com.telbetro.arqoserp;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormularioTest {
    /**
     * Assumes a control's first child is its label TextView.
     */
    static TextView etiqueta(cgControl c) {
        return (TextView) c.getChildAt(0);
    }

    @Test
    public void inicioConstruyeElFormulario1() throws Exception {
        // With no intent extras, the form id falls back to 1.
        BaseForm f = Prueba.abrir(null).get();
        assertEquals(1, f.idFormulario);
        assertSame(f, general.curContext);
        assertSame(f.findViewById(android.R.id.content), general.curPage.getParent());
        assertEquals("Cliente", etiqueta(f.buscaControl("txtNombre")).getText().toString());
        assertEquals(4, ((Spinner) f.controls.get("cboZona").ui()).getAdapter().getCount());
        assertEquals(2, ((RadioGroup) f.controls.get("radTipo").ui()).getChildCount());
        // A control that is hidden when built is never attached to the layout.
        assertNull(f.controls.get("estilo").getParent());
    }

    @Test
    public void showFormularioAbreElFormulario2ConDataOpen() throws Exception {
        BaseForm f1 = Prueba.abrir(null).get();
        f1.buscaControl("txtNombre").texto("x");
        f1.buscaControl("lnkDetalle").performClick();
        // Clicking the link shows a busy dialog; the test then checks that it is closed once form
        // 2 is built.
        Dialog ocupado = ShadowDialog.getLatestDialog();
        assertTrue(ocupado.isShowing());
        Intent intent = shadowOf(f1).getNextStartedActivity();
        assertEquals(BaseForm.class.getName(), intent.getComponent().getClassName());

        // The captured intent is replayed to open the second screen, carrying idFormulario 2 and
        // dataOpen.
        BaseForm f2 = Prueba.abrir(intent).get();
        assertEquals(2, f2.idFormulario);
        assertEquals("x", f2.dataOpen);
        assertEquals("Detalle de x", f2.buscaControl("lblDetalle").titulo());
        assertFalse(ocupado.isShowing());
        assertTrue(infoBusy.stack.isEmpty());
        // Creates a new indicator, closes all, and then closes it again directly; the test fails
        // if the second close throws.
        infoBusy ocupado2 = new infoBusy("Cargando...");
        infoBusy.closeAll(0);
        ocupado2.close();
    }

    @Test
    public void recreadoRecuperaElEstadoDeSusControles() throws Exception {
        ActivityController<BaseForm> ctl = Prueba.abrir(null);
        ctl.get().buscaControl("txtNombre").texto("hola");
        ctl.get().buscaControl("numTotal").valor(1234.5);
        ctl.get().buscaControl("cboZona").valor(20);
        ctl.get().buscaControl("horEntrega").ui().performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(14, 30);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Re-creation saves each control's bundle, and restaurar applies it after the rebuilt
        // form's lists arrive.
        ctl.recreate();
        final BaseForm f = ctl.get();
        // Waits until both the last control exists and the restored text is in place, since both
        // happen asynchronously.
        Prueba.esperar(() -> f.controls.containsKey("lnkDetalle") && "hola".equals(f.buscaControl("txtNombre").texto()));
        assertEquals(1234.5, f.buscaControl("numTotal").valor());
        // The restored number is displayed with a thousands separator.
        assertEquals("1,234.5", f.buscaControl("numTotal").texto());
        assertEquals(20, f.buscaControl("cboZona").valor());
        assertEquals("14:30", f.buscaControl("horEntrega").texto());
        // A failed restore would show a message, so no toast is expected.
        assertEquals(0, ShadowToast.shownToastCount());
        Calendar hora = Calendar.getInstance();
        hora.setTime((Date) f.buscaControl("horEntrega").valor());
        assertEquals(14, hora.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, hora.get(Calendar.MINUTE));
    }

    @Test
    public void estilosPermisosYRequerido() throws Exception {
        BaseForm f = Prueba.abrir(null).get();
        assertEquals(0xFFFFF3C4, ((ColorDrawable) f.buscaControl("lblTitulo").getBackground()).getColor());
        assertEquals(0xFFF8D7DA, ((ColorDrawable) f.buscaControl("numTotal").getBackground()).getColor());
        assertFalse(f.buscaControl("lblInterno").visible());
        assertTrue(f.buscaControl("numTotal").ui().isEnabled());
        assertFalse(f.buscaControl("horEntrega").ui().isEnabled());
        assertEquals("Requerido", etiqueta(f.buscaControl("txtNombre")).getError().toString());
        // 6 contains both bits 4 and 2, so after the permissions are re-applied the hidden label
        // shows and the time field becomes editable.
        f.nivel = 6;
        f.buscaControl("lblInterno").permisoLeer(4);
        f.buscaControl("horEntrega").permisoEscribir(2);
        assertTrue(f.buscaControl("lblInterno").visible());
        assertTrue(f.buscaControl("horEntrega").ui().isEnabled());
    }
}
