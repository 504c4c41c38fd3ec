/*
 * Holds one named table parsed from a JSON response and hands out its rows, filtered and sorted.
 * fill has to succeed before rows or select return anything: it parses the text and keeps the
 * array stored under tableName. select builds fresh rows on each call, keeps those whose filter
 * evaluates true through general.evalSQL, and sorts them by one field.
 */
package com.telbetro.arqoserp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class cgDataTable {
    private cgSesion dbRemote;
    public String tableName;
    private JsonElement ds1;
    private JsonArray dt1;
    private ArrayList<cgDataRow> filas;

    public cgDataTable(cgSesion dbRemote, String tableName) {
        this.dbRemote=dbRemote;
        this.tableName=tableName;
    }

    public boolean fill(String valor){
        try {
            this.ds1=(new JsonParser()).parse(valor);
            // JSON that is not an object leaves dt1 null and rows empty; an object without
            // tableName throws and fill returns false.
            this.dt1=ds1.isJsonObject()?ds1.getAsJsonObject().get(tableName).getAsJsonArray():null;
            return true;
        } catch (Exception e) {
            general.showExMsg(e);
            return false;
        }
    }
    public ArrayList<cgDataRow> rows(){
        // Builds new cgDataRow objects on every call, so rows from two calls are distinct objects.
        filas=new ArrayList<cgDataRow>();
        if (this.dt1!=null) {
            for (JsonElement elm : this.dt1) {
                cgDataRow fila = new cgDataRow(this, elm.getAsJsonObject());
                filas.add(fila);
            }
        }
        return filas;
    }
    public final ArrayList<cgDataRow> select(String filter){
        return select(filter,null) ;
    }
    public final ArrayList<cgDataRow> select(String filter, final String sortField) {
        ArrayList<cgDataRow> select=new ArrayList<cgDataRow>();
        for (cgDataRow fila: this.rows()){
            try{
                // An empty filter keeps every row; a row whose filter throws is reported and left
                // out.
                if (filter.equals("") || general.tryBool(general.evalSQL(fila,filter))) {
                    select.add(fila);
                }
            }
            catch (Exception ex){
                general.showExMsg(ex);
            }
        }
        if (sortField!=null && !sortField.equals("")) {
            // Only the first selected row decides the comparison. Example: Integer 3 there gives
            // numeric order; otherwise order is text, case-insensitive, so "A" sorts before "b".
            if (select.size()> 0 && select.get(0).get(sortField) instanceof Integer) {
                Collections.sort(select, new Comparator<cgDataRow>() {
                    public int compare(cgDataRow row1, cgDataRow row2) {
                        return general.tryInt(row1.get(sortField)) - general.tryInt(row2.get(sortField));
                    }
                });
            } else {
                Collections.sort(select, new Comparator<cgDataRow>() {
                    public int compare(cgDataRow row1, cgDataRow row2) {
                        return general.tryStr(row1.get(sortField)).compareToIgnoreCase(general.tryStr(row2.get(sortField)));
                    }
                });
            }
        }
        return select;
    }
}
