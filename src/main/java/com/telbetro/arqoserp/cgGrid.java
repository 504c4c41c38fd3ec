/*
 * Control showing an ExpandableListView. setViews replaces its adapter with a cgGridAdapter over
 * the given JSON array. Add and DataSource have empty bodies.
 */
package com.telbetro.arqoserp;

import android.widget.ExpandableListView;

import com.google.gson.JsonArray;

public class cgGrid extends cgControl {
    private BaseForm f;

    public cgGrid(BaseForm baseForm) {
        super(baseForm);
        this.f = baseForm;
        ExpandableListView obj = new ExpandableListView(baseForm);
        ui( obj);

    }

    public void Add() {
    }
    public void DataSource() {
    }

    public void setViews(JsonArray data) {
        ExpandableListView obj = (ExpandableListView) this.ui();
        obj.setAdapter(new cgGridAdapter(f, data, null));
    }

}
