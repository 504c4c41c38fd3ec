/*
 * Horizontal radio group filled from a remote table. valor returns the checked button's id, which
 * lista takes from each row's value column, or -1 when no button is checked.
 */
package com.telbetro.arqoserp;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

public class cgRadio extends cgControl {

    public cgRadio(BaseForm f) {
        super(f);
        RadioGroup ctrl = new RadioGroup(f);
        this.ui( ctrl);
        ctrl.setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    public Object valor() {
        RadioGroup ctrl = (RadioGroup) ui();
        return ctrl.getCheckedRadioButtonId();
    }

    @Override
    public void lista( String arg){
        if( arg.equals("")){
            return;
        }

        // arg has the form "table:textField:valueField:criteria:order", and missing parts stay
        // empty. For example, "T:nom:id" reads table T with no criteria or order. Existing buttons
        // are kept, so a second call adds more.
        String[] lst = arg.split( ":");
        String strTablaFuente = "";
        String strCampo= "";
        String strValor= "";
        String strCriterio= "";
        String strOrden= "";

        if( lst.length>0) strTablaFuente = lst[0];
        if( lst.length>1) strCampo= lst[1];
        if( lst.length>2) strValor= lst[2];
        if( lst.length>3) strCriterio= lst[3];
        if( lst.length>4) strOrden= lst[4];

        cgDataTable dt = general.dbRemote.get(strTablaFuente);

        List<cgDataRow> filas = dt.select( strCriterio, strOrden);

        for( cgDataRow fila : filas){
            try{
                int radiovalor = general.tryInt( fila.get( strValor));
                String radiocampo = general.tryStr( fila.get( strCampo));

                RadioButton radio = new RadioButton( f);
                // The button id is the value itself, taken through general.tryInt. A row that
                // throws is reported and skipped.
                radio.setId( radiovalor);
                radio.setText( radiocampo);
                ((RadioGroup) this.ui()).addView( radio);
            }catch( Exception ex) {
                general.showMsg( ex.getMessage());
            }
        }

    }
}
