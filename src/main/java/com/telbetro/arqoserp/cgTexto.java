/*
 * Wraps an AutoCompleteTextView as a form control whose value and text are both the field's text
 * as a string. lista fills its suggestions from a table in general.dbRemote, described by a
 * colon-separated spec. Text changes always call raiseOnCambio, and once onCambio receives a
 * non-empty expression they also run the form's evaluator on evOnCambio.
 */
package com.telbetro.arqoserp;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.LinkedList;

public class cgTexto extends cgControl {
    public cgTexto(final BaseForm f) {
        super(f);
        // The view is created with the form as its context and registered through ui().
        AutoCompleteTextView c=new AutoCompleteTextView(f);
        ui(c);
        cgTexto self=this;
        // Fires on every edit, including text set through valor or texto.
        c.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
                self.raiseOnCambio(null);
            }
        });
    }

    /**
     * Valor almacenado en el control
     */
    @Override
    public Object valor() {
        // Returns the text as a string, the same as texto; no conversion is done even if the text
        // came from a list entry.
        return general.tryStr(((AutoCompleteTextView) ui()).getText());
    }

    @Override
    public void valor(Object val) {
        ((AutoCompleteTextView)ui()).setText(general.tryStr(val));
    }
    @Override
    public String texto(){
        return general.tryStr(((AutoCompleteTextView) ui()).getText());
    }

    @Override
    public void texto(String val){
        ((AutoCompleteTextView) ui()).setText(val);
    }

    @Override
    public void lista(String sql) {
        // An empty spec leaves the current adapter as it is.
        if(!sql.equals("")) {
            String nwTable="";
            String cmpT="";
            String cmpV="";
            String where="";
            String order="";
            // Spec layout is table:textField:valueField:where:order; for "t:name:id:x=1:name",
            // nwTable is t, cmpT is name, cmpV is id, where is x=1 and order is name. Missing
            // trailing parts stay empty, and a colon inside the where clause would split it.
            String[] tmpLista=sql.split(":");
            if(tmpLista.length>0){ nwTable=tmpLista[0]; }
            if(tmpLista.length>1){ cmpT=tmpLista[1]; }
            if(tmpLista.length>2){ cmpV=tmpLista[2]; }
            if(tmpLista.length>3){ where=tmpLista[3]; }
            if(tmpLista.length>4){ order=tmpLista[4]; }

            //construcción de las opciones (valor, texto) a partir de las filas de la tabla
            cgDataTable dt= general.dbRemote.get(nwTable);
            int intValor=0;
            String strTexto="";
            LinkedList opciones=new LinkedList();
            // Each row becomes objectList(value, text); a row whose conversion throws is reported
            // through general.showMsg and skipped, and the remaining rows are still added.
            for(cgDataRow data:dt.select(where,order)){
                try {
                    intValor = general.tryInt(data.get(cmpV));
                    strTexto = general.tryStr(data.get(cmpT));
                    opciones.add(new objectList(intValor,strTexto));
                }catch(Exception e){
                    general.showMsg(e.getMessage());
                }
            }
            // The list holds objectList items, and ArrayAdapter shows each item's toString().
            ArrayAdapter<String> adaptador=new ArrayAdapter<String>(f,android.R.layout.simple_spinner_item,opciones);
            adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((AutoCompleteTextView)ui()).setAdapter(adaptador);
        }
    }

    @Override
    public void onCambio(String fncSnack){
        super.onCambio(fncSnack);
        // An empty expression registers nothing beyond super; each non-empty call adds one more
        // watcher, so two calls evaluate twice per edit.
        if(!fncSnack.equals("")) {
            ((AutoCompleteTextView)ui()).addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    // Evaluated through the form's evr on every text change.
                    f.evr.evaluar(evOnCambio);
                }
            });
        }
    }
}
