/*
 * Wraps an Android Spinner as a form control whose items are id/name pairs built from the rows of
 * a cgDataView. valor() returns the selected item's id and texto() returns its name. refreshList
 * rebuilds the adapter when a data source is assigned and whenever that view reports a list
 * change, and it always puts an empty entry with id -1 first. The setters only move the spinner
 * selection. The change event reaches raiseOnCambio through the item-selected listener, which also
 * fires it when nothing is selected.
 */
package com.telbetro.arqoserp;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.LinkedList;

public class cgCombo extends cgControl {
    public cgCombo(BaseForm parent) {
        super(parent);
        final cgCombo c=this;
        final Spinner sp=new Spinner(parent);
        // Registers the spinner as the control's widget; every later ui() cast to Spinner in this
        // class depends on this call.
        ui(sp);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
                c.raiseOnCambio(null);
            }
            public void onNothingSelected(AdapterView<?> av) {
                c.raiseOnCambio(null);
            }
        });
    }

    public Object valor() {
        Spinner sp = (Spinner)this.ui();
        // Reads the id that refreshList stored in the entry, so the empty first entry gives -1
        // rather than null.
        return sp.getSelectedItem()==null?null:((objectList)sp.getSelectedItem()).getId();
    }

    public void valor(Object val) {
        // Equal values return early, so no selection change and no extra change event happen.
        if (general.isEqual(valor(), val)) return;
        // An unmatched value gives index 0, which selects the empty entry.
        int index=getIndex(val);
        Spinner sp = (Spinner)this.ui();
        sp.setSelection(index);
        //raiseOnCambio lo lanza sp.OnItemSelectedListener
    }

    /**
     * Returns the position whose id equals val. Returns 0, the empty entry, when no id matches or
     * there are no items yet.
     */
    public int getIndex(Object val) {
        Spinner sp = (Spinner) this.ui();
        ArrayAdapter<objectList> a=(ArrayAdapter<objectList>)sp.getAdapter();
        if (a==null) return 0;
        for (int i=0;i<a.getCount();i++) {
            Object id= a.getItem(i).getId();
            //El primer elemento es el vacío (-1); se convierte val al tipo de los ids reales
            if (i==1) val=general.tryObjType(val,id.getClass());
            // equals checks the type as well as the value, so Integer 5 never equals Long 5 or the
            // string "5"; that is why val is adjusted once the first real id is reached.
            if (id.equals(val))
                return i;
        }
        return 0;
    }

    public String texto() {
        Spinner sp = (Spinner)this.ui();
        return sp.getSelectedItem()==null?"":((objectList)sp.getSelectedItem()).nombre;
    }

    public void texto(String val) {
        // texto() gives "" when nothing is selected, so setting "" then returns at once.
        if (texto().equals(val)) return;
        Spinner sp = (Spinner)this.ui();
        ArrayAdapter<objectList> a=(ArrayAdapter<objectList>)sp.getAdapter();
        if (a==null) return;
        for (int i=0;i<a.getCount();i++) {
            if (a.getItem(i).nombre.equals(val)) {
                sp.setSelection(i);
                //raiseOnCambio lo lanza sp.OnItemSelectedListener
                return;
            }
        }
        sp.setSelection(-1);
        //No se pudo poner un valor inexistente
    }

    public void dataSource(cgDataView list) {
        super.dataSource(list);
        // Replaces whatever listener the view had, since cgDataView keeps only one.
        list.setOnListChangedListener(new cgDataView.ListChangedListener() {
            @Override
            public void onListChanged() {
                refreshList();
            }
        });
        refreshList();
    }
    private void refreshList() {
        Spinner sp=(Spinner)this.ui();
        cgDataView dv=this.dataSource();
        // Without a data source the current adapter is left as it is.
        if (dv!=null) {
            LinkedList<objectList> datos = new LinkedList<>();
            // The -1 id sits at position 0, which getIndex and its fallback of 0 both rely on.
            Object val=-1;
            datos.add(new objectList(val,""));
            for (cgDataRow fila : dv.Rows) {
                try {
                    val=fila.get(this._valueMember);
                    String nom=general.tryStr(fila.get(this._displayMember));
                    datos.add(new objectList(val,nom));
                }catch (Exception ex) {
                    general.showMsg(ex.getMessage());
                }
            }
            ArrayAdapter<objectList> a=new ArrayAdapter<objectList>(this.f,android.R.layout.simple_spinner_item,datos);
            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(a);
        }
    }
}
