/*
 * Robolectric tests for the list controls built by form 1: combo, radio group, text autocompletion
 * and grid. Each test gets a freshly opened form from the @Before method and reaches the widgets
 * through each control's ui(). The checks cover list contents, the mapping between a shown name
 * and its id, and filtering.
 */
package com.telbetro.arqoserp;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ListasTest {
    private BaseForm f;

    /**
     * Runs before every test, so no test sees changes made by another.
     */
    @Before
    public void abrir() throws Exception {
        f = Prueba.abrir(null).get();
    }

    @Test
    public void comboSeLlenaSeleccionaYSeRefresca() throws Exception {
        final cgCombo combo = (cgCombo) f.buscaControl("cboZona");
        Spinner sp = (Spinner) combo.ui();
        // The combo list starts with an empty entry, followed by the names.
        assertEquals("[, Centro, Norte, Sur]", String.valueOf(java.util.Arrays.asList(sp.getAdapter().getItem(0), sp.getAdapter().getItem(1), sp.getAdapter().getItem(2), sp.getAdapter().getItem(3))));
        // With the empty entry selected, the value is -1.
        assertEquals(-1, combo.valor());
        combo.valor(20);
        // Selecting id 20 updates lblEstado asynchronously, so the test waits for the text.
        Prueba.esperar(() -> "Zona Sur".equals(f.buscaControl("lblEstado").titulo()));
        assertEquals("Sur", combo.texto());
        combo.texto("Centro");
        assertEquals(30, combo.valor());
        // The filter keeps the empty entry and the two rows with id below 25, which gives 3
        // entries with Norte at position 1.
        combo.dataSource().rowFilter("id < 25");
        assertEquals(3, sp.getAdapter().getCount());
        assertEquals("Norte", sp.getAdapter().getItem(1).toString());
        cgCombo sinLista = new cgCombo(f);
        sinLista.valor(20);
        sinLista.texto("Sur");
        // A combo that has no list ignores both setters, and its value stays null.
        assertNull(sinLista.valor());
    }

    @Test
    public void radioUnBotonPorFilaYValorEsElId() {
        RadioGroup grupo = (RadioGroup) f.buscaControl("radTipo").ui();
        assertEquals("Crédito", ((RadioButton) grupo.getChildAt(1)).getText().toString());
        grupo.check(grupo.getChildAt(1).getId());
        // The value is the id of the checked row: the second button gives 2.
        assertEquals(2, f.buscaControl("radTipo").valor());
    }

    @Test
    public void textoAutocompletaConLosNombresDeSuLista() {
        ListAdapter a = ((android.widget.AutoCompleteTextView) f.buscaControl("txtNombre").ui()).getAdapter();
        assertEquals(4, a.getCount());
        assertEquals("Ana Pérez", a.getItem(0).toString());
        // The suggestions are objectList items, so each shown name keeps its id.
        assertEquals(1, ((objectList) a.getItem(0)).getId());
    }

    @Test
    public void gridMuestraUnGrupoPorFilaYSusCampos() {
        ExpandableListView lista = (ExpandableListView) f.buscaControl("grdLineas").ui();
        ExpandableListAdapter a = lista.getExpandableListAdapter();
        assertEquals(2, a.getGroupCount());
        // Row 1 has two fields, so its group has two children.
        assertEquals(2, a.getChildrenCount(1));
        assertEquals("Tuerca  25", ((TextView) a.getGroupView(1, false, null, lista)).getText().toString());
        assertEquals("articulo: Tuerca", ((TextView) a.getChildView(1, 0, false, null, lista)).getText().toString());
    }
}
