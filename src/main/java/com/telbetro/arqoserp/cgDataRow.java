package com.telbetro.arqoserp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class cgDataRow {
    public cgDataTable Table;
    private JsonObject fila;
    public cgDataRow(cgDataTable tabla,JsonObject fila) {
        this.Table=tabla;
        this.fila=fila;
    }
    /**
     * Maps a JSON value to a Java value. JSON null becomes general.dbNull, booleans stay Boolean,
     * strings stay String, and objects and arrays stay JsonObject and JsonArray. A column that the
     * row lacks is reported and gives null.
     */
    public Object get(String nomColumna){
        JsonElement json=fila.get(nomColumna);
        Object valor=null;
        if (json==null) {
            general.showErrMsg(nomColumna+" no existe");
            return null;
        }
        if (json.isJsonNull()) {
            valor= general.dbNull;
        } else if (json.isJsonObject()) {
            valor = json.getAsJsonObject();
        } else if (json.isJsonArray()) {
            valor = json.getAsJsonArray();
        } else {
            JsonPrimitive jp = (JsonPrimitive) json;
            if (jp.isBoolean()) {
                valor = jp.getAsBoolean();
            } else if (jp.isNumber()) {
                try {
                    // Numbers written with a "." become Double and others Integer, so "3.0" gives
                    // 3.0 and "3" gives 3. If the conversion throws, the value stays null.
                    if (jp.toString().contains(".")) {
                        valor = jp.getAsDouble();
                    }
                    else{
                        valor = jp.getAsInt();
                    }
                }
                catch (Exception ce){
                    ce.printStackTrace();
                }
            } else if (jp.isString()) {
                valor = jp.getAsString();
            }
            return valor;
        }
        return valor;
    }
}
