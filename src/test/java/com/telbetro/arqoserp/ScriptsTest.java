/*
 * Exercises the form's script interpreter and its controls under Robolectric. Each test opens the
 * default form through Prueba.abrir, whose setup starts the local data server and waits until the
 * controls exist. It then either runs script text through f.evr.evaluar or drives the widgets
 * directly. Results are checked on returned values, control state, toasts and dialogs, with the
 * main looper idled by hand so posted work runs before each assertion. Several checks depend on
 * what the opened form defines, such as its error texts, the pedido class and its lblEstado
 * messages.
 */
package com.telbetro.arqoserp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {
    private BaseForm f;

    @Before
    public void abrir() throws Exception {
        // A null intent opens the form with no idFormulario extra, and that form reports
        // idFormulario 1 in a later test.
        f = Prueba.abrir(null).get();
    }

    /**
     * Arithmetic comes back as Double, while bitwise results and integer helpers come back as
     * Integer, so each expected value is written with the matching boxed type; 3 would not equal
     * 3.0.
     */
    private Object js(String script) {
        return f.evr.evaluar(script);
    }

    @Test
    public void sentenciasYExpresiones() {
        assertEquals(14.0, js("var a = 2 + 3 * 4; a;"));
        assertEquals(3.0, js("1+2"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(20.0, js("(2 + 3) * 4;"));
        assertEquals(3.0, js("8 - 3 - 2;"));
        // Inside single quotes a doubled quote stands for one quote, so the literal is "it's ",
        // and + with a number concatenates.
        assertEquals("it's 5", js("'it''s ' + 5;"));
        assertEquals("no", js("var b = 1; if (b > 2) { b = 'si'; } else { b = 'no'; } b;"));
        assertEquals(10.0, js("var s = 0; for (var i = 1; i <= 4; i++) { s += i; } s;"));
        assertEquals(20.0, js("var x = [10, 20, 30]; x[1];"));
        // return ends the script, so the trailing 8 is never evaluated.
        assertEquals(7.0, js("return 7; 8;"));
        assertEquals(2.0, js("// comentario\n1 + /* otro */ 1;"));
        // Bitwise operators give Integer: 110 & 011 is 2 and 7 | 8 is 15.
        assertEquals(2, js("6 & 3;"));
        assertEquals(15, js("7 | 8;"));
        assertEquals("Łódź!", js("var c = 'Łódź'; if (c != 'ł') { c = c + '!'; } c;"));
        // Running a standalone evJavaScript twice still yields 6.0, so a run does not use up its
        // action.
        evJavaScript ev = new evJavaScript(f);
        ev.accion("(1 + 2) * 2;");
        ev.run(null, null);
        assertEquals(6.0, ev.run(null, null));
    }

    @Test
    public void miembrosDeControlesYFormulario() {
        js("txtNombre.texto('Ana'); numTotal.valor = 5;");
        assertEquals("Ana", js("txtNombre.texto();"));
        assertEquals(5.0, f.buscaControl("numTotal").valor());
        assertEquals(1, js("me.idFormulario;"));
        assertEquals(8.0, js("Math.pow(2, 3);"));
        // parseColor returns the ARGB int, which is 0xFFFF0000 for opaque red.
        assertEquals(0xFFFF0000, js("Color.parseColor('#ff0000');"));
        assertTrue(js("new Date();") instanceof Date);
        assertEquals("1.0", js("version;"));
        assertEquals(35, js("sdkVersion;"));
        // nivel is raised before the script lowers lblInterno's permisoLeer, and the label is then
        // expected to be visible; the setAtributos assignment is read back as a ColorDrawable
        // background.
        f.nivel = 6;
        js("lblInterno.permisoLeer = 4; lblEstado.setAtributos('background-color') = '#ff0000';");
        assertTrue(f.buscaControl("lblInterno").visible());
        assertEquals(0xFFFF0000, ((android.graphics.drawable.ColorDrawable) f.buscaControl("lblEstado").getBackground()).getColor());
        js("showMsg('hola');");
        assertEquals("hola", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ayudasDeGeneral() {
        // tryInt falls back to 0 and jsDbl to NaN on unparsable text; toAnsi drops trailing zeros
        // (2.50 becomes "2.5"); left and right split around the separator.
        assertEquals(7, js("tryInt('7');"));
        assertEquals(0, js("tryInt('siete');"));
        assertEquals(Double.NaN, js("jsDbl('x');"));
        assertEquals("2.5", js("toAnsi(2.50);"));
        assertEquals("ab", js("left('ab-c', '-');"));
        assertEquals("c", js("right('ab-c', '-');"));
        // like ignores case and uses % as a wildcard, so 'Pérez%' fails because the text does not
        // start with it.
        assertEquals(true, js("like('Ana Pérez', '%pérez%');"));
        assertEquals(false, js("like('Ana Pérez', 'Pérez%');"));
        assertEquals(30, js("dateDiff('day', tryDate('2026/01/01'), tryDate('2026/01/31'));"));
        assertEquals(13, js("dateDiff('month', tryDate('2025/01/15'), tryDate('2026/02/20'));"));
        // The deprecated Date constructor counts years from 1900 and months from zero, so this is
        // 1 Mar 2020. By 1 Feb 2026 the anniversary has not come, giving 5 years; the next assert
        // checks the argument is left unchanged.
        Date nacido = new Date(120, 2, 1);
        assertEquals(5, general.dateDiff("year", nacido, new Date(126, 1, 1)));
        assertEquals(new Date(120, 2, 1), nacido);
        // Un día que pierde una hora por el horario de verano
        assertEquals(1, general.dateDiff("day", new Date(0), new Date(23 * 3600000L)));
        // 50% of 200 is 100; with the R suffix and 80, the expected 60 equals (200 − 80) × 50%.
        assertEquals(100, js("getValor(200, '50%', 0);"));
        assertEquals(60, js("getValor(200, '50%R', 80);"));
        // The result decodes to 32 bytes and differs between two calls on the same text.
        String cifra = (String) js("encrypt('secreto');");
        assertEquals(32, android.util.Base64.decode(cifra, android.util.Base64.DEFAULT).length);
        assertNotEquals(cifra, js("encrypt('secreto');"));
    }

    @Test
    public void jqueryPorClase() {
        js("txtNombre.texto('Ana');");
        assertEquals("Ana", js("$('.pedido').valor();"));
        js("$('.pedido').visible(false);");
        assertFalse(f.buscaControl("txtNombre").visible());
        assertFalse(f.buscaControl("numTotal").visible());
        assertTrue(f.buscaControl("cboZona").visible());
    }

    @Test
    public void onCambioDaElErrorOnValidaYOnCarga() throws Exception {
        cgControl total = f.buscaControl("numTotal");
        total.valor(2000);
        assertEquals("Máximo 1000", total.getErr());
        total.valor(20);
        assertEquals("", total.getErr());
        cgControl nombre = f.buscaControl("txtNombre");
        nombre.texto("Ana");
        nombre.texto("");
        assertEquals("Requerido", nombre.getErr());

        // onValida runs when focus leaves the control, triggered here by calling the listener with
        // false; onCarga runs as soon as it is assigned, with no idle in between.
        nombre.onValida("lblEstado.titulo('validado');");
        nombre.ui().getOnFocusChangeListener().onFocusChange(nombre.ui(), false);
        assertEquals("validado", f.buscaControl("lblEstado").titulo());
        nombre.onCarga("lblEstado.titulo('cargado');");
        assertEquals("cargado", f.buscaControl("lblEstado").titulo());
    }

    @Test
    public void fechaYHoraDesdeSusSelectores() {
        cgFecha fecha = (cgFecha) f.buscaControl("fecEntrega");
        fecha.ui().performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(2026, 11, 24);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog button run before the control is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("24/12/26", fecha.texto());
        assertEquals(new Date(126, 11, 24), fecha.valor());
        assertEquals("Entrega 24/12/26", f.buscaControl("lblEstado").titulo());
        fecha.ui().performClick();
        dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A 1985 date keeps its full year in valor even though the text shows two digits.
        dp.updateDate(1985, 5, 15);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new Date(85, 5, 15), fecha.valor());

        // parseDate reads '24' as 2024 and '05' as 2005, and returns null for impossible days (29
        // Feb 2023, 31 Apr), month 13 and other separators.
        assertEquals(new Date(124, 1, 29), cgFecha.parseDate("29/2/24"));
        assertEquals(new Date(105, 0, 1), cgFecha.parseDate("1/1/05"));
        assertNull(cgFecha.parseDate("29/2/23"));
        assertNull(cgFecha.parseDate("31/4/24"));
        assertNull(cgFecha.parseDate("1/13/24"));
        assertNull(cgFecha.parseDate("1-1-24"));

        // The label shows the time unpadded, so 9:05 appears as "Hora 9:5".
        f.buscaControl("horEntrega").ui().performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(9, 5);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hora 9:5", f.buscaControl("lblEstado").titulo());
    }

    @Test
    public void numeroConSeparadoresDeMiles() {
        cgControl total = f.buscaControl("numTotal");
        total.texto("1234567.5");
        assertEquals("1,234,567.5", total.texto());
        assertEquals(1234567.5, total.valor());
        total.texto("123456");
        assertEquals("123,456", total.texto());
    }

    @Test
    public void etiquetasYEnlacesConHtmlEImagenes() throws Exception {
        final TextView lbl = FormularioTest.etiqueta(f.buscaControl("lblTitulo"));
        final TextView lnk = (TextView) f.buscaControl("lnkDetalle").ui();
        assertEquals("Pedido", lbl.getText().toString().replace("\uFFFC", "").trim());
        assertEquals("Ver detalle", lnk.getText().toString().replace("\uFFFC", "").trim());
        Prueba.esperar(() -> imagen(lbl).getBounds().width() > 0 && imagen(lnk).getBounds().width() > 0);
    }

    /**
     * Takes the first ImageSpan and throws if the text has none.
     */
    private static android.graphics.drawable.Drawable imagen(TextView t) {
        return ((Spanned) t.getText()).getSpans(0, t.length(), ImageSpan.class)[0].getDrawable();
    }

    @Test
    public void timerMuestraLoQueFaltaYAlTerminarSePulsa() {
        cgTimer timer = (cgTimer) f.buscaControl("tmrAviso");
        timer.start(3725000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("1:2:4", ((TextView) timer.ui()).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3725000));
        assertEquals("Tiempo agotado", f.buscaControl("lblEstado").titulo());
    }

    @Test
    public void showInputEvaluaLoEscrito() {
        general.showInput(f);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("6 * 7;");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42", ShadowToast.getTextOfLatestToast());
    }
}
