/*
 * Feeds an ExpandableListView from a JSON array in which each element is a row object. Each group
 * is one row, shown as its field values joined together, and each child is one field, shown as
 * "name: value". Field lists are rebuilt from the row object on every call, so the display always
 * follows the current contents of data.
 */
package com.telbetro.arqoserp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adaptador de cgGrid: cada elemento del arreglo es una fila (objeto JSON). El grupo muestra la
 * fila y sus hijos muestran los campos uno a uno (nombre: valor).
 */
public class cgGridAdapter extends BaseExpandableListAdapter {
    /**
     * Used only as the context for inflating row views.
     */
    private BaseForm f;
    private JsonArray data;

    /**
     * El tercer argumento (null en cgGrid) no se usa: se muestran todos los campos.
     */
    public cgGridAdapter(BaseForm f, JsonArray data, Object sinUso) {
        // The array is kept by reference, not copied.
        this.f=f;
        this.data=data;
    }

    /**
     * Copies the row's entries into a new list on each call, in the object's own field order. It
     * throws ClassCastException if the element is not a JSON object.
     */
    private ArrayList<Map.Entry<String, JsonElement>> campos(int fila) {
        return new ArrayList<>(((JsonObject) data.get(fila)).entrySet());
    }

    private static String texto(JsonElement valor) {
        // Primitives lose their JSON quotes (for example "Tuerca" becomes Tuerca); objects, arrays
        // and JSON null are shown as JSON text.
        return valor.isJsonPrimitive()?valor.getAsString():valor.toString();
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return campos(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return campos(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private TextView vista(View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused as is; both layouts passed in inflate a TextView root, which
        // the cast depends on.
        return (TextView) (convertView!=null?convertView:LayoutInflater.from(f).inflate(layout, parent, false));
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        StringBuilder sb=new StringBuilder();
        for (Map.Entry<String, JsonElement> campo : campos(groupPosition)) {
            // Values are separated by two spaces, so a row with "Tuerca" and 25 shows "Tuerca
            // 25".
            if (sb.length()>0) sb.append("  ");
            sb.append(texto(campo.getValue()));
        }
        TextView lbl=vista(convertView, parent, android.R.layout.simple_expandable_list_item_1);
        lbl.setText(sb.toString());
        return lbl;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Map.Entry<String, JsonElement> campo=campos(groupPosition).get(childPosition);
        TextView lbl=vista(convertView, parent, android.R.layout.simple_list_item_1);
        // For example, the field articulo with value Tuerca shows "articulo: Tuerca".
        lbl.setText(campo.getKey()+": "+texto(campo.getValue()));
        return lbl;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
