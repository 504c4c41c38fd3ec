/*
 * Keeps in Rows a filtered, sorted selection of a cgDataTable's rows. Changing the filter or the
 * sort selects again from the table and notifies the one listener, which cgCombo uses to rebuild
 * its list.
 */
package com.telbetro.arqoserp;

import java.util.ArrayList;

public class cgDataView {
    String _rowFilter;
    private String _sort;
    public ArrayList<cgDataRow> Rows;
    protected cgDataTable dt;
    ListChangedListener listener;
    public interface ListChangedListener{
        public void onListChanged();
    }

    public cgDataView(cgDataTable table, String rowFilter,String sort) {
        this.dt=table;
        _rowFilter=rowFilter;
        _sort=sort;
        // Selected at construction without calling the listener.
        Rows=dt.select(rowFilter,sort);
    }

    public void setOnListChangedListener(ListChangedListener listener){
        this.listener=listener;
    }

    public String rowFilter(){
        return _rowFilter;
    }
    public void rowFilter(String rowFilter){
        _rowFilter=rowFilter;
        Rows=dt.select(this._rowFilter,this._sort);
        // A listener has to be set before either setter is called.
        this.listener.onListChanged();
    }
    public String sort(){
        return _sort;
    }
    public void sort(String sort){
        _sort =sort;
        Rows=dt.select(this._rowFilter,this._sort);
        this.listener.onListChanged();
    }

}
